// Stand-in for com.mojang.authlib.GameProfile (WelveZo test host): a player's account id and name.
package com.mojang.authlib;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    /** An offline account: the id comes from the name, as the game does without a login. */
    public static GameProfile sinConexion(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

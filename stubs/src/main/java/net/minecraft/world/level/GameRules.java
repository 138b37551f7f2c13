// Stand-in for Minecraft's GameRules (WelveZo test host): a world's boolean game rules, each with its default.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final List<Key<?>> CLAVES = new ArrayList<>();

    /**
     * This stub defines only these four boolean rules, while the real class has many more,
     * including integer rules.
     */
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = booleano("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = booleano("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = booleano("doWeatherCycle", true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = booleano("mobGriefing", true);

    private final Map<Key<?>, Value<?>> reglas = new HashMap<>();

    public GameRules() {
        for (Key<?> k : CLAVES) {
            reglas.put(k, k.inicial.get());
        }
    }

    private static Key<BooleanValue> booleano(String nombre, boolean porDefecto) {
        Key<BooleanValue> k = new Key<>(nombre, () -> new BooleanValue(porDefecto));
        CLAVES.add(k);
        return k;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) reglas.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> inicial;

        private Key(String id, Supplier<T> inicial) {
            this.id = id;
            this.inicial = inicial;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean valor;

        BooleanValue(boolean valor) {
            this.valor = valor;
        }

        public boolean get() {
            return valor;
        }

        /** The server is told of the change in the real game; the stand-in has nothing to tell. */
        public void set(boolean valor, MinecraftServer server) {
            this.valor = valor;
        }
    }
}

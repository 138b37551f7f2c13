// Stand-in for Minecraft's ServerLevelAccessor (WelveZo test host): a server-side world, as mob spawning sees it.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}

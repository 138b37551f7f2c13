// Stand-in for Minecraft's WorldDimensions (WelveZo test host): what a new world's overworld is generated from (flat layers).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Block;

/** @param capas the layers bottom-up from Y=-64 */
public record WorldDimensions(Block[] capas) {
}

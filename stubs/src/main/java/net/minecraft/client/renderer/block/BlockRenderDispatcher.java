// Stand-in for Minecraft's BlockRenderDispatcher (WelveZo test host): tessellates a block as its cube faces and a fluid as its surface.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class BlockRenderDispatcher {
    /** The atlas is 16x16 tiles (assets/minecraft/textures/atlas/blocks.png). */
    private static final float CASILLA = 1f / 16f;
    /** No damage overlay: u 0, v 10. */
    private static final int SIN_OVERLAY_V = 10;

    /**
     * Corners of each face (in Direction order), counter-clockwise seen from outside, starting at the
     * corner that gets the tile's top-left texel: x, y, z per corner.
     */
    private static final float[][] CARAS = {
        {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1}, // DOWN
        {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0}, // UP
        {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0}, // NORTH
        {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1}, // SOUTH
        {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1}, // WEST
        {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0}, // EAST
    };
    /** Tile corner (u, v in 0..1) of each of the four corners. */
    private static final float[] UV = {0, 0, 0, 1, 1, 1, 1, 0};
    /** Face shading in Direction order: top full, bottom half, sides in between. */
    private static final float[] SOMBRA = {0.5f, 1f, 0.8f, 0.8f, 0.6f, 0.6f};

    /**
     * Draws the block's visible faces in block-local coordinates (0..1) through the pose. With
     * checkSides, a face whose neighbour hides it ({@code canOcclude}) is skipped. Blocks without a
     * tile (air) and fluids (see {@link #renderLiquid}) draw nothing here.
     */
    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack,
            VertexConsumer out, boolean checkSides) {
        int casilla = state.getBlock().casilla();
        if (casilla < 0 || !state.getFluidState().isEmpty()) {
            return;
        }
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normales = poseStack.last().normal();
        for (Direction d : Direction.values()) {
            BlockPos vecino = pos.relative(d);
            if (checkSides && level.getBlockState(vecino).canOcclude()) {
                continue;
            }
            int luz = level.getBrightness(vecino);
            int gris = Math.round(SOMBRA[d.ordinal()] * 255);
            Vector3f n = normales.transform(new Vector3f(d.getStepX(), d.getStepY(), d.getStepZ()));
            float[] c = CARAS[d.ordinal()];
            for (int i = 0; i < 4; i++) {
                Vector4f p = pose.transform(new Vector4f(c[i * 3], c[i * 3 + 1], c[i * 3 + 2], 1f));
                vertice(out, p.x, p.y, p.z, gris, casilla, UV[i * 2], UV[i * 2 + 1], luz, n.x, n.y, n.z);
            }
        }
    }

    /** As the game calls it; the stand-in's blocks have one model each, so the random source is not read. */
    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack,
            VertexConsumer out, boolean checkSides, net.minecraft.util.RandomSource random) {
        renderBatched(state, pos, level, poseStack, out, checkSides);
    }

    /**
     * Draws the fluid's surface (unless the same fluid is above) at its height, in chunk-local
     * coordinates (the block's position & 15), as the game does for fluids.
     */
    public void renderLiquid(BlockPos pos, BlockAndTintGetter level, VertexConsumer out, BlockState blockState,
            FluidState fluid) {
        if (fluid.isEmpty() || !level.getFluidState(pos.above()).isEmpty()) {
            return;
        }
        int casilla = blockState.getBlock().casilla();
        float x = pos.getX() & 15, y = (pos.getY() & 15) + fluid.getOwnHeight(), z = pos.getZ() & 15;
        int luz = level.getBrightness(pos.above());
        float[] c = CARAS[Direction.UP.ordinal()];
        for (int i = 0; i < 4; i++) {
            vertice(out, x + c[i * 3], y, z + c[i * 3 + 2], 255, casilla, UV[i * 2], UV[i * 2 + 1], luz, 0, 1, 0);
        }
    }

    /** One vertex: position, grey colour, UV inside the tile, no overlay, sky light, normal. */
    private static void vertice(VertexConsumer out, float x, float y, float z, int gris, int casilla,
            float u, float v, int luz, float nx, float ny, float nz) {
        float u0 = (casilla % 16) * CASILLA, v0 = (casilla / 16) * CASILLA;
        out.addVertex(x, y, z)
                .setColor(gris, gris, gris, 255)
                .setUv(u0 + u * CASILLA, v0 + v * CASILLA)
                .setUv1(0, SIN_OVERLAY_V)
                .setUv2(0, luz << 4)
                .setNormal(nx, ny, nz);
    }
}

// Stand-in for net.minecraft.client.renderer.GameRenderer (WelveZo test host): owns the camera and sets the per-frame shader state (fog, time, lights).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** Render distance in blocks. */
    public float getRenderDistance() {
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16f;
    }

    /** Field of view in degrees: the default 70, with no zoom or speed effects. */
    public double getFov(Camera camera, float partial, boolean useFovSetting) {
        return 70.0;
    }

    /**
     * Stand-in for the start of a level frame: places the camera on the camera entity (or the player) and sets
     * fog from the render distance and the biome at the camera, the day-cycle time and the entity light
     * directions. Does nothing without a level or a camera entity.
     */
    public void prepararCuadro(float parcial) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity e = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : minecraft.player;
        if (minecraft.level == null || e == null) return;
        mainCamera.setup(e, parcial);
        float fin = getRenderDistance();
        RenderSystem.setShaderFogStart(fin - Math.max(4f, Math.min(64f, fin / 10f)));
        RenderSystem.setShaderFogEnd(fin);
        int niebla = minecraft.level.getBiome(BlockPos.containing(mainCamera.getPosition())).value().getFogColor();
        RenderSystem.setShaderFogColor((niebla >> 16 & 0xFF) / 255f, (niebla >> 8 & 0xFF) / 255f,
                (niebla & 0xFF) / 255f, 1f);
        RenderSystem.setShaderGameTime(minecraft.level.getGameTime(), parcial);
        RenderSystem.setShaderLights(new Vector3f(0.2f, 1f, -0.7f).normalize(), new Vector3f(-0.2f, 1f, 0.7f).normalize());
    }
}

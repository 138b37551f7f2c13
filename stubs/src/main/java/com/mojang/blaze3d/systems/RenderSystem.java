// Stand-in for com.mojang.blaze3d.systems.RenderSystem (WelveZo test host): the render state (shader, textures, colour, fog, lights) as plain static fields.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class RenderSystem {
    private static ShaderInstance shader;
    private static final int[] shaderTextures = new int[12];
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static float shaderFogStart;
    private static float shaderFogEnd = 1f;
    private static final float[] shaderFogColor = {0f, 0f, 0f, 0f};
    private static float shaderGameTime;
    private static final Matrix4f textureMatrix = new Matrix4f();
    /** The two light directions entity shaders use; read by reflection. */
    private static final Vector3f[] shaderLightDirections = new Vector3f[2];
    private static boolean blend;
    private static boolean cull = true;

    private RenderSystem() {
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    /**
     * The supplier is called at once on whatever thread calls; the game's RenderSystem defers the
     * call to the render thread when invoked from another thread.
     */
    public static void setShader(Supplier<ShaderInstance> proveedor) {
        shader = proveedor.get();
    }

    public static int getShaderTexture(int unidad) {
        return unidad >= 0 && unidad < shaderTextures.length ? shaderTextures[unidad] : 0;
    }

    public static void setShaderTexture(int unidad, int id) {
        if (unidad >= 0 && unidad < shaderTextures.length) shaderTextures[unidad] = id;
    }

    /** Loads the texture through the game's TextureManager if needed and puts its id on the unit. */
    public static void setShaderTexture(int unidad, ResourceLocation textura) {
        setShaderTexture(unidad, Minecraft.getInstance().getTextureManager().getTexture(textura).getId());
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogStart(float v) {
        shaderFogStart = v;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogEnd(float v) {
        shaderFogEnd = v;
    }

    public static float[] getShaderFogColor() {
        return shaderFogColor;
    }

    public static void setShaderFogColor(float r, float g, float b, float a) {
        shaderFogColor[0] = r;
        shaderFogColor[1] = g;
        shaderFogColor[2] = b;
        shaderFogColor[3] = a;
    }

    public static float getShaderGameTime() {
        return shaderGameTime;
    }

    /** Fraction of the day cycle: (gameTime mod 24000 + partial) / 24000. */
    public static void setShaderGameTime(long gameTime, float partial) {
        shaderGameTime = (gameTime % 24000L + partial) / 24000f;
    }

    public static Matrix4f getTextureMatrix() {
        return textureMatrix;
    }

    public static void setShaderLights(Vector3f luz0, Vector3f luz1) {
        shaderLightDirections[0] = luz0;
        shaderLightDirections[1] = luz1;
    }

    /**
     * Only a flag changes here, whereas the game's RenderSystem switches blending on in OpenGL.
     */
    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void bindTexture(int id) {
        GlStateManager._bindTexture(id);
    }
}

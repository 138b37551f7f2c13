// Stand-in for net.minecraft.client.renderer.RenderStateShard (WelveZo test host): one named piece of render state that a RenderType sets up before drawing and clears after.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    protected static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency",
            RenderSystem::disableBlend, () -> { });
    /**
     * Only toggles blending here, while the game's shard also sets the source-alpha blend function
     * on setup and restores the default function on clear.
     */
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard(
            "translucent_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);
    protected static final CullStateShard CULL = new CullStateShard(true);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);

    protected static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER =
            shader("rendertype_entity_cutout_no_cull");
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER =
            shader("rendertype_entity_translucent");
    protected static final ShaderStateShard RENDERTYPE_SOLID_SHADER = shader("rendertype_solid");
    protected static final ShaderStateShard RENDERTYPE_CUTOUT_MIPPED_SHADER =
            shader("rendertype_cutout_mipped");
    protected static final ShaderStateShard RENDERTYPE_CUTOUT_SHADER = shader("rendertype_cutout");
    protected static final ShaderStateShard RENDERTYPE_TRANSLUCENT_SHADER =
            shader("rendertype_translucent");

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /**
     * Builds the instance once, when the class loads, where the game's shader shards read a
     * GameRenderer getter at each setup.
     */
    private static ShaderStateShard shader(String nombre) {
        ShaderInstance s = new ShaderInstance(nombre);
        return new ShaderStateShard(() -> s);
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    /** The texture slot of a CompositeState; its subclasses say which texture. */
    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;

        /**
         * Takes no blur or mipmap flag and sets no texture filter, unlike the game's constructor.
         */
        public TextureStateShard(ResourceLocation texture) {
            super(() -> RenderSystem.setShaderTexture(0, texture), () -> { });
            this.texture = Optional.of(texture);
        }

        /** Gives {@code texture[Optional[ns:path]]}, which RenderType's text form carries. */
        @Override
        public String toString() {
            // The game's text also adds (blur=..., mipmap=...) inside the brackets.
            return name + "[" + texture + "]";
        }
    }

    /** Vanilla: protected. Public here, as an access transformer makes it, so the mod's mixin can name it. */
    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> { });
            this.shader = Optional.of(shader);
        }

        @Override
        public String toString() {
            return name + "[" + shader.map(s -> s.get().getName()).orElse("no_shader") + "]";
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class CullStateShard extends RenderStateShard {
        private final boolean enabled;

        public CullStateShard(boolean enabled) {
            super("cull", enabled ? () -> { } : RenderSystem::disableCull, enabled ? () -> { } : RenderSystem::enableCull);
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return name + "[" + enabled + "]";
        }
    }
}

// Stand-in for net.minecraft.client.renderer.RenderType (WelveZo test host): a named draw pass (vertex format, primitive mode, render state), one shared instance per pass and texture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT_NO_CULL = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = new HashMap<>();

    private static final RenderType SOLID = capaDeBloques("solid", RENDERTYPE_SOLID_SHADER, NO_TRANSPARENCY);
    private static final RenderType CUTOUT_MIPPED = capaDeBloques("cutout_mipped", RENDERTYPE_CUTOUT_MIPPED_SHADER,
            NO_TRANSPARENCY);
    private static final RenderType CUTOUT = capaDeBloques("cutout", RENDERTYPE_CUTOUT_SHADER, NO_TRANSPARENCY);
    private static final RenderType TRANSLUCENT = capaDeBloques("translucent", RENDERTYPE_TRANSLUCENT_SHADER,
            TRANSLUCENT_TRANSPARENCY);

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, Runnable setupState,
            Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    /**
     * Always uses QUADS and takes no buffer size, crumbling or sort-on-upload flags, unlike the
     * game's create.
     */
    static CompositeRenderType create(String name, VertexFormat format, CompositeState state) {
        return new CompositeRenderType(name, format, VertexFormat.Mode.QUADS, state);
    }

    /** A chunk pass: block vertices on the block atlas. */
    private static RenderType capaDeBloques(String nombre, ShaderStateShard shader, TransparencyStateShard t) {
        // Has no lightmap shard, unlike the game's chunk passes, which also turn the lightmap on.
        return create(nombre, DefaultVertexFormat.BLOCK,
                new CompositeState(new TextureStateShard(TextureAtlas.LOCATION_BLOCKS), shader, t, CULL));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        // Cached per texture as in the game, but the state lacks the game's lightmap and overlay
        // shards.
        return ENTITY_CUTOUT_NO_CULL.computeIfAbsent(texture, t -> create("entity_cutout_no_cull",
                DefaultVertexFormat.NEW_ENTITY, new CompositeState(new TextureStateShard(t),
                        RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER, NO_TRANSPARENCY, NO_CULL)));
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, t -> create("entity_translucent",
                DefaultVertexFormat.NEW_ENTITY, new CompositeState(new TextureStateShard(t),
                        RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, TRANSLUCENT_TRANSPARENCY, NO_CULL)));
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    /** The chunk passes in drawing order. */
    public static List<RenderType> chunkBufferLayers() {
        return List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT);
    }

    /** Sets the pass's state up, draws the batch and clears the state again. */
    public void draw(MeshData mesh) {
        setupRenderState();
        BufferUploader.drawWithShader(mesh);
        clearRenderState();
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    static final class CompositeRenderType extends RenderType {
        private final RenderType.CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, CompositeState state) {
            super(name, format, mode, () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        /** {@code RenderType[name:CompositeState[[texture[Optional[ns:path]], shader[...], ...]]]}. */
        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        private final RenderStateShard.EmptyTextureStateShard textureState;
        private final RenderStateShard.ShaderStateShard shaderState;
        /** Every shard in setup order. */
        final List<RenderStateShard> states = new ArrayList<>();

        /**
         * Takes four shards directly, while the game's is made through a builder and also holds
         * depth, lightmap, overlay, output and other shards, with these four in this same order.
         */
        CompositeState(TextureStateShard textureState, ShaderStateShard shaderState,
                TransparencyStateShard transparencyState, CullStateShard cullState) {
            this.textureState = textureState;
            this.shaderState = shaderState;
            states.add(textureState);
            states.add(shaderState);
            states.add(transparencyState);
            states.add(cullState);
        }

        @Override
        public String toString() {
            // The game's text adds the outline property after the shard list.
            return "CompositeState[" + states + "]";
        }
    }
}

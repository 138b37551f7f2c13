// Stand-in for Minecraft's client (WelveZo test host): the player, the level, the open screen, and the tick and frame loop.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Runs the server tick, the client tick events and one frame from a single tick() call on one
 * thread, whereas the real client runs the integrated server on its own thread and draws frames
 * apart from ticks.
 */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    public final File gameDirectory;
    public Entity crosshairPickEntity;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Font font = new Font();
    /** The window's size in GUI pixels. */
    public int ventanaAncho = 854;
    public int ventanaAlto = 480;
    /** The loader's buses: the mod's and the game's. */
    public final IEventBus modBus;
    public final IEventBus gameBus;

    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer =
            new net.minecraft.client.renderer.block.BlockRenderDispatcher();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private IntegratedServer singleplayerServer;
    private boolean running = true;

    public Minecraft(File gameDirectory, IEventBus modBus, IEventBus gameBus) {
        this.gameDirectory = gameDirectory;
        this.modBus = modBus;
        this.gameBus = gameBus;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    public void setScreen(Screen s) {
        if (s == null && level == null) {
            s = new TitleScreen();
        }
        if (screen != null && screen != s) {
            screen.removed();
        }
        screen = s;
        if (s != null) {
            s.init(this, ventanaAncho, ventanaAlto);
        }
    }

    /** A single-player game pauses while a pausing screen is open. */
    public boolean isPaused() {
        // Unlike Minecraft, ignores whether the single-player world is opened to LAN.
        return screen != null && screen.isPauseScreen() && singleplayerServer != null;
    }

    public Entity getCameraEntity() {
        // Always the player here; Minecraft returns its separate camera entity, which differs
        // while spectating.
        return player;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public net.minecraft.client.renderer.block.BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher =
            new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /** Enters the world of a new integrated server, with the player standing at its spawn. */
    public void entrarAlMundo(IntegratedServer server, ClientLevel clientLevel, LocalPlayer localPlayer) {
        singleplayerServer = server;
        level = clientLevel;
        player = localPlayer;
        level.cargarAlrededor(player.getX(), player.getZ(), options.getEffectiveRenderDistance());
        server.overworld().conectar(new Connection(new ClientPacketListener(this)));
        gameBus.post(new LevelEvent.Load(level));
        gameBus.post(new ClientPlayerNetworkEvent.LoggingIn());
        setScreen(null);
    }

    /** Leaves the world as quitting to the title does: the client's level unloads, the integrated server stops. */
    public void salirDelMundo() {
        if (level == null) {
            return;
        }
        gameBus.post(new LevelEvent.Unload(level));
        level = null;
        player = null;
        crosshairPickEntity = null;
        singleplayerServer = null;
        setScreen(null);
    }

    /** One client tick: the server's tick, then the client tick events, then one frame. */
    public void tick() {
        if (singleplayerServer != null && !isPaused()) {
            singleplayerServer.tickServer();
        }
        if (level != null && player != null) {
            level.cargarAlrededor(player.getX(), player.getZ(), options.getEffectiveRenderDistance());
            levelRenderer.tick();
        }
        // Both events are posted back to back with nothing of the client's tick between them,
        // unlike Minecraft.
        gameBus.post(new ClientTickEvent.Pre());
        gameBus.post(new ClientTickEvent.Post());
        renderFrame();
    }

    private void renderFrame() {
        // Every frame is drawn at partial tick 0, whereas Minecraft interpolates between ticks.
        timer.partialTick = 0.0f;
        gameBus.post(new RenderFrameEvent.Pre(timer));
        if (level != null && player != null) {
            gameRenderer.prepararCuadro(timer.partialTick);
            // Posts only a subset of NeoForge's level stages.
            gameBus.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, timer));
            gameBus.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, timer));
            gameBus.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, timer));
            Vec3 cam = gameRenderer.getMainCamera().getPosition();
            MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate();
            for (Entity e : level.entitiesForRendering()) {
                if (e == player || e.isRemoved()) {
                    continue;
                }
                // Entities are drawn here directly at full brightness; Minecraft draws them inside
                // LevelRenderer with each entity's own light.
                entityRenderDispatcher.render(e, e.getX() - cam.x, e.getY() - cam.y, e.getZ() - cam.z,
                        e.getYRot(), timer.partialTick, new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
            }
            buffers.endBatch();
            gameBus.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, timer));
            gameBus.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, timer));
            gameBus.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, timer));
        }
        if (screen != null) {
            screen.render(new GuiGraphics(ventanaAncho, ventanaAlto), -1, -1, timer.partialTick);
        }
        gameBus.post(new RenderFrameEvent.Post(timer));
    }
}

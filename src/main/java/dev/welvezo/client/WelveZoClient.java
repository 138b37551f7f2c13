package dev.welvezo.client;

import dev.welvezo.WelveZo;
import dev.welvezo.export.ExportService;
import dev.welvezo.mapa.OpcionesGrabacion;
import dev.welvezo.mapa.PantallaMapa;
import dev.welvezo.move.GrabadorMove;
import dev.welvezo.world.ReplayBridge;
import dev.welvezo.world.WorldRecorder;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * The client side of WelveZo: hotkeys, polled on every client tick.
 */
public final class WelveZoClient {

    /** How far WelveZo looks for the mob being aimed at. */
    private static final double PICK_RANGE = 64.0;

    private WelveZoClient() {}

    /** Registering key mappings is MOD-bus traffic, so it lives on its own subscriber. */
    @EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {

        @SubscribeEvent
        public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
            // Every mapping polled in onClientTick needs a registration here, or it does not
            // appear among the game's key bindings.
            event.register(Keys.EXPORT);
            event.register(Keys.RECORD);
            event.register(Keys.WORLD);
            event.register(Keys.REPLAY);
            event.register(Keys.MAPA);
            event.register(Keys.MOVE);
            event.register(Keys.EXPORTAR_MUNDO);
            event.register(Keys.EXPORTAR_MUNDO_MOB);
            event.register(Keys.EXPORTAR_JUGADOR);
            event.register(Keys.GRABAR_MUNDO);
            event.register(Keys.PAUSAR);
        }
    }

    /** Game-bus traffic — the tick that polls the bindings. */
    @EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
    public static final class GameEvents {

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();

            // Rig export — the mob under the crosshair.
            while (Keys.EXPORT.consumeClick()) {
                // Rejected presses use continue, not break, so every queued click is still drained
                // this tick instead of piling up for the next one.
                if (mc.player == null || mc.level == null) continue;
                if (!ReplayBridge.sinPantalla(mc)) continue;
                exportTarget(mc);
            }

            // The player's own rig.
            while (Keys.EXPORTAR_JUGADOR.consumeClick()) {
                if (mc.player == null || mc.level == null) continue;
                if (!ReplayBridge.sinPantalla(mc)) continue;
                exportar(mc, mc.player);
            }

            // Exportar el mundo en un solo instante, sin o con el mob mirado.
            while (Keys.EXPORTAR_MUNDO.consumeClick()) {
                if (mc.player == null || mc.level == null) continue;
                if (!ReplayBridge.sinPantalla(mc)) continue;
                fotoDelMundo(mc, null);
            }
            while (Keys.EXPORTAR_MUNDO_MOB.consumeClick()) {
                if (mc.player == null || mc.level == null) continue;
                if (!ReplayBridge.sinPantalla(mc)) continue;
                Entity target = pick(mc);
                if (target == null) {
                    say(mc, Component.translatable("welvezo.msg.no_target").withStyle(ChatFormatting.YELLOW));
                    continue;
                }
                fotoDelMundo(mc, target);
            }

            // Abre la pantalla del mapa.
            while (Keys.MAPA.consumeClick()) {
                if (mc.player == null || mc.level == null) continue;
                if (!ReplayBridge.sinPantalla(mc)) continue;
                mc.setScreen(new PantallaMapa());
            }

            // Alterna si la escena se graba con los caminos de Replay.
            while (Keys.REPLAY.consumeClick()) {
                // This toggle has no player or screen check, and say stays silent without a
                // player, so it can flip with no message.
                ReplayBridge.enabled = !ReplayBridge.enabled;
                say(mc, Component.literal("Grabar escena con los caminos de Replay: "
                        + (ReplayBridge.enabled ? "SI" : "NO")));
            }

            // Grabar solo el MUNDO, sin mobs ni jugadores; la misma tecla termina la grabacion.
            while (Keys.GRABAR_MUNDO.consumeClick()) {
                if (mc.player == null || mc.level == null) continue;
                if (!ReplayBridge.sinPantalla(mc)) continue;
                // A running take is stopped first, so the same key always ends a recording, even
                // while an export is in progress.
                if (WorldRecorder.busy()) { WorldRecorder.stop(); continue; }
                if (WorldRecorder.exportando()) {
                    say(mc, Component.literal("WelveZo: ya hay una exportacion en curso").withStyle(ChatFormatting.YELLOW));
                    continue;
                }
                // Options must be loaded before radioDetalle, textoLimite and duracionMaxima read
                // them.
                OpcionesGrabacion.asegurarLeido();
                say(mc, Component.literal("Grabando solo el mundo, sin mobs ni jugadores (la misma tecla o J para terminar) \u00b7 detalle " + OpcionesGrabacion.radioDetalle + " bloques" + textoLimite()));
                // The filter keeps only entities that are part of the world itself.
                WorldRecorder.start(OpcionesGrabacion.radioDetalle, 30.0F,
                        OpcionesGrabacion.duracionMaxima(), null, WelveZoClient::esParteDelMundo);
            }

            // Pausar/seguir la grabacion en curso.
            while (Keys.PAUSAR.consumeClick()) {
                if (mc.player == null || !ReplayBridge.sinPantalla(mc)) continue;
                // Null means nothing is recording; otherwise true means the take is now paused and
                // false means it resumed.
                Boolean pausa = WorldRecorder.alternarPausa();
                if (pausa == null) {
                    say(mc, Component.literal("WelveZo: no hay ninguna grabacion para pausar").withStyle(ChatFormatting.GRAY));
                    continue;
                }
                String tecla = Keys.PAUSAR.getTranslatedKeyMessage().getString();
                say(mc, Component.literal(pausa
                        ? "WelveZo: grabacion en PAUSA (" + tecla + " para seguir, J para terminar)"
                        : "WelveZo: la grabacion sigue").withStyle(pausa ? ChatFormatting.YELLOW : ChatFormatting.GREEN));
            }

            // The scene recording: one click in, one click out.
            while (Keys.WORLD.consumeClick()) {
                if (mc.player == null || mc.level == null) continue;
                if (!ReplayBridge.sinPantalla(mc)) continue;
                if (WorldRecorder.busy()) { WorldRecorder.stop(); continue; }
                OpcionesGrabacion.asegurarLeido();

                String dh = WorldRecorder.dhInstalado()
                        ? (OpcionesGrabacion.incluirDh ? " \u00b7 con Distant Horizons" : " \u00b7 sin Distant Horizons")
                        : "";
                say(mc, Component.literal("Grabando escena (J para terminar) \u00b7 detalle " + OpcionesGrabacion.radioDetalle + " bloques" + dh + textoLimite()));
                // Unlike the world-only take, no entity filter is passed, so mobs and players are
                // included.
                WorldRecorder.start(OpcionesGrabacion.radioDetalle, 30.0F,
                        OpcionesGrabacion.duracionMaxima(), null);
            }

            // Start or stop recording the scene's movement.
            while (Keys.MOVE.consumeClick()) {
                if (mc.player == null || mc.level == null) continue;
                if (!ReplayBridge.sinPantalla(mc)) continue;
                if (GrabadorMove.grabando()) {
                    // A null path means the take ended without writing a file.
                    Path out = GrabadorMove.terminar();
                    say(mc, Component.literal("move: listo -> " + (out == null ? "sin archivo" : out.getFileName().toString())));
                } else {
                    Path out = GrabadorMove.empezar();
                    say(mc, Component.literal(out == null ? "move: no se pudo empezar" : "move: grabando el movimiento de la escena (M para terminar)"));
                }
            }

            // 5-second rig/animation take of the mob under the crosshair. Skipped if one is already
            // running.
            while (Keys.RECORD.consumeClick()) {
                if (mc.player == null || mc.level == null) continue;
                if (!ReplayBridge.sinPantalla(mc)) continue;
                // While a take is running, extra presses are dropped without a message.
                if (AnimRecorder.busy()) continue;

                Entity target = pick(mc);
                if (target == null || !ExportService.isExportable(target)) {
                    say(mc, Component.translatable("welvezo.msg.no_target").withStyle(ChatFormatting.YELLOW));
                    continue;
                }

                say(mc, Component.literal("WelveZo: grabando 5 s de ").append(target.getName()));
                // The 5-second duration must match the "5 s" in the message above.
                AnimRecorder.start(List.of(target), 5f, null);
            }
        }
    }

    /** El texto sobre el limite de tiempo de la toma. */
    private static String textoLimite() {
        // Both texts begin with their own separator so they can be added straight onto the status
        // line.
        return OpcionesGrabacion.limitarTiempo
                ? " \u00b7 se corta a los " + OpcionesGrabacion.segundosLimite + " s"
                : " \u00b7 sin limite de tiempo";
    }

    /** A single-instant take of the world, including the aimed mob when one is given. */
    private static void fotoDelMundo(Minecraft mc, Entity mob) {
        // Refused while any recording or export is active, so two takes never share WorldRecorder.
        if (WorldRecorder.busy() || WorldRecorder.exportando()) {
            say(mc, Component.literal("WelveZo: ya hay una toma o una exportacion en curso")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        OpcionesGrabacion.asegurarLeido();
        say(mc, mob == null
                ? Component.literal("WelveZo: exportando el mundo, sin mobs").withStyle(ChatFormatting.GRAY)
                : Component.literal("WelveZo: exportando el mundo con ").append(mob.getName())
                        .withStyle(ChatFormatting.GRAY));
        // A duration of 1 second gives the single-instant take; the filter keeps either no entity
        // or exactly the aimed one.
        WorldRecorder.start(OpcionesGrabacion.radioDetalle, 30.0F,
                1.0F, null, mob == null ? e -> false : e -> e == mob);
    }

    /** Lo que es parte del MUNDO: ni seres vivos, ni objetos tirados, ni orbes de experiencia,
     *  ni proyectiles. */
    private static boolean esParteDelMundo(Entity e) {
        // Anything else stays, such as minecarts or item frames; players and armor stands count as
        // LivingEntity and are left out.
        return !(e instanceof LivingEntity)
                && !(e instanceof ItemEntity)
                && !(e instanceof ExperienceOrb)
                && !(e instanceof Projectile);
    }

    private static void exportTarget(Minecraft mc) {
        Entity target = pick(mc);
        if (target == null) {
            say(mc, Component.translatable("welvezo.msg.no_target").withStyle(ChatFormatting.YELLOW));
            return;
        }
        exportar(mc, target);
    }

    /** Export a concrete entity, under the crosshair or the player's own. */
    private static void exportar(Minecraft mc, Entity target) {
        if (!ExportService.isExportable(target)) {
            say(mc, Component.translatable("welvezo.msg.not_a_mob", target.getName())
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Sent before the export starts because ExportService.export runs on this tick's thread.
        say(mc, Component.translatable("welvezo.msg.exporting", target.getName())
                .withStyle(ChatFormatting.GRAY));

        try {
            // The check on isExportable above runs first so that an unsuitable target gets a
            // message instead of an exception.
            ExportService.Result result = ExportService.export(target, true);

            Component path = Component.literal(result.file().getFileName().toString())
                    .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                            .withUnderlined(true)
                            // OPEN_FILE on the parent opens the containing folder.
                            .withClickEvent(new ClickEvent(
                                    ClickEvent.Action.OPEN_FILE,
                                    result.file().getParent().toString()))
                            .withHoverEvent(new HoverEvent(
                                    HoverEvent.Action.SHOW_TEXT,
                                    Component.literal(result.file().toString()))));

            // The argument order (path, bones, vertices, passes, textures) must match the
            // placeholders of welvezo.msg.done.
            say(mc, Component.translatable("welvezo.msg.done",
                    path, result.bones(), result.vertices(), result.passes(), result.textures())
                    .withStyle(ChatFormatting.GREEN));

            // Warn when the mob has geometry but no real skeleton.
            if (result.bones() <= 1 && result.vertices() > 0) {
                say(mc, Component.translatable("welvezo.msg.no_rig").withStyle(ChatFormatting.GOLD));
            }
            for (String warning : result.warnings()) {
                say(mc, Component.literal(" - " + warning).withStyle(ChatFormatting.GOLD));
            }
        } catch (Exception e) {
            WelveZo.LOG.error("fallo el export de {}", target, e);
            // String.valueOf turns a missing exception message into "null" so the chat line can
            // still be built.
            say(mc, Component.translatable("welvezo.msg.failed", String.valueOf(e.getMessage()))
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * The entity under the crosshair, or null.
     *
     * <p>Raycasts entity hitboxes up to the first block hit, and falls back to the vanilla
     * crosshair entity when nothing is found.
     */
    private static Entity pick(Minecraft mc) {
        // The camera entity can differ from the player, for example while spectating, so the ray
        // starts from whatever is being viewed; callers have already checked that the player is
        // not null.
        Entity cam = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        // Partial tick so the ray follows the rendered (interpolated) position.
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(true);
        Vec3 from = cam.getEyePosition(pt);
        Vec3 dir = cam.getViewVector(pt);
        double range = PICK_RANGE;

        // Cut the range at the first block hit so a mob behind a wall is never picked.
        HitResult block = cam.pick(range, pt, false);
        if (block.getType() != HitResult.Type.MISS) {
            range = block.getLocation().distanceTo(from);
        }

        Vec3 to = from.add(dir.scale(range));
        // Sweep the camera box along the ray and grow it by one block, so hitboxes reaching into
        // the ray from the side are still tested.
        AABB box = cam.getBoundingBox().expandTowards(dir.scale(range)).inflate(1.0);

        // The last argument is a squared distance: the full 64-block range gives 4096.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                cam, from, to, box, e -> !e.isSpectator() && e != mc.player, range * range);

        // With no ray hit this falls back to the vanilla crosshair entity, which may also be null.
        Entity target = hit != null ? hit.getEntity() : mc.crosshairPickEntity;
        // A multipart entity hands back one of its parts; use the parent entity instead.
        if (target instanceof PartEntity<?> part && part.getParent() != null) {
            target = part.getParent();
        }
        return target;
    }

    private static void say(Minecraft mc, Component msg) {
        // With no player the message is dropped; false sends it to chat rather than the action
        // bar.
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal("[WelveZo] ").append(msg), false);
        }
    }
}

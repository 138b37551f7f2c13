package dev.welvezo.mixin.impl;

import dev.welvezo.mixin.AccesoLevelRenderer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.SortedSet;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.level.BlockDestructionProgress;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Pone {@link AccesoLevelRenderer} en el LevelRenderer. Las interfaces Acceso* quedan fuera de este
 * paquete de mixins porque Mixin no deja cargar desde él nada que no sea un mixin de accesores, y el
 * resto del mod las carga al hacer {@code instanceof} o al convertir.
 */
@Mixin(LevelRenderer.class)
public abstract class MixinLevelRenderer implements AccesoLevelRenderer {
    @Shadow @Final private Long2ObjectMap<SortedSet<BlockDestructionProgress>> destructionProgress;

    @Override
    public Long2ObjectMap<SortedSet<BlockDestructionProgress>> welvezo$destructionProgress() {
        return destructionProgress;
    }
}

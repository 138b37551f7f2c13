// Stand-in for net.minecraft.server.level.ServerPlayer (WelveZo test host): the server's view of the connected player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** The client's player this one stands for; null until linked. */
    private Entity cliente;

    public ServerPlayer(ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /**
     * Links this player to the client's player, standing in for the movement and teleport packets:
     * from now on this one reads the client's position and rotation, and moving this one moves both.
     */
    public void seguir(Entity cliente) {
        this.cliente = cliente;
        super.moveTo(cliente.getX(), cliente.getY(), cliente.getZ(), cliente.getYRot(), cliente.getXRot());
    }

    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        if (cliente != null) cliente.moveTo(x, y, z, yRot, xRot);
    }

    @Override
    public double getX() {
        return cliente != null ? cliente.getX() : super.getX();
    }

    @Override
    public double getY() {
        return cliente != null ? cliente.getY() : super.getY();
    }

    @Override
    public double getZ() {
        return cliente != null ? cliente.getZ() : super.getZ();
    }

    @Override
    public float getYRot() {
        return cliente != null ? cliente.getYRot() : super.getYRot();
    }

    @Override
    public float getXRot() {
        return cliente != null ? cliente.getXRot() : super.getXRot();
    }
}

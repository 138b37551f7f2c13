// Stand-in for net.minecraft.client.Camera (WelveZo test host): the eye the frame is seen from, placed at an entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float xRot;
    private float yRot;

    /** Puts the camera at the entity's eyes and view angles, interpolated by partial. */
    public void setup(Entity entity, float partial) {
        this.position = entity.getEyePosition(partial);
        this.yRot = entity.yRotO + partial * envolver(entity.getYRot() - entity.yRotO);
        this.xRot = entity.xRotO + partial * (entity.getXRot() - entity.xRotO);
    }

    /** Angle in degrees into [-180, 180). */
    static float envolver(float grados) {
        float g = grados % 360f;
        if (g >= 180f) g -= 360f;
        if (g < -180f) g += 360f;
        return g;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }
}

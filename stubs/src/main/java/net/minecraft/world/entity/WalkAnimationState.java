// Stand-in for net.minecraft.world.entity.WalkAnimationState (WelveZo test host): the limb swing phase and strength of a walker.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** One tick: the speed eases towards {@code objetivo} by {@code factor}, and the phase advances by it. */
    public void update(float objetivo, float factor) {
        speedOld = speed;
        speed += (objetivo - speed) * factor;
        position += speed;
    }

    /** The phase at {@code partial} of the current tick. */
    public float position(float partial) {
        return position - speed * (1.0F - partial);
    }

    /** The swing strength at {@code partial} of the current tick. */
    public float speed(float partial) {
        return speedOld + (speed - speedOld) * partial;
    }
}

// Stand-in for net.minecraft.world.effect.MobEffectInstance (WelveZo test host): an effect on an entity, with its time left.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    /** Duration that never runs out. */
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    /** One tick passes; false once the effect has run out. */
    public boolean tick() {
        if (duration == INFINITE_DURATION) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }
}

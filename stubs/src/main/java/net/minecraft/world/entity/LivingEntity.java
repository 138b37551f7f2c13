// Stand-in for net.minecraft.world.entity.LivingEntity (WelveZo test host): body and head yaw, limb swing and effects of living entities.
package net.minecraft.world.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /** How far the head may turn away from the body, in degrees. */
    protected static final float GIRO_CABEZA_MAX = 50.0F;
    /** The synced slot of the health. */
    protected static final int DATA_HEALTH_ID = 9;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private final Map<Holder<MobEffect>, MobEffectInstance> efectos = new LinkedHashMap<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        entityData.define(DATA_HEALTH_ID, 1.0F);
        entityData.set(DATA_HEALTH_ID, getMaxHealth());
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    /** Body and head face the new yaw too. */
    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        yBodyRot = yBodyRotO = yRot;
        yHeadRot = yHeadRotO = yRot;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    /** Ticks effects, lets the entity act, then swings the limbs by the ground covered. */
    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        for (Iterator<MobEffectInstance> it = efectos.values().iterator(); it.hasNext(); ) {
            if (!it.next().tick()) it.remove();
        }
        aiStep();
        double dx = getX() - xo, dz = getZ() - zo;
        walkAnimation.update((float) Math.min(1.0, Math.sqrt(dx * dx + dz * dz) * 4.0), 0.4F);
    }

    /**
     * What the entity does by itself each tick. Here: the head follows the yaw and drags the body
     * along when it turns past {@link #GIRO_CABEZA_MAX}.
     */
    protected void aiStep() {
        yHeadRot = getYRot();
        float d = envolver(yHeadRot - yBodyRot);
        if (Math.abs(d) > GIRO_CABEZA_MAX) yBodyRot = envolver(yHeadRot - Math.signum(d) * GIRO_CABEZA_MAX);
    }

    /** The angle in [-180, 180). */
    protected static float envolver(float grados) {
        float g = grados % 360.0F;
        if (g >= 180.0F) g -= 360.0F;
        if (g < -180.0F) g += 360.0F;
        return g;
    }

    /** A later instance of the same effect replaces the earlier one. */
    public boolean addEffect(MobEffectInstance efecto) {
        efectos.put(efecto.getEffect(), efecto);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> efecto) {
        return efectos.containsKey(efecto);
    }

    /** Nobody holds or wears anything in the stand-in. */
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    public boolean isSleeping() {
        return false;
    }

    public float getScale() {
        return 1.0F;
    }
}

// Stand-in for net.minecraft.world.entity.Mob (WelveZo test host): a living entity that wanders on the ground by itself.
package net.minecraft.world.entity;

import java.util.Random;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    /** Blocks per tick while wandering. */
    private static final double PASO = 0.1;
    /** Degrees per tick the mob turns towards where it wants to go. */
    private static final float GIRO = 10.0F;
    /** Beyond this many blocks from where it first ticked, the mob heads back. */
    private static final double RADIO = 8.0;

    /** Seeded by the id, so a given mob always wanders the same way from the same start. */
    private final Random azar = new Random(getId() * 0x9E3779B97F4A7C15L);
    private boolean persistenceRequired;
    private double casaX = Double.NaN;
    private double casaZ;
    private float rumbo;
    private int ticksHastaCambio;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    /**
     * Turns towards the wanted heading, walks forward standing on the ground and turns the head
     * ahead of the body. Every few seconds, or when the ground ahead is more than a block higher or
     * not loaded, it picks a new heading; once far from home, the new heading points back home.
     */
    @Override
    protected void aiStep() {
        if (Double.isNaN(casaX)) {
            casaX = getX();
            casaZ = getZ();
            rumbo = getYRot();
            ticksHastaCambio = 40 + azar.nextInt(60);
        }
        if (--ticksHastaCambio <= 0) nuevoRumbo();

        float giro = Math.max(-GIRO, Math.min(GIRO, envolver(rumbo - getYRot())));
        setYRot(envolver(getYRot() + giro));
        double rad = Math.toRadians(getYRot());
        double nx = getX() - Math.sin(rad) * PASO;
        double nz = getZ() + Math.cos(rad) * PASO;
        int bx = (int) Math.floor(nx), bz = (int) Math.floor(nz);
        int suelo = level().alturaSuelo(bx, bz);
        // Unloaded ground counts as a wall, like ground more than a block up.
        if (level().getChunk(bx >> 4, bz >> 4).isEmpty() || suelo - getY() > 1.0) {
            nuevoRumbo();
        } else {
            setPos(nx, suelo, nz);
        }

        yBodyRot = getYRot();
        // The head looks towards the heading, swaying a little, never more than the neck allows.
        float mirada = envolver(rumbo + 25.0F * (float) Math.sin((tickCount + getId() * 7) * 0.05) - yBodyRot);
        mirada = Math.max(-GIRO_CABEZA_MAX, Math.min(GIRO_CABEZA_MAX, mirada));
        yHeadRot = envolver(yBodyRot + mirada);
    }

    private void nuevoRumbo() {
        ticksHastaCambio = 40 + azar.nextInt(60);
        double hx = casaX - getX(), hz = casaZ - getZ();
        if (hx * hx + hz * hz > RADIO * RADIO) {
            rumbo = (float) Math.toDegrees(Math.atan2(-hx, hz));
        } else {
            rumbo = envolver(getYRot() + 90.0F + azar.nextFloat() * 180.0F);
        }
    }
}

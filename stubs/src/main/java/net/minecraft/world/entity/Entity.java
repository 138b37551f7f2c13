// Stand-in for net.minecraft.world.entity.Entity (WelveZo test host): position, rotation, box, ticking and view ray of every entity.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger SIGUIENTE_ID = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private final int id = SIGUIENTE_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean removed;

    /** Where the entity was at the start of the current tick. */
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    protected final SynchedEntityData entityData = new SynchedEntityData();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    /** What a client does with an event the server broadcast for this entity; most entities do nothing. */
    public void handleEntityEvent(byte id) {
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(getX(), getY(), getZ());
    }

    public int getBlockX() {
        return (int) Math.floor(getX());
    }

    public int getBlockZ() {
        return (int) Math.floor(getZ());
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(getX(), getY(), getZ());
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Places and turns the entity with no motion in between: the old position and rotation match the new ones. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Only living entities turn their head apart from their body. */
    public float getYHeadRot() {
        return 0.0F;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float getEyeHeight() {
        return type.getEyeHeight();
    }

    /** The type's box, centred on x/z and standing on y. */
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + getBbHeight(), getZ() + w);
    }

    /** How much the box grows for picking. */
    public float getPickRadius() {
        return 0.0F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getY() + getEyeHeight(), getZ());
    }

    /** Between the position at the start of the tick and the current one. */
    public Vec3 getEyePosition(float partial) {
        return new Vec3(xo + (x - xo) * partial, yo + (y - yo) * partial + getEyeHeight(), zo + (z - zo) * partial);
    }

    /** Unit vector of the look: yaw 0 faces +Z and grows towards -X, positive pitch looks down. */
    public Vec3 getViewVector(float partial) {
        double pitch = Math.toRadians(xRotO + (xRot - xRotO) * partial);
        double yaw = Math.toRadians(yRotO + (yRot - yRotO) * partial);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * Walks the view ray block by block through the level: the first block that is not air stops it
     * (BLOCK, at the point where the ray enters it); none within {@code dist} gives MISS at the ray's end.
     * Fluids are blocks like any other here.
     */
    public HitResult pick(double dist, float partial, boolean fluids) {
        Vec3 desde = getEyePosition(partial);
        Vec3 dir = getViewVector(partial);
        Vec3 hasta = desde.add(dir.scale(dist));
        int bx = (int) Math.floor(desde.x), by = (int) Math.floor(desde.y), bz = (int) Math.floor(desde.z);
        int px = paso(dir.x), py = paso(dir.y), pz = paso(dir.z);
        // Ray length to the next block boundary on each axis, and between boundaries.
        double tx = borde(desde.x, bx, dir.x), ty = borde(desde.y, by, dir.y), tz = borde(desde.z, bz, dir.z);
        double dx = Math.abs(1.0 / dir.x), dy = Math.abs(1.0 / dir.y), dz = Math.abs(1.0 / dir.z);
        double t = 0.0;
        while (t <= dist) {
            BlockPos pos = new BlockPos(bx, by, bz);
            if (!level.getBlockState(pos).isAir()) {
                return new BlockHitResult(desde.add(dir.scale(t)), pos);
            }
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += dx;
                bx += px;
            } else if (ty <= tz) {
                t = ty;
                ty += dy;
                by += py;
            } else {
                t = tz;
                tz += dz;
                bz += pz;
            }
        }
        return BlockHitResult.miss(hasta, BlockPos.containing(hasta.x, hasta.y, hasta.z));
    }

    private static int paso(double d) {
        return d > 0 ? 1 : d < 0 ? -1 : 0;
    }

    private static double borde(double p, int bloque, double d) {
        if (d > 0) return (bloque + 1 - p) / d;
        if (d < 0) return (bloque - p) / d;
        return Double.POSITIVE_INFINITY;
    }

    /** One game tick: remembers where the tick started, then counts it. */
    public void tick() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Marks the entity removed; the level drops removed entities. */
    public void discard() {
        removed = true;
    }

    public boolean isSpectator() {
        return false;
    }

    /** The stand-in has no riding. */
    public boolean isPassenger() {
        return false;
    }

    public Component getName() {
        return type.getDescription();
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, x=%.2f, y=%.2f, z=%.2f]",
                getClass().getSimpleName(), getName().getString(), id, getX(), getY(), getZ());
    }
}

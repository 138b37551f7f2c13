// Stand-in for net.minecraft.world.entity.projectile.ProjectileUtil (WelveZo test host): finds the entity a segment hits first.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /**
     * Among the entities of the shooter's level (not the shooter) whose box touches {@code area} and
     * that pass {@code filtro}, the one whose box (grown by its pick radius) the segment desde-hasta
     * meets nearest to {@code desde}, if closer than sqrt({@code maxDistSq}). A box holding
     * {@code desde} counts as distance 0. Null when none.
     */
    public static EntityHitResult getEntityHitResult(Entity tirador, Vec3 desde, Vec3 hasta, AABB area,
            Predicate<Entity> filtro, double maxDistSq) {
        double mejor = maxDistSq;
        Entity elegida = null;
        Vec3 donde = null;
        for (Entity e : tirador.level().entidades()) {
            if (e == tirador || e.isRemoved() || !e.getBoundingBox().intersects(area) || !filtro.test(e)) continue;
            AABB caja = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> corte = caja.contains(desde) ? Optional.of(desde) : caja.clip(desde, hasta);
            if (corte.isPresent() && desde.distanceToSqr(corte.get()) < mejor) {
                elegida = e;
                donde = corte.get();
                mejor = desde.distanceToSqr(donde);
            }
        }
        return elegida == null ? null : new EntityHitResult(elegida, donde);
    }
}

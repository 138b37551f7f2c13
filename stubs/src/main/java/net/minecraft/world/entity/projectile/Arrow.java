// Stand-in for net.minecraft.world.entity.projectile.Arrow (WelveZo test host): an arrow, resting where it is placed.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Arrow extends Projectile {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }
}

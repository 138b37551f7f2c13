// Stand-in for net.minecraft.world.entity.animal.Cow (WelveZo test host): a cow.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's cow, this stub only wanders as Mob does, with no breeding, tempting or
 * milking.
 */
public class Cow extends Mob {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    @Override
    public float getMaxHealth() {
        return 10.0F;
    }
}

// Stand-in for net.minecraft.world.entity.animal.Sheep (WelveZo test host): a sheep, that now and then eats the grass
// it stands on.
package net.minecraft.world.entity.animal;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class Sheep extends Mob {
    /** The event the server broadcasts when the sheep starts eating. */
    private static final byte EVENTO_COMER = 10;
    /** Ticks the sheep eats before the grass turns to dirt. */
    private static final int TICKS_COMIENDO = 40;

    private final Random azarComer = new Random(getId());
    private int comiendo;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    @Override
    public float getMaxHealth() {
        return 8.0F;
    }

    /** On the server, one chance in 1000 a tick to start eating the grass below; with mob griefing on, it becomes dirt. */
    @Override
    protected void aiStep() {
        super.aiStep();
        if (level().isClientSide()) {
            return;
        }
        BlockPos abajo = blockPosition().below();
        boolean hierba = level().getBlockState(abajo).is(Blocks.GRASS_BLOCK);
        if (comiendo == 0 && azarComer.nextInt(1000) == 0 && hierba) {
            comiendo = TICKS_COMIENDO;
            level().broadcastEntityEvent(this, EVENTO_COMER);
        } else if (comiendo > 0 && --comiendo == 0 && hierba
                && level().mundo().reglas.getBoolean(GameRules.RULE_MOBGRIEFING)) {
            level().setBlock(abajo, Blocks.DIRT.defaultBlockState(), 2);
        }
    }
}

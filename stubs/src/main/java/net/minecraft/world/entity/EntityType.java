// Stand-in for net.minecraft.world.entity.EntityType (WelveZo test host): each entity kind, its size and how to create it.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Cow> COW = registrar("cow", Cow::new, 0.9F, 1.4F);
    public static final EntityType<Sheep> SHEEP = registrar("sheep", Sheep::new, 0.9F, 1.3F);
    public static final EntityType<Zombie> ZOMBIE = registrar("zombie", Zombie::new, 0.6F, 1.95F);
    /** Players join through their own classes, never through create (which gives null). */
    public static final EntityType<Player> PLAYER = registrar("player", null, 0.6F, 1.8F, 1.62F);
    public static final EntityType<ItemEntity> ITEM = registrar("item", ItemEntity::new, 0.25F, 0.25F);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB =
            registrar("experience_orb", ExperienceOrb::new, 0.5F, 0.5F);
    public static final EntityType<Arrow> ARROW = registrar("arrow", Arrow::new, 0.5F, 0.5F);
    public static final EntityType<Minecart> MINECART = registrar("minecart", Minecart::new, 0.98F, 0.7F);

    /** How a kind builds a new entity of itself. */
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> fabrica;
    private final float ancho;
    private final float alto;
    private final float alturaOjos;
    private final String descriptionId;
    private Component description;

    private EntityType(String nombre, EntityFactory<T> fabrica, float ancho, float alto, float alturaOjos) {
        this.fabrica = fabrica;
        this.ancho = ancho;
        this.alto = alto;
        this.alturaOjos = alturaOjos;
        this.descriptionId = "entity.minecraft." + nombre;
    }

    /** Eyes at 85% of the height, as for most kinds. */
    private static <T extends Entity> EntityType<T> registrar(String nombre, EntityFactory<T> fabrica,
            float ancho, float alto) {
        return registrar(nombre, fabrica, ancho, alto, alto * 0.85F);
    }

    private static <T extends Entity> EntityType<T> registrar(String nombre, EntityFactory<T> fabrica,
            float ancho, float alto, float alturaOjos) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(nombre),
                new EntityType<>(nombre, fabrica, ancho, alto, alturaOjos));
    }

    /** The registered kind with that id ("cow" means "minecraft:cow"); empty for unknown or malformed ids. */
    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    /** A new entity at 0,0,0 in the level, not yet added to it; null for kinds that cannot be created. */
    public T create(Level level) {
        return fabrica == null ? null : fabrica.create(this, level);
    }

    public float getWidth() {
        return ancho;
    }

    public float getHeight() {
        return alto;
    }

    public float getEyeHeight() {
        return alturaOjos;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getDescription() {
        if (description == null) description = Component.translatable(descriptionId);
        return description;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}

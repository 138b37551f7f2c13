// Stand-in for net.minecraft.world.entity.EquipmentSlot (WelveZo test host): the places a living entity holds or wears items.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    BODY
}

// Stand-in for net.minecraft.world.item.Item (WelveZo test host): a kind of item.
package net.minecraft.world.item;

public class Item {
    public Item() {
    }
}

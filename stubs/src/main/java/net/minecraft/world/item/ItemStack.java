// Stand-in for net.minecraft.world.item.ItemStack (WelveZo test host): a count of one item.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private final int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    /** Null for an empty stack. */
    public Item getItem() {
        return isEmpty() ? null : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    /** The component's value, or null when absent: the stand-in's stacks carry no components. */
    public <T> T get(DataComponentType<? extends T> type) {
        return null;
    }
}

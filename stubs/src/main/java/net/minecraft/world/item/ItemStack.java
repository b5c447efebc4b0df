// Stand-in for Minecraft 1.21.1's ItemStack (Mojang names): an item and a count.
package net.minecraft.world.item;

/**
 * Keeps only an item and a count; the game's stacks also carry data components.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        if (this != EMPTY) {
            setCount(count - amount);
        }
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public int getMaxStackSize() {
        return item == null ? 64 : item.getDefaultMaxStackSize();
    }

    @Override
    public String toString() {
        return getCount() + " " + item;
    }
}

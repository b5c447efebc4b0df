// Stand-in for Minecraft 1.21.1's player Inventory (Mojang names): 36 slots; add stacks onto equal items first, then into empty slots.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class Inventory {
    public static final int SIZE = 36;
    public final List<ItemStack> items = new ArrayList<>();

    public Inventory() {
        for (int slot = 0; slot < SIZE; slot++) {
            items.add(ItemStack.EMPTY);
        }
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    /** Moves as much of the stack in as fits; the stack keeps what did not fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int before = stack.getCount();
        for (ItemStack existing : items) {
            if (!existing.isEmpty() && existing.getItem() == stack.getItem() && existing.getCount() < existing.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int slot = 0; slot < SIZE && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(slot, new ItemStack(stack.getItem(), moved));
                stack.shrink(moved);
            }
        }
        return stack.getCount() < before;
    }
}

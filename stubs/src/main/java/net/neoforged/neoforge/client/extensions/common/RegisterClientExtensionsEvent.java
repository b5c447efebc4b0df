// Stand-in for NeoForge's RegisterClientExtensionsEvent: client extensions registered per item on the mod bus.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public final class RegisterClientExtensionsEvent extends Event {
    static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();

    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        for (ItemLike item : items) {
            ITEMS.put(item.asItem(), extensions);
        }
    }
}

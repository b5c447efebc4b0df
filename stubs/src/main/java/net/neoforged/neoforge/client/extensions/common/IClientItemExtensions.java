// Stand-in for NeoForge's IClientItemExtensions: client-side hooks of an item, here its custom renderer.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

public interface IClientItemExtensions {
    /** Null: the stand-in has no vanilla item renderer to fall back to. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    /** The extensions registered for the item, or null. */
    static IClientItemExtensions of(Item item) {
        return RegisterClientExtensionsEvent.ITEMS.get(item);
    }
}

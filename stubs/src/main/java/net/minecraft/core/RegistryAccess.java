// Stand-in for Minecraft 1.21.1's RegistryAccess (Mojang names): the registry handle a level hands to save and load code.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}

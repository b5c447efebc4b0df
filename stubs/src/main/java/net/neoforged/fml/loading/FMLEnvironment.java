// Stand-in for NeoForge's FMLEnvironment: the side the stand-in game runs as, set before the mod is built.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}

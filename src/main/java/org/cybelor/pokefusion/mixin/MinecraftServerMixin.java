package org.cybelor.pokefusion.mixin;

import java.util.Optional;

import net.minecraft.class_2926;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {
    /**
     * Injects at every return so whatever metadata the server built is kept and only the version
     * component is swapped. cancellable is required for setReturnValue to take effect.
     */
    @Inject(method = "getServerMetadata", at = @At("RETURN"), cancellable = true)
    private void cobblemonpokefusion$forceClientVersionMetadata(CallbackInfoReturnable<class_2926> cir) {
        class_2926 metadata = cir.getReturnValue();
        // With no metadata there is nothing to rebuild, so the original null result stands.
        if (metadata == null) {
            return;
        }

        Optional<class_2926.class_2930> forcedVersion = Optional.of(class_2926.class_2930.method_49097());
        // When the version already matches, the original instance is returned unchanged instead of
        // a new copy on every call.
        if (forcedVersion.equals(metadata.comp_1275())) {
            return;
        }

        cir.setReturnValue(
                new class_2926(
                        metadata.comp_1273(),
                        metadata.comp_1274(),
                        forcedVersion,
                        metadata.comp_1276(),
                        metadata.comp_1277()
                )
        );
    }
}

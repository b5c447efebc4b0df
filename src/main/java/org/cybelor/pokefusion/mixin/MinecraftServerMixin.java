/*
 * Replaces the status that MinecraftServer.getStatus returns with a copy whose version field is
 * the running game's current version, keeping every other field. A null status is passed through
 * as it is.
 */
package org.cybelor.pokefusion.mixin;

import java.util.Optional;

import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {
    /**
     * Injecting at RETURN with cancellable set lets the callback read the computed status and swap
     * in a new return value.
     */
    @Inject(method = "getStatus", at = @At("RETURN"), cancellable = true)
    private void cobblemonpokefusion$forceClientVersionMetadata(CallbackInfoReturnable<ServerStatus> cir) {
        ServerStatus metadata = cir.getReturnValue();
        if (metadata == null) {
            return;
        }

        Optional<ServerStatus.Version> forcedVersion = Optional.of(ServerStatus.Version.current());
        // When the reported version already equals the current one, the original status object is
        // kept and no copy is built.
        if (forcedVersion.equals(metadata.version())) {
            return;
        }

        cir.setReturnValue(
                new ServerStatus(
                        metadata.description(),
                        metadata.players(),
                        forcedVersion,
                        metadata.favicon(),
                        metadata.enforcesSecureChat()
                )
        );
    }
}

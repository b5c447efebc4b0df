/*
 * Tests the mixin's status hook without a mixin runtime by calling its private injector through
 * reflection, with a hand-built CallbackInfoReturnable holding the status that a RETURN injector
 * would pass. A status that reports an older version must come back equal in every other field but
 * carrying the current version. Passing that result back in must return the very same object, so a
 * status that is already current is not rebuilt.
 */
package org.cybelor.pokefusion.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** J20: no mixin runtime here, so the injected method is called as the RETURN injector would call it. */
class MinecraftServerMixinTest {
    @Test
    void statusGetsTheCurrentVersionAndKeepsTheRest() throws Exception {
        Method inject = MinecraftServerMixin.class.getDeclaredMethod("cobblemonpokefusion$forceClientVersionMetadata", CallbackInfoReturnable.class);
        inject.setAccessible(true);
        MinecraftServerMixin mixin = new MinecraftServerMixin() {
        };
        ServerStatus old = new ServerStatus(Component.literal("A server"), Optional.of(new ServerStatus.Players(20, 3)),
                Optional.of(new ServerStatus.Version("1.20.1", 763)), Optional.of(new ServerStatus.Favicon(new byte[] {1})), true);

        // The true flag makes the callback cancellable, which Mixin requires before setReturnValue
        // can be called.
        CallbackInfoReturnable<ServerStatus> oldReply = new CallbackInfoReturnable<>("getStatus", true, old);
        inject.invoke(mixin, oldReply);
        ServerStatus mended = oldReply.getReturnValue();
        assertEquals(new ServerStatus(old.description(), old.players(), Optional.of(ServerStatus.Version.current()), old.favicon(), true), mended);

        CallbackInfoReturnable<ServerStatus> currentReply = new CallbackInfoReturnable<>("getStatus", true, mended);
        inject.invoke(mixin, currentReply);
        assertSame(mended, currentReply.getReturnValue());
    }
}

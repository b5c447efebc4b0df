// Stand-in for Minecraft 1.21.1's PreparableReloadListener (Mojang names): prepares off-thread, waits at the barrier, then applies.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(
            PreparationBarrier barrier,
            ResourceManager manager,
            ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler,
            Executor backgroundExecutor,
            Executor gameExecutor
    );

    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}

// Stand-in for Minecraft 1.21.1's ProfilerFiller (Mojang names): a profiler that records nothing here.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller INACTIVE = new ProfilerFiller() {
    };
}

// Stand-in for Minecraft 1.21.1's BlockRenderDispatcher (Mojang names): draws single block states.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /** Records the state and the pose it is drawn under. */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (buffers instanceof MultiBufferSource.Recorder recorder) {
            recorder.record("block " + state + " " + MultiBufferSource.Recorder.describe(poseStack.last().pose()));
        }
    }
}

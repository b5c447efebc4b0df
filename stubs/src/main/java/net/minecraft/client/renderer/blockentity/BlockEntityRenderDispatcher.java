// Stand-in for Minecraft 1.21.1's BlockEntityRenderDispatcher (Mojang names): finds and runs the renderer of a block entity.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    private final BlockEntityRendererProvider.Context context;

    public BlockEntityRenderDispatcher(Font font, EntityRenderDispatcher entityRenderer) {
        this.context = new BlockEntityRendererProvider.Context(font, entityRenderer);
    }

    /** Where the renderer registration event puts its providers; a renderer is made on first use. */
    public <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        BlockEntityType<?> type = blockEntity.getType();
        BlockEntityRenderer<?> renderer = renderers.get(type);
        BlockEntityRendererProvider<?> provider = providers.get(type);
        if (renderer == null && provider != null) {
            renderer = provider.create(context);
            renderers.put(type, renderer);
        }
        return (BlockEntityRenderer<E>) renderer;
    }

    /** Draws at the block's origin, fully lit, unless the camera (the local player) is beyond the view distance. */
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        var camera = Minecraft.getInstance().player;
        double reach = renderer == null ? 0.0 : renderer.getViewDistance();
        if (renderer == null || camera != null
                && Vec3.atCenterOf(blockEntity.getBlockPos()).distanceToSqr(camera.position()) > reach * reach) {
            return;
        }
        renderer.render(blockEntity, partialTick, poseStack, buffers, 0xF000F0, 0xA0000);
    }
}

/*
 * Draws the fusion chamber's animated model when the block is shown as an item, reusing one
 * chamber renderer over one block entity that is never placed in a world. Each call pushes a pose,
 * nudges the model for GUI and item-frame views, scales it by display context, draws it with a
 * zero partial tick, then pops the pose so nothing leaks into later item draws.
 */
package org.cybelor.pokefusion.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.cybelor.pokefusion.block.FusionBlocks;
import org.cybelor.pokefusion.block.entity.FusionChamberBlockEntity;

public final class FusionChamberItemRenderer extends BlockEntityWithoutLevelRenderer {
	/**
	 * Built once when the class loads and shared by every item draw, so the item always shows the
	 * block's default state and default facing.
	 */
	private static final BlockState ITEM_RENDER_STATE = FusionBlocks.FUSION_CHAMBER.get().defaultBlockState();
	private static final FusionChamberBlockEntity ITEM_RENDER_ENTITY = new FusionChamberBlockEntity(BlockPos.ZERO, ITEM_RENDER_STATE);
	/**
	 * Passing false keeps the schematic overlay off, since that path reads the client level and
	 * crosshair target; the null context is never read by the renderer's constructor.
	 */
	private static final FusionChamberRenderer ITEM_RENDERER = new FusionChamberRenderer(null, false);

	public FusionChamberItemRenderer(BlockEntityRenderDispatcher blockEntityRenderDispatcher, EntityModelSet entityModelSet) {
		super(blockEntityRenderDispatcher, entityModelSet);
	}

	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext mode, PoseStack matrices, MultiBufferSource vertexConsumers, int light, int overlay) {
		matrices.pushPose();

		// The translation comes before the scale, so these offsets are in unscaled item units
		// rather than model units.
		if (mode == ItemDisplayContext.GUI || mode == ItemDisplayContext.FIXED) {
			matrices.translate(0.58D, 0.22D, 0.0D);
		}

		float scale = scaleFor(mode);
		matrices.scale(scale, scale, scale);
		ITEM_RENDERER.render(ITEM_RENDER_ENTITY, 0.0F, matrices, vertexConsumers, light, overlay);

		matrices.popPose();
	}

	/**
	 * Any context not listed, such as a head slot, falls to 0.09, the same as third person.
	 */
	private float scaleFor(ItemDisplayContext mode) {
		return switch (mode) {
			case GUI, FIXED -> 0.052F;
			case FIRST_PERSON_RIGHT_HAND,
				FIRST_PERSON_LEFT_HAND -> 0.10F;
			case THIRD_PERSON_RIGHT_HAND,
				THIRD_PERSON_LEFT_HAND -> 0.09F;
			case GROUND -> 0.07F;
			default -> 0.09F;
		};
	}
}

package org.cybelor.pokefusion.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.cybelor.pokefusion.block.FusionChamberBlock;
import org.cybelor.pokefusion.block.MultiblockLayout;
import org.cybelor.pokefusion.block.entity.FusionChamberBlockEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Only the GeckoLib base class holds the animation state; this subclass keeps just the overlay
 * flag.
 */
public final class FusionChamberRenderer extends GeoBlockRenderer<FusionChamberBlockEntity> {
	private static final float MODEL_SCALE = 1.0F;
	// Shift applied along the model's Z axis after rotating it to the block's facing.
	private static final double OFFSET_FORWARD = 1.78125D;
	/**
	 * The one-argument constructor uses this, so the overlay is off unless a caller passes true
	 * explicitly.
	 */
	private static final boolean SCHEMATIC_OVERLAY_ENABLED = false;
	/**
	 * The ghost block states drawn at red and blue layout cells; the hover state replaces the blue
	 * one only at the cell under the crosshair.
	 */
	private static final BlockState RED_SCHEMATIC_STATE = Blocks.BARRIER.defaultBlockState();
	private static final BlockState BLUE_SCHEMATIC_STATE = Blocks.BARRIER.defaultBlockState();
	private static final BlockState BLUE_SCHEMATIC_HOVER_STATE = Blocks.BARRIER.defaultBlockState();
	/**
	 * Bone names drawn with a translucent render type; the match is exact and case-sensitive, and
	 * all other bones use cutout.
	 */
	private static final Set<String> TRANSLUCENT_BONES = Set.of("main_tanks", "material2", "material3", "material4");
	private final boolean schematicOverlayEnabled;

	public FusionChamberRenderer(BlockEntityRendererProvider.Context context) {
		this(context, SCHEMATIC_OVERLAY_ENABLED);
	}

	/**
	 * The context is not read here, which is why the item renderer can pass null.
	 */
	public FusionChamberRenderer(BlockEntityRendererProvider.Context context, boolean schematicOverlayEnabled) {
		super(new FusionChamberModel());
		this.schematicOverlayEnabled = schematicOverlayEnabled;
	}

	@Override
	public void render(
		FusionChamberBlockEntity animatable,
		float partialTick,
		PoseStack matrixStack,
		MultiBufferSource vertexConsumerProvider,
		int packedLight,
		int packedOverlay
	) {
		// The overlay is drawn before the model and in the same pose, so layout offsets are
		// measured from the chamber block's own origin.
		if (schematicOverlayEnabled) {
			renderSchematicOverlay(animatable, matrixStack, vertexConsumerProvider, packedLight, packedOverlay);
		}

		super.render(animatable, partialTick, matrixStack, vertexConsumerProvider, packedLight, packedOverlay);
	}

	@Override
	public void preRender(
		PoseStack matrixStack,
		FusionChamberBlockEntity animatable,
		BakedGeoModel model,
		MultiBufferSource vertexConsumerProvider,
		VertexConsumer vertexConsumer,
		boolean isReRender,
		float partialTick,
		int packedLight,
		int packedOverlay,
		int color
	) {
		Direction facing = resolveFacing(animatable);
		matrixStack.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
		// Rotate the model around Y to match the block's facing, then shift it along its Z axis.
		float yaw = modelYawForFacing(facing);
		// North and south get an extra half turn: NORTH ends at 180°, SOUTH at 360° (the same as
		// 0°), while EAST stays at 90° and WEST at 270°.
		if (facing == Direction.NORTH || facing == Direction.SOUTH) {
			yaw += 180.0F;
		}
		matrixStack.mulPose(Axis.YP.rotationDegrees(yaw));
		matrixStack.translate(0.0D, 0.0D, OFFSET_FORWARD);
		super.preRender(
			matrixStack,
			animatable,
			model,
			vertexConsumerProvider,
			vertexConsumer,
			isReRender,
			partialTick,
			packedLight,
			packedOverlay,
			color
		);
	}

	@Override
	public void renderRecursively(
		PoseStack matrixStack,
		FusionChamberBlockEntity animatable,
		GeoBone bone,
		RenderType renderType,
		MultiBufferSource vertexConsumerProvider,
		VertexConsumer vertexConsumer,
		boolean isReRender,
		float partialTick,
		int packedLight,
		int packedOverlay,
		int color
	) {
		// Each bone chooses its buffer by name and ignores the render type and consumer passed in,
		// so translucent tank parts and opaque parts go into separate buffers even though both use
		// the same texture.
		ResourceLocation texture = getTextureLocation(animatable);
		RenderType targetRenderType = TRANSLUCENT_BONES.contains(bone.getName())
			? RenderType.entityTranslucent(texture)
			: RenderType.entityCutoutNoCull(texture);
		VertexConsumer targetConsumer = vertexConsumerProvider.getBuffer(targetRenderType);
		super.renderRecursively(
			matrixStack,
			animatable,
			bone,
			targetRenderType,
			vertexConsumerProvider,
			targetConsumer,
			isReRender,
			partialTick,
			packedLight,
			packedOverlay,
			color
		);
	}

	private void renderSchematicOverlay(
		FusionChamberBlockEntity animatable,
		PoseStack matrixStack,
		MultiBufferSource vertexConsumerProvider,
		int packedLight,
		int packedOverlay
	) {
		Minecraft client = Minecraft.getInstance();
		// Without a level or player there is no crosshair target to test and nothing to place the
		// overlay in, so the overlay is skipped.
		if (client.level == null || client.player == null) {
			return;
		}

		Direction facing = resolveFacing(animatable);
		int hoveredBlueIndex = getHoveredBlueIndex(animatable, facing);
		BlockRenderDispatcher blockRenderManager = client.getBlockRenderer();

		// Red cells get -1 as their hover index; since loop indices start at 0, no red cell is
		// ever drawn in the hover state.
		renderSchematicBlocks(
			matrixStack,
			vertexConsumerProvider,
			blockRenderManager,
			packedLight,
			packedOverlay,
			MultiblockLayout.RED_BLOCKS,
			facing,
			RED_SCHEMATIC_STATE,
			-1,
			RED_SCHEMATIC_STATE
		);
		renderSchematicBlocks(
			matrixStack,
			vertexConsumerProvider,
			blockRenderManager,
			packedLight,
			packedOverlay,
			MultiblockLayout.BLUE_BLOCKS,
			facing,
			BLUE_SCHEMATIC_STATE,
			hoveredBlueIndex,
			BLUE_SCHEMATIC_HOVER_STATE
		);
	}

	/**
	 * Each layout offset is rotated and shifted for the facing, then drawn as a single block at
	 * that offset from the current pose. The push and pop around each block stop translations from
	 * piling up across cells.
	 */
	private void renderSchematicBlocks(
		PoseStack matrixStack,
		MultiBufferSource vertexConsumerProvider,
		BlockRenderDispatcher blockRenderManager,
		int packedLight,
		int packedOverlay,
		List<BlockPos> positions,
		Direction facing,
		BlockState defaultState,
		int hoveredIndex,
		BlockState hoveredState
	) {
		for (int index = 0; index < positions.size(); index++) {
			BlockPos relPos = rotateRelPos(positions.get(index), facing);
			BlockState renderState = index == hoveredIndex ? hoveredState : defaultState;
			matrixStack.pushPose();
			matrixStack.translate(relPos.getX(), relPos.getY(), relPos.getZ());
			blockRenderManager.renderSingleBlock(
				renderState,
				matrixStack,
				vertexConsumerProvider,
				packedLight,
				packedOverlay
			);
			matrixStack.popPose();
		}
	}

	/**
	 * Compares world positions, chamber position plus rotated offset, with the crosshair block,
	 * and returns the first matching index. It returns -1 when the crosshair target is not a block
	 * hit, for example an entity, or when no cell matches.
	 */
	private int getHoveredBlueIndex(FusionChamberBlockEntity animatable, Direction facing) {
		Minecraft client = Minecraft.getInstance();
		if (!(client.hitResult instanceof BlockHitResult hitResult)) {
			return -1;
		}

		BlockPos hitPos = hitResult.getBlockPos();
		BlockPos chamberPos = animatable.getBlockPos();

		for (int index = 0; index < MultiblockLayout.BLUE_BLOCKS.size(); index++) {
			BlockPos rotatedRelPos = rotateRelPos(MultiblockLayout.BLUE_BLOCKS.get(index), facing);
			if (chamberPos.offset(rotatedRelPos).equals(hitPos)) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Falls back to NORTH when the current state lacks the facing property, so rendering does not
	 * fail on an unexpected state.
	 */
	private static Direction resolveFacing(FusionChamberBlockEntity animatable) {
		BlockState state = animatable.getBlockState();
		if (state.hasProperty(FusionChamberBlock.FACING)) {
			return state.getValue(FusionChamberBlock.FACING);
		}
		return Direction.NORTH;
	}

	/**
	 * Pins the base class's facing to NORTH so the facing-based turn happens only once, in
	 * preRender, from resolveFacing.
	 */
	@Override
	protected Direction getFacing(FusionChamberBlockEntity animatable) {
		return Direction.NORTH;
	}

	/**
	 * Drawing and hover detection both use this, so the highlighted cell is always the one drawn.
	 * Steps: rotate the layout offset to the facing, move it forward along the facing by the tank
	 * shift when that shift is non-zero, then add the auxiliary placement offset.
	 */
	private static BlockPos rotateRelPos(BlockPos relPos, Direction facing) {
		BlockPos rotated = FusionChamberBlock.rotateLayoutOffset(relPos, facing);
		int forwardShift = FusionChamberBlock.getTankForwardShiftBlocks(facing);
		BlockPos shifted = forwardShift == 0 ? rotated : rotated.relative(facing, forwardShift);
		return shifted.offset(FusionChamberBlock.getAuxiliaryPlacementOffset(facing));
	}

	private static float modelYawForFacing(Direction facing) {
		return switch (facing) {
			case NORTH -> 0.0F;
			case SOUTH -> 180.0F;
			case WEST -> 270.0F;
			case EAST -> 90.0F;
			// UP and DOWN, which a horizontal chamber should not have, fall through to 90°, the
			// same as EAST.
			default -> 90.0F;
		};
	}

	public int getViewDistance() {
		return 128;
	}

	/**
	 * The model is shifted forward beyond its own block, so it keeps drawing even when the block's
	 * own position is off screen.
	 */
	@Override
	public boolean shouldRenderOffScreen(FusionChamberBlockEntity blockEntity) {
		return true;
	}
}

// Stand-in for GeckoLib's GeoBlockRenderer: evaluates the animation controllers, then draws the baked bones.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements BlockEntityRenderer<T> {
    private static final int WHITE = 0xFFFFFFFF;
    private final GeoModel<T> model;

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public void render(T animatable, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        MultiBufferSource.Recorder recorder = buffers instanceof MultiBufferSource.Recorder r ? r : null;
        for (AnimationController<?> controller : animatable.getAnimatableInstanceCache().getManager().getAnimationControllers()) {
            controller.process();
            if (recorder != null) {
                recorder.record("animation " + controller.getName() + " " + controller.getCurrentRawAnimation());
            }
        }
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(animatable));
        RenderType renderType = model.getRenderType(animatable, getTextureLocation(animatable));
        VertexConsumer buffer = buffers.getBuffer(renderType);

        poseStack.pushPose();
        // Empty here, so nothing centres the model; GeckoLib's preRender translates half a block
        // in X and Z.
        preRender(poseStack, animatable, baked, buffers, buffer, false, partialTick, packedLight, packedOverlay, WHITE);
        // A model faces north; other facings turn it about Y.
        Direction facing = getFacing(animatable);
        // Horizontal only: EAST gives 180 - 270 = -90 degrees, the same turn as GeckoLib's 270;
        // GeckoLib also turns UP and DOWN about X.
        if (facing.getStepY() == 0) {
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        }
        if (recorder != null) {
            recorder.record("pose " + MultiBufferSource.Recorder.describe(poseStack.last().pose()));
        }
        for (GeoBone bone : baked.topLevelBones()) {
            renderRecursively(poseStack, animatable, bone, renderType, buffers, buffer, false, partialTick, packedLight, packedOverlay, WHITE);
        }
        poseStack.popPose();
    }

    /** Called with the pose pushed, before any bone; subclasses move the model here. */
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource buffers, VertexConsumer buffer,
            boolean isReRender, float partialTick, int packedLight, int packedOverlay, int color) {
    }

    /** Draws one bone into the given buffer, then its children with the same render type. */
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource buffers,
            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int color) {
        if (buffers instanceof MultiBufferSource.Recorder recorder) {
            RenderType drawnAs = buffer instanceof MultiBufferSource.Buffer fetched ? fetched.renderType() : renderType;
            recorder.record("bone " + bone.getName() + " " + drawnAs);
        }
        // Draws no cubes and applies no bone transform; GeckoLib's renderRecursively poses each
        // bone and writes its cubes into the buffer.
        poseStack.pushPose();
        for (GeoBone child : bone.getChildBones()) {
            renderRecursively(poseStack, animatable, child, renderType, buffers, buffer, isReRender, partialTick, packedLight, packedOverlay, color);
        }
        poseStack.popPose();
    }

    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    /** The block state's horizontal facing, north without one. */
    protected Direction getFacing(T animatable) {
        // GeckoLib's getFacing also tries the six-way facing property before falling back to
        // north.
        BlockState state = animatable.getBlockState();
        return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
    }
}

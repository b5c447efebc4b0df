/*
 * Supplies the chamber's geometry, texture and animation files from fixed resource locations,
 * returning the same three for every block entity regardless of its state. Its default render type
 * is cutout with no back-face culling, but the chamber renderer picks a render type per bone, so
 * this default is only the fallback before that choice.
 */
package org.cybelor.pokefusion.client.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.cybelor.pokefusion.block.entity.FusionChamberBlockEntity;

import software.bernie.geckolib.model.GeoModel;

public final class FusionChamberModel extends GeoModel<FusionChamberBlockEntity> {
	private static final ResourceLocation MODEL_ID = ResourceLocation.fromNamespaceAndPath(
		"cobblemonpokefusion",
		"geo/fusion_chamber.geo.json"
	);
	private static final ResourceLocation TEXTURE_ID = ResourceLocation.fromNamespaceAndPath(
		"cobblemonpokefusion",
		"textures/block/fusion_chamber.png"
	);
	private static final ResourceLocation ANIMATION_ID = ResourceLocation.fromNamespaceAndPath(
		"cobblemonpokefusion",
		"animations/fusion_chamber.animation.json"
	);

	@Override
	public ResourceLocation getModelResource(FusionChamberBlockEntity animatable) {
		return MODEL_ID;
	}

	@Override
	public ResourceLocation getTextureResource(FusionChamberBlockEntity animatable) {
		return TEXTURE_ID;
	}

	@Override
	public ResourceLocation getAnimationResource(FusionChamberBlockEntity animatable) {
		return ANIMATION_ID;
	}

	@Override
	public RenderType getRenderType(FusionChamberBlockEntity animatable, ResourceLocation texture) {
		return RenderType.entityCutoutNoCull(texture);
	}
}

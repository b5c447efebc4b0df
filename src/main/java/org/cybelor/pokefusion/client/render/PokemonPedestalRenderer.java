/*
 * Floats up to two centred text lines above a pedestal block, facing the camera and visible
 * through other blocks. The first line shows machine state or the held species, and the second
 * line shows a collect prompt or the upper-cased status text. Text and colours follow one order of
 * checks: a degraded status first, then ready output, then occupancy. Status strings are compared
 * ignoring case.
 */
package org.cybelor.pokefusion.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;

import org.cybelor.pokefusion.block.entity.PokemonPedestalBlockEntity;
import org.joml.Matrix4f;

public final class PokemonPedestalRenderer<T extends PokemonPedestalBlockEntity> implements BlockEntityRenderer<T> {
	private final Font textRenderer;
	private final EntityRenderDispatcher entityRenderDispatcher;

	public PokemonPedestalRenderer(BlockEntityRendererProvider.Context context) {
		this.textRenderer = context.getFont();
		this.entityRenderDispatcher = context.getEntityRenderer();
	}

	@Override
	public void render(T entity, float tickDelta, PoseStack matrices, MultiBufferSource vertexConsumers, int light, int overlay) {
		String primaryLine = primaryLine(entity);
		String hintLine = hintLine(entity);
		// Returning before the push keeps empty pedestals from touching the pose stack at all.
		if (primaryLine.isEmpty() && hintLine.isEmpty()) {
			return;
		}

		matrices.pushPose();
		// The text sits above the block centre and is turned to face the camera. Negative X and Y
		// scale flip the font's down-right axes so the text reads upright, and each font pixel
		// becomes 0.0225 blocks.
		matrices.translate(0.5D, 1.18D, 0.5D);
		matrices.mulPose(this.entityRenderDispatcher.cameraOrientation());
		float scale = 0.0225F;
		matrices.scale(-scale, -scale, scale);

		float y = 0.0F;
		if (!primaryLine.isEmpty()) {
			drawLine(primaryLine, primaryColor(entity), y, matrices, vertexConsumers, light);
			// The hint goes 11 font pixels lower; when there is no primary line, the hint takes
			// the top slot at y 0.
			y += 11.0F;
		}
		if (!hintLine.isEmpty()) {
			drawLine(hintLine, hintColor(entity), y, matrices, vertexConsumers, light);
		}

		matrices.popPose();
	}

	private void drawLine(String value, int color, float y, PoseStack matrices, MultiBufferSource vertexConsumers, int light) {
		Matrix4f matrix = matrices.last().pose();
		// Half the text width to the left, so the line is centred on the block.
		float x = -this.textRenderer.width(value) / 2.0F;
		this.textRenderer.drawInBatch(
			Component.literal(value),
			x,
			y,
			color,
			false,
			matrix,
			vertexConsumers,
			Font.DisplayMode.SEE_THROUGH,
			0,
			light
		);
	}

	/**
	 * A status is read as DEGRADED whatever its case, and a null status never matches. An occupied
	 * pedestal whose species formats to empty shows OCCUPIED.
	 */
	private String primaryLine(PokemonPedestalBlockEntity entity) {
		if ("DEGRADED".equalsIgnoreCase(entity.getMachineStatus())) {
			return "DEGRADED";
		}
		if (entity.isOutputReady()) {
			return "READY";
		}
		if (entity.isOccupied()) {
			String species = prettySpecies(entity.getSpeciesId());
			return species.isEmpty() ? "OCCUPIED" : species;
		}
		return "";
	}

	/**
	 * A degraded pedestal shows DEGRADED on both lines, because the status is echoed here in upper
	 * case.
	 */
	private String hintLine(PokemonPedestalBlockEntity entity) {
		if (entity.isOutputReady()) {
			return "Click to collect";
		}

		String status = entity.getMachineStatus();
		if (status == null || status.isBlank() || "EMPTY".equalsIgnoreCase(status)) {
			return "";
		}
		return status.toUpperCase(Locale.ROOT);
	}

	private int primaryColor(PokemonPedestalBlockEntity entity) {
		if ("DEGRADED".equalsIgnoreCase(entity.getMachineStatus())) {
			return 0xFF5555;
		}
		if (entity.isOutputReady()) {
			return 0xFFD93D;
		}
		return 0xA8F090;
	}

	private int hintColor(PokemonPedestalBlockEntity entity) {
		if (entity.isOutputReady()) {
			return 0xFFF2A6;
		}
		if ("DEGRADED".equalsIgnoreCase(entity.getMachineStatus())) {
			return 0xFF7777;
		}
		return 0xE6E6E6;
	}

	/**
	 * Drops any namespace before the first colon, splits on underscores and hyphens, skips empty
	 * pieces, and title-cases each word. For example, "ns:big_red-fox" becomes "Big Red Fox". A
	 * trailing colon, as in "abc:", is kept, giving "Abc:".
	 */
	private String prettySpecies(String speciesId) {
		if (speciesId == null || speciesId.isBlank()) {
			return "";
		}

		String value = speciesId;
		int separatorIndex = value.indexOf(':');
		if (separatorIndex >= 0 && separatorIndex + 1 < value.length()) {
			value = value.substring(separatorIndex + 1);
		}

		if (value.isBlank()) {
			return "";
		}

		String[] tokens = value.split("[_\\-]");
		StringBuilder builder = new StringBuilder();
		for (String token : tokens) {
			if (token.isBlank()) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(Character.toUpperCase(token.charAt(0)));
			if (token.length() > 1) {
				builder.append(token.substring(1).toLowerCase(Locale.ROOT));
			}
		}
		return builder.toString();
	}
}

// The stand-in game's render actions: runs the client renderers and returns what they drew, one line each.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Renders either the block entity at a position or the chamber item in a named display context; a
 * missing block entity or renderer, or an unknown context name, gives a single "[error]" line,
 * while otherwise the drawing goes into a fresh recorder and pose stack and its lines are
 * returned, prefixed by the lowercase context for items.
 */
final class RenderActions {
    private static final ResourceLocation CHAMBER_ITEM = ResourceLocation.fromNamespaceAndPath("cobblemonpokefusion", "fusion_chamber");
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final int NO_OVERLAY = 0xA0000;

    private RenderActions() {
    }

    /** `render x y z`: the block entity renderer there, from a fresh pose at the block's origin. */
    static List<String> render(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        String at = pos.getX() + " " + pos.getY() + " " + pos.getZ();
        if (blockEntity == null) {
            return List.of("[error] No block entity at " + at);
        }
        var dispatcher = Minecraft.getInstance().getBlockEntityRenderDispatcher();
        if (dispatcher.getRenderer(blockEntity) == null) {
            return List.of("[error] No block entity renderer at " + at);
        }
        MultiBufferSource.Recorder recorder = new MultiBufferSource.Recorder();
        dispatcher.render(blockEntity, 0.0F, new PoseStack(), recorder);
        return recorder.lines();
    }

    /** `renderitem <context>`: the chamber item's custom renderer in that display context. */
    static List<String> renderItem(String displayContext) {
        ItemDisplayContext context;
        try {
            context = ItemDisplayContext.valueOf(displayContext.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return List.of("[error] Unknown display context: " + displayContext);
        }
        Item item = BuiltInRegistries.ITEM.get(CHAMBER_ITEM);
        IClientItemExtensions extensions = item == null ? null : IClientItemExtensions.of(item);
        BlockEntityWithoutLevelRenderer renderer = extensions == null ? null : extensions.getCustomRenderer();
        if (renderer == null) {
            return List.of("[error] No item renderer for " + CHAMBER_ITEM);
        }
        MultiBufferSource.Recorder recorder = new MultiBufferSource.Recorder();
        renderer.renderByItem(new ItemStack(item, 1), context, new PoseStack(), recorder, FULL_BRIGHT, NO_OVERLAY);
        List<String> lines = new ArrayList<>();
        lines.add("context " + context.name().toLowerCase(Locale.ROOT));
        lines.addAll(recorder.lines());
        return lines;
    }
}

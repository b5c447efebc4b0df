// Stand-in for Minecraft 1.21.1's BlockEntityRendererProvider (Mojang names): makes a renderer from the client's context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /**
     * Only font and entity renderer here; the game's context also offers block, item and model
     * access.
     */
    final class Context {
        private final Font font;
        private final EntityRenderDispatcher entityRenderer;

        public Context(Font font, EntityRenderDispatcher entityRenderer) {
            this.font = font;
            this.entityRenderer = entityRenderer;
        }

        public Font getFont() {
            return font;
        }

        public EntityRenderDispatcher getEntityRenderer() {
            return entityRenderer;
        }
    }
}

// Stand-in for Minecraft 1.21.1's MutableComponent (Mojang names): a Component that takes a style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class MutableComponent extends Component {
    MutableComponent(String text) {
        super(text);
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        this.style = formatting;
        return this;
    }
}

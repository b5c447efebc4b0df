// Stand-in for Minecraft 1.21.1's Component (Mojang names): chat text with an optional colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Component {
    private final String text;
    protected ChatFormatting style;

    protected Component(String text) {
        this.text = text == null ? "" : text;
    }

    public static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    public String getString() {
        return text;
    }

    public ChatFormatting getStyle() {
        return style;
    }

    @Override
    public String toString() {
        return text;
    }
}

// Stand-in for Minecraft 1.21.1's Font (Mojang names): measures text and draws it into a buffer source.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    /** Every glyph advances 6 units here; the stand-in has no glyph table. */
    private static final int GLYPH_ADVANCE = 6;

    public int width(String text) {
        return text == null ? 0 : text.length() * GLYPH_ADVANCE;
    }

    /** Records the text, its colour as 0xRRGGBB and where its start lands under the pose. */
    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        if (buffers instanceof MultiBufferSource.Recorder recorder) {
            Vector3f at = pose.transformPosition(x, y, 0.0F, new Vector3f());
            recorder.record(String.format("text \"%s\" 0x%06X at %s %s %s", text.getString(), color & 0xFFFFFF,
                    MultiBufferSource.Recorder.number(at.x), MultiBufferSource.Recorder.number(at.y),
                    MultiBufferSource.Recorder.number(at.z)));
        }
        return (int) x + width(text.getString());
    }

    /** Only the mode the mod draws with; the recorder does not depth-test anyway. */
    public enum DisplayMode {
        SEE_THROUGH
    }
}

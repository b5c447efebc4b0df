// Stand-in for Minecraft 1.21.1's MultiBufferSource (Mojang names): hands out a buffer per render type.
package net.minecraft.client.renderer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** The stand-in game's buffer source: keeps one line per thing drawn so it can be printed. */
    final class Recorder implements MultiBufferSource {
        private final List<String> lines = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return new Buffer(renderType);
        }

        public void record(String line) {
            lines.add(line);
        }

        public List<String> lines() {
            return List.copyOf(lines);
        }

        /** Rotation as YXZ Euler angles in degrees (0..360), then translation and scale of the pose. */
        public static String describe(Matrix4f pose) {
            Vector3f angles = pose.getNormalizedRotation(new Quaternionf()).normalize().getEulerAnglesYXZ(new Vector3f());
            Vector3f translation = pose.getTranslation(new Vector3f());
            Vector3f scale = pose.getScale(new Vector3f());
            return "rotation x=" + degrees(angles.x) + " y=" + degrees(angles.y) + " z=" + degrees(angles.z)
                    + " translation " + number(translation.x) + " " + number(translation.y) + " " + number(translation.z)
                    + " scale " + number(scale.x) + " " + number(scale.y) + " " + number(scale.z);
        }

        private static String degrees(float radians) {
            double degrees = Math.toDegrees(radians) % 360.0;
            degrees = degrees < -0.0005 ? degrees + 360.0 : degrees;
            return number(degrees >= 359.9995 ? 0.0 : degrees);
        }

        /** Three decimals at most, trailing zeros dropped, no negative zero. */
        public static String number(double value) {
            BigDecimal rounded = BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
            return rounded.signum() == 0 ? "0" : rounded.toPlainString();
        }
    }

    /** A recorder's buffer: remembers the render type it was fetched for. */
    record Buffer(RenderType renderType) implements VertexConsumer {
    }
}

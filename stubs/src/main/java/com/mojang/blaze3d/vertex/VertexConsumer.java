// Stand-in for Minecraft 1.21.1's VertexConsumer (Mojang names): the buffer a render type draws into.
package com.mojang.blaze3d.vertex;

/** No vertices are drawn here; the buffer source records what goes into it (see MultiBufferSource). */
public interface VertexConsumer {
}

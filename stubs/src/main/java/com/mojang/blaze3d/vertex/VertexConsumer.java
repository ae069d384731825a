// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer: a vertex sink; the stand-in draws nothing, so it takes no vertices.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}

// Stand-in for net.minecraft.client.renderer.MultiBufferSource: hands out a vertex sink per render type; nothing is buffered or drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {

    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {

        private final VertexConsumer sink = new VertexConsumer() { };

        public BufferSource() {
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return sink;
        }

        /** endBatch: nothing is buffered, so there is nothing to flush. */
        public void m_109911_() {
        }
    }
}

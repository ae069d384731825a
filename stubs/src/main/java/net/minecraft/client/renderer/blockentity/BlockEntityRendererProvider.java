// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: block entity renderer factory with a plain context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {

    /** create */
    BlockEntityRenderer<T> m_173570_(Context context);

    class Context {

        public Context() {
        }
    }
}

package com.c137.mtccraft.client;

import com.c137.mtccraft.block.FlagBlockEntity;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class FlagRenderer extends GeoBlockRenderer<FlagBlockEntity> {

    public FlagRenderer() {
        super(new FlagModel());
    }

    /** Render even when the block itself is off screen — the cloth sticks out of the block. */
    @Override
    public boolean m_5932_(FlagBlockEntity flag) {
        return true;
    }

    @Override
    public int m_142163_() {
        return 256;
    }
}

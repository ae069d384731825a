// Stand-in for net.minecraft.client.player.AbstractClientPlayer: a player as the client knows it (its field-of-view modifier asks ComputeFovModifierEvent).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class AbstractClientPlayer extends Player {

    protected AbstractClientPlayer(ClientLevel level, BlockPos pos, float yRot, String name) {
        super(level, pos, yRot, name);
    }

    /**
     * getFieldOfViewModifier: 1, or 1.1 while flying, then whatever ComputeFovModifierEvent
     * listeners make of it.
     */
    public float getFieldOfViewModifier() {
        // The real method also weighs walking speed, bow drawing and spyglass use. Here only
        // flying counts.
        float modifier = m_150110_().f_35935_ ? 1.1F : 1.0F;
        ComputeFovModifierEvent event = new ComputeFovModifierEvent(this, modifier);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getNewFovModifier();
    }
}

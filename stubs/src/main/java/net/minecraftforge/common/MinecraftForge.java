// Stand-in for net.minecraftforge.common.MinecraftForge: holds the game event bus (EVENT_BUS).
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The Forge (game) bus: gameplay, tick, level, server and client events. */
    public static final IEventBus EVENT_BUS = new EventBus("forge");

    private MinecraftForge() {
    }
}

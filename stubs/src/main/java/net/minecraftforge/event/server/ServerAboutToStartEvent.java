// Stand-in for net.minecraftforge.event.server.ServerAboutToStartEvent: posted before the server loads its levels; makes it the current server.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
        ServerLifecycleHooks.setCurrentServer(server);
    }
}

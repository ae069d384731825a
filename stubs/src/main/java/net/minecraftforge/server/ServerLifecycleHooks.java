// Stand-in for net.minecraftforge.server.ServerLifecycleHooks: the running server (set by ServerAboutToStartEvent, cleared by ServerStoppedEvent).
package net.minecraftforge.server;

import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    @Nullable
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Also a launcher hook, for a server that is run without posting the lifecycle events. */
    public static void setCurrentServer(@Nullable MinecraftServer server) {
        currentServer = server;
    }
}

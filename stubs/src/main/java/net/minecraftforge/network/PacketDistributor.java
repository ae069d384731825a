// Stand-in for net.minecraftforge.network.PacketDistributor: picks the players a client-bound packet goes to.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(s -> List.of(s.get()));

    /** Every player in the level of that dimension. */
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION =
            new PacketDistributor<>(s -> playersIn(s.get()));

    private final Function<Supplier<T>, List<ServerPlayer>> resolver;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> resolver) {
        this.resolver = resolver;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> resolver.apply(input));
    }

    /** The current server's players in the level of {@code dimension}. */
    private static List<ServerPlayer> playersIn(ResourceKey<Level> dimension) {
        List<ServerPlayer> out = new ArrayList<>();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server this stub sends to nobody, where Forge's dimension distributor
        // would fail on the missing server.
        if (server == null) return out;
        for (ServerLevel level : server.m_129785_()) {
            if (!level.m_46472_().m_135782_().equals(dimension.m_135782_())) continue;
            for (Object p : level.m_6907_()) {
                if (p instanceof ServerPlayer sp) out.add(sp);
            }
        }
        return out;
    }

    /** A resolved destination: the players, looked up when the packet is sent. */
    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        public List<ServerPlayer> players() {
            return players.get();
        }

        public NetworkDirection getDirection() {
            return NetworkDirection.PLAY_TO_CLIENT;
        }
    }
}

// Stand-in for net.minecraftforge.network.NetworkEvent: the context a packet handler gets, and the per-side work queues it fills.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

public class NetworkEvent extends Event {
    private record Work(Runnable task, CompletableFuture<Void> done) {
    }

    private static final ConcurrentLinkedQueue<Work> SERVER_WORK = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Work> CLIENT_WORK = new ConcurrentLinkedQueue<>();

    private NetworkEvent() {
    }

    /**
     * Launcher hook: runs the work packet handlers queued for {@code side} (server: at the start of
     * the server tick; client: at the start of the client tick). Work queued while draining waits
     * for the next call.
     */
    public static void runQueuedWork(LogicalSide side) {
        ConcurrentLinkedQueue<Work> queue = side == LogicalSide.SERVER ? SERVER_WORK : CLIENT_WORK;
        for (int n = queue.size(); n > 0; n--) {
            Work w = queue.poll();
            if (w == null) return;
            try {
                w.task().run();
                w.done().complete(null);
            } catch (RuntimeException | Error e) {
                w.done().completeExceptionally(e);
                throw e;
            }
        }
    }

    /** What a handler knows about the packet it handles. */
    public static class Context {
        private final NetworkDirection direction;
        @Nullable
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, @Nullable ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The player who sent a server-bound packet; null on the client. */
        @Nullable
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs {@code work} on the receiving side's main thread at its next tick. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            Work w = new Work(work, done);
            if (direction.getReceptionSide() == LogicalSide.SERVER) SERVER_WORK.add(w);
            else CLIENT_WORK.add(w);
            return done;
        }

        /**
         * Nothing in this stub reads the flag; Forge reads it after the handler to tell whether
         * the packet was handled.
         */
        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}

// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent: the common setup event, with a work queue run after it.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    private record Work(Runnable task, CompletableFuture<Void> done) {
    }

    private final Deque<Work> queue = new ArrayDeque<>();

    public FMLCommonSetupEvent() {
    }

    /** Queues work to run on the main thread once setup has been dispatched (see {@link #runEnqueuedWork()}). */
    public synchronized CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queue.add(new Work(work, done));
        return done;
    }

    /** Launcher hook: runs the queued work in order, right after the event was posted. */
    public void runEnqueuedWork() {
        while (true) {
            Work w;
            synchronized (this) {
                w = queue.poll();
            }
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
}

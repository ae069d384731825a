// Stand-in for net.minecraftforge.eventbus.api.Event: the base of every posted event, with cancelling.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public Event() {
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Marks the event cancelled. Forge refuses this on events without @Cancelable; the stand-in
     * accepts it on every event, so a client event whose class lacks the annotation still cancels.
     */
    public void setCanceled(boolean cancel) {
        this.canceled = cancel;
    }
}

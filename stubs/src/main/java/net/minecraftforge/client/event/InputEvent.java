// Stand-in for net.minecraftforge.client.event.InputEvent: mouse wheel and attack/use key events, cancellable.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {

    /** The mouse wheel turned; cancelling keeps it from the game (hotbar). */
    @Cancelable
    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDelta;
        private final double mouseX;
        private final double mouseY;

        public MouseScrollingEvent(double scrollDelta, double mouseX, double mouseY) {
            this.scrollDelta = scrollDelta;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        /** Positive away from the user (scroll up). */
        public double getScrollDelta() {
            return scrollDelta;
        }
    }

    /** The attack (button 0), use (1) or pick-block (2) binding fired; cancelling stops the action. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean handSwing = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
        }

        public boolean isAttack() {
            return button == 0;
        }

        /** Whether the hand swings when the event is cancelled. */
        public void setSwingHand(boolean value) {
            this.handSwing = value;
        }
    }
}

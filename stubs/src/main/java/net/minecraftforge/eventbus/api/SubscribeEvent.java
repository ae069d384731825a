// Stand-in for net.minecraftforge.eventbus.api.SubscribeEvent: marks a one-parameter method as an event listener.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    EventPriority priority() default EventPriority.NORMAL;

    /** Whether the listener still gets events an earlier listener cancelled. */
    boolean receiveCanceled() default false;
}

/* Stand-in for the Paper server's EventHandler: marks a method that gets the event of its parameter. */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /** Skips the handler once the event is cancelled. */
    boolean ignoreCancelled() default false;
}

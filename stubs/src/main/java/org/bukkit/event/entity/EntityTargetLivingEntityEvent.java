/* Stand-in for the Paper server's EntityTargetLivingEntityEvent. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityTargetLivingEntityEvent extends Event implements Cancellable {

    private final Entity target;

    /**
     * Holds only the target; Paper's also has the targeting entity.
     */
    public EntityTargetLivingEntityEvent(Entity target) {
        this.target = target;
    }

    public Entity getTarget() {
        return target;
    }
}

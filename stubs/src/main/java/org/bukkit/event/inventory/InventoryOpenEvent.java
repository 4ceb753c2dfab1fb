/* Stand-in for the Paper server's InventoryOpenEvent. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class InventoryOpenEvent extends Event implements Cancellable {

    private final Entity player;

    /**
     * Takes the player directly; Paper's takes an InventoryView.
     */
    public InventoryOpenEvent(Entity player) {
        this.player = player;
    }

    public Entity getPlayer() {
        return player;
    }
}

/* Stand-in for the Paper server's BlockBreakEvent. */
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class BlockBreakEvent extends PlayerEvent implements Cancellable {

    /**
     * Takes only the player; Paper's also takes the block.
     */
    public BlockBreakEvent(Player player) {
        super(player);
    }
}

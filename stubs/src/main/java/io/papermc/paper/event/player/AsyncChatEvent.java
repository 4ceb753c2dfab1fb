/* Stand-in for the Paper server's AsyncChatEvent. */
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {

    /**
     * Paper's constructor also takes the viewers, renderer and message; this event carries no
     * message.
     */
    public AsyncChatEvent(Player player) {
        super(player);
    }
}

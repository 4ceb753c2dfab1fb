/* Stand-in for the Paper server's Cancellable: an event that a handler can stop. */
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}

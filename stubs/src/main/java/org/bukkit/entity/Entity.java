/* Stand-in for the Paper server's Entity: a player or a mob. */
package org.bukkit.entity;

public interface Entity {
}

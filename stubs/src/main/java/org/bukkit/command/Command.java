/* Stand-in for the Paper server's Command: a registered command with its permission and aliases. */
package org.bukkit.command;

import java.util.List;

public record Command(String name, String permission, CommandExecutor executor, List<String> aliases) {
}

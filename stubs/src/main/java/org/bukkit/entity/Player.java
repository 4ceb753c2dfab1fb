/*
 * Stand-in for the Paper server's Player. All the player receives is printed with their name in
 * front, in legacy & codes, and kept in received.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player implements Entity, CommandSender, Audience {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String name;
    /** The same name always gives the same id, as on a server in offline mode. */
    private final UUID id;
    /** The permissions explicitly set to true for this player. */
    private final Set<String> permissions;
    private volatile Location location = new Location(0, 64, 0, 0, 0);

    public Player(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    /**
     * Gives only the names passed to the constructor, each with value true; on Paper the set also
     * holds default and child permissions.
     */
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissions.stream().map(p -> new PermissionAttachmentInfo(p, true)).collect(Collectors.toSet());
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Unlike Paper, where teleport fires a PlayerTeleportEvent and returns whether it succeeded,
     * this stub sets the location with no event.
     */
    public void teleport(Location to) {
        location = to;
    }

    public void kick(Component reason) {
        receive("gekickt: " + LEGACY.serialize(reason));
        Bukkit.quit(this);
    }

    private void receive(String line) {
        received.add(line);
        System.out.println(name + ": " + line);
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    @Override
    public void sendMessage(Component message) {
        var click = message.clickEvent();
        receive(LEGACY.serialize(message) + (click == null ? "" : " <" + click.value() + ">"));
    }

    @Override
    public void openBook(Book book) {
        String pages = book.pages().stream().map(LEGACY::serialize).collect(Collectors.joining(" | "));
        receive("Buch " + LEGACY.serialize(book.title()) + " von " + LEGACY.serialize(book.author()) + ": " + pages);
    }

    @Override
    public void showTitle(Title title) {
        receive("Titel " + LEGACY.serialize(title.title()) + " / " + LEGACY.serialize(title.subtitle()));
    }

    @Override
    public void clearTitle() {
        receive("Titel entfernt");
    }
}

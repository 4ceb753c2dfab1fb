/*
 * Stand-in for the Paper server's Bukkit class. Here it is the whole stand-in server: the players
 * online, the commands, the permission defaults and the listeners, with event and command dispatch.
 */
package org.bukkit;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class Bukkit {

    private static final Map<UUID, Player> players = new ConcurrentHashMap<>();
    /** Commands by name and by alias, lowercased. */
    private static final Map<String, Command> commands = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> permissionDefaults = new ConcurrentHashMap<>();
    private static final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    private Bukkit() {
    }

    public static Player getPlayer(UUID id) {
        return players.get(id);
    }

    public static Player getPlayerExact(String name) {
        for (Player p : players.values())
            if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Forgets everything, as a fresh server start does. */
    public static void reset() {
        players.clear();
        commands.clear();
        permissionDefaults.clear();
        handlers.clear();
    }

    public static void join(Player p) {
        players.put(p.getUniqueId(), p);
        callEvent(new PlayerJoinEvent(p));
    }

    public static void quit(Player p) {
        if (players.remove(p.getUniqueId(), p)) callEvent(new PlayerQuitEvent(p));
    }

    public static void addPermission(String node, boolean defaultValue) {
        permissionDefaults.put(node, defaultValue);
    }

    public static void register(Command c) {
        commands.put(c.name().toLowerCase(Locale.ROOT), c);
        for (String alias : c.aliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), c);
    }

    public static void registerEvents(Listener listener) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null) handlers.add(new Handler(listener, m, info));
        }
        // The sort is stable, so handlers of one priority keep the order they were registered in.
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    /** Hands the event to every handler whose parameter is its class or a superclass of it. */
    public static void callEvent(Event e) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(e)) continue;
            if (h.info().ignoreCancelled() && e.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), e);
            } catch (ReflectiveOperationException x) {
                throw new IllegalStateException("Fehler in " + h.method(), x.getCause());
            }
        }
    }

    /** Runs a command line without its slash; the console has every permission. */
    public static void dispatchCommand(CommandSender s, String line) {
        String[] w = line.trim().split(" +");
        Command c = commands.get(w[0].toLowerCase(Locale.ROOT));
        if (c == null) {
            s.sendMessage("Unbekannter Befehl: /" + w[0]);
        } else if (s instanceof Player p && !allowed(p, c.permission())) {
            s.sendMessage("Dazu fehlt dir das Recht " + c.permission() + ".");
        } else {
            c.executor().onCommand(s, c, w[0], Arrays.copyOfRange(w, 1, w.length));
        }
    }

    private static boolean allowed(Player p, String node) {
        boolean granted = p.getEffectivePermissions().stream().anyMatch(i -> i.getPermission().equals(node));
        return granted || permissionDefaults.getOrDefault(node, false);
    }
}

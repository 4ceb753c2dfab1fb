/*
 * Stand-in for the addon host's start inside Paper: loads the addon class named on the command
 * line (arguments: class, addon id; data folder run/<id>), hands it its context, enables it, and
 * turns typed lines into players, events and commands, each run on the main thread.
 */
package de.galvedor.api;

import io.papermc.paper.event.player.AsyncChatEvent;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public final class ConsoleHost {

    private static final Entity MOB = new Entity() { };

    public final AwdAddon addon;
    private final String id;
    private final CommandSender console = m -> System.out.println("Konsole: " + m);

    public ConsoleHost(String addonClass, String id, Path dataFolder) throws Exception {
        Bukkit.reset();
        this.id = id;
        addon = (AwdAddon) Class.forName(addonClass).getDeclaredConstructor().newInstance();
        addon.init(new AddonContext(id, dataFolder, addon.getClass()));
        onMain(addon::onEnable);
    }

    public static void main(String[] args) throws Exception {
        ConsoleHost host = new ConsoleHost(args[0], args[1], Path.of("run", args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                host.line(line);
            } catch (Exception e) {
                System.out.println("Fehler: " + e);
            }
        }
        host.stop();
    }

    public void stop() throws Exception {
        onMain(addon::onDisable);
        addon.ctx().main.shutdown();
    }

    /** Runs the task on the main thread and waits, so what it prints comes before the next line. */
    private void onMain(Runnable task) throws Exception {
        addon.ctx().main.submit(task).get();
    }

    public void line(String typed) throws Exception {
        String line = typed.trim();
        String[] w = line.split(" +");
        switch (w[0]) {
            case "" -> { }
            case "wait" -> Thread.sleep((long) (num(w[1]) * 1000));
            // Player is an interface in Bukkit that plugins cannot construct; here one is built
            // from a name and the permission nodes after it.
            case "join" -> onMain(() -> Bukkit.join(new Player(w[1], Set.of(Arrays.copyOfRange(w, 2, w.length)))));
            case "quit" -> onMain(() -> Bukkit.quit(player(w[1])));
            default -> {
                if (w[0].startsWith("/")) onMain(() -> console(line.substring(1)));
                else act(player(w[0]), line.substring(w[0].length()).trim(), w);
            }
        }
    }

    private static Player player(String name) {
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " ist nicht online");
        return p;
    }

    private void console(String command) {
        if (!command.equals("awd reload " + id)) {
            Bukkit.dispatchCommand(console, command);
            return;
        }
        addon.ctx().reloadConfig();
        console.sendMessage("Config von " + id + " neu geladen.");
    }

    private void act(Player p, String rest, String[] w) throws Exception {
        Location at = p.getLocation();
        switch (rest.startsWith("/") ? "/" : w.length > 1 ? w[1] : "") {
            case "/" -> onMain(() -> command(p, rest));
            case "move" -> onMain(() -> move(p, new Location(at.getX() + num(w[2]), at.getY() + num(w[3]),
                    at.getZ() + num(w[4]), at.getYaw(), at.getPitch())));
            case "look" -> onMain(() -> move(p, new Location(at.getX(), at.getY(), at.getZ(),
                    (float) num(w[2]), (float) num(w[3]))));
            default -> {
                Event e = w.length == 2 ? event(p, w[1]) : null;
                if (e == null) chat(p, rest);
                else onMain(() -> {
                    Bukkit.callEvent(e);
                    System.out.println(p.getName() + " " + w[1] + ": " + (e.isCancelled() ? "abgebrochen" : "erlaubt"));
                });
            }
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    /** The event a player's action word stands for; null for a word that is none. */
    public static Event event(Player p, String action) {
        // Real Paper events need more arguments, such as PlayerInteractEvent's action, item, block
        // and face; these take only the player.
        return switch (action) {
            case "jump" -> new PlayerJumpEvent(p);
            case "interact" -> new PlayerInteractEvent(p);
            case "interact-entity" -> new PlayerInteractEntityEvent(p);
            case "break" -> new BlockBreakEvent(p);
            case "place" -> new BlockPlaceEvent(p);
            case "drop" -> new PlayerDropItemEvent(p);
            case "pickup" -> new EntityPickupItemEvent(p);
            case "inventory" -> new InventoryOpenEvent(p);
            case "damage" -> new EntityDamageEvent(p);
            case "hit" -> new EntityDamageByEntityEvent(p, MOB);
            case "target" -> new EntityTargetLivingEntityEvent(p);
            default -> null;
        };
    }

    private static void command(Player p, String line) {
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, line);
        Bukkit.callEvent(e);
        if (!e.isCancelled()) Bukkit.dispatchCommand(p, e.getMessage().substring(1));
    }

    private static void move(Player p, Location to) {
        PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), to);
        Bukkit.callEvent(e);
        if (!e.isCancelled()) p.teleport(e.getTo());
        System.out.println(p.getName() + " steht bei " + p.getLocation());
    }

    /** Chat runs on the calling thread, off the main thread, as Paper fires it. */
    private static void chat(Player p, String text) {
        AsyncChatEvent e = new AsyncChatEvent(p);
        Bukkit.callEvent(e);
        if (!e.isCancelled()) System.out.println("<" + p.getName() + "> " + text);
    }
}

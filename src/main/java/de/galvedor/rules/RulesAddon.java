/*
 * Holds joining players behind a rules quiz on a Paper server. When the quiz is enabled and a code
 * is set, onJoin calls check, which puts the player into the shared locked set and reads their
 * stored acceptance asynchronously. Back on the main thread it either unlocks them or shows the
 * intro and the book. While a UUID is in locked, the listeners cancel movement, interaction, chat
 * and most commands, and tick sends reminders and kicks on timeout using the start time in since.
 * A correct /rule accept stores the current version in the accepted table and clears all three
 * per-player entries, while without a quiz the book is shown once per rules version, tracked in
 * the seen table.
 */
package de.galvedor.rules;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;
import de.galvedor.api.Row;
import de.galvedor.api.Table;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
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
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * {@code awd-rules} - Regel-Buch und optionales Regel-Quiz, das Spieler bis zur
 * Bestaetigung per Code sperrt (Versionierung, Erinnerung, Timeout, Kick).
 */
public final class RulesAddon extends AwdAddon implements Listener {

    /**
     * Acceptance rows keyed by the player's UUID string, holding name, version and time; onAdmin
     * looks rows up by the name column.
     */
    private Table accepted;
    /**
     * Records the rules version a player was last shown the book for while the quiz is off.
     */
    private Table seen;

    /** Legacy-Serializer von Adventure, per Reflection geladen. */
    private Object legacy;
    /**
     * Bound in onEnable and invoked by comp with legacy as the receiver.
     */
    private Method legacyDeserialize;

    /**
     * UUIDs of players currently held back; every blocking handler and tick read it, and onChat
     * reads it from the asynchronous chat event, so it is a concurrent set.
     */
    private final Set<UUID> locked = ConcurrentHashMap.newKeySet();
    /**
     * Wrong code entries per player, increased with merge in onRule and removed on success or
     * quit.
     */
    private final Map<UUID, Integer> attempts = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds at which each lock began; tick measures both the timeout and the reminder
     * interval from it.
     */
    private final Map<UUID, Long> since = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        AddonContext c = ctx();
        // The serializer is resolved at runtime through the addon's own class loader, so a missing
        // Adventure legacy module makes enabling fail with an IllegalStateException instead of
        // failing later inside comp.
        try {
            ClassLoader cl = getClass().getClassLoader();
            Class<?> ser = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer", true, cl);
            this.legacy = ser.getMethod("legacySection").invoke(null);
            this.legacyDeserialize = ser.getMethod("deserialize", Object.class);
        } catch (Throwable t) {
            throw new IllegalStateException("Adventure-Serializer nicht gefunden: " + t, t);
        }
        this.accepted = c.table("accepted", "name");
        this.seen = c.table("seen");
        c.registerPermission("awd.rules.accept", true);
        c.registerPermission("awd.rules.admin", false);
        c.registerCommand("rule", "awd.rules.accept", this::onRule, "regel");
        c.registerCommand("ruleadmin", "awd.rules.admin", this::onAdmin);
        c.registerListener(this);
        // Runs tick every 20 server ticks, about once per second at full speed; the reminder
        // arithmetic in tick relies on this one-second step.
        c.runTimer(20, 20, this::tick);
        // Setting quiz-enabled without a code only logs a warning, because quiz() then stays false
        // and nobody is ever locked.
        if (quiz()) c.logger().info("Regel-Quiz ist AN (Code gesetzt).");
        else if (cfg().getBoolean("quiz-enabled", false))
            c.logger().warning("quiz-enabled ist true, aber code ist leer: das Quiz laeuft nicht.");
    }

    @Override
    public void onDisable() {
        // Only the lock set is cleared here; attempts and since keep their entries.
        locked.clear();
    }

    private FileConfiguration cfg() {
        return ctx().config();
    }

    private boolean quiz() {
        // The quiz counts as on only if the flag is set and the code is non-empty after trimming,
        // so a code made only of spaces turns it off, matching codeMatches, which never accepts an
        // empty expected code.
        return cfg().getBoolean("quiz-enabled", false) && !RulesLogic.normalize(cfg().getString("code", "")).isEmpty();
    }

    private boolean active() {
        return quiz();
    }

    // ------------------------------------------------------------------ Buch

    private void openBook(Player p) {
        if (!cfg().getBoolean("book.enabled", true)) return;
        List<Component> pages = new ArrayList<>();
        // & becomes the section sign so configured format codes reach the legacy serializer, and a
        // literal backslash-n written in the config becomes a real line break.
        for (String page : cfg().getStringList("book.pages"))
            pages.add(comp(page.replace('&', '§').replace("\\n", "\n")));
        // An empty page list opens nothing rather than a blank book.
        if (pages.isEmpty()) return;
        p.openBook(Book.book(comp(cfg().getString("book.title", "Regeln").replace('&', '§')),
                comp(cfg().getString("book.author", "").replace('&', '§')), pages));
    }

    /**
     * Ohne Quiz: das Buch einmal pro Regel-Version beim Beitritt zeigen, ohne Sperre.
     */
    private void firstJoinBook(Player p) {
        // Bypass is checked with explicit, so only a directly granted permission skips the book.
        if (quiz() || !cfg().getBoolean("book.enabled", true)) return;
        if (!cfg().getBoolean("book.show-on-first-join", true)) return;
        if (explicit(p, "awd.rules.bypass")) return;
        UUID id = p.getUniqueId();
        seen.<Row>get(id.toString()).thenAccept(row -> {
            // Example: stored version 2 and configured version 3 gives accepted(2, 3) false, so
            // the row is rewritten with 3 and the book shown; raising version therefore shows the
            // book to everyone once more.
            if (row.isPresent() && RulesLogic.accepted(row.get().getLong("version", 0L), version())) return;
            seen.put(Row.of(id.toString()).with("name", p.getName())
                    .with("version", version()).with("time", System.currentTimeMillis()));
            // Waits 40 ticks, about two seconds, and checks that the player is still online, since
            // they may have left in between.
            ctx().runLater(40, () -> {
                if (p.isOnline()) openBook(p);
            });
        });
    }

    // --------------------------------------------------------------- Meldungen

    private long version() {
        return cfg().getLong("version", 1);
    }

    private String text(String key, Map<String, String> vars) {
        // {prefix} is replaced first and each {name} variable after it, and & is converted last,
        // so & inside a variable value also becomes a format code; for example "&cNoch {left}"
        // with left=3 gives "§cNoch 3".
        String s = cfg().getString("messages." + key, "").replace("{prefix}", cfg().getString("messages.prefix", ""));
        for (Map.Entry<String, String> e : vars.entrySet()) s = s.replace("{" + e.getKey() + "}", e.getValue());
        return s.replace('&', '§');
    }

    private Component comp(String s) {
        try { return (Component) legacyDeserialize.invoke(legacy, s); }
        catch (Throwable t) { return Component.text(s.replaceAll("§.", "")); }
    }

    private void say(Player p, String key, Map<String, String> vars) {
        String s = text(key, vars);
        // A missing or empty message key sends nothing, so single messages can be switched off in
        // the config.
        if (!s.isEmpty()) p.sendMessage(comp(s));
    }

    private void sendLink(Player p) {
        String url = cfg().getString("discord-url", "").trim();
        if (!url.startsWith("https://") && !url.startsWith("http://")) return;
        p.sendMessage(comp(text("link-text", Map.of())).clickEvent(ClickEvent.openUrl(url))
                .hoverEvent(HoverEvent.showText(comp(text("hover", Map.of())))));
    }

    /** Beitritts-Intro: Chat-Text mit Link und Titel. */
    private void intro(Player p) {
        Map<String, String> vars = Map.of("player", p.getName());
        // The join lines are not passed through text() and substitute only {prefix} and {player}.
        for (String line : cfg().getStringList("messages.join"))
            p.sendMessage(comp(line.replace("{prefix}", cfg().getString("messages.prefix", ""))
                    .replace("{player}", p.getName()).replace('&', '§')));
        sendLink(p);
        p.showTitle(Title.title(comp(text("title", vars)), comp(text("subtitle", vars)),
                Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(4), Duration.ofMillis(500))));
    }

    // ------------------------------------------------------------- Zugang

    /** true nur, wenn das Recht unter den effektiven Rechten ausdruecklich wahr gesetzt ist. */
    private static boolean explicit(Player p, String perm) {
        // Compares case-insensitively against effective entries whose value is true, so a
        // permission set to false or not present never counts.
        for (PermissionAttachmentInfo pai : p.getEffectivePermissions())
            if (pai.getValue() && pai.getPermission().equalsIgnoreCase(perm)) return true;
        return false;
    }

    private boolean isLocked(Player p) {
        return locked.contains(p.getUniqueId());
    }

    private void check(Player p) {
        if (!active() || explicit(p, "awd.rules.bypass")) return;
        UUID id = p.getUniqueId();
        // The player is locked and timestamped before the asynchronous lookup, so they are already
        // held while it is pending.
        locked.add(id);
        since.put(id, System.currentTimeMillis());
        // The lookup result is moved to the main thread with runSync before the player is touched;
        // a current acceptance unlocks them, anything else shows the intro.
        accepted.<Row>get(id.toString()).thenAccept(row -> ctx().runSync(() -> {
            if (!p.isOnline()) return;
            if (row.isPresent() && RulesLogic.accepted(row.get().getLong("version", 0L), version())) {
                locked.remove(id);
                since.remove(id);
            } else {
                intro(p);
                // The book opens two seconds later only if the player is still locked, so a quick
                // /rule accept in between skips it.
                ctx().runLater(40, () -> {
                    if (p.isOnline() && isLocked(p)) openBook(p);
                });
            }
        }));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Whether the quiz is on is decided at join time; players who joined before it was
        // switched on stay unlocked until an admin reset calls check.
        if (quiz()) check(e.getPlayer());
        else firstJoinBook(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // All three per-player entries are dropped, so a rejoin starts with fresh attempts and a
        // fresh timeout.
        locked.remove(id);
        attempts.remove(id);
        since.remove(id);
    }

    /** Erinnerung alle paar Sekunden und Timeout-Kick fuer gesperrte Spieler. */
    private void tick() {
        if (locked.isEmpty()) return;
        // The reminder interval has a floor of 5 seconds, and a timeout of zero or less disables
        // the timeout kick.
        int every = Math.max(5, cfg().getInt("reminder-seconds", 20));
        int minutes = cfg().getInt("timeout-minutes", 15);
        long now = System.currentTimeMillis();
        // Iterates over a snapshot, since entries are removed inside the loop.
        for (UUID id : Set.copyOf(locked)) {
            Player p = Bukkit.getPlayer(id);
            // Players no longer online are dropped from the lock here as well as in onQuit.
            if (p == null) { locked.remove(id); continue; }
            Long start = since.get(id);
            // A locked player without a start time is neither reminded nor kicked.
            if (start == null) continue;
            // Example: with every=20 and a start 47.3 s ago, elapsed is 47 and 47 % 20 is 7, so no
            // reminder; at 60 s one is sent, and with 15 minutes the kick comes once elapsed
            // reaches 900.
            long elapsed = (now - start) / 1000;
            if (minutes > 0 && elapsed >= minutes * 60L) { p.kick(comp(text("kick-timeout", Map.of()))); continue; }
            if (elapsed > 0 && elapsed % every == 0) {
                say(p, "reminder", Map.of("player", p.getName()));
                sendLink(p);
            }
        }
    }

    // ---------------------------------------------------------------- /rule

    private boolean onRule(CommandSender s, Command cmd, String label, String[] a) {
        if (!(s instanceof Player p)) { s.sendMessage("Nur im Spiel."); return true; }
        // Any first argument other than accept, or none, reopens the book.
        if (a.length == 0 || !a[0].equalsIgnoreCase("accept")) {
            openBook(p); // jederzeit erneut aufrufbar
            if (quiz() && isLocked(p)) {
                say(p, "usage", Map.of());
                sendLink(p);
            }
            return true;
        }
        if (!quiz()) {
            // Tells a missing code ("no-code") apart from a quiz that is switched off
            // ("quiz-off").
            say(p, cfg().getBoolean("quiz-enabled", false) ? "no-code" : "quiz-off", Map.of());
            return true;
        }
        UUID id = p.getUniqueId();
        // Players who are not locked, for example through bypass or an earlier acceptance, only
        // get "already".
        if (!isLocked(p)) { say(p, "already", Map.of()); return true; }
        // Everything after accept is joined with single spaces, so a code of several words can be
        // typed; case and surrounding spaces are ignored.
        String input = RulesLogic.joinArgs(a, 1);
        if (!RulesLogic.codeMatches(cfg().getString("code", ""), input)) {
            // Example: with max-attempts 5, the fifth wrong entry gives n=5 and left 0, so the
            // player is kicked, while the third gives left 2 and "wrong". With max-attempts 0,
            // left is -1 and "wrong-last" is sent every time without a kick.
            int n = attempts.merge(id, 1, Integer::sum);
            int left = RulesLogic.attemptsLeft(cfg().getInt("max-attempts", 5), n);
            if (left == 0) {
                ctx().logger().info(p.getName() + " hat zu oft einen falschen Regel-Code eingegeben (Kick).");
                p.kick(comp(text("kick-attempts", Map.of())));
            } else if (left > 0) say(p, "wrong", Map.of("left", String.valueOf(left)));
            else say(p, "wrong-last", Map.of());
            return true;
        }
        // The row stores the current version, so raising version later makes RulesLogic.accepted
        // fail and requires acceptance again.
        accepted.put(Row.of(id.toString()).with("name", p.getName())
                .with("version", version()).with("time", System.currentTimeMillis()));
        locked.remove(id);
        attempts.remove(id);
        since.remove(id);
        say(p, "accepted", Map.of("player", p.getName()));
        // Removes the intro title, which would otherwise stay on screen for its full four seconds.
        p.clearTitle();
        ctx().logger().info(p.getName() + " hat die Regeln bestaetigt (Version " + version() + ").");
        return true;
    }

    // ----------------------------------------------------------- /ruleadmin

    private boolean onAdmin(CommandSender s, Command cmd, String label, String[] a) {
        // The subcommand is lowercased with the root locale, so RESET and reset behave the same.
        String sub = a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reset" -> {
                if (a.length < 2) { s.sendMessage("/" + label + " reset <Spieler>"); return true; }
                String name = a[1];
                // Deletes every acceptance row stored under that name, then re-runs check on the
                // main thread for an online player with that exact name, which locks them again at
                // once if the quiz is on.
                accepted.<Row>find("name", name).thenAccept(rows -> {
                    for (var r : rows) accepted.delete(r.key());
                    ctx().runSync(() -> {
                        Player online = Bukkit.getPlayerExact(name);
                        if (online != null) check(online);
                        s.sendMessage(rows.isEmpty() ? "Keine Bestaetigung fuer " + name + " gefunden."
                                : "Bestaetigung von " + name + " geloescht.");
                    });
                });
            }
            case "status" -> {
                if (a.length < 2) { s.sendMessage("/" + label + " status <Spieler>"); return true; }
                // Reports the version of the first matching row only.
                accepted.<Row>find("name", a[1]).thenAccept(rows -> ctx().runSync(() ->
                        s.sendMessage(rows.isEmpty() ? a[1] + ": nicht bestaetigt"
                                : a[1] + ": bestaetigt, Version " + rows.get(0).getLong("version", 0L)
                                + " (aktuell " + version() + ")")));
            }
            // The total is produced asynchronously and sent on the main thread.
            case "count" -> accepted.count().thenAccept(n -> ctx().runSync(() -> s.sendMessage(n + " Spieler haben bestaetigt.")));
            default -> s.sendMessage("/" + label + " reset <Spieler> | status <Spieler> | count   (Config: /awd reload awd-rules)");
        }
        return true;
    }

    // -------------------------------------------------------------- Sperren

    private boolean stop(Player p, Cancellable e) {
        // Returns whether the event was cancelled; the callers ignore the result.
        if (!isLocked(p)) return false; // nur gesperrte Spieler
        e.setCancelled(true);
        return true;
    }

    /**
     * LOWEST priority makes these handlers run before other plugins, and ignoreCancelled skips
     * events that were already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (!isLocked(p)) return;
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        // Events that only turn the head pass unchanged.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return;
        Location back = from.clone(); // Kopfdrehung bleibt erlaubt
        back.setYaw(to.getYaw());
        back.setPitch(to.getPitch());
        // Redirecting the target instead of cancelling the event snaps the player back to their
        // old position while keeping the new yaw and pitch.
        e.setTo(back);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onJump(PlayerJumpEvent e) { stop(e.getPlayer(), e); }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) { stop(e.getPlayer(), e); }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent e) { stop(e.getPlayer(), e); }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) { stop(e.getPlayer(), e); }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) { stop(e.getPlayer(), e); }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) { stop(e.getPlayer(), e); }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (e.getEntity() instanceof Player p) stop(p, e);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInventory(InventoryOpenEvent e) {
        if (e.getPlayer() instanceof Player p) stop(p, e);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (e.getEntity() instanceof Player p) stop(p, e);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDamageBy(EntityDamageByEntityEvent e) {
        // Blocks only damage dealt by a locked player; damage taken is handled by onDamage.
        if (e.getDamager() instanceof Player p) stop(p, e);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent e) {
        // Mobs cannot pick a locked player as their target.
        if (e.getTarget() instanceof Player p && isLocked(p)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        Player p = e.getPlayer();
        if (!isLocked(p)) return;
        e.setCancelled(true);
        // The chat event fires off the main thread, so the reminder is sent through runSync.
        ctx().runSync(() -> say(p, "reminder", Map.of("player", p.getName())));
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        if (!isLocked(p)) return;
        // Reduces the message to the lowercased command name, for example "/Rule accept x" gives
        // "rule"; a locked player can only confirm if rule or its alias regel is listed in
        // allowed-commands.
        String msg = e.getMessage().trim();
        if (msg.startsWith("/")) msg = msg.substring(1);
        int sp = msg.indexOf(' ');
        String name = (sp < 0 ? msg : msg.substring(0, sp)).toLowerCase(Locale.ROOT);
        for (String allowed : cfg().getStringList("allowed-commands"))
            if (allowed.equalsIgnoreCase(name)) return;
        e.setCancelled(true);
        say(p, "blocked-command", Map.of());
    }
}

/*
 * One test a job of RulesAddon, then the branches they rest on. The addon runs as the server joins
 * it: loaded and enabled by the stand-in host, with lines, events and commands going through the
 * stand-in server's dispatch.
 */
package de.galvedor.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvedor.api.ConsoleHost;
import de.galvedor.api.Row;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesAddonTest {

    /** Held here so that the logger, and the handler on it, outlive the test's start. */
    private static final Logger LOG = Logger.getLogger("awd-rules");

    @TempDir
    Path dir;
    private ConsoleHost host;

    @AfterEach
    void stopHost() throws Exception {
        // Null when start was never reached, or when a test stopped the host itself and cleared
        // the field, as disableReleasesLockedPlayers does; this avoids a second stop.
        if (host != null) host.stop();
    }

    /** Starts the host on the shipped config.yml, with the quiz on and the code Apfel if asked. */
    private void start(boolean quiz, String... edits) throws Exception {
        // Files.copy throws when the target exists, so start can run only once per test; a test
        // that restarts the host builds a new ConsoleHost directly.
        Files.copy(Path.of("src/main/resources/config.yml"), dir.resolve("config.yml"));
        // These are plain text replacements that change nothing if the shipped lines differ; the
        // quiz edits run before the caller's, so a caller can change them again.
        if (quiz) edit("quiz-enabled: false", "quiz-enabled: true", "code: ''", "code: Apfel");
        edit(edits);
        // The host comes after the edits because AddonContext reads config.yml once when it is
        // built; later edits need reload.
        host = new ConsoleHost(RulesAddon.class.getName(), "awd-rules", dir);
    }

    /**
     * Takes from/to pairs, so the count must be even; each replace swaps every occurrence, and a
     * missing from text leaves the file as it was.
     */
    private void edit(String... fromTo) throws Exception {
        Path file = dir.resolve("config.yml");
        String config = Files.readString(file);
        for (int i = 0; i < fromTo.length; i += 2) config = config.replace(fromTo[i], fromTo[i + 1]);
        Files.writeString(file, config);
    }

    private void reload(String... fromTo) throws Exception {
        edit(fromTo);
        // ConsoleHost.console catches this exact line and rereads config.yml itself instead of
        // dispatching it as a command.
        host.line("/awd reload awd-rules");
    }

    private Player join(String nameAndPermissions) throws Exception {
        // Words after the name become the player's permission nodes, e.g. "Bea awd.rules.admin
        // awd.rules.bypass" gives Bea two nodes; the lookup uses only the first word.
        host.line("join " + nameAndPermissions);
        return Bukkit.getPlayerExact(nameAndPermissions.split(" ")[0]);
    }

    private static boolean got(Player p, String text) {
        // A substring match, so "Buch " matches any book line whatever its title.
        return p.received.stream().anyMatch(line -> line.contains(text));
    }

    private static boolean locked(Player p) {
        // A jump is the probe: for a locked player it is expected to end cancelled.
        return cancelled(p, "jump");
    }

    private static boolean cancelled(Player p, String action) {
        // Fired on the test thread, not the main thread; the answer is whether the event ends
        // cancelled after all handlers.
        Event e = ConsoleHost.event(p, action);
        Bukkit.callEvent(e);
        return e.isCancelled();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 5 s, for effects from scheduled tasks or from table futures
        // completed on other threads.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "not reached within 5 s");
            Thread.sleep(20);
        }
    }

    @Test
    void enableLogsTheQuizStateAndRegistersRuleWithItsAlias() throws Exception {
        // The first start has the quiz on but an empty code and should log the warning; the
        // second, after the code is set, should log that the quiz is on. Both reach this handler
        // because the context looks up the logger by the id awd-rules.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        LOG.addHandler(handler);
        start(false, "quiz-enabled: false", "quiz-enabled: true");
        host.stop();
        edit("code: ''", "code: Apfel");
        host = new ConsoleHost(RulesAddon.class.getName(), "awd-rules", dir);
        // StreamHandler buffers its output, so it is flushed before the bytes are read.
        handler.flush();
        assertTrue(log.toString().contains("quiz-enabled ist true, aber code ist leer: das Quiz laeuft nicht."));
        assertTrue(log.toString().contains("Regel-Quiz ist AN (Code gesetzt)."));
        Player p = join("Alex awd.rules.bypass");
        // /regel reaching the book shows the command is registered under that alias.
        host.line("Alex /regel");
        assertTrue(got(p, "Buch &4Serverregeln von Serverteam: &l1. Respekt"));
    }

    @Test
    void joinWithQuizLocksAndShowsTheIntroThenTheBook() throws Exception {
        start(true);
        Player p = join("Alex");
        assertTrue(locked(p));
        await(() -> got(p, "Titel &cRegeln lesen"));
        assertTrue(got(p, "Willkommen, &eAlex") && got(p, "<https://discord.gg/dein-server>"));
        // No book yet right after the intro shows it comes in a later step, hence the second wait.
        assertFalse(got(p, "Buch "));
        await(() -> got(p, "Buch "));
    }

    @Test
    void acceptedAndBypassPlayersPassAndAreAlreadyDone() throws Exception {
        start(true);
        join("Alex");
        host.line("Alex /rule accept Apfel");
        host.line("quit Alex");
        Player again = join("Alex");
        Player admin = join("Bea awd.rules.bypass");
        // The acceptance is read back from the table through a future, so the rejoined player may
        // be unlocked only later.
        await(() -> !locked(again));
        assertFalse(locked(admin));
        // Bea never accepted, yet the bypass makes her count as done.
        host.line("Bea /rule accept Apfel");
        assertTrue(got(admin, "Du hast die Regeln schon bestaetigt."));
    }

    @Test
    void withoutQuizTheBookShowsOncePerVersion() throws Exception {
        start(false);
        Player p = join("Alex");
        Player bypass = join("Bea awd.rules.bypass");
        assertFalse(locked(p));
        await(() -> got(p, "Buch "));
        host.line("quit Alex");
        Player again = join("Alex");
        // Gives any delayed book time to arrive: a rejoin at the same version and the bypass
        // player should get nothing at all.
        Thread.sleep(2500);
        assertEquals(List.of(), again.received);
        assertEquals(List.of(), bypass.received);
        host.line("quit Alex");
        // Raising the version through reload should show the book to Alex once more.
        reload("version: 1", "version: 2");
        Player third = join("Alex");
        await(() -> got(third, "Buch "));
    }

    @Test
    void ruleOpensTheBookAndTellsLockedPlayersHowToAccept() throws Exception {
        start(true);
        Player p = join("Alex");
        Player free = join("Bea awd.rules.bypass");
        host.line("Alex /rule");
        host.line("Bea /rule info");
        // A locked player gets the book plus the accept hint; the bypass player gets the book
        // only.
        assertTrue(got(p, "Buch ") && got(p, "Nutze &e/rule accept"));
        assertTrue(got(free, "Buch "));
        assertFalse(got(free, "Nutze"));
    }

    @Test
    void rightCodeStoresTheAcceptanceAndUnlocks() throws Exception {
        start(true);
        Player p = join("Alex");
        // Lowercase apfel still matches the code Apfel.
        host.line("Alex /rule accept apfel");
        assertFalse(locked(p));
        assertTrue(got(p, "Danke, Alex!") && got(p, "Titel entfernt"));
        // The row is keyed by the player's UUID string and holds the version accepted, 1 in the
        // shipped config.
        Row row = host.addon.ctx().table("accepted").<Row>get(p.getUniqueId().toString()).join().orElseThrow();
        assertEquals(1, row.getLong("version", 0));
    }

    @Test
    void wrongCodesKickAtMaxAttemptsButNotWhenUnlimited() throws Exception {
        start(true, "max-attempts: 5", "max-attempts: 2");
        Player p = join("Alex");
        // With a maximum of 2, the first wrong code leaves 1 and the second kicks.
        host.line("Alex /rule accept Birne");
        host.line("Alex /rule accept Birne");
        assertTrue(got(p, "Noch 1 Versuche") && got(p, "gekickt: &cZu viele falsche Codes."));
        assertFalse(p.isOnline());
        reload("max-attempts: 2", "max-attempts: 0");
        Player q = join("Bea");
        // With 0 the attempts are unlimited: three wrong codes keep Bea online and no count is
        // shown.
        for (int i = 0; i < 3; i++) host.line("Bea /rule accept Birne");
        assertTrue(got(q, "&cFalscher Code.") && q.isOnline());
        assertFalse(got(q, "Noch"));
    }

    @Test
    void acceptWithoutQuizOrCodeSaysSoAndTheConsoleIsRefused() throws Exception {
        start(false);
        Player p = join("Alex");
        host.line("Alex /rule accept Apfel");
        assertTrue(got(p, "Das Regel-Quiz ist aus."));
        List<String> console = new ArrayList<>();
        Bukkit.dispatchCommand(console::add, "rule accept Apfel");
        assertEquals(List.of("Nur im Spiel."), console);
        reload("quiz-enabled: false", "quiz-enabled: true");
        Player q = join("Bea");
        // Quiz on but the code still empty: the player is not locked and accept says no code is
        // set.
        assertFalse(locked(q));
        host.line("Bea /rule accept Apfel");
        assertTrue(got(q, "Es ist kein Code gesetzt."));
    }

    @Test
    void lockedPlayerCanOnlyTurnTheHeadAndConfirm() throws Exception {
        start(true);
        Player p = join("Alex");
        for (String action : List.of("jump", "interact", "interact-entity", "break", "place", "drop",
                "pickup", "inventory", "damage", "hit", "target"))
            assertTrue(cancelled(p, action), action);
        AsyncChatEvent chat = new AsyncChatEvent(p);
        Bukkit.callEvent(chat);
        assertTrue(chat.isCancelled());
        await(() -> got(p, "bitte bestaetige die Regeln"));
        // The move should be cancelled while the head turn goes through, so the position stays 0
        // 64 0 with the new view.
        host.line("Alex move 1 0 0");
        host.line("Alex look 90 10");
        assertEquals("0.0 64.0 0.0 (Blick 90.0 10.0)", p.getLocation().toString());
        host.line("Alex /spawn");
        assertTrue(got(p, "Bestaetige erst die Regeln"));
        // /spawn is not registered; no unknown-command reply shows the preprocess event was
        // cancelled before dispatch.
        assertFalse(got(p, "Unbekannter Befehl"));
        host.line("Alex /regel");
        assertTrue(got(p, "Nutze &e/rule accept"));
    }

    @Test
    void lockedPlayerIsRemindedThenKickedOnTimeout() throws Exception {
        start(true);
        Player p = join("Alex");
        Map<UUID, Long> since = since();
        // Sets the join time 19.5 s back to bring the reminder; two lines with a link mean one
        // after the intro's.
        since.put(p.getUniqueId(), System.currentTimeMillis() - 19_500);
        await(() -> got(p, "bitte bestaetige die Regeln"));
        await(() -> p.received.stream().filter(line -> line.contains("<https://")).count() == 2);
        // Fifteen minutes back should be past the timeout and end in a kick.
        since.put(p.getUniqueId(), System.currentTimeMillis() - 15 * 60_000);
        await(() -> !p.isOnline());
        assertTrue(got(p, "gekickt: &cZeit abgelaufen"));
    }

    @SuppressWarnings("unchecked")
    private Map<UUID, Long> since() throws ReflectiveOperationException {
        // Reads RulesAddon's private field since and returns the live map, since the test writes
        // into it; renaming the field or changing its type breaks this.
        Field f = RulesAddon.class.getDeclaredField("since");
        f.setAccessible(true);
        return (Map<UUID, Long>) f.get(host.addon);
    }

    @Test
    void quitDropsThePlayersAttempts() throws Exception {
        start(true);
        join("Alex");
        host.line("Alex /rule accept Birne");
        host.line("quit Alex");
        Player again = join("Alex");
        host.line("Alex /rule accept Birne");
        // Four left is the shipped maximum of 5 after one wrong code, so the count started over on
        // quit; without the drop it would be 3.
        assertTrue(got(again, "Noch 4 Versuche"));
    }

    @Test
    void resetDeletesTheAcceptanceAndLocksAgain() throws Exception {
        start(true);
        Player p = join("Alex");
        Player admin = join("Bea awd.rules.admin awd.rules.bypass");
        host.line("Alex /rule accept Apfel");
        host.line("Bea /ruleadmin reset Alex");
        // Waits because the answer comes only after the table call.
        await(() -> got(admin, "Bestaetigung von Alex geloescht."));
        assertTrue(locked(p));
    }

    @Test
    void statusReportsTheAcceptedVersion() throws Exception {
        start(true);
        Player admin = join("Bea awd.rules.admin awd.rules.bypass");
        join("Alex");
        host.line("Alex /rule accept Apfel");
        host.line("Bea /ruleadmin status Alex");
        host.line("Bea /ruleadmin status Carl");
        // Both replies wait on table reads; Carl never joined and has no row.
        await(() -> got(admin, "Alex: bestaetigt, Version 1 (aktuell 1)") && got(admin, "Carl: nicht bestaetigt"));
    }

    @Test
    void countCountsTheAcceptances() throws Exception {
        start(true);
        Player admin = join("Bea awd.rules.admin awd.rules.bypass");
        join("Alex");
        host.line("Alex /rule accept Apfel");
        host.line("Bea /ruleadmin count");
        await(() -> got(admin, "1 Spieler haben bestaetigt."));
    }

    @Test
    void ruleadminNeedsTheAdminPermissionAndShowsItsUsage() throws Exception {
        // Without the quiz; Bea has only the admin node, so the bare command gives the usage,
        // while Alex has none and the dispatch refuses before the executor runs.
        start(false);
        Player admin = join("Bea awd.rules.admin");
        Player p = join("Alex");
        host.line("Bea /ruleadmin");
        host.line("Alex /ruleadmin count");
        assertTrue(got(admin, "/ruleadmin reset <Spieler> | status <Spieler> | count"));
        assertTrue(got(p, "Dazu fehlt dir das Recht awd.rules.admin."));
    }

    @Test
    void disableReleasesLockedPlayers() throws Exception {
        start(true);
        Player p = join("Alex");
        // Clearing host keeps stopHost from stopping twice; the listeners stay registered, since
        // only the next host resets Bukkit, so the probe still reaches the addon.
        host.stop();
        host = null;
        assertFalse(locked(p));
    }

    @Test
    void raisedVersionAsksAcceptedPlayersAgain() throws Exception {
        start(true);
        join("Alex");
        host.line("Alex /rule accept Apfel");
        host.line("quit Alex");
        // Alex's stored version 1 is now below 2, so the rejoin should lock again.
        reload("version: 1", "version: 2");
        Player again = join("Alex");
        await(() -> got(again, "Titel &cRegeln lesen"));
        assertTrue(locked(again));
    }
}

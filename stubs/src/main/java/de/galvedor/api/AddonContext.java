/*
 * Stand-in for the addon host's AddonContext: what the host hands one addon. It registers with the
 * stand-in server (Bukkit), runs tasks on the one main thread at 20 ticks a second, and keeps the
 * addon's config.yml in its data folder.
 */
package de.galvedor.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;

public final class AddonContext {

    /** The server's main thread; a tick is 50 ms. */
    final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final Map<String, Table> tables = new ConcurrentHashMap<>();
    private final Logger logger;
    private final Path configFile;
    private volatile FileConfiguration config;

    AddonContext(String id, Path dataFolder, Class<?> addonClass) throws IOException {
        logger = Logger.getLogger(id);
        configFile = dataFolder.resolve("config.yml");
        // The addon's own config.yml is copied once; after that the admin's edits are kept.
        if (Files.notExists(configFile)) {
            Files.createDirectories(dataFolder);
            try (InputStream in = addonClass.getResourceAsStream("/config.yml")) {
                Files.copy(in, configFile);
            }
        }
        reloadConfig();
    }

    void reloadConfig() {
        config = new FileConfiguration(configFile);
    }

    /** The index columns are not needed here: find looks through all rows in memory. */
    public Table table(String name, String... indexedColumns) {
        return tables.computeIfAbsent(name, n -> new Table());
    }

    public void registerPermission(String node, boolean defaultValue) {
        Bukkit.addPermission(node, defaultValue);
    }

    public void registerCommand(String name, String permission, CommandExecutor executor, String... aliases) {
        Bukkit.register(new Command(name, permission, executor, List.of(aliases)));
    }

    public void registerListener(Listener listener) {
        Bukkit.registerEvents(listener);
    }

    public void runTimer(long delayTicks, long periodTicks, Runnable task) {
        main.scheduleAtFixedRate(task, delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS);
    }

    public void runLater(long delayTicks, Runnable task) {
        main.schedule(task, delayTicks * 50, TimeUnit.MILLISECONDS);
    }

    public void runSync(Runnable task) {
        main.execute(task);
    }

    public Logger logger() {
        return logger;
    }

    public FileConfiguration config() {
        return config;
    }
}

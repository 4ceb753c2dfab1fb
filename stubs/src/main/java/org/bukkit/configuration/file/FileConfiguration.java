/* Stand-in for the Paper server's FileConfiguration: a YAML file, read by SnakeYAML, asked by dotted paths. */
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Object root;

    /**
     * Unlike Bukkit's YamlConfiguration.loadConfiguration, which logs a read failure and returns
     * an empty configuration, this stub throws UncheckedIOException.
     */
    public FileConfiguration(Path file) {
        try (Reader in = Files.newBufferedReader(file)) {
            root = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Object get(String path) {
        Object o = root;
        for (String key : path.split("\\."))
            o = o instanceof Map<?, ?> m ? m.get(key) : null;
        return o;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public String getString(String path, String def) {
        Object o = get(path);
        return o == null ? def : o.toString();
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> l)
            for (Object o : l) if (o != null) list.add(o.toString());
        return list;
    }
}

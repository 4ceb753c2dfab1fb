/* Stand-in for the addon host's Row: one row of a Table, its key and its columns. */
package de.galvedor.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Row {

    private final String key;
    private final Map<String, Object> columns = new ConcurrentHashMap<>();

    private Row(String key) {
        this.key = key;
    }

    public static Row of(String key) {
        return new Row(key);
    }

    public Row with(String column, Object value) {
        columns.put(column, value);
        return this;
    }

    Object get(String column) {
        return columns.get(column);
    }

    public long getLong(String column, long def) {
        return get(column) instanceof Number n ? n.longValue() : def;
    }

    public String key() {
        return key;
    }
}

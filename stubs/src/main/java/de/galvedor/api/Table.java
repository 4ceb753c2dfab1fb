/*
 * Stand-in for the addon host's Table: rows by key, kept in memory. Reads answer through futures
 * completed on another thread, as the host's storage does.
 */
package de.galvedor.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class Table {

    private final Map<String, Row> rows = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> CompletableFuture<Optional<T>> get(String key) {
        return CompletableFuture.supplyAsync(() -> Optional.ofNullable((T) rows.get(key)));
    }

    @SuppressWarnings("unchecked")
    public <T> CompletableFuture<List<T>> find(String column, Object value) {
        return CompletableFuture.supplyAsync(() -> rows.values().stream()
                .filter(r -> value.equals(r.get(column))).map(r -> (T) r).toList());
    }

    /** Inserts the row, or replaces the one with its key. */
    public void put(Row row) {
        rows.put(row.key(), row);
    }

    public void delete(String key) {
        rows.remove(key);
    }

    public CompletableFuture<Integer> count() {
        return CompletableFuture.supplyAsync(rows::size);
    }
}

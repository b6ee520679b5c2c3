/*
 * Keeps every player's data in one in-memory Properties table keyed "<uuid>.<key>". The table is
 * filled from the file once, in the constructor. get, set and num read and change only that table,
 * and nothing reaches disk until save writes the whole table back.
 */
package crux.server.core;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;

/** Player data: one properties file of {@code <uuid>.<key>} entries. */
public final class Store {
    private final File file;
    private final Properties data = new Properties();

    Store(File file) {
        this.file = file;
        // A missing file starts an empty table; an unreadable one throws UncheckedIOException out
        // of the constructor.
        if (file.exists()) data.putAll(load(file));
    }

    /** {@code &} colour codes to section signs; null gives "". */
    public static String color(String s) {
        // Only '&' followed by one listed code character is replaced, so "&cHi" becomes "§cHi"
        // while "&zHi" or a trailing '&' stay unchanged.
        return s == null ? "" : s.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }

    static Properties load(File f) {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    String get(UUID id, String key) {
        return data.getProperty(id + "." + key);
    }

    /** A null value removes the entry. */
    void set(UUID id, String key, Object value) {
        // The value is stored as String.valueOf, so an Integer 5 is kept as "5" and num reads it
        // back as 5.
        if (value == null) data.remove(id + "." + key);
        else data.setProperty(id + "." + key, String.valueOf(value));
    }

    long num(UUID id, String key) {
        String v = get(id, key);
        // An absent key counts as 0; a stored value that is not a whole number throws
        // NumberFormatException.
        return v == null ? 0 : Long.parseLong(v);
    }

    /** Every player with that key, for lookups across players. */
    Iterable<String> keys() {
        // The names come back whole, as "<uuid>.<key>", without being split.
        return data.stringPropertyNames();
    }

    synchronized void save() {
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            // Rewrites the whole file from the table; synchronized stops two saves writing at
            // once, while get and set take no lock.
            data.store(w, "Crux player data");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

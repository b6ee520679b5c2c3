// Stand-in for MythicMobs' mechanic line config: written for Crux's tests from its callers.
package io.lumine.mythic.api.config;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import io.lumine.mythic.api.skills.placeholders.PlaceholderString;

/** A line {@code Name{key=value;key2="quoted value"}} (',' also separates; quotes keep separators). */
public final class MythicLineConfig {
    private final String key;
    private final Map<String, String> values = new HashMap<>();

    public MythicLineConfig(String line) {
        int b = line.indexOf('{');
        key = (b < 0 ? line : line.substring(0, b)).trim();
        if (b < 0) return;
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        // Splits on ';' and ',' outside quotes only; brackets and braces do not nest here, unlike
        // MythicMobs' inline skill lists.
        for (char c : (line.substring(b + 1, line.lastIndexOf('}')) + ";").toCharArray()) {
            if (c == '"') quoted = !quoted;
            else if (!quoted && (c == ';' || c == ',')) {
                int eq = cur.indexOf("=");
                if (eq > 0) values.put(cur.substring(0, eq).trim(), cur.substring(eq + 1).trim());
                cur.setLength(0);
            } else cur.append(c);
        }
    }

    /** The mechanic name before '{'. */
    public String getKey() { return key; }

    private <T> T get(String[] keys, T def, Function<String, T> parse) {
        for (String k : keys) {
            String v = values.get(k);
            if (v != null) try { return parse.apply(v); } catch (NumberFormatException e) { return def; }
        }
        return def;
    }

    public String getString(String[] keys, String def) { return get(keys, def, v -> v); }
    public boolean getBoolean(String[] keys, boolean def) { return get(keys, def, Boolean::parseBoolean); }
    public float getFloat(String[] keys, float def) { return get(keys, def, Float::parseFloat); }
    public int getInteger(String[] keys, int def) { return get(keys, def, Integer::parseInt); }
    /**
     * Placeholders in the value stay unresolved here, unlike MythicMobs.
     */
    public PlaceholderString getPlaceholderString(String[] keys, String def) { return new PlaceholderString(getString(keys, def)); }
}

// Stand-in for PlaceholderAPI: written for Crux's tests from its callers.
package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    /** Registered expansions by identifier. */
    public static final Map<String, PlaceholderExpansion> EXPANSIONS = new HashMap<>();
    private static final Pattern TOKEN = Pattern.compile("%([^%_]+)_([^%]*)%");

    private PlaceholderAPI() {}

    /** Replaces each %identifier_key%; unknown identifiers and null answers leave the token as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        return TOKEN.matcher(text).replaceAll(m -> {
            PlaceholderExpansion x = EXPANSIONS.get(m.group(1));
            String v = x == null ? null : x.onRequest(player, m.group(2));
            return Matcher.quoteReplacement(v == null ? m.group() : v);
        });
    }
}

/*
 * Serves %crux_<key>% tokens to PlaceholderAPI by reading balance, permission group, prefix and
 * suffix, title, playtime, daily streak and AFK state from a shared Crux instance. apply is a
 * shortcut that expands any tokens in a string for one player, and register is the only way to
 * create the expansion.
 */
package crux.server.bukkit;

import crux.server.core.Crux;
import crux.server.core.Perms;
import crux.server.core.Store;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Exposes Crux economy/perms/playtime/daily data as PlaceholderAPI tokens ({@code %crux_...%}).
 */
final class CruxPlaceholders extends PlaceholderExpansion {
    private final Crux crux;

    private CruxPlaceholders(Crux crux) { this.crux = crux; }

    /** Resolve PlaceholderAPI tokens in {@code text} for {@code p}. */
    static String apply(Player p, String text) {
        return PlaceholderAPI.setPlaceholders(p, text);
    }

    /** Registers this expansion with PlaceholderAPI. */
    static void register(Crux crux) {
        new CruxPlaceholders(crux).register();
    }

    @Override public String getIdentifier() { return "crux"; }
    @Override public String getAuthor() { return "Crux"; }
    @Override public String getVersion() {
        // Read from the jar manifest, with dev as the fallback when the package has no
        // Implementation-Version entry.
        String v = CruxPlaceholders.class.getPackage().getImplementationVersion();
        return v == null ? "dev" : v;
    }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer p, String key) {
        if (p == null) return "";
        UUID id = p.getUniqueId();
        // Lower-casing with Locale.ROOT makes matching case-insensitive without locale-specific
        // case rules, so MONEY and Money resolve like money.
        switch (key.toLowerCase(Locale.ROOT)) {
            case "money": return String.valueOf(crux.extras.balance(id));
            case "group": return crux.perms.groupOf(id);
            case "prefix": { Perms.Group g = crux.perms.display(id); return g == null ? "" : Store.color(g.prefix()); }
            case "suffix": { Perms.Group g = crux.perms.display(id); return g == null ? "" : Store.color(g.suffix()); }
            case "title": return Store.color(crux.titleOf(id));
            // Splits seconds into whole hours and leftover minutes and drops the remaining
            // seconds: 3725 gives 1h 2m, and hours are not capped at a day.
            case "playtime": { long s = crux.playtime(id); return (s / 3600) + "h " + ((s % 3600) / 60) + "m"; }
            case "playtime_minutes": return String.valueOf(crux.playtime(id) / 60);
            case "daily_streak": return String.valueOf(crux.dailyStreak(id));
            case "afk": return String.valueOf(crux.isAfk(id));
            // Returning null marks the key as unknown to PlaceholderAPI, which leaves the token as
            // written.
            default: return null;
        }
    }
}

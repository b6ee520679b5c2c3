/*
 * Turns a properties table into an immutable record of RPG settings, and holds a static hook that
 * another component sets so the stats window for a player can be built.
 */
package crux.server.core;

import crux.api.CruxWindow;

import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;

/** The RPG module's settings. */
public record Rpg(boolean on, boolean damageNumbers, boolean hpBars, int hpSeconds, int damageColor,
        int critColor, boolean manaHud, boolean skillBar) {

    /** The /stats window for a player, set by the platform's RPG bridge; null while none is. */
    public static volatile Function<UUID, CruxWindow> statsWindow;

    /**
     * Six flags default to true when absent, hp-seconds defaults to 4, and colours are hex
     * strings; a malformed number throws NumberFormatException and fails the whole read.
     */
    static Rpg of(Properties s) {
        return new Rpg(flag(s, "rpg"), flag(s, "rpg.damage-numbers"), flag(s, "rpg.hp-bars"),
                Integer.parseInt(s.getProperty("rpg.hp-seconds", "4")), rgb(s, "rpg.damage-color", "#FFDD55"),
                rgb(s, "rpg.crit-color", "#FF5555"), flag(s, "rpg.mana-hud"), flag(s, "rpg.skill-bar"));
    }

    private static boolean flag(Properties s, String key) {
        return Boolean.parseBoolean(s.getProperty(key, "true"));
    }

    private static int rgb(Properties s, String key, String def) {
        // Strips any '#' and parses base 16, so the default "#FFDD55" gives 0xFFDD55 = 16768341,
        // and "FFDD55" without the sign parses the same.
        return Integer.parseInt(s.getProperty(key, def).replace("#", ""), 16);
    }
}

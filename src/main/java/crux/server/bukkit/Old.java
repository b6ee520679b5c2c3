package crux.server.bukkit;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/** Runtime feature detection. Every flag is evaluated once from the live server, then every
 *  helper branches on those flags. */
final class Old {
    /**
     * Each flag is fixed once at class initialisation by probing the running server's API, so
     * every helper below takes the same branch for the whole session.
     */
    static final boolean FLAT = has(Block.class, "getBlockData");
    static final boolean HANDS = has(PlayerInteractEvent.class, "getHand");
    static final boolean PARTICLES = cls("org.bukkit.Particle");
    static final boolean HIDE_PLUGIN = has(Player.class, "hidePlayer", Plugin.class, Player.class);
    static final boolean HIDE_ENTITY = has(Player.class, "hideEntity", Plugin.class, Entity.class);
    static final boolean CRITERIA = cls("org.bukkit.scoreboard.Criteria");
    static final boolean IS_AIR = has(Material.class, "isAir");
    static final boolean HEADER_FOOTER = has(Player.class, "setPlayerListHeaderFooter",
            String.class, String.class);
    static final boolean FORCE_LOADED = has(World.class, "getForceLoadedChunks");
    static final boolean HEIGHT = has(Entity.class, "getHeight");
    static final boolean CRITICAL = has(EntityDamageByEntityEvent.class, "isCritical");
    static final boolean ASYNC_CHUNK = has(World.class, "getChunkAtAsync", int.class, int.class);

    private Old() { }

    /**
     * The class is looked up without being initialised, and any Throwable, including linkage
     * errors, counts as "absent" rather than failing class initialisation.
     */
    static @SuppressWarnings("SameParameterValue") boolean cls(String name) {
        try {
            Class.forName(name, false, Old.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Only an exact public signature counts; any Throwable during the lookup reads as "method
     * absent".
     */
    static @SuppressWarnings("SameParameterValue") boolean has(Class<?> c, String name, Class<?>... args) {
        try {
            c.getMethod(name, args);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    static double height(LivingEntity e) {
        // Without getHeight the height is estimated from eye height, e.g. an eye height of 1.62
        // gives about 1.81.
        return HEIGHT ? e.getHeight() : e.getEyeHeight() * 1.12;
    }

    static ItemStack mainHand(Player p) {
        return HANDS ? p.getInventory().getItemInMainHand() : p.getItemInHand();
    }

    static void setMainHand(Player p, ItemStack st) {
        if (HANDS)
            p.getInventory().setItemInMainHand(st);
        else
            p.setItemInHand(st);
    }

    static boolean mainHand(PlayerInteractEvent e) {
        // Servers without hands always count as main hand; otherwise only the HAND event passes,
        // so the off-hand copy of an interaction is ignored.
        return !HANDS || e.getHand() == EquipmentSlot.HAND;
    }

    // flattened item ids mapped to legacy materials where they differ, plus the colored families.
    private static final String[] COLORS = { "white", "orange", "magenta", "light_blue", "yellow",
        "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black" };
    private static final Map<String, String> LEGACY
            = Map.of("golden_axe", "GOLD_AXE", "writable_book", "BOOK_AND_QUILL",
            "player_head", "SKULL_ITEM:3", "clock", "WATCH", "grass_block", "GRASS",
            "ender_eye", "EYE_OF_ENDER");
    private static final Map<String, String> COLORED
            = Map.of("wool", "WOOL", "stained_glass_pane", "STAINED_GLASS_PANE",
            "stained_glass", "STAINED_GLASS", "concrete", "CONCRETE", "terracotta",
            "STAINED_CLAY", "carpet", "CARPET");

    /** Resolve a version-aware item id to something the running server has. */
    static ItemStack item(String id) {
        if (FLAT) {
            Material m = Material.matchMaterial(id);
            return new ItemStack(m != null && m.isItem() ? m : Material.PAPER);
        }
        // Drops the 10-char "minecraft:" prefix, so "minecraft:clock" and "clock" resolve alike.
        String n = id.startsWith("minecraft:") ? id.substring(10) : id;
        String legacy = LEGACY.get(n);
        short data = 0;
        // The index in COLORS is the legacy data value, e.g. "light_blue_wool" becomes WOOL with
        // data 3; the loop stops at the first family that matches.
        if (legacy == null)
            for (int c = 0; c < COLORS.length && legacy == null; c++)
                if (n.startsWith(COLORS[c] + "_")) {
                    String kind = COLORED.get(n.substring(COLORS[c].length() + 1));
                    if (kind != null) { legacy = kind; data = (short) c; }
                }
        // a legacy name may carry its data value after a colon
        if (legacy != null && legacy.contains(":")) {
            data = Short.parseShort(legacy.substring(legacy.indexOf(':') + 1));
            legacy = legacy.substring(0, legacy.indexOf(':'));
        }
        Material m = Material.matchMaterial(legacy != null ? legacy : n);
        // The wool fallback keeps the data value, so the color survives.
        if (m == null && "CONCRETE".equals(legacy))
            m = Material.matchMaterial("WOOL"); // no concrete on this server
        // Unknown ids become paper instead of null, here and on flattened servers.
        return m == null ? new ItemStack(Material.PAPER) : new ItemStack(m, 1, data);
    }

    /** Legacy state string: the key, with a meta tag when the data value is nonzero. */
    static String legacy(Material m, int data) {
        // With data 14 on a legacy server, WOOL gives "minecraft:wool[meta=14]".
        String k = key(m);
        return data == 0 ? k : k + "[meta=" + data + "]";
    }

    /** Place a state string onto a block through the legacy id API. */
    static boolean place(Block b, String st) {
        int br = st.indexOf('[');
        String name = br < 0 ? st : st.substring(0, br);
        Material m = Material.matchMaterial(name.startsWith("minecraft:") ? name.substring(10) : name);
        if (m == null || !m.isBlock()) return false;
        int data = 0;
        // Only a trailing bracket is parsed; a malformed meta value is skipped and the data stays
        // 0, and a later meta entry overrides an earlier one.
        if (br >= 0 && st.endsWith("]"))
            for (String kv : st.substring(br + 1, st.length() - 1).split(","))
                if (kv.trim().startsWith("meta="))
                    try { data = Integer.parseInt(kv.trim().substring(5)); }
                    catch (NumberFormatException ignore) { }
        // The legacy setter is looked up reflectively; when this server lacks it, or the call
        // throws, nothing is placed and the result is false. The (byte) cast keeps only the low 8
        // bits of data.
        try {
            return (Boolean) Block.class
                    .getMethod("setTypeIdAndData", int.class, byte.class, boolean.class)
                    .invoke(b, m.getId(), (byte) data, false);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    // namespaced key of a material
    static String key(Material m) {
        // Locale.ROOT keeps the lower-casing independent of the host locale, e.g. STAINED_CLAY
        // gives "minecraft:stained_clay".
        return FLAT ? m.getKey().toString() : "minecraft:" + m.name().toLowerCase(Locale.ROOT);
    }

    static boolean air(ItemStack st) {
        // A null stack counts as air.
        if (st == null)
            return true;
        return IS_AIR ? st.getType().isAir() : st.getType() == Material.AIR;
    }

    // full block state strings
    static String state(Block b) {
        return FLAT ? b.getBlockData().getAsString() : legacy(b.getType(), b.getData());
    }

    static String state(BlockState b) {
        return FLAT ? b.getBlockData().getAsString() : legacy(b.getType(), b.getRawData());
    }

    // hide or show a player for one viewer
    static void hide(Plugin plugin, Player viewer, Player target, boolean hide) {
        if (HIDE_PLUGIN) {
            if (hide)
                viewer.hidePlayer(plugin, target);
            else
                viewer.showPlayer(plugin, target);
        } else if (hide)
            viewer.hidePlayer(target);
        else
            viewer.showPlayer(target);
    }

    // a dummy objective; on legacy servers the display name is cut to 32 chars
    static Objective dummy(Scoreboard sb, String name, String title) {
        if (CRITERIA)
            return sb.registerNewObjective(name, Criteria.DUMMY, title);
        @SuppressWarnings("deprecation")
        Objective o = sb.registerNewObjective(name, "dummy");
        // Flattened servers keep the full title; legacy ones get at most 32 chars.
        o.setDisplayName(FLAT ? title : cut(title, 32));
        return o;
    }

    // team texts are cut to 16 chars on legacy servers
    static String teamText(String s) {
        return FLAT ? s : cut(s, 16);
    }

    // a sidebar line ending in a color tag from its index, which keeps repeated lines distinct
    // entries; the line is cut so the tag always fits
    static String scoreLine(String line, int i) {
        // The tag is "§" plus the hex index: two chars for 0 to 15, three from 16 on. With i = 5
        // on a legacy server the text is cut to 14 chars so the line stays within 16.
        String tag = "\u00a7" + Integer.toHexString(i);
        return cut(line, (HANDS ? 40 : 16) - tag.length()) + tag;
    }

    // cut to n chars without leaving a color char hanging at the very end
    static String cut(String s, int n) {
        // A trailing "§" is dropped so no half color code remains, e.g. "ab§c" cut to 3 gives "ab"
        // (2 chars).
        if (s.length() <= n)
            return s;
        s = s.substring(0, n);
        return s.endsWith("\u00a7") ? s.substring(0, n - 1) : s;
    }
}

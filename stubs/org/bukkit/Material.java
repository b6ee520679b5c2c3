// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit;

import java.util.Locale;

/** 1 = block, 2 = item, 3 = both. */
public enum Material {
    AIR(1), CAVE_AIR(1), VOID_AIR(1), WATER(1), LAVA(1), BEDROCK(3), DIRT(3), GRASS_BLOCK(3), STONE(3), SAND(3),
    GRAVEL(3), OAK_LOG(3), OAK_PLANKS(3), OAK_STAIRS(3), GLASS(3), WHITE_WOOL(3), RED_WOOL(3), TORCH(3), CHEST(3),
    PAPER(2), BOOK(2), CLOCK(2), COMPASS(2), STICK(2), FEATHER(2), BLAZE_ROD(2), WHEAT(2), BOW(2), ARROW(2),
    IRON_SWORD(2), DIAMOND_SWORD(2), GOLDEN_APPLE(2);

    private final int kind;

    Material(int kind) { this.kind = kind; }

    public boolean isBlock() { return (kind & 1) != 0; }
    public boolean isItem() { return (kind & 2) != 0; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public NamespacedKey getKey() { return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT)); }
    /** Legacy numeric id: this stand-in numbers materials in order. */
    @Deprecated public int getId() { return ordinal(); }

    /** "minecraft:oak_log", "oak_log" or "OAK_LOG"; null when unknown. */
    public static Material matchMaterial(String name) {
        String n = name.toUpperCase(Locale.ROOT).replace(' ', '_');
        try {
            return valueOf(n.startsWith("MINECRAFT:") ? n.substring(10) : n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

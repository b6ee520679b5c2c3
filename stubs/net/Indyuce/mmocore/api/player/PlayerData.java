// Stand-in for MMOCore's player data (mana, stamina, stats, class, bound skills): written for Crux's tests from its callers, not the real plug-in.
package net.Indyuce.mmocore.api.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.inventory.ItemStack;

public class PlayerData {
    private static final Map<UUID, PlayerData> ALL = new HashMap<>();
    public final Stats stats = new Stats();
    /** Skill slot to the skill bound there. */
    public final Map<Integer, Bound> bound = new HashMap<>();
    public double mana, stamina;
    public int level = 1;
    public Profess profess;

    /** The player's data from now on. */
    public PlayerData(UUID id) { ALL.put(id, this); }

    /** Null for a player without data. */
    public static PlayerData get(UUID id) { return ALL.get(id); }
    public double getMana() { return mana; }
    public double getStamina() { return stamina; }
    public Stats getStats() { return stats; }
    public int getLevel() { return level; }
    public Profess getProfess() { return profess; }
    public Map<Integer, Bound> getBoundSkills() { return bound; }

    public static class Stats {
        public final Map<String, Double> values = new HashMap<>();

        public double getStat(String stat) { return values.getOrDefault(stat, 0.0); }
    }

    public record Profess(String getName) {}
    public record Bound(ClassSkill getClassSkill) {}
    public record ClassSkill(Skill getSkill) {}
    public record Skill(Handler getHandler, ItemStack getIcon) {}
    public record Handler(String getId) {}
}

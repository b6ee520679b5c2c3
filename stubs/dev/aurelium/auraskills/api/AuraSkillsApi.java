// Stand-in for AuraSkills' API (users and the skill/stat registry): written for Crux's tests from its callers, not the real plug-in.
package dev.aurelium.auraskills.api;

import dev.aurelium.auraskills.api.skill.Skill;
import dev.aurelium.auraskills.api.stat.Stat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AuraSkillsApi {
    private static final AuraSkillsApi API = new AuraSkillsApi();
    public final Map<UUID, User> users = new HashMap<>();
    public final Registry registry = new Registry();

    public static AuraSkillsApi get() { return API; }
    public User getUser(UUID id) { return users.get(id); }
    public Registry getGlobalRegistry() { return registry; }

    public static class Registry {
        public final List<Skill> skills = new ArrayList<>();
        public final List<Stat> stats = new ArrayList<>();

        public List<Skill> getSkills() { return skills; }
        public List<Stat> getStats() { return stats; }
    }

    /** A player's skill levels, stat levels and mana; not loaded yet when loaded is false. */
    public static class User {
        public final Map<Skill, Integer> levels = new HashMap<>();
        public final Map<Stat, Double> statLevels = new HashMap<>();
        public double mana, maxMana;
        public boolean loaded = true;

        public double getMana() { return mana; }
        public double getMaxMana() { return maxMana; }
        public int getSkillLevel(Skill s) { return levels.getOrDefault(s, 0); }
        public double getStatLevel(Stat s) { return statLevels.getOrDefault(s, 0.0); }
        /** The sum of the skill levels. */
        public int getPowerLevel() { return levels.values().stream().mapToInt(Integer::intValue).sum(); }
        public boolean isLoaded() { return loaded; }
    }
}

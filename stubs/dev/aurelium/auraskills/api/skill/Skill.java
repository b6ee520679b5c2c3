// Stand-in for an AuraSkills skill: written for Crux's tests from its callers, not the real plug-in.
package dev.aurelium.auraskills.api.skill;

import java.util.Locale;

public class Skill {
    private final String name, displayName;
    private final boolean enabled;

    public Skill(String name, String displayName, boolean enabled) {
        this.name = name;
        this.displayName = displayName;
        this.enabled = enabled;
    }

    public String name() { return name; }
    public String getDisplayName(Locale locale) { return displayName; }
    public boolean isEnabled() { return enabled; }
}

// Stand-in for MythicMobs' placeholder text: written for Crux's tests from its callers.
package io.lumine.mythic.api.skills.placeholders;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.skills.SkillMetadata;

/** Plain: the literal text, resolving no placeholders. */
public record PlaceholderString(String text) {
    public String get(SkillMetadata data, AbstractEntity target) { return text; }
}

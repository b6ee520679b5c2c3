// Stand-in for MythicMobs' skill API: written for Crux's tests from its callers.
package io.lumine.mythic.api.skills;

import io.lumine.mythic.api.adapters.AbstractEntity;

/** A cast's data: who casts it (the caster's entity may be null). */
public final class SkillMetadata {
    public interface SkillCaster { AbstractEntity getEntity(); }

    private final AbstractEntity caster;

    public SkillMetadata(AbstractEntity caster) { this.caster = caster; }

    public SkillCaster getCaster() { return () -> caster; }
}

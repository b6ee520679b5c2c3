// Stand-in for MythicMobs' skill API: written for Crux's tests from its callers.
package io.lumine.mythic.api.skills;

public enum SkillResult { SUCCESS, ERROR }

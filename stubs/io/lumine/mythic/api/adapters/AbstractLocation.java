// Stand-in for MythicMobs' location adapter: written for Crux's tests from its callers.
package io.lumine.mythic.api.adapters;

/** A position in the world of that name (null: no world). */
public record AbstractLocation(String world, double x, double y, double z, float yaw, float pitch) {}

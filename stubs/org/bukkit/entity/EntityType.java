// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.entity;

public enum EntityType { PLAYER, ARMOR_STAND, TEXT_DISPLAY, BLOCK_DISPLAY, ARROW, ZOMBIE, SKELETON, WOLF, COW, PIG, UNKNOWN }

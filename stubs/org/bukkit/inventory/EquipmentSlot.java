// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }

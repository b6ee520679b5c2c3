// Stand-in for MythicMobs' mechanic load event: written for Crux's tests from its callers.
package io.lumine.mythic.bukkit.events;

import io.lumine.mythic.api.config.MythicLineConfig;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired for each mechanic line; a listener registers the skill that implements it. */
public class MythicMechanicLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final MythicLineConfig config;
    private Object skill;

    public MythicMechanicLoadEvent(MythicLineConfig config) { this.config = config; }

    public String getMechanicName() { return config.getKey(); }
    public MythicLineConfig getConfig() { return config; }
    public void register(Object skill) { this.skill = skill; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /** Parses a mechanic line such as {@code CruxShake{s=0.4;t=15}}, fires the event, returns the registered skill or null. */
    public static Object load(String line) {
        MythicMechanicLoadEvent e = new MythicMechanicLoadEvent(new MythicLineConfig(line));
        Bukkit.getPluginManager().callEvent(e);
        return e.skill;
    }
}

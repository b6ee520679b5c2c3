/*
 * Decides whether a block column lies inside a protected area by asking up to four land-protection
 * plugins through reflection, so none of them is needed at compile time. claimed builds one
 * location for the column and asks each check in turn, stopping at the first that reports a claim.
 * Each check first requires its plugin to be installed and enabled. Any reflective or runtime
 * failure sets that check's off flag, which skips it for the rest of the process. The Lands check
 * also needs owner to be set before it queries.
 */
package crux.server.bukkit;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

final class BukkitClaims {

    /**
     * The off flags are one-way: a failed lookup sets one, and nothing here clears it.
     */
    private static volatile boolean wgOff, gpOff, townyOff, landsOff;
    /**
     * Plugin handed to LandsIntegration.of; while it is null the Lands check answers false.
     */
    static volatile Plugin owner;

    private BukkitClaims() {}

    static boolean claimed(World w, int x, int z) {
        // Adding 0.5 centres the point in the block, and the height is fixed at 64, so regions
        // limited in height are judged only at that level.
        Location at = new Location(w, x + 0.5, 64, z + 0.5);
        // Short-circuit order means later plugins are not queried once an earlier one reports a
        // claim.
        return worldGuard(at) || griefPrevention(at) || towny(at) || lands(at);
    }

    private static Plugin on(String name) {
        Plugin p = Bukkit.getPluginManager().getPlugin(name);
        // A plugin that is installed but disabled counts as absent.
        return p != null && p.isEnabled() ? p : null;
    }

    private static boolean worldGuard(Location at) {
        if (wgOff || on("WorldGuard") == null) return false;
        try {
            Class<?> wg = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object platform = wg.getMethod("getPlatform")
                    .invoke(wg.getMethod("getInstance").invoke(null));
            Object container = platform.getClass().getMethod("getRegionContainer")
                    .invoke(platform);
            Class<?> adapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            Object weWorld = adapter.getMethod("adapt", World.class).invoke(null, at.getWorld());
            Object query = container.getClass().getMethod("createQuery")
                    .invoke(container);
            Object loc = adapter.getMethod("adapt", Location.class).invoke(null, at);
            Object set = query.getClass().getMethod("getApplicableRegions",
                    Class.forName("com.sk89q.worldedit.util.Location")).invoke(query, loc);
            Object size = set.getClass().getMethod("size").invoke(set);
            // A claim means at least one applicable region; the adapted world is only checked for
            // being non-null.
            return weWorld != null && size instanceof Integer n && n > 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // One failure, even if caused by this particular location, disables the WorldGuard
            // check for all later calls.
            wgOff = true;
            return false;
        }
    }

    private static boolean griefPrevention(Location at) {
        if (gpOff || on("GriefPrevention") == null) return false;
        try {
            Class<?> gp = Class.forName("me.ryanhamshire.GriefPrevention.GriefPrevention");
            Object inst = gp.getField("instance").get(null);
            Object store = gp.getField("dataStore").get(inst);
            Method get = null;
            // Picks the last public three-argument getClaimAt found; if there is none, the result
            // is false without disabling the check.
            for (Method m : store.getClass().getMethods())
                if (m.getName().equals("getClaimAt") && m.getParameterCount() == 3) get = m;
            // Called as (location, true, null); any non-null claim object counts as claimed.
            return get != null && get.invoke(store, at, true, null) != null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            gpOff = true;
            return false;
        }
    }

    private static boolean towny(Location at) {
        if (townyOff || on("Towny") == null) return false;
        try {
            Class<?> api = Class.forName("com.palmergames.bukkit.towny.TownyAPI");
            Object inst = api.getMethod("getInstance").invoke(null);
            // Claimed means not wilderness; a null result would fail on unboxing, be caught, and
            // disable this check.
            return !(Boolean) api.getMethod("isWilderness", Location.class).invoke(inst, at);
        } catch (ReflectiveOperationException | RuntimeException e) {
            townyOff = true;
            return false;
        }
    }

    private static boolean lands(Location at) {
        if (landsOff) return false;
        Plugin p = on("Lands");
        if (p == null) return false;
        try {
            Class<?> api = Class.forName("me.angeschossen.lands.api.LandsIntegration");
            // Returning false without setting landsOff lets later calls query once owner has been
            // set.
            if (owner == null) return false;
            Object inst = api.getMethod("of", Plugin.class).invoke(null, owner);
            Object area = inst.getClass().getMethod("getArea", Location.class).invoke(inst, at);
            return area != null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            landsOff = true;
            return false;
        }
    }
}

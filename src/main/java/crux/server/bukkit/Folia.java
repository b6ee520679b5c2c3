package crux.server.bukkit;

import crux.server.core.Host;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Folia scheduling helpers. */
final class Folia {
    private Folia() {}

    /** Entity-region task: runs on the entity's own region thread. */
    static void entity(Plugin pl, Player p, Runnable r) {
        // The retired callback is null, so if the player is gone before the task runs, r is
        // skipped silently.
        p.getScheduler().run(pl, task -> r.run(), null);
    }

    /** Like {@link #entity} but delayed. */
    static void entityLater(Plugin pl, Player p, Runnable r, long ticks) {
        p.getScheduler().runDelayed(pl, task -> r.run(), null, ticks);
    }

    /** Global task (delayed). */
    static void later(Plugin pl, Runnable r, long ticks) {
        // Delays below one tick become one, so 0 or a negative delay runs on the next tick.
        Bukkit.getGlobalRegionScheduler().runDelayed(pl, t -> r.run(), Math.max(1, ticks));
    }

    /** Global task (immediate). */
    static void global(Plugin pl, Runnable r) {
        Bukkit.getGlobalRegionScheduler().execute(pl, r);
    }

    /** Region task at a location. */
    static void region(Plugin pl, Location at, Runnable r) {
        Bukkit.getRegionScheduler().execute(pl, at, r);
    }

    /** Whether the current thread owns the region containing a location. */
    static boolean owns(Location at) {
        return Bukkit.isOwnedByCurrentRegion(at);
    }

    /**
     * A repeating global task; the returned runnable cancels it.
     */
    static Runnable repeat(Plugin pl, Runnable r, long delay, long period) {
        ScheduledTask t = Bukkit.getGlobalRegionScheduler()
                .runAtFixedRate(pl, tk -> r.run(), Math.max(1, delay), Math.max(1, period));
        return t::cancel;
    }

    /**
     * Async chunk-load each candidate until one reports a safe landing (ground passes
     * the test, feet & head clear). The check runs on the candidate's region; {@code done}
     * gets the landing block or null when no candidate fits.
     */
    static void rtp(Plugin pl, World w, List<int[]> cand, int i, Predicate<String> ground,
            Consumer<int[]> done) {
        // By default the check and the completion run on the candidate's own region.
        rtp(pl, w, cand, i, ground, done, (l, r) -> region(pl, l, r));
    }

    /** Variant with the scheduler for the completion callback passed in. */
    static void rtp(Plugin pl, World w, List<int[]> cand, int i, Predicate<String> ground,
            Consumer<int[]> done, BiConsumer<Location, Runnable> run) {
        // Candidates are {x, z} pairs tried from index i onward; past the last one, done gets
        // null.
        if (i >= cand.size()) {
            done.accept(null);
            return;
        }
        int[] c = cand.get(i);
        // The arithmetic shift gives chunk coordinates, e.g. x = -1 lands in chunk -1 and x = 17
        // in chunk 1.
        w.getChunkAtAsync(c[0] >> 4, c[1] >> 4, true).whenComplete((chunk, err) -> run
            .accept(new Location(w, c[0], 0, c[1]), () -> {
                if (err == null) {
                    int y = w.getHighestBlockYAt(c[0], c[1]);
                    // If the reported top block is air, step down one, so the ground is the solid
                    // block beneath it.
                    if (y > 0 && w.getBlockAt(c[0], y, c[1]).getType() == Material.AIR)
                        y--;
                    String g = Old.state(w.getBlockAt(c[0], y, c[1]));
                    String feet = Old.state(w.getBlockAt(c[0], y + 1, c[1]));
                    String head = Old.state(w.getBlockAt(c[0], y + 2, c[1]));
                    if (ground.test(g) && Host.isAir(feet) && Host.isAir(head)) {
                        // The landing is the feet block, one above the ground.
                        done.accept(new int[]{c[0], y + 1, c[1]});
                        return;
                    }
                }
                // A failed chunk load or an unsuitable spot moves on to the next candidate.
                rtp(pl, w, cand, i + 1, ground, done, run);
            }));
    }
}

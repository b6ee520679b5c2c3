/*
 * Spawns glowing, slightly shrunken BlockDisplay entities at block positions so that only one
 * viewer sees them, and returns the spawned entities in order. The private spawn helper looks up
 * World.spawn by reflection on first use and keeps the method in static fields for later calls. If
 * the server's overload takes org.bukkit.util.Consumer, the setup lambda is wrapped in a dynamic
 * proxy. A reflection failure ends the loop early and returns only what was spawned so far.
 */
package crux.server.bukkit;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;

/**
 * Spawns player-private {@link BlockDisplay} ghosts (at most 1500), using whichever
 * Consumer flavor of {@code World.spawn} the server has.
 */
final class Ghosts {
    /**
     * Resolved once, on the first spawn, then reused.
     */
    private static Method spawn;
    /**
     * Set when the org.bukkit.util.Consumer overload was found, so each call has to wrap init in a
     * proxy.
     */
    private static boolean bukkitConsumer;

    private Ghosts() {}

    static List<Entity> spawn(Plugin p, Player viewer, World w, List<int[]> pos,
            List<String> states) {
        List<Entity> list = new ArrayList<>();
        // Only the first 1500 positions are used, and states is read at the same index i as pos.
        for (int i = 0; i < Math.min(pos.size(), 1500); i++) {
            int[] q = pos.get(i);
            BlockData d;
            try {
                // A state string that cannot be parsed skips only that position.
                d = Bukkit.createBlockData(states.get(i));
            } catch (IllegalArgumentException bad) {
                continue;
            }
            // The 0.05 offset with the 0.9 scale centers the ghost in its block: for q = (10, 64,
            // 10) it spans 10.05 to 10.95 on each axis.
            Entity e = spawn(w, new Location(w, q[0] + 0.05, q[1] + 0.05, q[2] + 0.05), bd -> {
                bd.setBlock(d);
                // Hidden from everyone by default, and then shown to the viewer alone through
                // showEntity below.
                bd.setVisibleByDefault(false);
                bd.setPersistent(false);
                bd.setGlowing(true);
                Transformation t = bd.getTransformation();
                t.getScale().set(0.9f);
                bd.setTransformation(t);
            });
            if (e == null)
                return list;
            viewer.showEntity(p, e);
            list.add(e);
        }
        return list;
    }

    private static Entity spawn(World w, Location at, Consumer<BlockDisplay> init) {
        try {
            if (spawn == null) {
                try {
                    spawn = World.class.getMethod("spawn", Location.class, Class.class,
                            Consumer.class);
                } catch (NoSuchMethodException e) {
                    spawn = World.class.getMethod("spawn", Location.class, Class.class, Class
                        .forName("org.bukkit.util.Consumer"));
                    bukkitConsumer = true;
                }
            }
            Object fn = init;
            if (bukkitConsumer) {
                Class<?> c = spawn.getParameterTypes()[2];
                // The proxy forwards accept to init and gives identity answers for hashCode and
                // equals; any other method, such as toString, returns the string "Ghosts".
                fn = Proxy.newProxyInstance(c.getClassLoader(), new Class[]{c}, (px, m, a) -> {
                    if (m.getName().equals("accept")) {
                        init.accept((BlockDisplay) a[0]);
                        return null;
                    }
                    return m.getName().equals("hashCode") ? System.identityHashCode(px)
                            : m.getName().equals("equals") ? (px == a[0]) : "Ghosts";
                });
            }
            return (Entity) spawn.invoke(w, at, BlockDisplay.class, fn);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

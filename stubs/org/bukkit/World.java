// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import standin.Server;

/** A flat world: bedrock at y 0, dirt at 1 and 2, grass at 3, air elsewhere, plus the blocks set since. */
public class World {
    public enum Environment {
        NORMAL(0), NETHER(-1), THE_END(1);
        private final int id;
        Environment(int id) { this.id = id; }
        public int getId() { return id; }
    }

    private final String name;
    private final Environment env;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final ServerLevel handle = new ServerLevel(this);

    public World(String name, Environment env) {
        this.name = name;
        this.env = env;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return env; }
    public ServerLevel getHandle() { return handle; }

    public NamespacedKey getKey() {
        // Taken from the environment alone, so every normal world here reports
        // minecraft:overworld, while on a server each world has its own key.
        return new NamespacedKey("minecraft", switch (env) {
            case NORMAL -> "overworld";
            case NETHER -> "the_nether";
            case THE_END -> "the_end";
        });
    }

    /** Creates (generates) the chunk on first use. */
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), k -> new Chunk(this, x, z));
    }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) { return getChunkAtAsync(x, z, true); }

    /** Without generate, a chunk never made before completes as null. */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        return CompletableFuture.completedFuture(generate ? getChunkAt(x, z) : chunks.get(((long) x << 32) ^ (z & 0xffffffffL)));
    }

    /** The chunks within 1 of an online player, and those holding entities. */
    public Chunk[] getLoadedChunks() {
        Set<Chunk> s = new LinkedHashSet<>();
        for (Entity e : getEntities()) {
            int r = e instanceof Player ? 1 : 0, cx = e.getLocation().getBlockX() >> 4, cz = e.getLocation().getBlockZ() >> 4;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) s.add(getChunkAt(cx + dx, cz + dz));
        }
        return s.toArray(new Chunk[0]);
    }

    public boolean isChunkLoaded(int x, int z) {
        for (Chunk c : getLoadedChunks()) if (c.getX() == x && c.getZ() == z) return true;
        return false;
    }

    /** Nothing is force-loaded here. */
    public Collection<Chunk> getForceLoadedChunks() { return List.of(); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData d = getChunkAt(x >> 4, z >> 4).blocks.get(Chunk.index(x, y, z));
        return d != null ? d : base(y);
    }

    public void setBlockData(int x, int y, int z, BlockData d) {
        Map<Integer, BlockData> m = getChunkAt(x >> 4, z >> 4).blocks;
        if (d.equals(base(y))) m.remove(Chunk.index(x, y, z));
        else m.put(Chunk.index(x, y, z), d);
    }

    private static BlockData base(int y) {
        return new BlockData(y == 0 ? Material.BEDROCK : y == 1 || y == 2 ? Material.DIRT : y == 3 ? Material.GRASS_BLOCK : Material.AIR, "");
    }

    /** The highest non-air block's y. */
    public int getHighestBlockYAt(int x, int z) {
        int y = 319;
        while (y > -64 && getBlockData(x, y, z).getMaterial().isAir()) y--;
        return y;
    }

    public List<Entity> getEntities() {
        return Server.entities.values().stream().filter(e -> e.getWorld() == this).toList();
    }

    public <T extends Entity> T spawn(Location at, Class<T> type) { return spawn(at, type, null); }

    /** The callback sees the entity in place before it enters the world. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> init) {
        T e;
        try {
            // Any concrete class with a no-argument constructor is built, where a server throws
            // IllegalArgumentException for classes it cannot spawn.
            var c = type.getDeclaredConstructor();
            c.setAccessible(true);
            e = c.newInstance();
        } catch (ReflectiveOperationException x) {
            throw new IllegalArgumentException("Cannot spawn " + type, x);
        }
        e.teleport(at);
        if (init != null) init.accept(e);
        // No spawn event fires, so nothing can cancel the spawn as plug-ins can on a server.
        Server.entities.put(e.getUniqueId(), e);
        return e;
    }
}

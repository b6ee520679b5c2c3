// Stand-in for the Minecraft server's internals (net.minecraft), reached by reflection: written for Crux's tests.
package net.minecraft.server.level;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;
import org.bukkit.Chunk;
import org.bukkit.entity.Player;

public class ServerPlayer extends Entity {
    private final Player bukkit;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(new Connection());

    public ServerPlayer(Player bukkit) { this.bukkit = bukkit; }

    @Override public int getId() { return bukkit.getEntityId(); }

    /**
     * sendChunk belongs to this stub only; the server's ServerPlayer has no method taking a Bukkit
     * Chunk.
     */
    public void sendChunk(Chunk chunk) {
        connection.send(new ClientboundLevelChunkWithLightPacket(new LevelChunk(chunk),
                chunk.getWorld().getHandle().getLightEngine(), null, null));
    }
}

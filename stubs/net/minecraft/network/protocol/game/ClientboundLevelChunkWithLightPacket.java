// Stand-in for the Minecraft server's internals (net.minecraft), reached by reflection: written for Crux's tests.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;

/** Body: int x, int z, then the chunk's blocks as VarInt length + UTF-8 text. The light is not sent. */
public class ClientboundLevelChunkWithLightPacket implements Packet {
    public static final int ID = 2;
    public static final Codec STREAM_CODEC = new Codec();
    private final int x, z;
    private final byte[] blocks;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, Object lightEngine, BitSet skyLight, BitSet blockLight) {
        x = chunk.bukkit.getX();
        z = chunk.bukkit.getZ();
        blocks = chunk.bukkit.contents().getBytes(StandardCharsets.UTF_8);
    }

    @Override public int id() { return ID; }

    @Override public void write(ByteBuf out) { STREAM_CODEC.encode(new RegistryFriendlyByteBuf(out, null), this); }

    public static final class Codec {
        public void encode(RegistryFriendlyByteBuf buf, ClientboundLevelChunkWithLightPacket p) {
            buf.out.writeInt(p.x).writeInt(p.z);
            Packet.varInt(buf.out, p.blocks.length);
            buf.out.writeBytes(p.blocks);
        }
    }
}

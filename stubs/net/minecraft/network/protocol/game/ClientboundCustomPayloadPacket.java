// Stand-in for the Minecraft server's internals (net.minecraft), reached by reflection: written for Crux's tests.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.protocol.Packet;

public record ClientboundCustomPayloadPacket(String channel, byte[] data) implements Packet {
    public static final int ID = 1;

    @Override public int id() { return ID; }

    @Override public void write(ByteBuf out) {
        byte[] name = channel.getBytes(StandardCharsets.UTF_8);
        Packet.varInt(out, name.length);
        out.writeBytes(name).writeBytes(data);
    }
}

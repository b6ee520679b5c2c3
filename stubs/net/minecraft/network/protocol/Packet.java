// Stand-in for the Minecraft server's internals (net.minecraft), reached by reflection: written for Crux's tests.
package net.minecraft.network.protocol;

import io.netty.buffer.ByteBuf;

public interface Packet {
    int id();

    /** Writes the body (without the id). */
    void write(ByteBuf out);

    static void varInt(ByteBuf b, int v) {
        for (; (v & ~0x7f) != 0; v >>>= 7) b.writeByte(v & 0x7f | 0x80);
        b.writeByte(v);
    }
}

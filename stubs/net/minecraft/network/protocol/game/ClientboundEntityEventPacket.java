// Stand-in for the Minecraft server's internals (net.minecraft), reached by reflection: written for Crux's tests.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Body: int entity id, then the event byte. */
public class ClientboundEntityEventPacket implements Packet {
    public static final int ID = 3;
    private final int entity;
    private final byte event;

    public ClientboundEntityEventPacket(Entity entity, byte event) {
        this.entity = entity.getId();
        this.event = event;
    }

    @Override public int id() { return ID; }

    @Override public void write(ByteBuf out) { out.writeInt(entity).writeByte(event); }
}

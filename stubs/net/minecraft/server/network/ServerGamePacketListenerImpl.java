// Stand-in for the Minecraft server's internals (net.minecraft), reached by reflection: written for Crux's tests.
package net.minecraft.server.network;

import io.netty.channel.Channel;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    public final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) { this.connection = connection; }

    /** Queued on the event loop, as the server's main thread hands packets to the network. */
    public void send(Packet packet) {
        Channel ch = connection.channel;
        ch.eventLoop().execute(() -> ch.writeAndFlush(packet));
    }
}

// Stand-in for the Minecraft server's internals (net.minecraft), reached by reflection: written for Crux's tests.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.protocol.Packet;

public class Connection {
    public final EmbeddedChannel channel = new EmbeddedChannel();

    public Connection() {
        // Packet objects become frames: VarInt packet id, then the body.
        channel.pipeline().addLast("encoder", new ChannelOutboundHandlerAdapter() {
            @Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                if (!(msg instanceof Packet p)) { ctx.write(msg, promise); return; }
                ByteBuf out = ctx.alloc().buffer();
                Packet.varInt(out, p.id());
                p.write(out);
                ctx.write(out, promise);
            }
        });
    }
}

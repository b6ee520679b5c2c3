// Stand-in for a player's game client as seen on the wire: written for Crux's tests.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import org.bukkit.entity.Player;

public final class Client {
    public record Frame(String packet, int id, byte[] body) {}

    private static final Map<Connection, Client> ALL = new HashMap<>();
    private final Player player;
    private final EmbeddedChannel channel;
    private final List<Frame> frames = new ArrayList<>();

    private Client(Player player) {
        this.player = player;
        channel = player.getHandle().connection.connection.channel;
    }

    public static Client of(Player p) {
        return ALL.computeIfAbsent(p.getHandle().connection.connection, c -> new Client(p));
    }

    /** Every frame received so far, in order. */
    public List<Frame> frames() {
        channel.runPendingTasks();
        for (ByteBuf b; (b = channel.readOutbound()) != null; b.release()) {
            int id = varInt(b);
            byte[] body = new byte[b.readableBytes()];
            b.readBytes(body);
            // Only three packet ids get a name here and any other frame is labelled "unknown",
            // while a real client decodes every packet it receives.
            frames.add(new Frame(switch (id) {
                case ClientboundCustomPayloadPacket.ID -> "ClientboundCustomPayloadPacket";
                case ClientboundLevelChunkWithLightPacket.ID -> "ClientboundLevelChunkWithLightPacket";
                case ClientboundEntityEventPacket.ID -> "ClientboundEntityEventPacket";
                default -> "unknown";
            }, id, body));
        }
        return List.copyOf(frames);
    }

    /** The crux:api messages received so far, in order. */
    public List<JsonObject> api() {
        List<JsonObject> out = new ArrayList<>();
        for (Frame f : frames()) {
            if (f.id != ClientboundCustomPayloadPacket.ID) continue;
            ByteBuf b = Unpooled.wrappedBuffer(f.body);
            if ("crux:api".contentEquals(b.readCharSequence(varInt(b), StandardCharsets.UTF_8)))
                out.add(JsonParser.parseString(b.toString(StandardCharsets.UTF_8)).getAsJsonObject());
        }
        return out;
    }

    public void send(String json) {
        Server.message(player, "crux:api", json.getBytes(StandardCharsets.UTF_8));
    }

    public void hello(boolean cache) {
        send("{\"t\":\"hello\",\"version\":\"1.0\",\"cache\":" + cache + "}");
    }

    private static int varInt(ByteBuf b) {
        int v = 0;
        // This loop has no five-byte limit, unlike Minecraft's own VarInt reader, which throws on
        // a longer VarInt.
        for (int i = 0, k; ; i += 7) {
            v |= ((k = b.readByte()) & 0x7f) << i;
            if ((k & 0x80) == 0) return v;
        }
    }
}

// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private record Reg(Plugin plugin, String channel, PluginMessageListener listener) {}

    private final List<Reg> in = new ArrayList<>(), out = new ArrayList<>();

    public void registerOutgoingPluginChannel(Plugin p, String channel) { out.add(new Reg(p, channel, null)); }
    public void registerIncomingPluginChannel(Plugin p, String channel, PluginMessageListener l) { in.add(new Reg(p, channel, l)); }
    public void unregisterOutgoingPluginChannel(Plugin p) { out.removeIf(r -> r.plugin == p); }
    public void unregisterIncomingPluginChannel(Plugin p) { in.removeIf(r -> r.plugin == p); }

    public boolean isOutgoingChannelRegistered(Plugin p, String channel) {
        return out.stream().anyMatch(r -> r.plugin == p && r.channel.equals(channel));
    }

    /** What a client sent on a channel goes to each listener registered for it. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Reg r : List.copyOf(in)) if (r.channel.equals(channel)) r.listener.onPluginMessageReceived(channel, source, message);
    }
}

// Stand-in for the Minecraft server's internals (net.minecraft), reached by reflection: written for Crux's tests.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** The target buffer; no codec here writes registry values, so the registries are not kept. */
public class RegistryFriendlyByteBuf {
    public final ByteBuf out;

    public RegistryFriendlyByteBuf(ByteBuf out, Object registries) { this.out = out; }
}

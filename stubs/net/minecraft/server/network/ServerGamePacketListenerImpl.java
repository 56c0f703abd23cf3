// Stand-in for Minecraft's ServerGamePacketListenerImpl: not part of the mod.
package net.minecraft.server.network;

import consolehost.Console;

import java.lang.reflect.RecordComponent;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: prints the payloads sent and knows the channels its client opened. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    /** Stub-only: the channels the client opened (filled by the console host on hello). */
    public final Set<ResourceLocation> channels = ConcurrentHashMap.newKeySet();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return hasChannel(type.id()); }
    public boolean hasChannel(ResourceLocation id) { return channels.contains(id); }
    public void send(Packet<?> packet) { }

    /** Prints {@code [payload <name>] <type id> <body>}: a one-String record shows that String, anything else its toString(). */
    public void send(CustomPacketPayload payload) {
        String body = payload.toString();
        RecordComponent[] parts = payload.getClass().getRecordComponents();
        if (parts != null && parts.length == 1 && parts[0].getType() == String.class) {
            try {
                parts[0].getAccessor().setAccessible(true);
                body = (String) parts[0].getAccessor().invoke(payload);
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
        Console.line("[payload " + player.getScoreboardName() + "] " + payload.type().id() + " " + body);
    }
}

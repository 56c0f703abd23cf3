// Stand-in for NeoForge's PayloadRegistrar: not part of the mod.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registrations land in static tables the console host reads (stub-only): one per direction. */
public class PayloadRegistrar {
    /** Stub-only: play-to-client and play-to-server registrations by payload id. */
    public static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    public static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();

    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) { this(version, false); }

    /**
     * The version and optional flag are only stored here. NeoForge compares them with the other
     * side when a player connects and refuses a mismatch unless the payload is optional.
     */
    private PayloadRegistrar(String version, boolean optional) { this.version = version; this.optional = optional; }

    public PayloadRegistrar optional() { return new PayloadRegistrar(version, true); }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(TO_CLIENT, new Registration<>(type, codec, handler, version, optional));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(TO_SERVER, new Registration<>(type, codec, handler, version, optional));
    }

    private PayloadRegistrar register(Map<ResourceLocation, Registration<?>> table, Registration<?> registration) {
        if (table.putIfAbsent(registration.type().id(), registration) != null)
            throw new IllegalStateException("Payload " + registration.type().id() + " is already registered");
        return this;
    }

    /** Stub-only: one registered payload type with its codec and handler. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version, boolean optional) {
        public T decode(RegistryFriendlyByteBuf buf) { return codec.decode(buf); }

        @SuppressWarnings("unchecked")
        public void encode(RegistryFriendlyByteBuf buf, CustomPacketPayload payload) { codec.encode(buf, (T) payload); }

        /** Runs the handler as the host does for a payload received from {@code sender}. */
        @SuppressWarnings("unchecked")
        public void handle(Player sender, CustomPacketPayload payload) { handler.handle((T) payload, () -> sender); }
    }
}

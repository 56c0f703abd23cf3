/*
 * Carries one client market request to the server, together with the client's current page, search
 * query, mine filter and view. The codec writes the fields in declaration order with string caps,
 * and decode reads them back the same way. handle dispatches on the action string to the market
 * service, passing the page, query and mine flag with each call. TCG actions go to the TCG bridge
 * instead, and any exception there is shown to the player as a chat message.
 */
package dev.frogs.stellargts.network;

import dev.frogs.stellargts.integration.StellarTcgBridge;
import dev.frogs.stellargts.service.GtsServices;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Fields are shared across actions. sellSlot is passed as a slot for sell_pokemon but is clamped
 * to at least 1 for sell_credit, and listingId is also forwarded for sell_credit and the TCG
 * actions.
 */
public record MarketActionPayload(String action, String listingId, int page, String query, boolean mine, String view, String sellKind,
        int sellSlot, double price, int durationSeconds) implements CustomPacketPayload {
    public static final Type<MarketActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_gts", "market_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MarketActionPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override public MarketActionPayload decode(RegistryFriendlyByteBuf buf) {
            return new MarketActionPayload(buf.readUtf(32), buf.readUtf(160), buf.readVarInt(), buf.readUtf(128),
                    buf.readBoolean(), buf.readUtf(16), buf.readUtf(16), buf.readVarInt(), buf.readDouble(), buf.readVarInt());
        }

        @Override public void encode(RegistryFriendlyByteBuf buf, MarketActionPayload payload) {
            buf.writeUtf(payload.action(), 32);
            buf.writeUtf(payload.listingId(), 160);
            buf.writeVarInt(payload.page());
            buf.writeUtf(payload.query(), 128);
            buf.writeBoolean(payload.mine());
            buf.writeUtf(payload.view(), 16);
            buf.writeUtf(payload.sellKind(), 16);
            buf.writeVarInt(payload.sellSlot());
            buf.writeDouble(payload.price());
            buf.writeVarInt(payload.durationSeconds());
        }
    };

    public static void handle(MarketActionPayload payload, IPayloadContext context) {
        // Only runs when the packet's player is a ServerPlayer; otherwise it returns without
        // acting.
        if (!(context.player() instanceof ServerPlayer player)) return;
        switch (payload.action()) {
            case "buy" -> GtsServices.market().buy(player, payload.listingId(), payload.page(), payload.query(), payload.mine());
            case "remove" -> GtsServices.market().remove(player, payload.listingId(), payload.page(), payload.query(), payload.mine());
            case "sell_item" -> GtsServices.market().sellItem(player, payload.price(), payload.durationSeconds(), payload.page(), payload.query(), payload.mine());
            case "sell_pokemon" -> GtsServices.market().sellPokemon(player, payload.sellSlot(), payload.price(), payload.durationSeconds(), payload.page(), payload.query(), payload.mine());
            // Math.max turns a sellSlot of 0 or a negative value into 1 before the call.
            case "sell_credit" -> GtsServices.market().sellCredit(player, payload.listingId(), Math.max(1, payload.sellSlot()), payload.price(), payload.durationSeconds(), payload.page(), payload.query(), payload.mine());
            case "claim" -> GtsServices.market().claimExpired(player, payload.page(), payload.query(), payload.mine(), payload.view());
            // Both actions share one call, and the boolean is true only for "tcg_chart". A failure
            // is caught and reported in chat rather than escaping the handler.
            case "tcg_inspect", "tcg_chart" -> {
                try {
                    StellarTcgBridge.inspect(player, payload.listingId(), payload.action().equals("tcg_chart"));
                } catch (Exception e) {
                    player.sendSystemMessage(Component.literal(e.getMessage()));
                }
            }
            case "tcg_prices" -> {
                try {
                    StellarTcgBridge.prices(player);
                } catch (Exception e) {
                    player.sendSystemMessage(Component.literal(e.getMessage()));
                }
            }
            // Any other action, including an empty string, falls through to a refresh of the
            // current view.
            default -> GtsServices.market().refresh(player, payload.page(), payload.query(), payload.mine(), payload.view());
        }
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

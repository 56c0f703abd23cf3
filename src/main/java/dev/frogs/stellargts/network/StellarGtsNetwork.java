/*
 * Registers every custom payload the mod sends or receives with NeoForge. Server-bound requests
 * get real handlers, while the client-bound payloads registered here get empty handlers. Three of
 * the server-bound handlers take a JSON string, parse it into an object and pass it to their
 * service, but only if that service is non-null; otherwise the request is dropped. A
 * RuntimeException from parsing or handling becomes a short chat message to the player.
 */
package dev.frogs.stellargts.network;

import dev.frogs.stellargts.admin.AdminAction;
import dev.frogs.stellargts.admin.AdminPayload;
import dev.frogs.stellargts.commerce.CommerceAction;
import dev.frogs.stellargts.commerce.CommercePayload;
import dev.frogs.stellargts.servershop.ServerShopAction;
import dev.frogs.stellargts.servershop.ServerShopPayload;
import dev.frogs.stellargts.service.GtsServices;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class StellarGtsNetwork {
    private StellarGtsNetwork() {}

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Version "2" with optional() lets players connect even when one side lacks these
        // channels.
        PayloadRegistrar registrar = event.registrar("2").optional();
        // On this side only the registration of this client-bound type matters, so its handler
        // does nothing.
        registrar.playToClient(TcgMarketData.TYPE, TcgMarketData.CODEC, (payload, context) -> { });
        registrar.playToServer(TcgMarketQuery.TYPE, TcgMarketQuery.CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                dev.frogs.stellargts.integration.TcgInlineCharts.request(player, payload);
            }
        });
        registrar.playToClient(ServerShopPayload.TYPE, ServerShopPayload.CODEC, (payload, context) -> {
        });
        registrar.playToServer(ServerShopAction.TYPE, ServerShopAction.CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player && GtsServices.serverShop() != null) {
                try {
                    // A malformed string or a JSON value that is not an object throws a Gson
                    // RuntimeException, which the catch turns into the reopen hint.
                    GtsServices.serverShop().handle(player, com.google.gson.JsonParser.parseString(payload.json())
                            .getAsJsonObject());
                } catch (RuntimeException ignored) {
                    player.sendSystemMessage(net.minecraft.network.chat.Component
                            .literal("[Server Shop] Invalid request. Reopen /servershop."));
                }
            }
        });
        registrar.playToClient(MarketPayload.TYPE, MarketPayload.STREAM_CODEC, (payload, context) -> { });
        registrar.playToServer(ClientHelloPayload.TYPE, ClientHelloPayload.STREAM_CODEC, ClientHelloPayload::handle);
        registrar.playToServer(MarketActionPayload.TYPE, MarketActionPayload.STREAM_CODEC, MarketActionPayload::handle);
        // A second registrar with the same version and optional setting holds the commerce and
        // admin channels.
        PayloadRegistrar commerce = event.registrar("2").optional();
        commerce.playToClient(CommercePayload.TYPE, CommercePayload.CODEC, (payload, context) -> { });
        commerce.playToServer(CommerceAction.TYPE, CommerceAction.CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player && GtsServices.commerce() != null) {
                try {
                    GtsServices.commerce().handle(player, payload.action(), payload.id(),
                            com.google.gson.JsonParser.parseString(payload.json()).getAsJsonObject());
                } catch (RuntimeException ignored) { dev.frogs.stellargts.commerce.CommerceService.message(player, "Invalid commerce request"); }
            }
        });
        commerce.playToClient(AdminPayload.TYPE, AdminPayload.CODEC, (payload, context) -> { });
        commerce.playToServer(AdminAction.TYPE, AdminAction.CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player && GtsServices.admin() != null) {
                try { GtsServices.admin().handle(player, com.google.gson.JsonParser.parseString(payload.json()).getAsJsonObject()); }
                catch (RuntimeException ignored) { player.sendSystemMessage(net.minecraft.network.chat.Component.literal("[GTS Admin] Request rejected. Reopen /gts admin.")); }
            }
        });
    }
}

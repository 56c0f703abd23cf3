/*
 * Serves as the server-side entry point for the market screens. It checks config flags and
 * permissions, then either sends one MarketPayload with every visible listing and sell option to a
 * player who has a registered client, or opens a paged chest menu as a fallback. Every public open
 * and refresh overload funnels into the private open, and its announce flag decides whether the
 * opening message is sent. Buy, remove, sell and claim actions call the repository or the
 * cross-server service, report the outcome through locale messages and webhooks, and then call
 * refresh so the view shows the new state.
 */
package dev.frogs.stellargts.ui;

import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.integration.PixelmonBridge;
import dev.frogs.stellargts.listing.ListingSummary;
import dev.frogs.stellargts.listing.SellOptionSummary;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.network.MarketPayload;
import dev.frogs.stellargts.permission.GtsPermissions;
import dev.frogs.stellargts.service.GtsServices;
import dev.frogs.stellargts.service.SellerSearch;
import dev.frogs.stellargts.service.TradeRepository;
import dev.frogs.stellargts.util.ColorTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MarketOpener {

    /**
     * Unlike the action methods, a missing permission here throws IllegalArgumentException rather
     * than messaging the player, so callers must handle it.
     */
    public void openSeller(ServerPlayer player, UUID seller) {
        if (!GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.OPEN)) {
            throw new IllegalArgumentException("You do not have permission to open GTS");
        }
        // requireNonNull makes a null seller fail here, before any query is built. The browse view
        // then opens at page 0, filtered by the seller query string.
        open(player, 0, SellerSearch.query(Objects.requireNonNull(seller)), false);
    }

    /**
     * The view name comes from the mine flag, and announce is true, so the opening message may be
     * shown.
     */
    public void open(ServerPlayer player, int requestedPage, String query, boolean mine) {
        open(player, requestedPage, query, mine, mine ? "mine" : "browse");
    }

    public void open(ServerPlayer player, int requestedPage, String query, boolean mine, String view) {
        open(player, requestedPage, query, mine, view, true);
    }

    /**
     * Passes announce as false, so screens rebuilt after an action never repeat the opening
     * message.
     */
    public void refresh(ServerPlayer player, int requestedPage, String query, boolean mine, String view) {
        open(player, requestedPage, query, mine, view, false);
    }

    public void refresh(ServerPlayer player, int requestedPage, String query, boolean mine) {
        open(player, requestedPage, query, mine, mine ? "mine" : "browse", false);
    }

    /**
     * The checks run in a fixed order: market enabled, query normalisation, view gating, optional
     * announcement, and then client payload or chest fallback. Any disabled feature sends
     * "feature-disabled" and stops before anything is opened.
     */
    private void open(ServerPlayer player, int requestedPage, String query, boolean mine, String view, boolean announce) {
        GtsServerConfig config = GtsConfigManager.config();
        if (!config.marketEnabled) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("feature-disabled", Map.of()));
            return;
        }
        // With search disabled, a query is kept only if SellerSearch.parse finds a seller in it.
        // For example, search off with "pikachu" gives "", while search on with a null query also
        // gives "".
        String normalizedQuery = !config.searchEnabled && SellerSearch.parse(query).seller() == null ? "" : (query == null ? "" : query);
        // Any view other than a case-insensitive "sell" collapses to "mine" or "browse". For
        // example, "history" with mine false becomes "browse".
        String normalizedView = normalizeView(view, mine);
        // normalizeView yields only three views: browse and mine are gated by browsingEnabled
        // here, and sell by sellingEnabled below.
        if (("browse".equals(normalizedView) || "mine".equals(normalizedView)) && !config.browsingEnabled) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("feature-disabled", Map.of()));
            return;
        }
        if ("sell".equals(normalizedView) && !config.sellingEnabled) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("feature-disabled", Map.of()));
            return;
        }

        if (announce && config.enableOpeningMessage) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("opening", Map.of()));
        }
        // On the client path, requestedPage is ignored. scrollPage sends every visible listing as
        // page 0 of 1, so the client handles scrolling itself.
        if (config.preferClientGui && GtsServices.clients().hasClient(player.getUUID())) {
            Page page = scrollPage(player.getUUID(), normalizedQuery, mine);
            // The sell options merge the Pixelmon-derived entries with the repository's credit
            // options, and List.copyOf puts an unmodifiable copy in the payload.
            List<SellOptionSummary> sellOptions = new ArrayList<>(PixelmonBridge.sellOptions(player));
            sellOptions.addAll(GtsServices.repository().creditSellOptions(player));
            PacketDistributor.sendToPlayer(player, new MarketPayload(
                    config.guiMode,
                    normalizedView,
                    page.page(),
                    page.totalPages(),
                    normalizedQuery,
                    mine,
                    ListingSummary.from(page.listings(), player.getUUID(), player.registryAccess()),
                    List.copyOf(sellOptions),
                    config.minItemPrice,
                    config.minPokemonPrice,
                    config.minCreditPrice,
                    config.maxPrice,
                    config.minTradeDurationSeconds,
                    config.defaultTradeDurationSeconds,
                    config.maxTradeDurationSeconds,
                    config.liveSearchEnabled,
                    config.liveSearchDelayTicks
            ));
            // The commerce sync runs only when that service is registered, and it is called with
            // an empty string.
            if (GtsServices.commerce() != null) GtsServices.commerce().sync(player, "");
            return;
        }

        // Fallback path: the page is clamped here, but only its index reaches FallbackMarketMenu,
        // together with the query and the mine flag. If chest fallback is disabled, the player is
        // told a client is required and no menu opens.
        Page page = page(player.getUUID(), requestedPage, normalizedQuery, mine);
        if (!config.allowChestFallback) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("client-required", Map.of()));
            return;
        }
        // The menu title is the gui label "fallback.title" after ColorTranslator.translate.
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, ignored) -> new FallbackMarketMenu(id, inventory, page.page(), normalizedQuery, mine),
                ColorTranslator.translate(GtsConfigManager.gui().label("fallback.title"))
        ));
    }

    /**
     * Ids starting with "xg-" go to the cross-server service when one exists, and its callback
     * refreshes whatever the success flag is. With no such service, the id falls through to the
     * local repository.
     */
    public void buy(ServerPlayer player, String id, int page, String query, boolean mine) {
        if (!GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.BUY)) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("no-permission", Map.of()));
            return;
        }
        if (id.startsWith("xg-") && GtsServices.crossServer() != null) {
            GtsServices.crossServer().transact(player, id, false, success -> refresh(player, page, query, mine));
            return;
        }
        TradeRepository.PurchaseResult result = GtsServices.repository().buy(player, id);
        if (!result.success()) {
            // The failure message receives a price placeholder, which is empty when the result
            // carries no listing.
            player.sendSystemMessage(GtsConfigManager.locale().prefixed(result.messageKey(), Map.of(
                    "price", result.listing() == null ? "" : GtsServices.economy().format(result.listing().price())
            )));
            refresh(player, page, query, mine);
            return;
        }
        TradeListing listing = result.listing();
        player.sendSystemMessage(GtsConfigManager.locale().prefixed("purchase-buyer", Map.of(
                "item", listing.title(),
                "price", GtsServices.economy().format(listing.price())
        )));
        // The seller is told only when online in this server's player list. sellerBanked chooses
        // between the "purchase-seller-banked" and "purchase-seller" keys, and both show the
        // payout rather than the listing price.
        net.minecraft.server.level.ServerPlayer seller = GtsServices.server().getPlayerList().getPlayer(listing.sellerId());
        if (seller != null) {
            seller.sendSystemMessage(GtsConfigManager.locale().prefixed(
                    result.sellerBanked() ? "purchase-seller-banked" : "purchase-seller",
                    Map.of("item", listing.title(), "price", GtsServices.economy().format(result.sellerAmount()))
            ));
        }
        // The tax is the price minus the seller payout, floored at zero. For example, price 100
        // and payout 90 give tax 10, and payout 110 gives 0. seller_payout_raw uses
        // Double.toString, so 90 becomes "90.0".
        GtsServices.webhooks().publish("purchaser", listing, player, Map.of(
                "seller_payout", GtsServices.economy().format(result.sellerAmount()), "seller_payout_raw", Double.toString(result.sellerAmount()),
                "seller_banked", result.sellerBanked() ? "Yes" : "No", "tax_amount", GtsServices.economy().format(Math.max(0D, listing.price() - result.sellerAmount()))));
        refresh(player, page, query, mine);
    }

    /**
     * The ADMIN permission is passed to the repository, so the repository decides which listings
     * an admin may remove. The view is refreshed on both success and failure.
     */
    public void remove(ServerPlayer player, String id, int page, String query, boolean mine) {
        if (!GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.REMOVE)) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("no-permission", Map.of()));
            return;
        }
        if (id.startsWith("xg-") && GtsServices.crossServer() != null) {
            GtsServices.crossServer().transact(player, id, true, success -> refresh(player, page, query, mine));
            return;
        }
        boolean admin = GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.ADMIN);
        TradeRepository.RemoveResult result = GtsServices.repository().remove(player, id, admin);
        if (result.success()) {
            TradeListing listing = result.listing();
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("removed", Map.of("id", listing.id())));
            GtsServices.webhooks().publish("remover", listing, player);
        } else {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed(result.messageKey(), Map.of()));
        }
        refresh(player, page, query, mine);
    }

    /**
     * A missing permission returns without a refresh, while a disabled feature still refreshes
     * into the sell view. The minItemPrice passed on makes price errors show the item minimum.
     */
    public void sellItem(ServerPlayer player, double price, int seconds, int page, String query, boolean mine) {
        if (!GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.SELL)) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("no-permission", Map.of()));
            return;
        }
        if (!GtsConfigManager.config().sellingEnabled || !GtsConfigManager.config().itemListingsEnabled) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("feature-disabled", Map.of()));
            refresh(player, page, query, mine, "sell");
            return;
        }
        TradeRepository.CreateResult result = GtsServices.repository().createItemListing(player, price, seconds);
        announceCreate(player, result, GtsConfigManager.config().minItemPrice);
        refresh(player, page, query, mine, "sell");
    }

    /**
     * This mirrors sellItem, but it is gated by pokemonListingsEnabled and uses minPokemonPrice
     * for the error placeholders. The slot is handed to the repository unchanged.
     */
    public void sellPokemon(ServerPlayer player, int slot, double price, int seconds, int page, String query, boolean mine) {
        if (!GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.SELL)) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("no-permission", Map.of()));
            return;
        }
        if (!GtsConfigManager.config().sellingEnabled || !GtsConfigManager.config().pokemonListingsEnabled) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("feature-disabled", Map.of()));
            refresh(player, page, query, mine, "sell");
            return;
        }
        TradeRepository.CreateResult result = GtsServices.repository().createPokemonListing(player, slot, price, seconds);
        announceCreate(player, result, GtsConfigManager.config().minPokemonPrice);
        refresh(player, page, query, mine, "sell");
    }

    /**
     * The player needs both SELL and SELL_CREDIT. The credit id and amount go straight to the
     * repository, and minCreditPrice fills the error placeholders.
     */
    public void sellCredit(ServerPlayer player, String creditId, long amount, double price, int seconds, int page, String query, boolean mine) {
        if (!GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.SELL)
                || !GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.SELL_CREDIT)) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("no-permission", Map.of()));
            return;
        }
        TradeRepository.CreateResult result = GtsServices.repository().createCreditListing(player, creditId, amount, price, seconds);
        announceCreate(player, result, GtsConfigManager.config().minCreditPrice);
        refresh(player, page, query, mine, "sell");
    }

    /**
     * The caller's view string is preserved through refresh, so claiming works from any screen.
     * count is the repository's return value, shown in the "claimed" message.
     */
    public void claimExpired(ServerPlayer player, int page, String query, boolean mine, String view) {
        if (!GtsConfigManager.config().claimExpiredEnabled) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("feature-disabled", Map.of()));
            refresh(player, page, query, mine, view);
            return;
        }
        int count = GtsServices.repository().claimExpired(player);
        player.sendSystemMessage(GtsConfigManager.locale().prefixed("claimed", Map.of("count", Integer.toString(count))));
        refresh(player, page, query, mine, view);
    }

    /**
     * This has package access. pageSize is floored at 1 and totalPages at 1, then the requested
     * page is clamped into range. For example, 23 listings with pageSize 10 give 3 pages; a
     * request for page 5 becomes page 2, covering indexes 20 to 23. An empty result gives page 0
     * of 1 with an empty list.
     */
    Page page(UUID viewer, int requestedPage, String query, boolean mine) {
        UUID seller = mine ? viewer : null;
        List<TradeListing> visible = GtsServices.repository().visible(query, seller);
        int pageSize = Math.max(1, GtsConfigManager.config().pageSize);
        int totalPages = Math.max(1, (int) Math.ceil((double) visible.size() / pageSize));
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));
        int from = Math.min(visible.size(), page * pageSize);
        int to = Math.min(visible.size(), from + pageSize);
        // subList returns a view backed by the list the repository returned, not a copy.
        return new Page(page, totalPages, visible.subList(from, to));
    }

    private Page scrollPage(UUID viewer, String query, boolean mine) {
        UUID seller = mine ? viewer : null;
        List<TradeListing> visible = GtsServices.repository().visible(query, seller);
        return new Page(0, 1, visible);
    }

    /**
     * For a failure, "invalid-duration" gets the config's minimum and maximum duration in seconds
     * as placeholders. Any other key gets the caller's minimum price and the config's maxPrice,
     * formatted by the economy. Success sends "created", triggers the listing announcement and
     * publishes a "publisher" webhook.
     */
    private static void announceCreate(ServerPlayer player, TradeRepository.CreateResult result, double minPrice) {
        if (!result.success()) {
            GtsServerConfig config = GtsConfigManager.config();
            Map<String, String> placeholders = result.messageKey().equals("invalid-duration")
                    ? Map.of("min", Integer.toString(config.minTradeDurationSeconds), "max", Integer.toString(config.maxTradeDurationSeconds))
                    : Map.of("min", GtsServices.economy().format(minPrice), "max", GtsServices.economy().format(config.maxPrice));
            player.sendSystemMessage(GtsConfigManager.locale().prefixed(result.messageKey(), placeholders));
            return;
        }
        TradeListing listing = result.listing();
        player.sendSystemMessage(GtsConfigManager.locale().prefixed("created", Map.of(
                "id", listing.id(),
                "price", GtsServices.economy().format(listing.price())
        )));
        GtsServices.announcements().listingCreated(listing);
        GtsServices.webhooks().publish("publisher", listing, player);
    }

    private static String normalizeView(String view, boolean mine) {
        if ("sell".equalsIgnoreCase(view)) return "sell";
        return mine ? "mine" : "browse";
    }

    /**
     * page is a zero-based index. Pages from page() have totalPages of at least 1, and those from
     * scrollPage always report page 0 of 1 with every visible listing.
     */
    record Page(int page, int totalPages, List<TradeListing> listings) {}
}

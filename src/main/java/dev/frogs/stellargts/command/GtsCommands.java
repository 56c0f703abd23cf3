/*
 * Builds the Brigadier command tree for the trade station: the gts root plus the gtsadmin and
 * globaltrade roots. register attaches a permission check and an executor to each literal and
 * argument node. The executors get the calling player through player(), check input against the
 * server config, and hand the work to the shared services from GtsServices (market, repository,
 * bank, economy, announcements, webhooks). Config and locale are fetched on every call rather than
 * captured at registration, so a reload takes effect without registering again. Executors return 0
 * when they refuse or fail.
 */
package dev.frogs.stellargts.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.admin.AdminService;
import dev.frogs.stellargts.commerce.CommerceCommands;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.integration.PixelmonBridge;
import dev.frogs.stellargts.integration.StellarTcgBridge;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.permission.GtsPermissions;
import dev.frogs.stellargts.servershop.ServerShopCommands;
import dev.frogs.stellargts.service.BankService;
import dev.frogs.stellargts.service.GtsServices;
import dev.frogs.stellargts.service.ListingAnnouncer;
import dev.frogs.stellargts.service.TradeRepository;
import dev.frogs.stellargts.util.ColorTranslator;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class GtsCommands {
    private GtsCommands() {
    }

    /**
     * Must be called with the server's dispatcher while commands are registered, and registers
     * three top-level literals. Every node under gts sits behind the root's OPEN requirement,
     * since Brigadier does not let a source reach children of a node whose requires check fails.
     * Several children add a second permission on top.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Bare /gts opens page index 0 with an empty query. The integer page argument is 1-based
        // for players and is shifted down by one, so /gts 3 opens index 2. integer(1) rejects 0
        // and negatives before the subtraction. sell and item are two spellings of the same
        // executor, and when seconds is omitted the default duration is read from config at
        // execution time. Price arguments only enforce a floor of 0; the real bounds are checked
        // against config inside the executors.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gts")
                .requires(source -> GtsPermissions.has(source, GtsPermissions.OPEN))
                .then(Commands.literal("pricesadmin")
                        .requires(source -> GtsPermissions.has(source, GtsPermissions.ADMIN_AUDIT))
                        .executes(context -> {
                            // getPlayerOrException throws a command syntax exception for a
                            // non-player source, and the dispatcher reports it, so no null
                            // handling is needed here.
                            StellarTcgBridge.admin(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                .then(Commands.literal("prices")
                        .executes(context -> {
                            // Needs only the root OPEN permission, while pricesadmin also needs
                            // ADMIN_AUDIT.
                            StellarTcgBridge.prices(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                .then(CrossServerCommands.root())
                .then(ListingLimitCommands.root())
                .then(ServerShopCommands.root("servershop"))
                .then(CommerceCommands.auction())
                .then(CommerceCommands.shops())
                .then(CommerceCommands.shop())
                .then(CommerceCommands.inbox())
                .then(CommerceCommands.admin())
                .executes(context -> open(context.getSource(), 0, "", false))
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                    .executes(context -> open(context.getSource(), IntegerArgumentType.getInteger(context, "page") - 1,
                        "", false)))
                .then(Commands.literal("sell")
                    .requires(source -> GtsPermissions.has(source, GtsPermissions.SELL))
                    .then(Commands.argument("price", DoubleArgumentType.doubleArg(0))
                        .executes(context -> sellItem(context.getSource(), DoubleArgumentType.getDouble(context, "price"),
                            GtsConfigManager.config().defaultTradeDurationSeconds))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                            .executes(context -> sellItem(context.getSource(), DoubleArgumentType.getDouble(context, "price"),
                                IntegerArgumentType.getInteger(context, "seconds"))))))
            .then(Commands.literal("item")
                .requires(source -> GtsPermissions.has(source, GtsPermissions.SELL))
                .then(Commands.argument("price", DoubleArgumentType.doubleArg(0))
                    .executes(context -> sellItem(context.getSource(), DoubleArgumentType.getDouble(context, "price"),
                        GtsConfigManager.config().defaultTradeDurationSeconds))
                    .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                        .executes(context -> sellItem(context.getSource(), DoubleArgumentType.getDouble(context, "price"),
                            IntegerArgumentType.getInteger(context, "seconds"))))))
                .then(Commands.literal("pokemon")
                        .requires(source -> GtsPermissions.has(source, GtsPermissions.SELL))
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, 6))
                                .then(Commands.argument("price", DoubleArgumentType.doubleArg(0))
                                        .executes(context -> sellPokemon(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "slot"),
                                                DoubleArgumentType.getDouble(context, "price"),
                                                GtsConfigManager.config().defaultTradeDurationSeconds))
                                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                                                .executes(context -> sellPokemon(context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "slot"),
                                                        DoubleArgumentType.getDouble(context, "price"),
                                                        IntegerArgumentType.getInteger(context, "seconds")))))))
                .then(Commands.literal("credit")
                    .requires(source -> GtsPermissions.has(source, GtsPermissions.SELL)
                        && GtsPermissions.has(source, GtsPermissions.SELL_CREDIT))
                    .then(Commands.argument("credit_id", StringArgumentType.string())
                        .suggests((context, builder) -> {
                            // Suggestions run while the player types and offer the ids of that
                            // player's own market credits. For a non-player source nothing is
                            // suggested and the future still completes.
                            ServerPlayer player = player(context.getSource());
                            if (player != null) {
                                GtsServices.repository().marketCredits(player).forEach(credit -> builder.suggest(credit.id()));
                            }
                            return builder.buildFuture();
                        })
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                            .then(Commands.argument("price", DoubleArgumentType.doubleArg(0))
                                .executes(context -> sellCredit(context.getSource(),
                                    StringArgumentType.getString(context, "credit_id"),
                                    IntegerArgumentType.getInteger(context, "amount"),
                                    DoubleArgumentType.getDouble(context, "price"),
                                    GtsConfigManager.config().defaultTradeDurationSeconds))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                                    .executes(context -> sellCredit(context.getSource(),
                                        StringArgumentType.getString(context, "credit_id"),
                                        IntegerArgumentType.getInteger(context, "amount"),
                                        DoubleArgumentType.getDouble(context, "price"),
                                        IntegerArgumentType.getInteger(context, "seconds"))))))))
                .then(Commands.literal("search")
                    .then(Commands.argument("query", StringArgumentType.greedyString())
                        .executes(context -> open(context.getSource(), 0, StringArgumentType.getString(context, "query"), false))))
                .then(Commands.literal("buy")
                    .requires(source -> GtsPermissions.has(source, GtsPermissions.BUY))
                    .then(Commands.argument("id", StringArgumentType.word())
                        .executes(context -> buy(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("remove")
                    .requires(source -> GtsPermissions.has(source, GtsPermissions.REMOVE))
                    .then(Commands.argument("id", StringArgumentType.word())
                        .executes(context -> remove(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("claim")
                        .executes(context -> claim(context.getSource())))
                .then(Commands.literal("bank")
                        .requires(source -> GtsPermissions.has(source, GtsPermissions.BANK))
                        .executes(context -> bankBalance(context.getSource()))
                        .then(Commands.literal("withdraw")
                                .requires(source -> GtsPermissions.has(source, GtsPermissions.BANK_WITHDRAW))
                                .executes(context -> bankWithdraw(context.getSource(), 0))
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(.01))
                                        .executes(context -> bankWithdraw(context.getSource(), DoubleArgumentType.getDouble(context, "amount"))))))
                .then(Commands.literal("broadcast")
                        .requires(source -> GtsPermissions.has(source, GtsPermissions.BROADCAST))
                        .executes(context -> {
                            // The broadcast setting is kept per player UUID. toggle returns the
                            // new state, which picks the on or off locale key.
                            ServerPlayer player = player(context.getSource());
                            if (player == null) return 0;
                            boolean on = ListingAnnouncer.toggle(player.getUUID());
                            // false keeps this confirmation out of operator feedback because it
                            // concerns only this player.
                            context.getSource().sendSuccess(() -> GtsConfigManager.locale()
                                .prefixed(on ? "broadcasts-on" : "broadcasts-off", Map.of()), false);
                            return 1;
                        }))
                .then(Commands.literal("reload")
                        .requires(source -> GtsPermissions.has(source, GtsPermissions.RELOAD))
                        .executes(context -> {
                            // Reload failures arrive as RuntimeException. They are shown to the
                            // caller through the locale's error formatter and logged, and the
                            // command returns 0.
                            try {
                                GtsServices.reload();
                                // true also relays the notice to operators' admin feedback.
                                context.getSource().sendSuccess(() -> GtsConfigManager.locale()
                                        .prefixed("reload", Map.of()), true);
                                return 1;
                            } catch (RuntimeException exception) {
                                context.getSource()
                                    .sendFailure(GtsConfigManager.locale().error(exception));
                                StellarGTS.LOGGER.warn("GTS reload rejected: {}", exception.getMessage());
                                return 0;
                            }
                        }))
                .then(Commands.literal("admin")
                        .requires(AdminService::canOpen)
                        .executes(context -> {
                            // Catches any Exception, including the one getPlayerOrException throws
                            // for a non-player source, and shows its message as a plain failure.
                            try {
                                GtsServices.admin().open(context.getSource().getPlayerOrException());
                                return 1;
                            } catch (Exception e) {
                                context.getSource().sendFailure(Component.literal(e.getMessage()));
                                return 0;
                            }
                        })
                        .then(Commands.literal("purgeexpired")
                                .requires(source -> GtsPermissions.has(source, GtsPermissions.ADMIN))
                                .executes(context -> {
                                    // purgeexpired needs ADMIN on top of canOpen. The number of
                                    // purged listings becomes the command result, so purging
                                    // nothing returns 0.
                                    int purged = GtsServices.repository().purgeExpired();
                                    context.getSource().sendSuccess(() -> ColorTranslator.translate("&aPurged &f" + purged + " &aexpired listing(s)."), true);
                                    return purged;
                                }))
                        .then(Commands.literal("stats")
                                .executes(context -> {
                                    // stats has no requirement beyond the admin node's canOpen.
                                    // The loaded listing count is both shown and returned.
                                    int size = GtsServices.repository().size();
                                    context.getSource().sendSuccess(() -> ColorTranslator.translate("&bListings loaded: &f" + size), false);
                                    return size;
                                })));

        // gtsadmin and globaltrade are separate roots that repeat the same actions instead of
        // redirecting into the gts tree.
        dispatcher.register(root);
        dispatcher.register(Commands.literal("gtsadmin")
                .requires(AdminService::canOpen)
                .executes(context -> {
                    try {
                        GtsServices.admin().open(context.getSource().getPlayerOrException());
                        return 1;
                    } catch (Exception e) {
                        context.getSource().sendFailure(Component.literal(e.getMessage()));
                        return 0;
                    }
                }));
        // Checks the same OPEN permission as gts and behaves like bare /gts.
        dispatcher.register(Commands.literal("globaltrade")
            .requires(source -> GtsPermissions.has(source, GtsPermissions.OPEN))
            .executes(context -> open(context.getSource(), 0, "", false)));
    }

    /**
     * Shared by bare /gts, the page argument, search and globaltrade. page is 0-based here, and
     * query is empty when no search text was given. Returns 0 only when the source is not a
     * player.
     */
    private static int open(CommandSourceStack source, int page, String query, boolean mine) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        GtsServices.market().open(player, page, query, mine);
        return 1;
    }

    /**
     * Checks run in a fixed order so the first failing rule decides the message: feature switches,
     * then price, then duration, then the repository, which may still refuse with its own message
     * key. For example, with minItemPrice 10 and maxPrice 1000, a price of 5 stops at the price
     * check and nothing is created. The announcement and the webhook go out only after a
     * successful creation.
     */
    private static int sellItem(CommandSourceStack source, double price, int seconds) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        GtsServerConfig config = GtsConfigManager.config();
        // All three switches must be on, so turning off marketEnabled or sellingEnabled also
        // disables item listings.
        if (!config.marketEnabled || !config.sellingEnabled || !config.itemListingsEnabled) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("feature-disabled", Map.of()));
            return 0;
        }
        // Both bounds are inclusive: a price equal to minItemPrice or maxPrice passes.
        if (price < config.minItemPrice || price > config.maxPrice) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("invalid-price", Map.of(
                    "min", GtsServices.economy().format(config.minItemPrice),
                    "max", GtsServices.economy().format(config.maxPrice))));
            return 0;
        }
        // Also inclusive on both ends. The default duration is checked the same way, so a default
        // outside the configured range makes the short form of the command fail.
        if (seconds < config.minTradeDurationSeconds || seconds > config.maxTradeDurationSeconds) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("invalid-duration", Map.of(
                    "min", Integer.toString(config.minTradeDurationSeconds),
                    "max", Integer.toString(config.maxTradeDurationSeconds))));
            return 0;
        }
        // Creation is delegated to the repository. A failed result carries a locale key, which is
        // shown without placeholders.
        TradeRepository.CreateResult result = GtsServices.repository().createItemListing(player, price, seconds);
        if (!result.success()) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed(result.messageKey(), Map.of()));
            return 0;
        }
        TradeListing listing = result.listing();
        player.sendSystemMessage(GtsConfigManager.locale().prefixed("created", Map.of(
                "id", listing.id(),
                "price", GtsServices.economy().format(listing.price()))));
        // These run after the player's confirmation and only for a listing that was actually
        // created.
        GtsServices.announcements().listingCreated(listing);
        GtsServices.webhooks().publish("publisher", listing, player);
        return 1;
    }

    /**
     * Follows the same check order as sellItem, with pokemonListingsEnabled in place of
     * itemListingsEnabled and minPokemonPrice as the lower price bound. It also refuses when the
     * Pixelmon bridge reports it is unavailable. slot is already limited to 1 through 6 by its
     * argument type and is passed on unchanged.
     */
    private static int sellPokemon(CommandSourceStack source, int slot, double price, int seconds) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        GtsServerConfig config = GtsConfigManager.config();
        if (!config.marketEnabled || !config.sellingEnabled || !config.pokemonListingsEnabled) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("feature-disabled", Map.of()));
            return 0;
        }
        // Checked before price validation, so once the switches pass, a server without the
        // integration answers pokemon-unavailable whatever price was typed.
        if (!PixelmonBridge.available()) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("pokemon-unavailable", Map.of()));
            return 0;
        }
        if (price < config.minPokemonPrice || price > config.maxPrice) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("invalid-price", Map.of(
                    "min", GtsServices.economy().format(config.minPokemonPrice),
                    "max", GtsServices.economy().format(config.maxPrice))));
            return 0;
        }
        if (seconds < config.minTradeDurationSeconds || seconds > config.maxTradeDurationSeconds) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("invalid-duration", Map.of(
                    "min", Integer.toString(config.minTradeDurationSeconds),
                    "max", Integer.toString(config.maxTradeDurationSeconds))));
            return 0;
        }
        TradeRepository.CreateResult result = GtsServices.repository().createPokemonListing(player, slot, price, seconds);
        if (!result.success()) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed(result.messageKey(), Map.of()));
            return 0;
        }
        TradeListing listing = result.listing();
        player.sendSystemMessage(GtsConfigManager.locale().prefixed("created", Map.of(
                "id", listing.id(),
                "price", GtsServices.economy().format(listing.price()))));
        GtsServices.announcements().listingCreated(listing);
        GtsServices.webhooks().publish("publisher", listing, player);
        return 1;
    }

    /**
     * All purchase rules and messages live in the market service. The command returns 1 whenever a
     * player ran it, even if the market refuses the purchase.
     */
    private static int buy(CommandSourceStack source, String id) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        GtsServices.market().buy(player, id, 0, "", false);
        return 1;
    }


    /**
     * amount comes from an int argument with a floor of 1 and widens to long. Unlike sellItem,
     * nothing is checked against config here; switches, price and duration are left to the market
     * service. Returns 1 for any player whatever the outcome.
     */
    private static int sellCredit(CommandSourceStack source, String creditId, long amount, double price, int seconds) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        GtsServices.market().sellCredit(player, creditId, amount, price, seconds, 0, "", false);
        return 1;
    }

    /**
     * Passes true as the final argument where buy and sellCredit pass false, and returns 1 for any
     * player.
     */
    private static int remove(CommandSourceStack source, String id) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        GtsServices.market().remove(player, id, 0, "", true);
        return 1;
    }


    /**
     * Needs both marketEnabled and claimExpiredEnabled. The claimed count is the command result,
     * so a claim that finds nothing returns 0.
     */
    private static int claim(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        if (!GtsConfigManager.config().marketEnabled || !GtsConfigManager.config().claimExpiredEnabled) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("feature-disabled", Map.of()));
            return 0;
        }
        int count = GtsServices.repository().claimExpired(player);
        player.sendSystemMessage(GtsConfigManager.locale().prefixed("claimed", Map.of(
                "count", Integer.toString(count))));
        return count;
    }

    /**
     * Only bankEnabled gates the balance view. The balance is looked up by UUID and formatted by
     * the economy service.
     */
    private static int bankBalance(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        if (!GtsConfigManager.config().bankEnabled) {
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("bank-disabled", Map.of()));
            return 0;
        }
        double balance = GtsServices.bank().balance(player.getUUID());
        player.sendSystemMessage(GtsConfigManager.locale().prefixed("bank-balance", Map.of(
            "balance", GtsServices.economy().format(balance))));
        return 1;
    }

    /**
     * A withdraw with no amount passes 0, while an explicit amount has a floor of 0.01;
     * BankService decides what 0 means. Unlike bankBalance, this method reads no config switch
     * itself. The result supplies the message key, amount and balance, and success maps to 1,
     * anything else to 0.
     */
    private static int bankWithdraw(CommandSourceStack source, double amount) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        BankService.WithdrawResult result = GtsServices.bank().withdraw(player, amount);
        player.sendSystemMessage(GtsConfigManager.locale().prefixed(result.messageKey(), Map.of(
            "amount", GtsServices.economy().format(result.amount()),
            "balance", GtsServices.economy().format(result.balance()))));
        return result.success() ? 1 : 0;
    }
    /**
     * Turns the throwing getPlayerOrException into a null result. A non-player source gets the
     * localized not-player failure here, and the executors simply return 0 on null.
     */
    private static ServerPlayer player(CommandSourceStack source) {
        try {
            return source.getPlayerOrException();
        } catch (Exception ignored) {
            source.sendFailure(GtsConfigManager.locale().prefixed("not-player", Map.of()));
            return null;
        }
    }
}

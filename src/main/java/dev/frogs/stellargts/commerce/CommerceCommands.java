/*
 * Builds the auction, shop, shops and inbox player commands and the commerce-admin command, each
 * handing its work to the commerce service. Player commands go through run, which needs a player
 * source and turns any exception into a localized failure returning 0. bid first looks up the
 * listing and reads its current auction revision. The admin branches list recovery lines and pass
 * recover, hide and restore requests to the service without run's wrapping.
 */
package dev.frogs.stellargts.commerce;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.permission.GtsPermissions;
import dev.frogs.stellargts.service.GtsServices;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class CommerceCommands {
    private CommerceCommands() {}

    /**
     * Lets command bodies throw checked exceptions, which run catches.
     */
    private interface Action { void run(ServerPlayer player) throws Exception; }
    /**
     * getPlayerOrException throws for a console source, so every command routed through here fails
     * from the console with a localized error.
     */
    private static int run(CommandSourceStack s, Action action) {
        try { action.run(s.getPlayerOrException()); return 1; }
        catch (Exception e) { s.sendFailure(GtsConfigManager.locale().error(e)); return 0; }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> auction() {
        return Commands.literal("auction")
                .executes(c -> run(c.getSource(), p -> GtsServices.commerce().open(p, "auctions")))
                .then(Commands.literal("item").then(Commands.argument("start", DoubleArgumentType.doubleArg(0.01))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(60)).executes(c -> run(c.getSource(), p ->
                                GtsServices.commerce().create(p, false, 0, DoubleArgumentType.getDouble(c, "start"), IntegerArgumentType.getInteger(c, "seconds")))))))
                .then(Commands.literal("pokemon").then(Commands.argument("slot", IntegerArgumentType.integer(1, 6))
                        .then(Commands.argument("start", DoubleArgumentType.doubleArg(0.01))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(60)).executes(c -> run(c.getSource(), p ->
                                        GtsServices.commerce().create(p, true, IntegerArgumentType.getInteger(c, "slot"), DoubleArgumentType.getDouble(c, "start"), IntegerArgumentType.getInteger(c, "seconds"))))))))
                .then(Commands.literal("bid").then(Commands.argument("id", StringArgumentType.word())
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01)).executes(c -> run(c.getSource(), p -> {
                            // An unknown id makes orElseThrow throw NoSuchElementException, which
                            // run reports as a failure.
                            TradeListing l = GtsServices.repository().localById(StringArgumentType.getString(c, "id")).orElseThrow();
                            // Passes the auction's current revision as the expected one, so the
                            // command user bids against whatever state the record holds at this
                            // moment.
                            GtsServices.commerce().bid(p, l.id(), DoubleArgumentType.getDouble(c, "amount"), GtsServices.commerce().record(l).revision);
                        })))))
                .then(Commands.literal("cancel").then(Commands.argument("id", StringArgumentType.word())
                        .executes(c -> run(c.getSource(), p -> GtsServices.commerce().cancel(p, StringArgumentType.getString(c, "id"), false)))))
                .then(Commands.literal("claim").then(Commands.argument("id", StringArgumentType.word())
                        .executes(c -> run(c.getSource(), p -> GtsServices.commerce().claim(p, StringArgumentType.getString(c, "id"))))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> shops() {
        return Commands.literal("shops").executes(c -> run(c.getSource(), p -> GtsServices.commerce().open(p, "directory")));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> shop() {
        return Commands.literal("shop")
                .executes(c -> run(c.getSource(), p -> GtsServices.commerce().open(p, p.getUUID().toString())))
                .then(Commands.literal("name").then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(c -> run(c.getSource(), p -> GtsServices.commerce().renameShop(p, StringArgumentType.getString(c, "name"))))))
                .then(Commands.literal("visit").then(Commands.argument("owner_uuid", StringArgumentType.word())
                        .executes(c -> run(c.getSource(), p -> GtsServices.commerce().open(p, UUID.fromString(StringArgumentType.getString(c, "owner_uuid")).toString())))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> inbox() {
        return Commands.literal("inbox").executes(c -> run(c.getSource(), p -> GtsServices.commerce().open(p, "inbox")));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> admin() {
        // Admin branches do not go through run, so they need no player and also work from the
        // console. A bare "commerce-admin" sends each recovery line as its own message.
        return Commands.literal("commerce-admin").requires(s -> GtsPermissions.has(s, GtsPermissions.ADMIN))
                .executes(c -> { for (String line : GtsServices.commerce().recovery()) c.getSource().sendSuccess(() -> Component.literal(line), false); return 1; })
                .then(Commands.literal("recover").then(Commands.argument("id", StringArgumentType.word())
                        .then(Commands.argument("action", StringArgumentType.word()).suggests((c, b) -> {
                            // The six names are only suggestions; any word typed is passed to
                            // recover.
                            for (String a : new String[]{"debit-applied", "debit-not-applied", "delivery-confirmed", "retry-delivery", "source-removed", "source-present"}) b.suggest(a);
                            return b.buildFuture();
                        }).executes(c -> { GtsServices.commerce().recover(StringArgumentType.getString(c, "id"), StringArgumentType.getString(c, "action")); return 1; }))))
                .then(Commands.literal("shop-hide").then(Commands.argument("owner_uuid", StringArgumentType.word())
                        .executes(c -> { GtsServices.commerce().moderate(StringArgumentType.getString(c, "owner_uuid"), true); return 1; })))
                .then(Commands.literal("shop-restore").then(Commands.argument("owner_uuid", StringArgumentType.word())
                        .executes(c -> { GtsServices.commerce().moderate(StringArgumentType.getString(c, "owner_uuid"), false); return 1; })));
    }
}

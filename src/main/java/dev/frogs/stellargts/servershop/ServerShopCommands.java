/*
 * Builds the Brigadier commands for the server shop: a root that opens the shop, an admin view,
 * and a sell subtree for the held item, all items, or a party Pokémon slot. register also adds a
 * top-level sell alias when server-shop.yml enables it. Each handler resolves the shop from
 * GtsServices, opens the player's non-admin shop before selling, then refreshes the view. Any
 * exception is sent to the source as a localized failure and the command returns 0.
 */
package dev.frogs.stellargts.servershop;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.SimpleYaml;
import dev.frogs.stellargts.permission.GtsPermissions;
import dev.frogs.stellargts.service.GtsServices;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class ServerShopCommands {
    /**
     * The requires gate on the root hides the whole tree, admin and sell included, from sources
     * without SERVER_SHOP_OPEN.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> root(String name) {
        return Commands.literal(name)
                .requires(s -> GtsPermissions.has(s, GtsPermissions.SERVER_SHOP_OPEN))
                .executes(c -> open(c.getSource(), false))
                .then(Commands.literal("admin")
                        .requires(s -> GtsPermissions.has(s, GtsPermissions.SERVER_SHOP_ADMIN))
                        .executes(c -> open(c.getSource(), true)))
                .then(selling());
    }

    /**
     * Shared by /<root> sell and the optional top-level /sell alias, so both get the same
     * permission check and subcommands. Bare "sell" and "sell hand" both call sell(..., false).
     */
    private static LiteralArgumentBuilder<CommandSourceStack> selling() {
        return Commands.literal("sell")
                .requires(s -> GtsPermissions.has(s, GtsPermissions.SERVER_SHOP_SELL))
                .executes(c -> sell(c.getSource(), false))
                .then(Commands.literal("hand").executes(c -> sell(c.getSource(), false)))
                .then(Commands.literal("all").executes(c -> sell(c.getSource(), true)))
                .then(Commands.literal("pokemon").then(Commands.argument("slot",
                                IntegerArgumentType.integer(1, 6))
                        .executes(c -> {
                            // Brigadier has already limited the slot to 1–6; the 1-based value
                            // goes to sellPokemon unchanged.
                            try {
                                var p = c.getSource().getPlayerOrException();
                                var shop = GtsServices.serverShop();
                                // Same order as sell(): open, then sell, then refresh.
                                shop.open(p, false);
                                shop.sellPokemon(p, IntegerArgumentType.getInteger(c, "slot"));
                                refresh(p);
                                return 1;
                            } catch (Exception e) {
                                c.getSource().sendFailure(GtsConfigManager.locale().error(e));
                                return 0;
                            }
                        })));
    }

    /**
     * The config file is read once, at registration, so changing aliases.sell only takes effect
     * when commands are registered again.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(root("servershop"));
        var config = ServerShopConfig.load(SimpleYaml.read(
                GtsConfigManager.root().resolve("server-shop.yml")));
        // The alias is skipped when a root-level "sell" node already exists, which leaves that
        // command in place.
        if (config.sellAlias() && d.getRoot().getChild("sell") == null) d.register(selling());
    }

    /**
     * admin=true opens the admin view; the command tree only reaches this through the
     * SERVER_SHOP_ADMIN gate.
     */
    private static int open(CommandSourceStack s, boolean admin) {
        try {
            GtsServices.serverShop().open(s.getPlayerOrException(), admin);
            return 1;
        } catch (Exception e) {
            s.sendFailure(GtsConfigManager.locale().error(e));
            return 0;
        }
    }

    private static int sell(CommandSourceStack s, boolean all) {
        try {
            var p = s.getPlayerOrException();
            var shop = GtsServices.serverShop();
            shop.open(p, false);
            shop.sellHand(p, all);
            refresh(p);
            return 1;
        } catch (Exception e) {
            s.sendFailure(GtsConfigManager.locale().error(e));
            return 0;
        }
    }

    /**
     * Called only after a successful sale, because an exception skips it.
     */
    private static void refresh(ServerPlayer p) {
        GtsServices.serverShop().refreshView(p);
    }
}

/*
 * Defines the mod's boolean permission nodes, all in the "stellar_gts" namespace, and checks
 * command sources against them. Three factories give each node its default resolver: player nodes
 * return a fixed fallback, admin nodes require operator level 2, and privileged nodes require
 * level 4. has() asks the NeoForge PermissionAPI when the source is a player. When the source is
 * not a player, or the API throws, has() uses defaultLevel, which maps each node to the same
 * vanilla level its resolver uses. nodes() exposes all 27 constants as one list.
 */
package dev.frogs.stellargts.permission;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class GtsPermissions {
    /**
     * Every player node is built with fallback true, so without a permission handler override any
     * player passes these checks.
     */
    public static final PermissionNode<Boolean> OPEN = playerNode("command.gts", true);
    public static final PermissionNode<Boolean> SERVER_SHOP_OPEN = playerNode("servershop.open", true);
    public static final PermissionNode<Boolean> SERVER_SHOP_BUY = playerNode("servershop.buy", true);
    public static final PermissionNode<Boolean> SERVER_SHOP_SELL = playerNode("servershop.sell", true);
    /**
     * Server-shop admin needs level 2, but shop command rewards (SERVER_SHOP_COMMANDS) need level
     * 4.
     */
    public static final PermissionNode<Boolean> SERVER_SHOP_ADMIN = adminNode("servershop.admin");
    public static final PermissionNode<Boolean> SERVER_SHOP_COMMANDS = privilegedNode("servershop.commands");
    public static final PermissionNode<Boolean> SELL = playerNode("command.sell", true);
    public static final PermissionNode<Boolean> SELL_CREDIT = playerNode("command.sell.credit", true);
    public static final PermissionNode<Boolean> BUY = playerNode("command.buy", true);
    public static final PermissionNode<Boolean> REMOVE = playerNode("command.remove", true);
    public static final PermissionNode<Boolean> AUCTION_CREATE = playerNode("auction.create", true);
    public static final PermissionNode<Boolean> AUCTION_BID = playerNode("auction.bid", true);
    public static final PermissionNode<Boolean> AUCTION_CLAIM = playerNode("auction.claim", true);
    public static final PermissionNode<Boolean> SHOP_EDIT = playerNode("shop.edit", true);
    public static final PermissionNode<Boolean> BANK = playerNode("command.bank", true);
    public static final PermissionNode<Boolean> BANK_WITHDRAW = playerNode("command.bank.withdraw", true);
    public static final PermissionNode<Boolean> BROADCAST = playerNode("command.settings.broadcasts", true);
    public static final PermissionNode<Boolean> RELOAD = adminNode("command.reload");
    public static final PermissionNode<Boolean> LISTING_LIMITS_ADMIN = adminNode("command.listings.admin");
    public static final PermissionNode<Boolean> ADMIN = adminNode("command.admin");
    public static final PermissionNode<Boolean> ADMIN_HUB = adminNode("admin.hub");
    public static final PermissionNode<Boolean> ADMIN_MODERATE = adminNode("admin.moderate");
    public static final PermissionNode<Boolean> ADMIN_SETTINGS = adminNode("admin.settings");
    public static final PermissionNode<Boolean> ADMIN_AUDIT = adminNode("admin.audit");
    public static final PermissionNode<Boolean> ADMIN_FINANCE = privilegedNode("admin.finance");
    public static final PermissionNode<Boolean> ADMIN_RECOVERY = privilegedNode("admin.recovery");
    public static final PermissionNode<Boolean> ADMIN_CONNECTIONS = privilegedNode("admin.connections");

    /**
     * Must stay below the constants: static initializers run in order, and List.of throws on null
     * elements, so a node declared after this list would break class loading.
     */
    private static final List<PermissionNode<?>> NODES = List.of(
            OPEN, SELL, SELL_CREDIT, BUY, REMOVE, BANK, BANK_WITHDRAW, BROADCAST, RELOAD,
            ADMIN, LISTING_LIMITS_ADMIN,
            SERVER_SHOP_OPEN, SERVER_SHOP_BUY, SERVER_SHOP_SELL, SERVER_SHOP_ADMIN, SERVER_SHOP_COMMANDS,
            AUCTION_CREATE, AUCTION_BID, AUCTION_CLAIM, SHOP_EDIT, ADMIN_HUB, ADMIN_MODERATE,
            ADMIN_SETTINGS, ADMIN_AUDIT, ADMIN_FINANCE, ADMIN_RECOVERY, ADMIN_CONNECTIONS
    );

    private GtsPermissions() {}

    /**
     * Returns the immutable list itself; it holds each of the 27 constants exactly once.
     */
    public static Iterable<PermissionNode<?>> nodes() {
        return NODES;
    }

    /**
     * Non-player sources such as the console or command blocks skip the PermissionAPI and use the
     * vanilla level from defaultLevel.
     */
    public static boolean has(CommandSourceStack source, PermissionNode<Boolean> node) {
        if (source.getEntity() instanceof ServerPlayer player) {
            try {
                return PermissionAPI.getPermission(player, node);
            } catch (RuntimeException ignored) {
                // If the permission API throws for a player, the check falls back to the node's
                // vanilla level instead of failing the command.
                return source.hasPermission(defaultLevel(node));
            }
        }
        return source.hasPermission(defaultLevel(node));
    }

    /**
     * Compares by identity against the constants, so it must be updated whenever a node is added.
     * Example: ADMIN_FINANCE gives 4, RELOAD gives 2, and SERVER_SHOP_SELL falls through to 0,
     * which any source passes.
     */
    private static int defaultLevel(PermissionNode<Boolean> node) {
        if (node == ADMIN_FINANCE || node == ADMIN_RECOVERY || node == ADMIN_CONNECTIONS
                || node == SERVER_SHOP_COMMANDS) return 4;
        // Same level as the admin group below, kept as its own branch.
        if (node == SERVER_SHOP_ADMIN) return 2;
        return node == RELOAD || node == ADMIN || node == ADMIN_HUB || node == ADMIN_MODERATE
                || node == ADMIN_SETTINGS || node == ADMIN_AUDIT || node == LISTING_LIMITS_ADMIN
                ? 2 : 0;
    }

    /**
     * The resolver rejects a null player, so the node is denied whenever the API has no player to
     * evaluate.
     */
    private static PermissionNode<Boolean> privilegedNode(String name) {
        return new PermissionNode<>(
                "stellar_gts",
                name,
                PermissionTypes.BOOLEAN,
                (player, uuid, context) -> player != null && player.hasPermissions(4)
        ).setInformation(
                Component.literal("StellarGTS " + name),
                Component.literal("Sensitive GTS administration")
        );
    }

    /**
     * The fallback is captured per node; it ignores the player, the UUID and the context entirely.
     */
    private static PermissionNode<Boolean> playerNode(String name, boolean fallback) {
        return new PermissionNode<>(
                "stellar_gts",
                name,
                PermissionTypes.BOOLEAN,
                (player, uuid, context) -> fallback
        ).setInformation(Component.literal("StellarGTS " + name), Component.literal("Allows use of " + name));
    }

    /**
     * Level 2 here matches the value defaultLevel returns for these nodes, so the API path and the
     * vanilla path agree.
     */
    private static PermissionNode<Boolean> adminNode(String name) {
        return new PermissionNode<>(
                "stellar_gts",
                name,
                PermissionTypes.BOOLEAN,
                (player, uuid, context) -> player != null && player.hasPermissions(2)
        ).setInformation(Component.literal("StellarGTS " + name), Component.literal("Allows use of " + name));
    }
}

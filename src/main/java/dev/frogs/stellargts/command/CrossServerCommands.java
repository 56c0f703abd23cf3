/*
 * Builds the operator-only "cross" command subtree for Brigadier, with the whole branch gated by
 * the connections permission and "resolve" additionally gated by the recovery permission. The
 * "status" and "resolve" executors fetch the running cross-server service through service(), which
 * reports a failure and returns null when none is running, so those handlers then stop with 0. The
 * "key" executor does not use the service and instead reads the passkey file from the config root.
 * Resolution replies asynchronously, through a callback handed to the service.
 */
package dev.frogs.stellargts.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.crossserver.CrossJournal;
import dev.frogs.stellargts.crossserver.CrossServerService;
import dev.frogs.stellargts.permission.GtsPermissions;
import dev.frogs.stellargts.service.GtsServices;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * The /gts cross branch for operators: status with the entries awaiting review, the own passkey
 * (console only), and the resolution of held operations. No locale has keys for these replies,
 * so they are plain text.
 */
final class CrossServerCommands {
    /**
     * These seven words are only suggestions for the action argument. Because it is a free word,
     * anything typed is still passed on to cross.resolve.
     */
    private static final List<String> ACTIONS = List.of("escrow-confirmed", "escrow-abort", "debit-confirmed", "not-debited",
            "delivery-confirmed", "retry-delivery", "withdrawal-confirmed");

    private CrossServerCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> root() {
        // Sources lacking ADMIN_CONNECTIONS do not see the branch at all. "resolve" needs
        // ADMIN_RECOVERY as well, so a source must hold both permissions to run it.
        return Commands.literal("cross").requires(s -> GtsPermissions.has(s, GtsPermissions.ADMIN_CONNECTIONS))
                .then(Commands.literal("status").executes(c -> status(c.getSource())))
                .then(Commands.literal("key").executes(c -> key(c.getSource())))
                .then(Commands.literal("resolve").requires(s -> GtsPermissions.has(s, GtsPermissions.ADMIN_RECOVERY))
                        // Operations such as escrow/<id> contain '/', so they are typed and offered in quotes.
                        .then(Commands.argument("operation", StringArgumentType.string()).suggests((c, b) -> {
                            // The suggestion provider can run while no service is up, hence the
                            // null check. Each operation is wrapped in double quotes so that
                            // string() reads a value such as escrow/<id> as one quoted token.
                            if (GtsServices.crossServer() != null) GtsServices.crossServer().reviews().forEach(e -> b.suggest('"' + e.operation() + '"'));
                            return b.buildFuture();
                        }).then(Commands.argument("action", StringArgumentType.word()).suggests((c, b) -> {
                            ACTIONS.forEach(b::suggest);
                            return b.buildFuture();
                        }).executes(c -> resolve(c.getSource(), StringArgumentType.getString(c, "operation"), StringArgumentType.getString(c, "action"))))));
    }

    private static int status(CommandSourceStack source) {
        CrossServerService cross = service(source);
        if (cross == null) return 0;
        // A service that is not enabled reads "disabled" whatever ready() says. An enabled one
        // reads "ready" or "not ready".
        String state = !cross.enabled() ? "disabled" : cross.ready() ? "ready" : "not ready";
        source.sendSuccess(() -> Component.literal("Cross-server GTS " + state + ": " + cross.status()), false);
        // Each review entry gets its own line after the summary. The command returns 1 even when
        // there are none.
        for (CrossJournal.Entry e : cross.reviews())
            source.sendSuccess(() -> Component.literal("Review \"" + e.operation() + "\" " + e.stage() + " player=" + e.playerId() + " listing=" + e.listingId() + ": " + e.note()), false);
        return 1;
    }

    /** Passkeys never reach players: only a source without an entity, the server console, may read the own key. */
    private static int key(CommandSourceStack source) {
        // Any source that has an entity, such as a player, is refused before the file is touched.
        if (source.getEntity() != null) { source.sendFailure(Component.literal("Federation passkeys are console-only.")); return 0; }
        try {
            // trim drops surrounding whitespace such as a trailing newline. A missing file or any
            // read error falls into the catch and is reported as no passkey yet.
            String key = Files.readString(GtsConfigManager.root().resolve("cross-server/passkey.txt")).trim();
            source.sendSuccess(() -> Component.literal("Cross-server passkey: " + key), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("No cross-server passkey yet; it is generated when the service starts."));
            return 0;
        }
    }

    /** The reply arrives later on the server thread, once the cross-server worker has decided. */
    private static int resolve(CommandSourceStack source, String operation, String action) {
        CrossServerService cross = service(source);
        if (cross == null) return 0;
        // The true flag also broadcasts the eventual reply to other operators. Returning 1 here
        // only means the request was handed off, not that it succeeded.
        cross.resolve(operation, action, reply -> source.sendSuccess(() -> Component.literal(reply), true));
        return 1;
    }

    /**
     * This is the shared guard: it sends the failure message itself, so callers only check for
     * null.
     */
    private static CrossServerService service(CommandSourceStack source) {
        CrossServerService cross = GtsServices.crossServer();
        if (cross == null) source.sendFailure(Component.literal("Cross-server GTS is not running."));
        return cross;
    }
}

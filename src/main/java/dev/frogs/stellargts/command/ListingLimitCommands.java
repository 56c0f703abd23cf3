/*
 * Builds the "listings" command tree, which shows and changes per-player listing allowances. A
 * bare "listings" reports on the calling player. The get, add, remove, set and reset branches need
 * the listing-limits admin permission and take a player argument. resolve turns that argument into
 * a UUID and display name by trying an online player, a UUID string, allowance records and the
 * profile cache in that order. change writes a PREPARED audit entry before the store change and a
 * COMMITTED entry after it, and both entries share one operation id. show and change build their
 * replies through values and turn any exception into a localized failure that returns 0.
 */
package dev.frogs.stellargts.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.frogs.stellargts.admin.AdminAudit;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.permission.GtsPermissions;
import dev.frogs.stellargts.service.GtsServices;
import dev.frogs.stellargts.service.ListingLimitStore;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

final class ListingLimitCommands {
    /**
     * The resolved player: the UUID is the allowance key, and the name is shown in replies and
     * stored with the allowance.
     */
    private record Target(UUID id, String name) {}

    private ListingLimitCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> root() {
        // With no player argument, show reports on the caller, so from the console
        // getPlayerOrException throws and the catch in show reports it as a failure.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("listings").executes(c -> show(c.getSource(), null));
        root.then(Commands.literal("get").requires(ListingLimitCommands::admin).then(target().executes(c -> show(c.getSource(), StringArgumentType.getString(c, "player")))));
        // Each action gets the same slot argument capped at ListingLimitStore.MAX. set accepts 0
        // so an allowance can be set to zero, while add and remove need at least 1.
        for (String action : List.of("add", "remove", "set")) {
            root.then(Commands.literal(action).requires(ListingLimitCommands::admin).then(target()
                    .then(Commands.argument("slots", IntegerArgumentType.integer(action.equals("set") ? 0 : 1, ListingLimitStore.MAX))
                            .executes(c -> change(c.getSource(), action, StringArgumentType.getString(c, "player"), IntegerArgumentType.getInteger(c, "slots"))))));
        }
        // reset has no slot argument and passes 0, which change forwards to the store as is.
        root.then(Commands.literal("reset").requires(ListingLimitCommands::admin).then(target()
                .executes(c -> change(c.getSource(), "reset", StringArgumentType.getString(c, "player"), 0))));
        return root;
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> target() {
        // Suggestions merge online player names with names stored in allowance records. The
        // TreeSet drops case-insensitive duplicates, the list is filtered by the lowercased typed
        // prefix and capped at 100. The null check keeps online names suggested when the store is
        // not available.
        return Commands.argument("player", StringArgumentType.word()).suggests((context, builder) -> {
            String prefix = builder.getRemainingLowerCase();
            TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            context.getSource().getServer().getPlayerList().getPlayers().forEach(p -> names.add(p.getGameProfile().getName()));
            if (GtsServices.listingLimits() != null) GtsServices.listingLimits().players().values().forEach(a -> names.add(a.name()));
            names.stream().filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix)).limit(100).forEach(builder::suggest);
            return builder.buildFuture();
        });
    }

    private static boolean admin(CommandSourceStack source) { return GtsPermissions.has(source, GtsPermissions.LISTING_LIMITS_ADMIN); }

    /**
     * Lookup order: exact online name, then a full hyphenated UUID, then a name of 1 to 16
     * letters, digits or underscores matched case-insensitively against allowance records, and
     * last the server profile cache. Other text, or no match, throws IllegalArgumentException,
     * whose message the caller shows.
     */
    private static Target resolve(CommandSourceStack source, String text) {
        MinecraftServer server = source.getServer();
        ServerPlayer online = server.getPlayerList().getPlayerByName(text);
        if (online != null) return new Target(online.getUUID(), online.getGameProfile().getName());
        if (text.matches("[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}")) {
            UUID id = UUID.fromString(text); ListingLimitStore.Allowance known = GtsServices.listingLimits().allowance(id);
            // For a UUID the stored allowance name wins, then the cached profile name, then the
            // UUID text itself, so an offline UUID with no record still resolves.
            GameProfileCache cache = server.getProfileCache(); String name = cache == null ? id.toString() : cache.get(id).map(GameProfile::getName).orElse(id.toString());
            return new Target(id, known == null ? name : known.name());
        }
        if (!text.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("Use a player name or a full UUID");
        // If two allowance records share the name, the name is ambiguous, so the admin must give
        // the UUID instead of the first match being taken.
        List<Map.Entry<UUID, ListingLimitStore.Allowance>> known = GtsServices.listingLimits().players().entrySet().stream().filter(e -> e.getValue().name().equalsIgnoreCase(text)).toList();
        if (known.size() == 1) return new Target(known.getFirst().getKey(), known.getFirst().getValue().name());
        if (known.size() > 1) throw new IllegalArgumentException("That name has multiple UUID records. Specify the full UUID");
        GameProfileCache cache = server.getProfileCache(); Optional<GameProfile> profile = cache == null ? Optional.empty() : cache.get(text);
        if (profile.isEmpty()) throw new IllegalArgumentException("Player not found. Use the full UUID for an offline player");
        return new Target(profile.get().getId(), profile.get().getName());
    }

    /**
     * Returns 1 on success and 0 on failure as the Brigadier command result.
     */
    private static int show(CommandSourceStack source, String target) {
        try {
            Target player = target == null ? new Target(source.getPlayerOrException().getUUID(), source.getPlayerOrException().getGameProfile().getName()) : resolve(source, target);
            reply(source, "listing-limits-status", values(player)); return 1;
        } catch (Exception e) { source.sendFailure(GtsConfigManager.locale().error(e)); return 0; }
    }

    private static int change(CommandSourceStack source, String action, String text, int slots) {
        try {
            // The permission is checked here as well as in the tree's requires clause, so this
            // method refuses without it whichever branch calls it.
            if (!admin(source)) throw new IllegalArgumentException("You do not have permission to change listing limits");
            if (!GtsConfigManager.config().playerListingLimitsEnabled) throw GtsConfigManager.locale().failure("feature-disabled", Map.of());
            Target target = resolve(source, text);
            // A fresh random operation id links the PREPARED and COMMITTED entries of this one
            // change. If the store change throws, only the PREPARED entry exists. The actor is
            // "console" when the source has no entity.
            AdminAudit audit = new AdminAudit(GtsConfigManager.root()); String operation = java.util.UUID.randomUUID().toString();
            audit.record(source.getEntity() == null ? "console" : source.getEntity().getUUID().toString(), source.getTextName(), operation,
                    "listing_limit_" + action, target.id().toString(), "PREPARED", "slots=" + slots + ",before=" + GtsServices.listingLimits().allowance(target.id()));
            // The returned change carries the allowance before and after, which the COMMITTED
            // entry records.
            ListingLimitStore.Change change = GtsServices.listingLimits().change(target.id(), target.name(), action, slots);
            audit.record(source.getEntity() == null ? "console" : source.getEntity().getUUID().toString(), source.getTextName(), operation,
                    "listing_limit_" + action, target.id().toString(), "COMMITTED", "before=" + change.before() + ",after=" + change.after());
            reply(source, "listing-limits-updated", values(target)); return 1;
        } catch (Exception e) { source.sendFailure(GtsConfigManager.locale().error(e)); return 0; }
    }

    private static Map<String, String> values(Target player) {
        GtsServerConfig config = GtsConfigManager.config(); ListingLimitStore.Allowance allowance = GtsServices.listingLimits().allowance(player.id());
        // Example modes: "server default" with no record, "personal cap" when the record has a
        // limit, else "default + 3 bonus" for a bonus of 3. The feature switch being off overrides
        // all of these.
        String mode = !config.playerListingLimitsEnabled ? "personal allowances disabled" : allowance == null ? "server default"
                : allowance.limit() != null ? "personal cap" : "default + " + allowance.bonus() + " bonus";
        // used and limit come from the listing repository, so the reported limit is the
        // repository's result rather than the raw allowance fields.
        return Map.of("player", player.name(), "uuid", player.id().toString(), "used", Integer.toString(GtsServices.repository().activeListings(player.id())),
                "limit", Integer.toString(GtsServices.repository().listingLimit(player.id())), "default", Integer.toString(config.maxListingsPerUser), "mode", mode);
    }

    private static void reply(CommandSourceStack source, String key, Map<String, String> values) {
        // The message is built lazily, and false keeps it from being broadcast to other operators.
        source.sendSuccess(() -> GtsConfigManager.locale().prefixed(key, values), false);
    }
}

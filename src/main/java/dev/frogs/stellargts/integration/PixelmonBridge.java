/*
 * Reads and changes a player's Pixelmon party for listings. Listing checks run through refusal.
 * When a Pokémon is taken, the slot is emptied only after its NBT snapshot is written, so the
 * snapshot and the removal describe the same Pokémon. fields builds one ordered map of detail
 * rows, and that map feeds the "Key=Value | ..." details text as well as blacklist and shop-rule
 * matching through matches and compare. Most entry points first check that the pixelmon mod is
 * loaded and otherwise return a failure, an empty list, false or the fallback.
 */
package dev.frogs.stellargts.integration;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.stats.BattleStatsType;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.listing.SellOptionSummary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

/**
 * The one place listings touch a player's Pixelmon party: listing checks (eggs, untradeable, the
 * last able Pokémon, the blacklist), taking and giving back, and the "Key=Value | ..." details.
 */
public final class PixelmonBridge {
    /**
     * Labels are looked up by BattleStatsType ordinal in stats, so their order must follow the
     * enum's constant order and cover all of its constants.
     */
    private static final String[] STATS = {"HP", "Attack", "Defense", "Sp. Atk", "Sp. Def", "Speed"};
    // "iv.total>=180", "species=hoopa": key, operator, expected value.
    private static final Pattern CONDITION = Pattern.compile("([^<>=!]+?)\\s*(>=|<=|!=|=|>|<)\\s*(.*)");

    private PixelmonBridge() {}

    /** A failed result carries only the locale key; a successful one the listing snapshot of the Pokémon. */
    public record PokemonTakeResult(boolean success, String messageKey, ItemStack icon, String title, String details, CompoundTag tag) {
        /**
         * Failures carry an empty stack, blank text and an empty tag instead of nulls.
         */
        static PokemonTakeResult fail(String messageKey) { return new PokemonTakeResult(false, messageKey, ItemStack.EMPTY, "", "", new CompoundTag()); }
    }

    public static boolean available() { return ModList.get().isLoaded("pixelmon"); }

    /** Party slot 1-6, checked as for a listing; nothing changes. */
    public static PokemonTakeResult inspectPokemon(ServerPlayer player, int slot) { return check(player, slot, false); }

    /** The same checks, then the Pokémon leaves the party. */
    public static PokemonTakeResult takePokemon(ServerPlayer player, int slot) { return check(player, slot, true); }

    /**
     * The slot is 1-based, and any slot outside 1-6 is treated like an empty one, so 0 or 7 gives
     * "pokemon-empty-slot".
     */
    private static PokemonTakeResult check(ServerPlayer player, int slot, boolean take) {
        if (!available()) return PokemonTakeResult.fail("pokemon-unavailable");
        PlayerPartyStorage party = StorageProxy.getPartyNow(player);
        Pokemon pokemon = slot < 1 || slot > 6 ? null : party.get(slot - 1);
        if (pokemon == null) return PokemonTakeResult.fail("pokemon-empty-slot");
        String refused = refusal(party, pokemon);
        if (refused != null) return PokemonTakeResult.fail(refused);
        // The snapshot is taken before any removal, so it describes the Pokémon exactly as it
        // stood in the party.
        PokemonTakeResult result = new PokemonTakeResult(true, "", icon(pokemon), title(pokemon), details(pokemon),
                pokemon.writeToNBT(new CompoundTag(), player.registryAccess()));
        // Clearing the slot only when take is true keeps inspectPokemon free of side effects.
        if (take) party.set(slot - 1, null);
        return result;
    }

    /** Party first, then the PC; true only when the Pokémon (with the tag's UUID) was stored. */
    public static boolean givePokemon(ServerPlayer player, CompoundTag tag) {
        // Returns false without touching any storage when the mod is absent or the tag is null or
        // empty.
        if (!available() || tag == null || tag.isEmpty()) return false;
        Pokemon pokemon = PokemonFactory.create(tag, player.registryAccess());
        PlayerPartyStorage party = StorageProxy.getPartyNow(player);
        // The Pokémon goes to the party when it has space and to the PC otherwise, and the chosen
        // add call's own result is returned.
        return party.hasSpace() ? party.add(pokemon) : StorageProxy.getPCForPlayerNow(player).add(pokemon);
    }

    public static boolean canReceivePokemon(ServerPlayer player) {
        return available() && (StorageProxy.getPartyNow(player).hasSpace() || StorageProxy.getPCForPlayerNow(player).hasSpace());
    }

    /** A Pokémon arriving from another server passes the same egg, untradeable and blacklist rules. */
    public static boolean crossReceiveAllowed(CompoundTag tag, HolderLookup.Provider registries) {
        Pokemon pokemon = decode(tag, registries);
        // Passing a null party skips the last-able rule, since an arriving Pokémon leaves no party
        // behind; an undecodable tag is refused.
        return pokemon != null && refusal(null, pokemon) == null;
    }

    public static String detailsFromTag(CompoundTag tag, HolderLookup.Provider registries, String fallback) {
        // A tag that fails to decode falls back to the caller's text instead of throwing.
        Pokemon pokemon = decode(tag, registries);
        return pokemon == null ? fallback : details(pokemon);
    }

    public static ItemStack iconFromTag(CompoundTag tag, HolderLookup.Provider registries, ItemStack fallback) {
        Pokemon pokemon = decode(tag, registries);
        return pokemon == null ? fallback : icon(pokemon);
    }

    /** A blank rule matches nothing, so a buyback offer always names what it buys. */
    public static boolean matchesShopRule(Pokemon pokemon, String rule) {
        // A blank rule is turned away here because matches treats a rule with no conditions as
        // matching everything.
        return pokemon != null && rule != null && !rule.isBlank() && matches(fields(pokemon), rule);
    }

    /** One option per occupied party slot, with the refusal reason when it cannot be listed. */
    public static List<SellOptionSummary> sellOptions(ServerPlayer player) {
        if (!available()) return List.of();
        PlayerPartyStorage party = StorageProxy.getPartyNow(player);
        List<SellOptionSummary> options = new ArrayList<>();
        // Options use the same 1-6 numbering as check, so an option's slot can be passed straight
        // to takePokemon.
        for (int slot = 1; slot <= 6; slot++) {
            Pokemon pokemon = party.get(slot - 1);
            if (pokemon == null) continue;
            String refused = refusal(party, pokemon), details = details(pokemon);
            // The reason is the localized refusal text, or empty when the Pokémon can be listed,
            // and it is cut to 128 characters below.
            String reason = refused == null ? "" : GtsConfigManager.locale().component(refused, Map.of()).getString();
            options.add(new SellOptionSummary("POKEMON", slot, title(pokemon),
                    GtsConfigManager.display().filter("POKEMON", details, false), GtsConfigManager.display().filter("POKEMON", details, true),
                    refused == null, limit(reason, 128), pokemon.getUUID().toString(), icon(pokemon)));
        }
        return List.copyOf(options);
    }

    /** The locale key that refuses this Pokémon, or null; without a party the last-able rule is skipped. */
    private static String refusal(PlayerPartyStorage party, Pokemon pokemon) {
        // Checks run in a fixed order and the first hit wins. An egg while eggs are disallowed
        // reports "pokemon-egg-blocked" even when it is also blacklisted.
        GtsServerConfig config = GtsConfigManager.config();
        if (pokemon.isEgg() && !config.allowPokemonEggs) return "pokemon-egg-blocked";
        if (pokemon.isUntradeable() && !config.allowUntradeablePokemon) return "pokemon-untradeable";
        if (config.pokemonBlacklistEnabled && !config.pokemonBlacklist.isEmpty()) {
            Map<String, String> fields = fields(pokemon);
            // Null and blank rules are skipped; otherwise a blank entry would match every Pokémon
            // and blacklist all of them.
            if (config.pokemonBlacklist.stream().anyMatch(rule -> rule != null && !rule.isBlank() && matches(fields, rule))) return "pokemon-blacklisted";
        }
        boolean able = !pokemon.isEgg() && pokemon.getHealth() > 0;
        // The rule applies only when this Pokémon is itself able, and a count of 1 or less means
        // it is the last one that can battle.
        if (party != null && config.requireOneAblePokemonRemaining && able && party.countAblePokemon() <= 1) return "pokemon-last-able";
        return null;
    }

    private static Pokemon decode(CompoundTag tag, HolderLookup.Provider registries) {
        if (!available() || tag == null || tag.isEmpty()) return null;
        // A malformed tag reads as no Pokémon, and callers then fall back or refuse.
        try { return PokemonFactory.create(tag, registries); }
        catch (RuntimeException invalid) { return null; }
    }

    private static String title(Pokemon pokemon) {
        // For example, "Pikachu Lv. 5", or "Pikachu Egg" for an egg, is cleaned and cut to 128
        // characters.
        return limit(clean(pokemon.isEgg() ? pokemon.getSpecies().getName() + " Egg" : pokemon.getDisplayName() + " Lv. " + pokemon.getPokemonLevel()), 128);
    }

    private static ItemStack icon(Pokemon pokemon) {
        ItemStack icon = new ItemStack(pokemon.isEgg() ? Items.EGG : Items.ENDER_EYE);
        icon.set(DataComponents.CUSTOM_NAME, Component.literal(title(pokemon)));
        return icon;
    }

    private static String details(Pokemon pokemon) {
        List<String> parts = new ArrayList<>();
        fields(pokemon).forEach((key, value) -> parts.add(key + "=" + value));
        // StellarAnomaliesBridge rows follow the Pixelmon fields in the same text, before the
        // 16384-character cap.
        parts.addAll(StellarAnomaliesBridge.listingDetails(pokemon));
        return limit(String.join(" | ", parts), 16384);
    }

    /** The detail rows in display order; blacklist and shop rules read the same rows. */
    private static Map<String, String> fields(Pokemon pokemon) {
        Map<String, String> fields = new LinkedHashMap<>();
        // Rows are inserted in display order, and the LinkedHashMap keeps that order in the
        // details text.
        put(fields, "Summary", pokemon.isEgg() ? pokemon.getSpecies().getName() + " Egg" : "Lv. " + pokemon.getPokemonLevel() + " " + pokemon.getDisplayName());
        put(fields, "Species", pokemon.getSpecies().getName());
        put(fields, "Dex", pokemon.getSpecies().getDex());
        put(fields, "Form", pokemon.getForm().getName());
        put(fields, "Palette", pokemon.getPalette().getName());
        put(fields, "Shiny", yesNo(pokemon.isShiny()));
        put(fields, "Display Name", pokemon.getDisplayName());
        put(fields, "Nickname", pokemon.getNickname());
        put(fields, "Level", pokemon.getPokemonLevel());
        put(fields, "Gender", words(pokemon.getGender().name()));
        put(fields, "Nature", words(pokemon.getNature().name()));
        put(fields, "Egg", yesNo(pokemon.isEgg()));
        put(fields, "Untradeable", yesNo(pokemon.isUntradeable()));
        put(fields, "Health", pokemon.getHealth());
        put(fields, "Can Battle", yesNo(!pokemon.isEgg() && pokemon.getHealth() > 0));
        stats(fields, "IV ", pokemon.getIVs()::getStat);
        stats(fields, "EV ", pokemon.getEVs()::getStat);
        put(fields, "Pokemon UUID", pokemon.getUUID());
        return fields;
    }

    private static void stats(Map<String, String> fields, String prefix, ToIntFunction<BattleStatsType> values) {
        int total = 0;
        // Each stat gets its own row, and their sum is added as "<prefix>Total", which "iv.total"
        // rules read.
        for (BattleStatsType stat : BattleStatsType.values()) {
            int value = values.applyAsInt(stat);
            put(fields, prefix + STATS[stat.ordinal()], value);
            total += value;
        }
        put(fields, prefix + "Total", total);
    }

    /**
     * Comma-separated conditions that must all hold: a bare species name, or key, operator and
     * value, where keys ignore case, spaces and dots ("iv.total" is "IV Total").
     */
    private static boolean matches(Map<String, String> fields, String rule) {
        // Keys are lowercased with every non-alphanumeric character dropped, so "IV Total" and
        // "iv.total" both become "ivtotal".
        Map<String, String> byKey = new LinkedHashMap<>();
        fields.forEach((key, value) -> byKey.put(key(key), value));
        // Every condition must hold, and empty parts are skipped, so a rule of only commas matches
        // anything.
        for (String raw : rule.split(",")) {
            String part = raw.trim();
            if (part.isEmpty()) continue;
            Matcher condition = CONDITION.matcher(part);
            if (!condition.matches()) {
                // Text that is not a condition is read as a species name and compared without case
                // against the Species row.
                if (!part.equalsIgnoreCase(byKey.get("species"))) return false;
                continue;
            }
            String actual = byKey.get(key(condition.group(1)));
            // A key with no row, such as Nickname on an unnamed Pokémon, fails the whole rule.
            if (actual == null || !compare(actual, condition.group(2), condition.group(3).trim())) return false;
        }
        return true;
    }

    private static boolean compare(String actual, String operator, String expected) {
        // When both sides parse as numbers they compare numerically, so "31" > "30.5" holds even
        // though it would fail as text.
        Double left = number(actual), right = number(expected);
        if (left != null && right != null) {
            int order = Double.compare(left, right);
            return switch (operator) {
                case "=" -> order == 0;
                case "!=" -> order != 0;
                case ">" -> order > 0;
                case "<" -> order < 0;
                case ">=" -> order >= 0;
                default -> order <= 0;
            };
        }
        // Text compares without case, and yes/no equal true/false.
        boolean same = actual.equalsIgnoreCase(expected) || truth(actual) != null && truth(actual).equals(truth(expected));
        // Text supports only = and !=; <, >, <= and >= on non-numeric values always give false.
        return operator.equals("=") ? same : operator.equals("!=") && !same;
    }

    private static Double number(String value) {
        try { return Double.parseDouble(value); }
        catch (NumberFormatException notNumber) { return null; }
    }

    private static Boolean truth(String value) {
        String text = value.toLowerCase(Locale.ROOT);
        // Returns null for any other word, so only yes/no/true/false take part in the boolean
        // equality.
        return text.equals("yes") || text.equals("true") ? Boolean.TRUE : text.equals("no") || text.equals("false") ? Boolean.FALSE : null;
    }

    /**
     * The same normalization is applied to row names and to rule keys.
     */
    private static String key(String key) { return key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    private static void put(Map<String, String> fields, String key, Object value) {
        // Null or blank values add no row.
        if (value != null && !value.toString().isBlank()) fields.put(key, clean(value.toString()));
    }

    private static String yesNo(boolean value) { return value ? "Yes" : "No"; }

    private static String words(String name) {
        // For example, "ABC_DEF" becomes "Abc def": only the first letter is capitalised.
        String text = name.toLowerCase(Locale.ROOT).replace('_', ' ');
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** Line breaks and " | " are rewritten so one value cannot split into extra rows. */
    private static String clean(String value) { return value.replace('\n', ' ').replace('\r', ' ').replace(" | ", " / ").trim(); }

    /**
     * The cut counts Java chars, so it may fall between the two halves of a surrogate pair.
     */
    private static String limit(String value, int max) { return value.length() <= max ? value : value.substring(0, max); }
}

/*
 * Reduces a listing's "Key=Value | Key=Value" details text to the fields a menu should show, with
 * separate settings for items, Pokemon and eggs. filterListing passes credit listings through
 * unchanged and sends the rest to filter. filter parses the text into an ordered map, picks a
 * DisplayGroup (items by kind, otherwise eggs when the Egg value is yes/true, otherwise Pokemon),
 * and that group emits the fields of its main-menu or product-page view. Per-field toggles and
 * custom labels are keyed by slug, and the same built-in lists supply both the load defaults and
 * the YAML text from defaultFile.
 */
package dev.frogs.stellargts.config;

import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.listing.TradeType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class GtsDisplayConfig {
    /**
     * Every item key that gets a per-field toggle; it is also the default product-page order for
     * items.
     */
    private static final List<String> ITEM_FIELDS = List.of(
        "TCG Collectible",
        "TCG Charts",
        "TCG Inspect",
        "TCG Kind",
        "TCG Set",
        "TCG Rarity",
        "TCG Printing",
        "TCG certificate",
        "TCG company name",
        "TCG grade label",
        "Quantity",
        "Lot price",
        "Unit asking price",
        "Contents",
        "Market guide",
        "Summary",
        "Display Name",
        "Item ID",
        "Namespace",
        "Path",
        "Count",
        "Max Stack Size",
        "Rarity",
        "Damageable", "Damage", "Max Damage", "Durability", "Custom Name", "Components");
    private static final List<String> POKEMON_FIELDS = List.of(
        "Summary", "Species", "Dex", "Generation", "Form", "Form Name", "Default Form", "Previous Form", "Mega Form",
        "Display Name", "Nickname", "Level", "Types", "Ball", "Gender", "Nature", "Base Nature", "Mint Nature", "Ability", "Ability Slot", "Hidden Ability",
        "Growth", "Size", "Render Scale", "Palette", "Palette Name", "Default Palette", "Sprite", "Shiny", "Jump Palette", "Aura", "Aura IDs", "Aura Display", "Aura Color",
        "Anomaly", "Anomaly Status", "Anomaly Genome", "Anomaly Source", "Anomaly Origin Species", "Anomaly Origin Form", "Anomaly Origin Palette",
        "Anomaly Target Species", "Anomaly Target Form", "Anomaly Target Palette", "Anomaly Outcomes", "Anomaly Aura", "Anomaly Created", "Anomaly Cured",
        "Egg", "Egg Steps", "Egg Cycles",
        "Health", "Health Percent", "Fainted", "Can Battle", "Friendship", "Experience", "XP To Next", "XP Progress", "Can Level",
        "Dynamax State", "Dynamax", "Dynamax Level", "Gigantamax", "Gigantamax Factor", "Can Gigantamax",
        "Legendary", "Mythical", "Ultra Beast", "Paradox", "Mega", "Boss", "Unbreedable", "Untradeable", "Uncatchable", "Unbattleable", "No Drops",
        "Held Item", "Owner", "Owner UUID", "Original Trainer", "Original Trainer UUID", "Pokemon UUID",
        "Ribbons", "Displayed Ribbon", "Flags", "Persistent Data", "Storage Position",
        "Form Tags", "Regional Tag", "Regional Form", "Alolan Form", "Galarian Form", "Hisuian Form", "Paldean Form", "Temporary Form",
        "Catch Rate", "Form Egg Cycles", "Weight", "Dimensions", "Male Percentage", "Genderless Form", "Female Only Form", "Male Only Form", "Experience Group",
        "Egg Groups", "Default Base Form", "Has Mega Form", "Is Mega Form", "Has GMax Form", "Is GMax Form",
        "Level-Up Move Count", "TM/TR/HM Move Count", "Tutor Move Count", "Egg Move Count",
        "Base HP", "Base Attack", "Base Defense", "Base Sp. Atk", "Base Sp. Def", "Base Speed",
        "Yield HP", "Yield Attack", "Yield Defense", "Yield Sp. Atk", "Yield Sp. Def", "Yield Speed", "EV Yield Total",
        "IV HP", "IV Attack", "IV Defense", "IV Sp. Atk", "IV Sp. Def", "IV Speed", "IV Total",
        "EV HP", "EV Attack", "EV Defense", "EV Sp. Atk", "EV Sp. Def", "EV Speed", "EV Total",
        "Stat HP", "Stat Attack", "Stat Defense",
        "Stat Sp. Atk", "Stat Sp. Def", "Stat Speed",
        "Move 1", "Move 2", "Move 3", "Move 4");
    /**
     * Eggs use this one list as toggles, main-menu fields and product-page fields alike.
     */
    private static final List<String> EGG_FIELDS = List.of(
        "Species", "Dex", "Generation", "Form",
        "Egg", "Egg Steps", "Egg Cycles", "Egg Groups");
    /**
     * Compact main-menu card fields for items, kept in the order they are emitted.
     */
    private static final List<String> ITEM_MAIN_FIELDS = List.of(
        "TCG Collectible",
        "TCG Charts",
        "TCG Inspect",
        "TCG Kind",
        "TCG Set",
        "TCG Rarity",
        "TCG Printing",
        "TCG certificate",
        "TCG company name",
        "TCG grade label",
        "Quantity",
        "Lot price",
        "Unit asking price",
        "Contents",
        "Market guide",
        "Summary",
        "Display Name",
        "Count",
        "Item ID",
        "Rarity",
        "Damageable",
        "Durability");
    /**
     * Compact main-menu card fields for Pokemon that are not eggs.
     */
    private static final List<String> POKEMON_MAIN_FIELDS = List.of("Summary", "Level", "Types", "Nature", "Ability", "Form", "Palette", "Aura", "Aura IDs", "Anomaly Status", "Anomaly Genome", "IV Total", "EV Total");

    public boolean enabled = true;
    public DisplayGroup items = DisplayGroup.defaults("items", ITEM_FIELDS, ITEM_MAIN_FIELDS, ITEM_FIELDS, true);
    public DisplayGroup pokemon = DisplayGroup.defaults("pokemon", POKEMON_FIELDS, POKEMON_MAIN_FIELDS, POKEMON_FIELDS, true);
    /**
     * Eggs pass false for extra fields, so any detail key outside EGG_FIELDS falls back to
     * disabled in fieldEnabled.
     */
    public DisplayGroup eggs = DisplayGroup.defaults("eggs", EGG_FIELDS, EGG_FIELDS, EGG_FIELDS, false);

    public static GtsDisplayConfig defaults() {
        return new GtsDisplayConfig();
    }

    /**
     * Each group is read under its own top-level path; absent YAML keys fall back to the same
     * lists and flags that defaults() uses.
     */
    public static GtsDisplayConfig load(SimpleYaml yaml) {
        GtsDisplayConfig config = defaults();
        config.enabled = yaml.bool("enabled", true);
        config.items = DisplayGroup.load(yaml, "items", ITEM_FIELDS, ITEM_MAIN_FIELDS, ITEM_FIELDS, true);
        config.pokemon = DisplayGroup.load(yaml, "pokemon", POKEMON_FIELDS, POKEMON_MAIN_FIELDS, POKEMON_FIELDS, true);
        config.eggs = DisplayGroup.load(yaml, "eggs", EGG_FIELDS, EGG_FIELDS, EGG_FIELDS, false);
        return config;
    }

    /**
     * Credit listings skip both the enabled flag and all filtering, with null turned into an empty
     * string; every other non-ITEM type is filtered as POKEMON.
     */
    public String filterListing(TradeListing listing, String details, boolean mainMenu) {
        TradeType type = listing.type();
        if (type == TradeType.CREDIT) {
            return details == null ? "" : details;
        }
        return filter(type == TradeType.ITEM ? "ITEM" : "POKEMON", details, mainMenu);
    }

    /**
     * Returns an empty string when the whole config is disabled or when parsing finds no parts.
     */
    public String filter(String kind, String details, boolean mainMenu) {
        if (!enabled) {
            return "";
        }
        Map<String, String> map = parse(details);
        if (map.isEmpty()) {
            return "";
        }
        return group(kind, map).filter(map, mainMenu);
    }

    private DisplayGroup group(String kind, Map<String, String> details) {
        if ("ITEM".equalsIgnoreCase(kind)) {
            return items;
        }
        // Only non-item kinds are tested for eggs, so an item whose details contain Egg=yes still
        // uses the items group.
        if (isEgg(details)) {
            return eggs;
        }
        return pokemon;
    }

    /**
     * Looks up the exact key "Egg" with no normalisation, so "egg=yes" in the details does not
     * select the eggs group.
     */
    private static boolean isEgg(Map<String, String> details) {
        String egg = details.getOrDefault("Egg", "");
        return "yes".equalsIgnoreCase(egg) || "true".equalsIgnoreCase(egg);
    }

    // Splits "Key=Value | Key=Value" details; the first part without a key becomes the summary.
    private static Map<String, String> parse(String details) {
        Map<String, String> map = new LinkedHashMap<>();
        if (details == null || details.isBlank()) {
            return map;
        }
        // Splits only on a pipe with one space on each side, so "a|b" stays a single part.
        for (String raw : details.split(" \\| ")) {
            String part = raw.trim();
            if (part.isBlank()) continue;
            int equals = part.indexOf('=');
            // The key and the value must both be non-empty: "=x" and "Level=" are treated as
            // summary text. Example: "Pikachu | Level=5 | Shiny" gives Summary=Pikachu and
            // Level=5; "Shiny" is dropped because Summary is already set. A repeated key keeps its
            // last value.
            if (equals > 0 && equals < part.length() - 1) {
                map.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
            } else {
                map.putIfAbsent("Summary", part);
            }
        }
        return map;
    }

    /**
     * Builds the YAML text from the same lists used in code, so the written file matches the
     * built-in defaults. Every text block and every generated line ends with a newline, so the
     * pieces join cleanly. View lists are indented six spaces under fields:, and toggles four
     * spaces under the group-level fields:.
     */
    public static String defaultFile() {
        return """
                # StellarGTS - display config
                # This file controls which fields are sent to menus.
                # Each group has separate fields for compact main-menu cards and full product pages.
                # Disable a whole group/view with enabled: false, or disable one field under fields.
                enabled: true

                items:
                  enabled: true
                  extra-fields-enabled: true
                  main-menu:
                    enabled: true
                    fields:
                """ + yamlList(ITEM_MAIN_FIELDS, 6) + """
                  product-page:
                    enabled: true
                    fields:
                """ + yamlList(ITEM_FIELDS, 6) + """
                  fields:
                """ + yamlToggles(ITEM_FIELDS, 4) + """

                pokemon:
                  enabled: true
                  extra-fields-enabled: true
                  main-menu:
                    enabled: true
                    fields:
                """ + yamlList(POKEMON_MAIN_FIELDS, 6) + """
                  product-page:
                    enabled: true
                    fields:
                """ + yamlList(POKEMON_FIELDS, 6) + """
                  fields:
                """ + yamlToggles(POKEMON_FIELDS, 4) + """

                eggs:
                  enabled: true
                  # Eggs intentionally default to only the identity/incubation fields below.
                  extra-fields-enabled: false
                  main-menu:
                    enabled: true
                    fields:
                """ + yamlList(EGG_FIELDS, 6) + """
                  product-page:
                    enabled: true
                    fields:
                """ + yamlList(EGG_FIELDS, 6) + """
                  fields:
                """ + yamlToggles(EGG_FIELDS, 4);
    }

    private static String yamlList(List<String> fields, int spaces) {
        String indent = " ".repeat(spaces);
        StringBuilder out = new StringBuilder();
        for (String field : fields) out.append(indent).append("- ").append(field).append('\n');
        return out.toString();
    }

    /**
     * Writes one slug key per field, e.g. "Max Stack Size" becomes "max-stack-size: true", which
     * is the key DisplayGroup.load later reads.
     */
    private static String yamlToggles(List<String> fields, int spaces) {
        String indent = " ".repeat(spaces);
        StringBuilder out = new StringBuilder();
        for (String field : fields) out.append(indent).append(slug(field)).append(": true\n");
        return out.toString();
    }

    /**
     * Holds one group's settings: the group switch, two views, per-field toggles keyed by slug,
     * and custom labels keyed by slug.
     */
    public static final class DisplayGroup {
        private final boolean enabled;
        private final boolean extraFieldsEnabled;
        private final DisplayView mainMenu;
        private final DisplayView productPage;
        private final Map<String, Boolean> fields;
        private final Map<String, String> names;

        private DisplayGroup(boolean enabled, boolean extraFieldsEnabled, DisplayView mainMenu, DisplayView productPage, Map<String, Boolean> fields, Map<String, String> names) {
            this.enabled = enabled;
            this.extraFieldsEnabled = extraFieldsEnabled;
            this.mainMenu = mainMenu;
            this.productPage = productPage;
            this.fields = fields;
            this.names = names;
        }

        /**
         * Turns on every listed field and sets no custom labels.
         */
        static DisplayGroup defaults(String path, List<String> fieldDefaults, List<String> mainFields, List<String> productFields, boolean extraFieldsEnabled) {
            Map<String, Boolean> toggles = new LinkedHashMap<>();
            for (String field : fieldDefaults) toggles.put(slug(field), true);
            return new DisplayGroup(true, extraFieldsEnabled, new DisplayView(true, List.copyOf(mainFields)), new DisplayView(true, List.copyOf(productFields)), toggles, Map.of());
        }

        /**
         * Reads a value only for fields in fieldDefaults; any other detail key is later decided by
         * extraFieldsEnabled. Example: "items.fields.rarity: Tier" enables Rarity and labels it
         * "Tier".
         */
        static DisplayGroup load(SimpleYaml yaml, String path, List<String> fieldDefaults, List<String> mainFields, List<String> productFields, boolean extraFieldsEnabled) {
            Map<String, Boolean> toggles = new LinkedHashMap<>();
            Map<String, String> names = new LinkedHashMap<>();
            for (String field : fieldDefaults) {
                String key = slug(field);
                String fullPath = path + ".fields." + key;
                // Read as a string first so that true/false can be told apart from a label; when
                // the entry is missing, the "true" default enables the field.
                String value = yaml.string(fullPath, "true");
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    toggles.put(key, yaml.bool(fullPath, true));
                } else {
                    // Any non-boolean value enables the field and is used as its display label.
                    toggles.put(key, true);
                    names.put(key, value);
                }
            }
            return new DisplayGroup(
                yaml.bool(path + ".enabled", true),
                yaml.bool(path + ".extra-fields-enabled", extraFieldsEnabled),
                DisplayView.load(yaml, path + ".main-menu", mainFields),
                DisplayView.load(yaml, path + ".product-page", productFields),
                toggles,
                names
            );
        }

        /**
         * Emits the view's fields in configured order first. On the product page with extras on,
         * it then emits the remaining detail keys in parse order. The emitted set stops a key from
         * appearing twice. Example: view [Level], details {Summary, Level}: the main menu gives
         * "Level=5", and the product page with extras gives "Level=5 | Summary=Pikachu".
         */
        String filter(Map<String, String> details, boolean mainMenuDetails) {
            if (!enabled) return "";
            DisplayView view = mainMenuDetails ? mainMenu : productPage;
            if (!view.enabled) return "";
            Set<String> emitted = new LinkedHashSet<>();
            List<String> parts = new ArrayList<>();
            for (String field : view.fields) append(parts, emitted, details, field);
            if (!mainMenuDetails && extraFieldsEnabled) {
                for (String key : details.keySet()) append(parts, emitted, details, key);
            }
            return String.join(" | ", parts);
        }

        /**
         * Resolves the configured field name to the actual detail key by normalised match. It
         * skips keys that are disabled, already emitted, or have a blank value. A blank value is
         * not marked as emitted.
         */
        private void append(List<String> parts, Set<String> emitted, Map<String, String> details, String field) {
            String key = findKey(details, field);
            if (key == null || emitted.contains(normalize(key)) || !fieldEnabled(key)) return;
            String value = details.get(key);
            if (value != null && !value.isBlank()) {
                emitted.add(normalize(key));
                String customName = names.get(slug(key));
                if (customName != null && !customName.isBlank()) {
                    // Custom labels are written as "key::label=value", keeping the original key
                    // before the label.
                    parts.add(key + "::" + customName + "=" + value);
                } else {
                    parts.add(key + "=" + value);
                }
            }
        }

        /**
         * Keys with no toggle of their own follow extraFieldsEnabled.
         */
        private boolean fieldEnabled(String key) {
            return fields.getOrDefault(slug(key), extraFieldsEnabled);
        }

        /**
         * Returns the first detail key, in insertion order, whose normalised form matches, so
         * "IV_Total" in the details matches the configured "IV Total".
         */
        private static String findKey(Map<String, String> details, String wanted) {
            String normalized = normalize(wanted);
            for (String key : details.keySet()) {
                if (normalize(key).equals(normalized)) return key;
            }
            return null;
        }
    }

    /**
     * A view's field list comes from YAML when present and otherwise from the built-in defaults
     * passed in.
     */
    private record DisplayView(boolean enabled, List<String> fields) {
        static DisplayView load(SimpleYaml yaml, String path, List<String> defaults) {
            return new DisplayView(yaml.bool(path + ".enabled", true), yaml.list(path + ".fields", defaults));
        }
    }

    /**
     * Example: "Base Sp. Atk" normalises to "base sp. atk" and becomes the slug "base-sp.-atk".
     */
    private static String slug(String field) {
        return normalize(field).replace(' ', '-');
    }

    /**
     * Trims, lowercases, and turns underscores and dashes into spaces, so "Egg_Steps", "egg-steps"
     * and "Egg Steps" compare equal; null becomes "".
     */
    private static String normalize(String text) {
        return text == null ? "" : text.trim().replace('_', ' ').replace('-', ' ').toLowerCase(Locale.ROOT);
    }
}

/*
 * Builds one pretty-printed webhook JSON document from two switch tables. The event picks the
 * embed colour, the description and its own fields. The listing type picks the fields that come
 * first. A fixed Listing field always closes the list. Everything but the colour, the enabled flag
 * and the inline flags stays %placeholder% text. An unknown event or type throws
 * IllegalArgumentException.
 */
package dev.frogs.stellargts.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The default Discord-style webhook documents, one per event and listing type. Each is the shared
 * embed frame plus event and type fields; WebhookService fills the %placeholders% and drops
 * fields and URLs that render blank.
 */
public final class WebhookDefaults {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private WebhookDefaults() {}

    /**
     * For example, ("publisher", "item") yields fields Item, Item ID, Expires and Listing in that
     * order, and "publisher" sets colour 3598591.
     */
    public static String template(String event, String type) {
        // Colour, description, then name/value pairs of the event's own fields.
        String[] eventFields = switch (event) {
            case "publisher" -> new String[]{"3598591", "**%seller_md%** listed **%title_md%** for **%price_md%**.", "Expires", "%expires_at_relative%"};
            case "purchaser" -> new String[]{"5763719", "**%buyer_md%** bought **%title_md%** from **%seller_md%** for **%price_md%**.", "Seller payout", "%seller_payout_md%", "Tax", "%tax_amount_md%"};
            case "remover" -> new String[]{"15548997", "**%remover_md%** removed **%title_md%** listed by **%seller_md%**.", "Price", "%price_md%"};
            case "expired" -> new String[]{"16705372", "**%title_md%** listed by **%seller_md%** expired.", "Outcome", "%expiry_action_md%", "Asset returned", "%asset_returned%"};
            default -> throw new IllegalArgumentException("Unknown webhook event " + event);
        };
        String[] typeFields = switch (type) {
            case "item" -> new String[]{"Item", "%item_count%x %title_md%", "Item ID", "`%item_id%`"};
            case "pokemon" -> new String[]{"Pokemon", "%pokemon_identity_md%", "Traits", "%pokemon_traits_md%", "IVs", "%pokemon_ivs_md%", "Moves", "%pokemon_moves_md%"};
            case "credit" -> new String[]{"Credit", "%title_md%", "Credit ID", "`%asset_id%`"};
            default -> throw new IllegalArgumentException("Unknown webhook type " + type);
        };
        JsonArray fields = new JsonArray();
        // The arrays hold name/value pairs, so their length must be even. Pokemon rows are written
        // with inline false and item or credit rows with inline true.
        for (int i = 0; i < typeFields.length; i += 2) fields.add(field(typeFields[i], typeFields[i + 1], !type.equals("pokemon")));
        // The loop starts at 2 to skip the colour and description. For "purchaser" (six entries)
        // it adds Seller payout at i=2 and Tax at i=4.
        for (int i = 2; i < eventFields.length; i += 2) fields.add(field(eventFields[i], eventFields[i + 1], true));
        fields.add(field("Listing", "`%listing_id%`", true));
        JsonObject embed = new JsonObject();
        embed.addProperty("title", "%event_label%: %title%");
        embed.addProperty("url", "%market_url%");
        embed.addProperty("description", eventFields[1]);
        // The colour is kept as decimal text in the table and parsed here, so the JSON carries a
        // number rather than a string.
        embed.addProperty("color", Integer.parseInt(eventFields[0]));
        embed.add("thumbnail", object("url", "%sprite_url%"));
        embed.add("fields", fields);
        JsonObject footer = object("text", "%server_name% | %type_title% listing");
        footer.addProperty("icon_url", "%server_icon_url%");
        embed.add("footer", footer);
        embed.addProperty("timestamp", "%now_iso%");
        JsonObject meta = new JsonObject();
        meta.addProperty("enabled", true);
        // The marker sends to webhooks.default-url in config.yml unless replaced by a URL here.
        meta.addProperty("url", "USE-CONFIG-DEFAULT");
        JsonObject root = new JsonObject();
        root.add("_meta", meta);
        root.addProperty("username", "%server_name%");
        root.addProperty("avatar_url", "%server_icon_url%");
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        root.add("embeds", embeds);
        // The trailing newline ends the written file with a line break.
        return GSON.toJson(root) + "\n";
    }

    private static JsonObject field(String name, String value, boolean inline) {
        JsonObject field = object("name", name);
        field.addProperty("value", value);
        field.addProperty("inline", inline);
        return field;
    }

    private static JsonObject object(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }
}

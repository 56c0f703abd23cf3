// Stand-in for Minecraft's Component: not part of the mod.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;

/** Text: literal contents, a style and sibling components. */
public interface Component {
    Style getStyle();
    List<Component> getSiblings();
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text); }
    static MutableComponent empty() { return new MutableComponent(""); }

    /** The JSON text format: a plain string, or {"text":..., style keys, "extra":[...]}. */
    class Serializer {
        private static final String[] FLAGS = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};

        /**
         * The registries argument is ignored here. Only literal text, colour, the five flags and
         * siblings are written, while Minecraft's serializer also covers other contents and style
         * keys such as click and hover events.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) { return write(component).toString(); }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : read(element);
        }

        private static JsonElement write(Component c) {
            String text = ((MutableComponent) c).text;
            Style s = c.getStyle();
            if (s.isEmpty() && c.getSiblings().isEmpty()) return new JsonPrimitive(text);
            JsonObject o = new JsonObject();
            o.addProperty("text", text);
            if (s.color != null) o.addProperty("color", s.color.serialize());
            Boolean[] flags = {s.bold, s.italic, s.underlined, s.strikethrough, s.obfuscated};
            for (int i = 0; i < flags.length; i++) if (flags[i] != null) o.addProperty(FLAGS[i], flags[i]);
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                c.getSiblings().forEach(sibling -> extra.add(write(sibling)));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent read(JsonElement e) {
            if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
            if (e.isJsonArray() && !e.getAsJsonArray().isEmpty()) {
                List<JsonElement> parts = new ArrayList<>(e.getAsJsonArray().asList());
                MutableComponent first = read(parts.remove(0));
                parts.forEach(p -> first.append(read(p)));
                return first;
            }
            if (!e.isJsonObject()) throw new JsonParseException("Not a text component: " + e);
            JsonObject o = e.getAsJsonObject();
            // An object without a text key reads as empty text here; Minecraft's codec also reads
            // translate, score, selector, keybind and nbt contents.
            MutableComponent c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
            Boolean[] f = new Boolean[FLAGS.length];
            for (int i = 0; i < f.length; i++) f[i] = o.has(FLAGS[i]) ? o.get(FLAGS[i]).getAsBoolean() : null;
            TextColor color = o.has("color") ? TextColor.parseColor(o.get("color").getAsString()).result().orElse(null) : null;
            c.setStyle(new Style(color, f[0], f[1], f[2], f[3], f[4]));
            if (o.has("extra")) o.getAsJsonArray("extra").forEach(p -> c.append(read(p)));
            return c;
        }
    }
}

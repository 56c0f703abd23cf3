// Stand-in for Minecraft's NBT Tag: not part of the mod.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public interface Tag {
    /**
     * The game also defines ids for byte arrays, lists and long arrays (7, 9 and 12), which this
     * stub leaves out.
     */
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_STRING = 8, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11;
    int TAG_ANY_NUMERIC = 99;

    /**
     * The game's Tag also declares writing to a data stream, a string form, a visitor hook and a
     * size in bytes; this stub keeps only the id and copy.
     */
    byte getId();
    Tag copy();
}

/** The number, string and int-array tags (the real game has one class per type; lists and other arrays are left out). */
final class ValueTag implements Tag {
    private static final Pattern SIMPLE = Pattern.compile("[A-Za-z0-9._+-]+");
    final byte id;
    final Object value;

    ValueTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    static ValueTag number(byte id, Number n) {
        return new ValueTag(id, switch (id) {
            case TAG_BYTE -> n.byteValue();
            case TAG_SHORT -> n.shortValue();
            case TAG_INT -> n.intValue();
            case TAG_LONG -> n.longValue();
            case TAG_FLOAT -> n.floatValue();
            default -> n.doubleValue();
        });
    }

    @Override public byte getId() { return id; }
    @Override public Tag copy() {
        return new ValueTag(id, value instanceof int[] i ? i.clone() : value);
    }
    @Override public boolean equals(Object o) { return o instanceof ValueTag t && t.id == id && Objects.deepEquals(t.value, value); }
    @Override public int hashCode() { return Arrays.deepHashCode(new Object[] {value}); }

    @Override public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            case TAG_STRING -> quoteAndEscape((String) value);
            case TAG_INT_ARRAY -> Arrays.stream((int[]) value).mapToObj(String::valueOf).collect(Collectors.joining(",", "[I;", "]"));
            default -> String.valueOf(value);
        };
    }

    static String key(String key) { return SIMPLE.matcher(key).matches() ? key : quoteAndEscape(key); }

    static String quoteAndEscape(String text) {
        StringBuilder out = new StringBuilder(" ");
        char quote = 0;
        for (char c : text.toCharArray()) {
            if (c == '\\') out.append('\\');
            else if (c == '"' || c == '\'') {
                if (quote == 0) quote = c == '"' ? '\'' : '"';
                if (quote == c) out.append('\\');
            }
            out.append(c);
        }
        if (quote == 0) quote = '"';
        out.setCharAt(0, quote);
        return out.append(quote).toString();
    }
}

// Stand-in for Minecraft's TagParser (SNBT reader): not part of the mod.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Reads the SNBT that CompoundTag.toString writes, with the real parser's type suffixes and errors. */
public class TagParser {
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private final String text;
    private int cursor;

    private TagParser(String text) { this.text = text; }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readStruct();
        parser.skip();
        if (parser.cursor < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        String context = text.substring(Math.max(0, cursor - 10), Math.min(text.length(), cursor));
        return new SimpleCommandExceptionType(new LiteralMessage(message + " at position " + cursor + ": ..." + context + "<--[HERE]")).create();
    }

    private void skip() { while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) cursor++; }
    private char peek(int offset) { return cursor + offset < text.length() ? text.charAt(cursor + offset) : 0; }

    private void expect(char c) throws CommandSyntaxException {
        skip();
        if (peek(0) != c) throw error("Expected '" + c + "'");
        cursor++;
    }

    private boolean comma() {
        skip();
        if (peek(0) != ',') return false;
        cursor++;
        skip();
        return true;
    }

    private CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skip();
        while (peek(0) != '}') {
            int start = cursor;
            String key = readString();
            if (key.isEmpty() && cursor == start) throw error("Expected key");
            expect(':');
            tag.put(key, readValue());
            if (!comma()) break;
            if (peek(0) == 0) throw error("Expected key");
        }
        expect('}');
        return tag;
    }

    private Tag readValue() throws CommandSyntaxException {
        skip();
        char c = peek(0);
        if (c == '{') return readStruct();
        if (c == '[') return readIntArray();
        if (c == '"' || c == '\'') return new ValueTag(Tag.TAG_STRING, readString());
        String word = readString();
        if (word.isEmpty()) throw error("Expected value");
        return type(word);
    }

    /** Only int arrays, [I;1,2]; this stand-in has no list tag. */
    private Tag readIntArray() throws CommandSyntaxException {
        if (peek(1) != 'I' || peek(2) != ';') throw error("Expected an int array");
        cursor += 3;
        skip();
        List<Integer> values = new ArrayList<>();
        while (peek(0) != ']') {
            Tag value = readValue();
            // The game's message names both tag types by their readable names, for example an int
            // array tag. This stub gives only the number id of the element's type.
            if (value.getId() != Tag.TAG_INT) throw error("Can't insert " + value.getId() + " into I array");
            values.add((Integer) ((ValueTag) value).value);
            if (!comma()) break;
            if (peek(0) == 0) throw error("Expected value");
        }
        expect(']');
        return new ValueTag(Tag.TAG_INT_ARRAY, values.stream().mapToInt(Integer::intValue).toArray());
    }

    /** A quoted string with \ escapes, or an unquoted run of [0-9A-Za-z_.+-]. */
    private String readString() throws CommandSyntaxException {
        skip();
        char quote = peek(0);
        StringBuilder out = new StringBuilder();
        if (quote != '"' && quote != '\'') {
            while (cursor < text.length() && (Character.isLetterOrDigit(peek(0)) && peek(0) < 128 || "_-.+".indexOf(peek(0)) >= 0)) out.append(text.charAt(cursor++));
            return out.toString();
        }
        cursor++;
        while (cursor < text.length()) {
            char c = text.charAt(cursor++);
            if (c == quote) return out.toString();
            if (c == '\\') {
                char next = peek(0);
                // A backslash that ends the text reaches here with next as 0 and fails as an
                // invalid escape. Brigadier's reader reports an unclosed quoted string for that
                // case.
                if (next != quote && next != '\\') throw error("Invalid escape sequence '" + next + "' in quoted string");
                cursor++;
                c = next;
            }
            out.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private static Tag type(String word) {
        String body = word.substring(0, word.length() - 1);
        char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
        try {
            if (INT.matcher(body).matches() && "bsl".indexOf(suffix) >= 0)
                return suffix == 'b' ? new ValueTag(Tag.TAG_BYTE, Byte.parseByte(body)) : suffix == 's' ? new ValueTag(Tag.TAG_SHORT, Short.parseShort(body)) : new ValueTag(Tag.TAG_LONG, Long.parseLong(body));
            if (DECIMAL.matcher(body).matches() && (suffix == 'f' || suffix == 'd'))
                return suffix == 'f' ? new ValueTag(Tag.TAG_FLOAT, Float.parseFloat(body)) : new ValueTag(Tag.TAG_DOUBLE, Double.parseDouble(body));
            if (INT.matcher(word).matches()) return new ValueTag(Tag.TAG_INT, Integer.parseInt(word));
            if (DOUBLE_NO_SUFFIX.matcher(word).matches()) return new ValueTag(Tag.TAG_DOUBLE, Double.parseDouble(word));
        } catch (NumberFormatException ignored) {
            // Out of range: kept as a string, like the real parser.
        }
        String lower = word.toLowerCase(Locale.ROOT);
        return lower.equals("true") || lower.equals("false") ? new ValueTag(Tag.TAG_BYTE, (byte) (lower.equals("true") ? 1 : 0)) : new ValueTag(Tag.TAG_STRING, word);
    }
}

// Stand-in for Mojang's Brigadier StringReader: not part of the mod.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A cursor over the command line that argument types read from. */
public class StringReader {
    static final SimpleCommandExceptionType EXPECTED_INT = simple("Expected integer"), EXPECTED_DOUBLE = simple("Expected double"),
            EXPECTED_START_QUOTE = simple("Expected quote to start a string"), UNCLOSED_QUOTE = simple("Unclosed quoted string");
    static final DynamicCommandExceptionType INVALID_INT = dynamic("Invalid integer '%s'"), INVALID_DOUBLE = dynamic("Invalid double '%s'"),
            INVALID_ESCAPE = dynamic("Invalid escape sequence '%s' in quoted string");
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    private static SimpleCommandExceptionType simple(String text) { return new SimpleCommandExceptionType(new LiteralMessage(text)); }
    private static DynamicCommandExceptionType dynamic(String format) { return new DynamicCommandExceptionType(value -> new LiteralMessage(format.formatted(value))); }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readNumber() {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        if (number.isEmpty()) throw EXPECTED_INT.createWithContext(this);
        try { return Integer.parseInt(number); }
        catch (NumberFormatException e) { cursor = start; throw INVALID_INT.createWithContext(this, number); }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        if (number.isEmpty()) throw EXPECTED_DOUBLE.createWithContext(this);
        try { return Double.parseDouble(number); }
        catch (NumberFormatException e) { cursor = start; throw INVALID_DOUBLE.createWithContext(this, number); }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    /** A string in double or single quotes; a backslash escapes the quote or itself. */
    public String readQuotedString() throws CommandSyntaxException {
        // With nothing left to read, this stub throws the expected-quote error, while Brigadier's
        // StringReader returns an empty string.
        if (!canRead() || (peek() != '"' && peek() != '\'')) throw EXPECTED_START_QUOTE.createWithContext(this);
        char quote = read();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == '\\' && canRead()) {
                char escaped = read();
                if (escaped != quote && escaped != '\\') { cursor--; throw INVALID_ESCAPE.createWithContext(this, String.valueOf(escaped)); }
                out.append(escaped);
            } else if (c == quote) return out.toString();
            else out.append(c);
        }
        throw UNCLOSED_QUOTE.createWithContext(this);
    }

    public String readString() throws CommandSyntaxException {
        return canRead() && (peek() == '"' || peek() == '\'') ? readQuotedString() : readUnquotedString();
    }
}

// Stand-in for Mojang's Brigadier CommandSyntaxException: not part of the mod.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/**
 * A command that cannot be parsed or run. With an input, the message ends with where it went
 * wrong: "... at position 8: gts sell x<--[HERE]".
 */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) { this(type, message, null, -1); }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString());
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
    }


    /** Up to ten characters before the cursor, then the marker. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int end = Math.min(input.length(), cursor);
        return (end > 10 ? "..." : "") + input.substring(Math.max(0, end - 10), end) + "<--[HERE]";
    }
}

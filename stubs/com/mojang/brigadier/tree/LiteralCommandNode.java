// Stand-in for Mojang's Brigadier LiteralCommandNode: not part of the mod.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Predicate;

/** A fixed word such as "gts" or "sell". */
public class LiteralCommandNode<S> extends CommandNode<S> {
    /**
     * Brigadier's node also exposes this through getLiteral(); here only getName() returns it.
     */
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override public String getName() { return literal; }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int end = reader.getCursor() + literal.length();
        if (!reader.getString().startsWith(literal, reader.getCursor()) || end < reader.getString().length() && reader.getString().charAt(end) != ' ')
            throw new SimpleCommandExceptionType(new LiteralMessage("Expected literal " + literal)).createWithContext(reader);
        reader.setCursor(end);
        return null;
    }
}

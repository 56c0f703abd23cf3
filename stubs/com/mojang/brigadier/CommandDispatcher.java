// Stand-in for Mojang's Brigadier CommandDispatcher: not part of the mod.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the command tree and runs a line against it. Words are separated by one space. At each
 * node a literal child named by the next word is the only candidate; otherwise every argument
 * child is tried. Children whose requirement fails for the source are invisible.
 */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = error("Unknown or incomplete command, see below for error"),
            UNKNOWN_ARGUMENT = error("Incorrect argument for command"),
            SEPARATOR = error("Expected whitespace to end one argument, but found trailing data");
    private final RootCommandNode<S> root = new RootCommandNode<>();

    private record Parse<S>(int cursor, Command<S> command, Map<String, Object> arguments, List<CommandSyntaxException> errors) {}

    private static SimpleCommandExceptionType error(String text) { return new SimpleCommandExceptionType(new LiteralMessage(text)); }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Returns what the command returns; an unknown, incomplete or malformed line throws. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parse(root, reader, source, Map.of());
        if (parse.cursor() < input.length()) {
            if (parse.errors().size() == 1) throw parse.errors().getFirst();
            reader.setCursor(parse.cursor());
            throw (parse.cursor() == 0 ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        reader.setCursor(input.length());
        if (parse.command() == null) throw UNKNOWN_COMMAND.createWithContext(reader);
        return parse.command().run(new CommandContext<>(source, parse.arguments()));
    }

    /** The reading of the line below node that gets furthest, preferring one that ends on a command. */
    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        Parse<S> best = null;
        List<CommandSyntaxException> errors = new ArrayList<>();
        for (CommandNode<S> child : reader.canRead() ? candidates(node, reader.getRemaining()) : List.<CommandNode<S>>of()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> values = new LinkedHashMap<>(arguments);
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') throw SEPARATOR.createWithContext(reader);
                if (child instanceof ArgumentCommandNode) values.put(child.getName(), value);
            } catch (CommandSyntaxException exception) {
                errors.add(exception);
                continue;
            }
            if (reader.canRead()) reader.skip();
            Parse<S> found = parse(child, reader, source, values);
            if (best == null || found.cursor() > best.cursor() || found.cursor() == best.cursor() && best.command() == null) best = found;
        }
        reader.setCursor(start);
        return best != null ? best : new Parse<>(start, node.getCommand(), arguments, errors);
    }

    private static <S> List<CommandNode<S>> candidates(CommandNode<S> node, String remaining) {
        int space = remaining.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? remaining : remaining.substring(0, space));
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        return node.getChildren().stream().filter(child -> child instanceof ArgumentCommandNode).toList();
    }
}

// Stand-in for Mojang's Brigadier ArgumentType: not part of the mod.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one argument value from the command line. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}

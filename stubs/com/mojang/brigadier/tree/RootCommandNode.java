// Stand-in for Mojang's Brigadier RootCommandNode: not part of the mod.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

/** The unnamed root every registered command hangs from. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, source -> true); }

    @Override public String getName() { return ""; }
    @Override public Object parse(StringReader reader) { return null; }
}

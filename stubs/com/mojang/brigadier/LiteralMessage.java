// Stand-in for Mojang's Brigadier LiteralMessage: not part of the mod.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override public String toString() { return getString; }
}

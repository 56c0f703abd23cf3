// Stand-in for Mojang's Brigadier Suggestions: not part of the mod.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for the argument that starts at {@code start}. */
public record Suggestions(int start, List<String> list) {
}

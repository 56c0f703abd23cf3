// Stand-in for Mojang's Brigadier SuggestionsBuilder: not part of the mod.
package com.mojang.brigadier.suggestion;

import java.util.concurrent.CompletableFuture;

/** Collects completions for the text typed so far. The console host offers no completion, so it never makes one. */
public abstract class SuggestionsBuilder {
    public abstract String getRemainingLowerCase();

    public abstract SuggestionsBuilder suggest(String text);

    public abstract CompletableFuture<Suggestions> buildFuture();
}

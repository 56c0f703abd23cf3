// Stand-in for Pixelmon's Stats (a species form): not part of the mod.
package com.pixelmonmod.pixelmon.api.pokemon.species;

public final class Stats {
    private final String name;

    public Stats(String name) { this.name = name; }

    public String getName() { return name; }
}

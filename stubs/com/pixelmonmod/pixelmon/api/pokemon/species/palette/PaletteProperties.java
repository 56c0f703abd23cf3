// Stand-in for Pixelmon's PaletteProperties: not part of the mod.
package com.pixelmonmod.pixelmon.api.pokemon.species.palette;

public final class PaletteProperties {
    private final String name;

    public PaletteProperties(String name) { this.name = name; }

    public String getName() { return name; }
}

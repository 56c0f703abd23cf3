// Stand-in for Pixelmon's Gender: not part of the mod.
package com.pixelmonmod.pixelmon.api.pokemon.species.gender;

public enum Gender { MALE, FEMALE, NONE }

// Stand-in for Minecraft's RegistryAccess: not part of the mod.
package net.minecraft.core;

/** The stand-in registries are global; EMPTY is the one instance the server stand-ins hand out. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess.Frozen EMPTY = new Frozen() {};

    interface Frozen extends RegistryAccess {}
}

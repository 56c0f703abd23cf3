// Stand-in for Mojang authlib's GameProfile: not part of the mod.
package com.mojang.authlib;

import java.util.UUID;

/**
 * Unlike authlib's GameProfile, this stub keeps no property map, so it holds no skin or other
 * textures.
 */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) { this.id = id; this.name = name; }
    public UUID getId() { return id; }
    public String getName() { return name; }
    @Override public boolean equals(Object o) { return o instanceof GameProfile p && id.equals(p.id) && name.equals(p.name); }
    @Override public int hashCode() { return id.hashCode() * 31 + name.hashCode(); }
    @Override public String toString() { return "GameProfile[id=" + id + ", name=" + name + "]"; }
}

// Stand-in for NeoForge's PermissionType: not part of the mod.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionType<T>(Class<T> typeToken, String typeName) {}

// Stand-in for NeoForge's PermissionDynamicContext: not part of the mod.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionDynamicContext<T>(PermissionDynamicContextKey<T> getDynamic, T value) {}

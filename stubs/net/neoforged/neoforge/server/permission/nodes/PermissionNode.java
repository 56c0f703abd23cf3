// Stand-in for NeoForge's PermissionNode: not part of the mod.
package net.neoforged.neoforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PermissionNode<T> {
    private final String nodeName;
    private final PermissionType<T> type;
    private final PermissionResolver<T> defaultResolver;
    private Component readableName;
    private Component description;

    public PermissionNode(String modId, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver,
            PermissionDynamicContextKey<?>... dynamics) {
        this.nodeName = modId + "." + nodeName;
        this.type = type;
        this.defaultResolver = defaultResolver;
    }

    public String getNodeName() { return nodeName; }

    public PermissionType<T> getType() { return type; }

    public PermissionResolver<T> getDefaultResolver() { return defaultResolver; }

    public PermissionNode<T> setInformation(Component readableName, Component description) {
        this.readableName = readableName;
        this.description = description;
        return this;
    }

    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}

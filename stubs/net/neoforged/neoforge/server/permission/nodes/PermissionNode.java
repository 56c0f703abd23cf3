// Stand-in for NeoForge's PermissionNode: not part of the mod.
package net.neoforged.neoforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PermissionNode<T> {
    private final String nodeName;
    private final PermissionResolver<T> defaultResolver;

    public PermissionNode(String modId, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver,
            PermissionDynamicContextKey<?>... dynamics) {
        this.nodeName = modId + "." + nodeName;
        this.defaultResolver = defaultResolver;
    }

    public String getNodeName() { return nodeName; }

    public PermissionResolver<T> getDefaultResolver() { return defaultResolver; }

    /**
     * Ignores both arguments, unlike NeoForge's node, which stores its readable name and
     * description.
     */
    public PermissionNode<T> setInformation(Component readableName, Component description) { return this; }

    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}

// Stand-in for NeoForge's PermissionAPI (with its default handler): not part of the mod.
package net.neoforged.neoforge.server.permission;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static final Set<PermissionNode<?>> REGISTERED = ConcurrentHashMap.newKeySet();

    private PermissionAPI() {}

    /** The default handler: the node's own default resolver answers, for registered nodes only. */
    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!REGISTERED.contains(node))
            throw new IllegalStateException("Attempted to query unregistered permission node " + node.getNodeName());
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }

    /** Stub-only: the host registers the gathered nodes (PermissionGatherEvent.Nodes.getNodes()) after posting the event. */
    public static void initializePermissionAPI(Collection<PermissionNode<?>> nodes) {
        REGISTERED.clear();
        REGISTERED.addAll(nodes);
    }
}

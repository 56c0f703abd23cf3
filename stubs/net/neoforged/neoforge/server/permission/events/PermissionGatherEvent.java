// Stand-in for NeoForge's PermissionGatherEvent: not part of the mod.
package net.neoforged.neoforge.server.permission.events;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    /** Gathers the nodes of every mod; the host hands them to PermissionAPI once the event has run. */
    public static class Nodes extends PermissionGatherEvent {
        private final Map<String, PermissionNode<?>> nodes = new LinkedHashMap<>();

        public Collection<PermissionNode<?>> getNodes() { return List.copyOf(nodes.values()); }

        public void addNodes(Iterable<PermissionNode<?>> nodes) {
            for (PermissionNode<?> node : nodes) {
                if (this.nodes.putIfAbsent(node.getNodeName(), node) != null)
                    throw new IllegalArgumentException("Tried to register duplicate PermissionNode '" + node.getNodeName() + "'");
            }
        }
    }
}

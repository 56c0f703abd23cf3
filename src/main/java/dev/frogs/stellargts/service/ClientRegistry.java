package dev.frogs.stellargts.service;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Players whose client mod said hello on this connection. GtsServices keeps one for the life of
 * the server, so a reload does not drop connected clients back to the chest menus.
 */
public final class ClientRegistry {
    private final Set<UUID> players = ConcurrentHashMap.newKeySet();

    public void remember(UUID player) { players.add(player); }
    public void forget(UUID player) { players.remove(player); }
    public boolean hasClient(UUID player) { return players.contains(player); }
}

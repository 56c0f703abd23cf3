// Stand-in for Minecraft's PlayerList: not part of the mod.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import consolehost.Console;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** Joins a player: gives it a connection and remembers its profile. */
    public void placeNewPlayer(ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, player);
        server.getProfileCache().add(player.getGameProfile());
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
    }

    public void remove(ServerPlayer player) {
        save(player);
        player.disconnect();
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }
    public int getMaxPlayers() { return 20; }

    public void broadcastSystemMessage(Component message, boolean overlay) { Console.line("[broadcast] " + message.getString()); }

    /** Protected in vanilla; public here because the mod calls it. Players live in memory only, so there is nothing to write. */
    public void save(ServerPlayer player) { }

    public void op(GameProfile profile) { ops.put(profile.getId(), server.getOperatorUserPermissionLevel()); }
    /** Stub-only: the op level vanilla reads from the ops list entry. */
    public int opLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }
}

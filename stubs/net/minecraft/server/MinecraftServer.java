// Stand-in for Minecraft's MinecraftServer: not part of the mod.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import consolehost.Console;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.ReentrantBlockableEventLoop;
import net.minecraft.world.level.Level;

/** An offline-mode server whose thread is the one that built it. */
public class MinecraftServer extends ReentrantBlockableEventLoop<TickTask> implements CommandSource {
    private final Thread serverThread = Thread.currentThread();
    private final GameProfileCache profileCache;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final Commands commands = new Commands();
    private final Level overworld = new Level(this);
    private int tickCount;
    private volatile boolean stopped;

    public MinecraftServer(Path directory) {
        super("Server");
        profileCache = new GameProfileCache(directory.resolve("usercache.json"));
    }

    public int getTickCount() { return tickCount; }
    /** One server tick (players tick their open menus); the host posts the tick events and drains tasks after it. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        ++tickCount;
        playerList.getPlayers().forEach(ServerPlayer::tick);
    }
    public PlayerList getPlayerList() { return playerList; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    /**
     * Always the empty registries here; a running Minecraft server returns its loaded registries.
     */
    public RegistryAccess.Frozen registryAccess() { return RegistryAccess.EMPTY; }
    public Commands getCommands() { return commands; }
    public Level overworld() { return overworld; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, 4, "Server", this, null); }
    /**
     * Always false here; Minecraft returns the server's online-mode setting.
     */
    public boolean usesAuthentication() { return false; }
    public String getMotd() { return "A Minecraft Server"; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public int getMaxPlayers() { return playerList.getMaxPlayers(); }
    public int getProfilePermissions(GameProfile profile) { return playerList.opLevel(profile); }
    public int getOperatorUserPermissionLevel() { return 4; }
    @Override public void sendSystemMessage(Component message) { Console.line("[console] " + message.getString()); }
    public boolean isStopped() { return stopped; }
    /**
     * The wait flag is ignored and no thread is joined here; Minecraft's halt with true blocks
     * until the server thread ends.
     */
    public void halt(boolean wait) { stopped = true; }

    @Override protected TickTask wrapRunnable(Runnable runnable) { return new TickTask(tickCount, runnable); }
    @Override protected boolean shouldRun(TickTask task) { return true; }
    @Override protected Thread getRunningThread() { return serverThread; }
    @Override protected boolean scheduleExecutables() { return super.scheduleExecutables() && !isStopped(); }
}

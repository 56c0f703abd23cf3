// Stand-in for Minecraft's Entity: not part of the mod.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.ScoreHolder;

public abstract class Entity implements CommandSource, ScoreHolder {
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private boolean removed;

    /**
     * Takes only the level; the game's constructor also takes the entity type.
     */
    protected Entity(Level level) { this.level = level; }

    public Level level() { return level; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public MinecraftServer getServer() { return level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public boolean isAlive() { return !removed; }
    public void discard() { removed = true; }
    @Override public String getScoreboardName() { return uuid.toString(); }
    protected int getPermissionLevel() { return 0; }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }
    /**
     * No position or rotation reach the stack here, unlike the game's.
     */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, getPermissionLevel(), getScoreboardName(), getServer(), this); }
    @Override public void sendSystemMessage(Component message) { }
}

// Stand-in for Minecraft's CommandSourceStack: not part of the mod.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: a player (its op level) or the console (level 4). Replies go to its source unless suppressed. */
public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private final CommandSource source;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, int permissionLevel, String textName, MinecraftServer server, Entity entity) {
        this(source, permissionLevel, textName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, int permissionLevel, String textName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withSuppressedOutput() { return silent ? this : new CommandSourceStack(source, permissionLevel, textName, server, entity, true); }
    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public String getTextName() { return textName; }
    public Entity getEntity() { return entity; }
    public MinecraftServer getServer() { return server; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /**
     * The allowLogging flag is ignored in this stub, unlike Minecraft, which can also broadcast
     * the message to server operators when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) { if (!silent) source.sendSystemMessage(message.get()); }
    /**
     * Sends the message unstyled, unlike Minecraft, which colours a failure message red before
     * sending it.
     */
    public void sendFailure(Component message) { if (!silent) source.sendSystemMessage(message); }
}

// Stand-in for Minecraft's ServerPlayer: not part of the mod.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import consolehost.Console;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A connected player: chat and menus it receives are printed as {@code [<name>] ...} and {@code [menu <name>] ...}. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, GameProfile gameProfile) {
        super(server.overworld(), gameProfile);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }
    @Override public void sendSystemMessage(Component message) { Console.line("[" + getScoreboardName() + "] " + message.getString()); }

    /** Closes any open menu, builds the provider's menu, prints it and makes it the open one. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        String head = "[menu " + getScoreboardName() + "] " + provider.getDisplayName().getString();
        menu.setSynchronizer((m, slots) -> Console.line(slots.isEmpty() ? head : head + "\n" + String.join("\n", slots)));
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        if (menu == null) return;
        menu.removed(this);
        if (containerMenu == menu) containerMenu = null;
    }

    /** Per server tick: an open menu sends its changes and closes once no longer valid. */
    public void tick() {
        if (containerMenu == null) return;
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
    }

    public void disconnect() { closeContainer(); discard(); }
}

// Stand-in for Minecraft's CommandSource: not part of the mod.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whatever a command's replies go to: a player or the server console. */
public interface CommandSource {
    void sendSystemMessage(Component message);
}

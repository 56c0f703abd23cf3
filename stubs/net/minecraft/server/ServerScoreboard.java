// Stand-in for Minecraft's ServerScoreboard: not part of the mod.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
    public ServerScoreboard(MinecraftServer server) { }
}

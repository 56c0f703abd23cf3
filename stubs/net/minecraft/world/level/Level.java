// Stand-in for Minecraft's Level: not part of the mod.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

/** The server's one world; the stand-in keeps no blocks. */
public class Level {
    private final MinecraftServer server;

    public Level(MinecraftServer server) { this.server = server; }
    public boolean isClientSide() { return false; }
    public MinecraftServer getServer() { return server; }
    public RegistryAccess registryAccess() { return server.registryAccess(); }
}

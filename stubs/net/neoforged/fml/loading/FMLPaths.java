// Stand-in for FML's FMLPaths: not part of the mod.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private static volatile Path configDir = Path.of("run", "config");

    public Path get() { return configDir; }

    /** Stub-only: the console host sets the config folder before any mod class loads. */
    public static void setConfigDir(Path dir) { configDir = dir; }
}

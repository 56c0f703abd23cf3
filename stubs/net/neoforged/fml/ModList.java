// Stand-in for FML's ModList: not part of the mod.
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<IModInfo> mods = new CopyOnWriteArrayList<>();

    /** The host and the stand-in mods on the class path are loaded from the start. */
    private ModList() {
        add("minecraft", "1.21.1");
        add("neoforge", "21.1.0");
        add("pixelmon", "9.3.0");
    }

    public static ModList get() { return INSTANCE; }

    public List<IModInfo> getMods() { return List.copyOf(mods); }

    public boolean isLoaded(String modId) { return mods.stream().anyMatch(mod -> mod.getModId().equals(modId)); }

    /** Stub-only: the console host lists the mods it plays host to. */
    public void add(String modId, String version) { mods.add(new IModInfo.Simple(modId, version)); }
}

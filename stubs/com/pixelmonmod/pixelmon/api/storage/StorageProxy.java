// Stand-in for Pixelmon's StorageProxy: not part of the mod.
package com.pixelmonmod.pixelmon.api.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** One party and one PC per player UUID, kept for the life of the JVM; saving writes the NBT, which memory does not need. */
public final class StorageProxy {
    private static final Map<UUID, PlayerPartyStorage> PARTIES = new ConcurrentHashMap<>();
    private static final Map<UUID, PCStorage> PCS = new ConcurrentHashMap<>();
    private static final IStorageSaveAdapter SAVE_ADAPTER = (storage, registries) -> storage.writeToNBT(new CompoundTag(), registries);

    private StorageProxy() {}

    public static PlayerPartyStorage getPartyNow(ServerPlayer player) { return getPartyNow(player.getUUID()); }

    public static PlayerPartyStorage getPartyNow(UUID uuid) { return PARTIES.computeIfAbsent(uuid, PlayerPartyStorage::new); }

    public static PCStorage getPCForPlayerNow(ServerPlayer player) { return getPCForPlayerNow(player.getUUID()); }

    public static PCStorage getPCForPlayerNow(UUID uuid) { return PCS.computeIfAbsent(uuid, PCStorage::new); }

    public static IStorageSaveAdapter getSaveAdapter() { return SAVE_ADAPTER; }
}

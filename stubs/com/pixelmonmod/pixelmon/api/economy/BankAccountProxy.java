// Stand-in for Pixelmon's BankAccountProxy: not part of the mod.
package com.pixelmonmod.pixelmon.api.economy;

import java.util.UUID;

import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import net.minecraft.server.level.ServerPlayer;

/** Pixelmon's own bank: the player's party storage holds the balance. */
public final class BankAccountProxy {
    private BankAccountProxy() {}

    public static boolean hasImplementation() { return true; }

    @Deprecated
    public static BankAccount getBankAccountNow(ServerPlayer player) { return StorageProxy.getPartyNow(player); }

    public static BankAccount getBankAccountNow(UUID playerId) { return StorageProxy.getPartyNow(playerId); }
}

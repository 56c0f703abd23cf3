package dev.frogs.stellargts.economy;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Player-facing economy facade implemented by the supported currency providers.
 */
public interface Economy {
    /**
     * Implementations keep this server for later player and account lookups, so it has to run
     * before any deposit that resolves a player.
     */
    void initialize(MinecraftServer server);

    boolean has(ServerPlayer player, double amount);

    /** Withdraws funds, returning false when the player cannot pay. */
    boolean withdraw(ServerPlayer player, double amount);

    /** Player-visible balance, empty when the provider cannot expose one. */
    default java.util.OptionalDouble balance(ServerPlayer player) {
        return java.util.OptionalDouble.empty();
    }

    /** Whether the provider accepts fractional merchant prices. */
    default boolean fractionalMerchantPrices() {
        return false;
    }

    /** Merchant-specific check for providers that require untruncated amounts. */
    default boolean merchantHas(ServerPlayer player, double amount) {
        // The merchant defaults delegate to the plain check and withdrawal, so providers without
        // fractional prices round merchant amounts the same way.
        return has(player, amount);
    }

    /** Merchant-specific withdrawal with exact non-integer precision when supported. */
    default boolean merchantWithdraw(ServerPlayer player, double amount) {
        return withdraw(player, amount);
    }

    void deposit(String playerName, double amount);

    /**
     * Deposits using a stable account identity. Providers without account IDs
     * fall back to the name-based deposit.
     */
    default void deposit(java.util.UUID playerId, String playerName, double amount) {
        // The ID is dropped here, so a provider that needs it must override this overload.
        deposit(playerName, amount);
    }

    String format(double amount);
}

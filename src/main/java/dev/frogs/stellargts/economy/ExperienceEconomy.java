/*
 * Charges and pays players in whole experience levels held on the live ServerPlayer. Prices are
 * rounded up before any check or deduction, so a price of 2.1 costs 3 levels. Name-only deposits
 * are added up in an in-memory map that pending reads back. Deposits by UUID need initialize to
 * have supplied the server and need the player to be online.
 */
package dev.frogs.stellargts.economy;

import dev.frogs.stellargts.config.GtsServerConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Native Minecraft experience-level integration. The smallest currency
 * unit is one whole XP level, so prices are rounded upward.
 */
public final class ExperienceEconomy implements Economy {
    private final GtsServerConfig config;
    /**
     * Keyed by player name; repeated deposits for one name are summed, and the map lasts only as
     * long as this instance.
     */
    private final Map<String, Double> offlineDeposits = new HashMap<>();
    private MinecraftServer server;

    public ExperienceEconomy(GtsServerConfig config) {
        this.config = config;
    }

    @Override
    public void initialize(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public boolean has(ServerPlayer player, double amount) {
        // Comparing against the ceiling keeps this in line with withdraw, e.g. 5 levels against a
        // price of 4.2 passes because 5 >= 5.
        return player.experienceLevel >= Math.ceil(amount);
    }

    @Override
    public java.util.OptionalDouble balance(ServerPlayer player) {
        return java.util.OptionalDouble.of(player.experienceLevel);
    }

    @Override
    public boolean withdraw(ServerPlayer player, double amount) {
        int levels = (int) Math.ceil(amount);
        if (player.experienceLevel < levels) return false;
        player.giveExperienceLevels(-levels);
        return true;
    }

    @Override
    public void deposit(String playerName, double amount) {
        offlineDeposits.merge(playerName, amount, Double::sum);
    }

    @Override
    public void deposit(java.util.UUID id, String name, double amount) {
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(id);
        if (player == null) throw new IllegalStateException(
                "XP bank withdrawals require an online player");
        // Rejects NaN, infinities, negatives and fractions such as 2.5; the last test subtracts
        // first so the check itself cannot overflow.
        if (!Double.isFinite(amount) || amount < 0 || amount != Math.floor(amount)
                || amount > Integer.MAX_VALUE - player.experienceLevel) {
            throw new IllegalArgumentException(
                    "XP deposits must be whole levels within the player limit");
        }
        player.giveExperienceLevels((int) amount);
    }

    @Override
    public String format(double amount) {
        return (long) Math.ceil(amount) + " XP levels";
    }

    public double pending(String playerName) {
        return offlineDeposits.getOrDefault(playerName, 0D);
    }
}

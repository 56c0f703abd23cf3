/*
 * Stores each balance as an integer score under one configured objective, keyed by scoreboard name
 * so that names not online can also be credited. initialize must run first: it captures the server
 * and looks up the objective, creating a dummy integer objective only when the config allows it.
 * While no objective exists, balances read as zero, writes are dropped and the public balance is
 * empty. Charges round up and credits round down, so 2.3 costs 3 but pays 2.
 */
package dev.frogs.stellargts.economy;

import dev.frogs.stellargts.config.GtsServerConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * Built-in currency based on one scoreboard objective. Scores are whole
 * numbers: prices are rounded up and deposits are rounded down.
 */
public final class ScoreboardEconomy implements Economy {
    private final GtsServerConfig config;
    private MinecraftServer server;
    private Objective objective;

    public ScoreboardEconomy(GtsServerConfig config) {
        this.config = config;
    }

    @Override
    public void initialize(MinecraftServer server) {
        this.server = server;
        Scoreboard scoreboard = server.getScoreboard();
        objective = scoreboard.getObjective(config.scoreboardObjective);
        // With creation disabled the objective stays null and the economy stays inert.
        if (objective == null && config.createScoreboardObjective) {
            objective = scoreboard.addObjective(
                    config.scoreboardObjective,
                    ObjectiveCriteria.DUMMY,
                    Component.literal(config.scoreboardObjective),
                    ObjectiveCriteria.RenderType.INTEGER,
                    false,
                    null);
        }
    }

    @Override
    public boolean has(ServerPlayer player, double amount) {
        // Without an objective the balance is 0, so only a price of zero passes.
        return balance(player.getScoreboardName()) >= Math.ceil(amount);
    }

    @Override
    public java.util.OptionalDouble balance(ServerPlayer player) {
        return objective == null ? java.util.OptionalDouble.empty()
                : java.util.OptionalDouble.of(balance(player.getScoreboardName()));
    }

    @Override
    public boolean withdraw(ServerPlayer player, double amount) {
        int price = (int) Math.ceil(amount);
        // The price passed in is already an integer, so rounding it up again inside has leaves it
        // unchanged.
        if (!has(player, price)) return false;
        set(player.getScoreboardName(), balance(player.getScoreboardName()) - price);
        return true;
    }

    @Override
    public void deposit(String playerName, double amount) {
        // Fractions below one deposit nothing, e.g. 0.9 adds 0.
        int deposit = (int) Math.floor(amount);
        set(playerName, balance(playerName) + deposit);
    }

    @Override
    public String format(double amount) {
        return config.currencySymbol + (long) Math.ceil(amount);
    }

    private int balance(String playerName) {
        if (objective == null) return 0;
        // getOrCreatePlayerScore adds an entry for a name that has none, so even reading a balance
        // can create one.
        return server.getScoreboard().getOrCreatePlayerScore(
                ScoreHolder.forNameOnly(playerName), objective).get();
    }

    private void set(String playerName, int value) {
        if (objective != null) {
            server.getScoreboard().getOrCreatePlayerScore(
                    ScoreHolder.forNameOnly(playerName), objective).set(value);
        }
    }
}

// Stand-in for an economy plugin registered with Vault (balances by player name, in memory): not part of the mod.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static net.milkbowl.vault.economy.EconomyResponse.ResponseType.*;

public class MemoryEconomy implements Economy {
    private static final Map<String, Double> BALANCES = new HashMap<>();

    /** Stub-only: sets a balance (the console host's {@code vault <player> <amount>}). */
    public static synchronized void setBalance(String playerName, double amount) { BALANCES.put(playerName, amount); }

    @Override public boolean has(String playerName, double amount) { return getBalance(playerName) >= amount; }
    @Override public EconomyResponse withdrawPlayer(String playerName, double amount) { return change(playerName, amount, -1); }
    @Override public EconomyResponse depositPlayer(String playerName, double amount) { return change(playerName, amount, 1); }
    @Override public String format(double amount) { return String.format(Locale.ROOT, "$%,.2f", amount); }

    @Override public double getBalance(String playerName) {
        synchronized (MemoryEconomy.class) { return BALANCES.getOrDefault(playerName, 0.0); }
    }

    private static synchronized EconomyResponse change(String playerName, double amount, int sign) {
        double balance = BALANCES.getOrDefault(playerName, 0.0);
        if (!(amount >= 0) || Double.isInfinite(amount)) return new EconomyResponse(0, balance, FAILURE, "Invalid amount");
        if (sign < 0 && balance < amount) return new EconomyResponse(0, balance, FAILURE, "Insufficient funds");
        BALANCES.put(playerName, balance + sign * amount);
        return new EconomyResponse(amount, balance + sign * amount, SUCCESS, null);
    }
}

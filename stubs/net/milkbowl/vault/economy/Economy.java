// Stand-in for Vault's Economy service interface: not part of the mod.
package net.milkbowl.vault.economy;

public interface Economy {
    boolean has(String playerName, double amount);
    EconomyResponse withdrawPlayer(String playerName, double amount);
    EconomyResponse depositPlayer(String playerName, double amount);
    String format(double amount);
    double getBalance(String playerName);
}

// Stand-in for Vault's EconomyResponse: not part of the mod.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE }

    public final ResponseType type;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) { this.type = type; }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }
}

/*
 * Routes every payment through the Pixelmon bank API, converting each double to a BigDecimal
 * rounded half-up to two decimals before any check, debit, credit or format. Accounts are looked
 * up on each call, by player for charges and by UUID for credits; a lookup that throws, or finds
 * no bank implementation, yields null. Plain has and withdraw treat a missing account as unable to
 * pay. The merchant variants and deposits throw IllegalStateException instead, so callers can tell
 * a missing account from a lack of funds.
 */
package dev.frogs.stellargts.economy;

import com.pixelmonmod.pixelmon.api.economy.BankAccount;
import com.pixelmonmod.pixelmon.api.economy.BankAccountProxy;

import dev.frogs.stellargts.config.GtsServerConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Native Pixelmon Bank bridge using money amounts rounded to two decimals. */
public final class PixelmonEconomy implements Economy {
    private final GtsServerConfig config;
    private MinecraftServer server;

    public PixelmonEconomy(GtsServerConfig config) { this.config = config; }

    @Override public void initialize(MinecraftServer server) { this.server = server; }

    @Override public boolean has(ServerPlayer player, double amount) {
        BankAccount account = account(player);
        return account != null && account.hasBalance(money(amount));
    }

    @Override public boolean withdraw(ServerPlayer player, double amount) {
        BankAccount account = account(player);
        return account != null && account.take(money(amount));
    }

    @Override public java.util.OptionalDouble balance(ServerPlayer player) {
        BankAccount account = account(player);
        return account == null ? java.util.OptionalDouble.empty()
                : java.util.OptionalDouble.of(account.getBalance().doubleValue());
    }

    /**
     * money keeps two decimals, so merchant prices such as 1.25 are charged as given rather than
     * rounded to whole units.
     */
    @Override public boolean fractionalMerchantPrices() { return true; }

    @Override public boolean merchantHas(ServerPlayer player, double amount) { BankAccount account=account(player); if(account==null) throw new IllegalStateException("Native Pixelmon bank account is unavailable"); return account.hasBalance(money(amount)); }
    @Override public boolean merchantWithdraw(ServerPlayer player, double amount) { BankAccount account=account(player); if(account==null) throw new IllegalStateException("Native Pixelmon bank account is unavailable; merchant payment held"); return account.take(money(amount)); }

    @Override public void deposit(String playerName, double amount) {
        if (server == null || playerName == null || playerName.isBlank()) {
            throw new IllegalStateException("Pixelmon account is unavailable; payment was not redirected");
        }
        ServerPlayer player = server.getPlayerList().getPlayerByName(playerName);
        // Delegates to the UUID overload so online and offline payouts share one credit path.
        if (player != null) { deposit(player.getUUID(), playerName, amount); return; }
        // An offline player's account can only be found by UUID.
        throw new IllegalStateException("Offline Pixelmon payouts require the player's UUID");
    }

    @Override public void deposit(java.util.UUID playerId, String playerName, double amount) {
        // For a null UUID the name lookup finds the online player and calls back here with that
        // player's UUID.
        if (playerId == null) { deposit(playerName, amount); return; }
        BankAccount account = account(playerId);
        if (account == null) throw new IllegalStateException("Pixelmon account is unavailable; payment was not redirected");
        // A false result from add becomes an exception so a declined credit is not silently lost.
        if (!account.add(money(amount))) throw new IllegalStateException("Pixelmon declined the payment");
    }

    /**
     * stripTrailingZeros drops padding from the two-decimal scale, e.g. 12.50 prints as 12.5 and
     * 3.00 as 3 after the currency symbol.
     */
    @Override public String format(double amount) { return config.currencySymbol + money(amount).stripTrailingZeros().toPlainString(); }

    @SuppressWarnings("deprecation") private static BankAccount account(ServerPlayer player) {
        try { return BankAccountProxy.hasImplementation() ? BankAccountProxy.getBankAccountNow(player) : null; }
        catch (Exception exception) { return null; }
    }

    private static BankAccount account(java.util.UUID playerId) {
        try { return BankAccountProxy.hasImplementation() ? BankAccountProxy.getBankAccountNow(playerId) : null; }
        catch (Exception exception) { return null; }
    }

    private static BigDecimal money(double amount) {
        // Whenever an amount reaches this check, NaN, infinities and negatives throw
        // IllegalArgumentException rather than producing a false result.
        if (!Double.isFinite(amount) || amount < 0) throw new IllegalArgumentException("Invalid Pixelmon amount");
        // BigDecimal.valueOf works from the double's decimal string, so 0.125 rounds half-up to
        // 0.13.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP);
    }
}

/*
 * Finds a Vault economy provider through Bukkit's services manager entirely by reflection and,
 * once found, forwards checks, debits, credits, formatting and balance queries to it by scoreboard
 * name. A ScoreboardEconomy is always initialized as well and serves every call while no provider
 * is held, so the provider field acts as the mode switch. In has and withdraw, an
 * InvocationTargetException means the provider ran and threw, so the answer is false, while other
 * reflective errors fall back to the scoreboard. Merchant calls and deposits throw instead, so
 * callers can hold the outcome for review.
 */
package dev.frogs.stellargts.economy;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.config.GtsServerConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reflective Vault bridge, so no Bukkit classes are needed at compile time.
 * Without a Vault economy provider the scoreboard fallback is used.
 */
public final class VaultEconomy implements Economy {
    private final ScoreboardEconomy fallback;
    /**
     * Null until a provider is found; every public method checks it through active before using
     * the cached Method fields.
     */
    private Object provider;
    private Method has;
    private Method withdrawPlayer;
    private Method depositPlayer;
    private Method format;
    private Method getBalance;

    public VaultEconomy(GtsServerConfig config) {
        fallback = new ScoreboardEconomy(config);
    }

    @Override
    public void initialize(MinecraftServer server) {
        // The fallback is set up before any Vault lookup, so it is ready on the early return and
        // in the catch below.
        fallback.initialize(server);
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Class<?> vaultEconomy = Class.forName("net.milkbowl.vault.economy.Economy");
            Object services = bukkit.getMethod("getServicesManager").invoke(null);
            Object registration = services.getClass()
                    .getMethod("getRegistration", Class.class)
                    .invoke(services, vaultEconomy);
            // Vault classes exist here but nothing supplies an economy, so provider stays null.
            if (registration == null) {
                StellarGTS.LOGGER.warn(
                        "Vault economy mode was selected, but no Vault economy provider was registered. "
                                + "Falling back to scoreboard economy.");
                return;
            }
            provider = registration.getClass().getMethod("getProvider").invoke(registration);
            // Each signature takes a player name and a double, matching the scoreboard names
            // passed by the calls below.
            has = provider.getClass().getMethod("has", String.class, double.class);
            withdrawPlayer = provider.getClass().getMethod("withdrawPlayer", String.class, double.class);
            depositPlayer = provider.getClass().getMethod("depositPlayer", String.class, double.class);
            format = provider.getClass().getMethod("format", double.class);
            getBalance = provider.getClass().getMethod("getBalance", String.class);
            StellarGTS.LOGGER.info("StellarGTS hooked into Vault economy provider {}", provider.getClass().getName());
        } catch (ReflectiveOperationException exception) {
            // Cleared because a failure after getProvider succeeded would otherwise leave a
            // provider with some Method fields still null.
            provider = null;
            StellarGTS.LOGGER.warn(
                    "Vault economy mode was selected, but Vault was not available. Falling back to scoreboard economy.");
        }
    }

    @Override
    public boolean has(ServerPlayer player, double amount) {
        if (!active()) return fallback.has(player, amount);
        try {
            // Boolean.TRUE.equals counts a null or non-Boolean result as false.
            return Boolean.TRUE.equals(has.invoke(provider, player.getScoreboardName(), amount));
        } catch (InvocationTargetException exception) {
            // The provider itself failed, so its answer is unknown and the scoreboard is not asked.
            return false;
        } catch (ReflectiveOperationException exception) {
            return fallback.has(player, amount);
        }
    }

    @Override
    public boolean withdraw(ServerPlayer player, double amount) {
        if (!active()) return fallback.withdraw(player, amount);
        try {
            return transactionSuccess(withdrawPlayer.invoke(provider, player.getScoreboardName(), amount));
        } catch (InvocationTargetException exception) {
            // Vault may have debited before it failed, so the scoreboard is never charged as well.
            return false;
        } catch (ReflectiveOperationException exception) {
            return fallback.withdraw(player, amount);
        }
    }

    @Override
    public void deposit(String playerName, double amount) {
        if (!active()) {
            fallback.deposit(playerName, amount);
            return;
        }
        // A failed or rejected Vault credit is not moved to the scoreboard; VaultTransactions
        // throws instead.
        VaultTransactions.deposit(depositPlayer, provider, playerName, amount);
    }

    @Override
    public String format(double amount) {
        if (!active()) return fallback.format(amount);
        try {
            Object value = format.invoke(provider, amount);
            // When the provider returns null, the scoreboard format is used instead: the currency
            // symbol plus the amount rounded up.
            return value == null ? fallback.format(amount) : value.toString();
        } catch (ReflectiveOperationException exception) {
            return fallback.format(amount);
        }
    }

    private boolean active() {
        return provider != null;
    }

    @Override
    public java.util.OptionalDouble balance(ServerPlayer player) {
        if (!active()) return fallback.balance(player);
        try {
            double amount = ((Number) getBalance.invoke(provider, player.getScoreboardName())).doubleValue();
            // An infinite or NaN balance is reported as empty rather than passed on.
            return Double.isFinite(amount) ? java.util.OptionalDouble.of(amount)
                    : java.util.OptionalDouble.empty();
        } catch (ReflectiveOperationException | ClassCastException exception) {
            return java.util.OptionalDouble.empty();
        }
    }

    /**
     * Fractional prices are offered only while Vault is active, because the scoreboard fallback
     * works in whole units.
     */
    @Override public boolean fractionalMerchantPrices() { return active(); }

    /**
     * Unlike has, every reflective failure here throws, so a merchant sale is not refused as if
     * the player lacked funds.
     */
    @Override public boolean merchantHas(ServerPlayer player, double amount) { if(!active())return fallback.has(player,amount); try { return Boolean.TRUE.equals(has.invoke(provider,player.getScoreboardName(),amount)); } catch(ReflectiveOperationException e){ throw new IllegalStateException("Vault merchant balance lookup failed", e);} }
    /**
     * Every reflective failure throws rather than returning false, so the caller holds the sale
     * instead of treating it as unpaid.
     */
    @Override public boolean merchantWithdraw(ServerPlayer player, double amount) { if(!active())return fallback.withdraw(player,amount); try { return transactionSuccess(withdrawPlayer.invoke(provider,player.getScoreboardName(),amount)); } catch(ReflectiveOperationException e){ throw new IllegalStateException("Vault merchant debit could not be verified; staff review required", e);} }
    private static boolean transactionSuccess(Object response) { return VaultTransactions.success(response); }
}

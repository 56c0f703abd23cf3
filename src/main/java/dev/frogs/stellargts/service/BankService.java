package dev.frogs.stellargts.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.admin.AdminFiles;
import dev.frogs.stellargts.admin.AdminService;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * The GTS bank: proceeds owed to players, kept off their wallets in bank.json. Every change is
 * written before the method returns, so an exception means nothing was applied. Amounts are kept
 * in whole cents, rounded down.
 */
public final class BankService {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public record WithdrawResult(boolean success, String messageKey, double amount, double balance) {}
    private static final class Account { String playerId, name = ""; double balance; @SerializedName("native") boolean nativeFunds; }
    /** A withdrawal between the bank debit and the wallet payout, or one whose payout failed and waits for staff. */
    private static final class Withdrawal { String id, playerId, name = "", note = ""; double amount; long time; }
    /** applied holds every idempotency key for good, because a replay can come long after a crash. */
    private static final class State { int schema = 1; List<Account> accounts = new ArrayList<>(); Set<String> applied = new LinkedHashSet<>(); Map<String, Withdrawal> pending = new LinkedHashMap<>(); }

    private final Path file;
    private State state = new State();

    public BankService(Path file) { this.file = file; }

    /**
     * Read-only, so a second instance may check the live file. A missing file is an empty bank; an
     * unreadable or incomplete one throws rather than reading as empty.
     */
    public synchronized void load() {
        try {
            if (Files.notExists(file)) { state = new State(); return; }
            JsonObject d = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            if (!d.has("accounts") || !d.has("applied") || !d.has("pending")) throw new IllegalStateException("Bank document is incomplete");
            State s = GSON.fromJson(d, State.class);
            if (s.schema != 1 || s.accounts == null || s.applied == null || s.pending == null) throw new IllegalStateException("Invalid bank document");
            for (Account a : s.accounts) { UUID.fromString(a.playerId); if (!Double.isFinite(a.balance) || a.balance < 0) throw new IllegalStateException("Invalid bank balance"); }
            state = s;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the GTS bank; refusing to treat it as empty", e);
        }
    }

    public synchronized void save() { AdminFiles.atomic(file, GSON.toJson(state)); }

    public synchronized double balance(UUID player) { Account a = find(player); return a == null ? 0 : a.balance; }
    public synchronized double totalBalance() { return state.accounts.stream().mapToLong(a -> cents(a.balance)).sum() / 100.0; }
    public synchronized int pendingWithdrawalCount() { return state.pending.size(); }

    /** Not idempotent: only for payouts that happen exactly once, such as a sale to an offline seller. */
    public synchronized void deposit(UUID player, String name, double amount) { long c = validCents(amount); commit(() -> credit(player, name, c, nativeMode())); }

    /** Does nothing when key was already applied; otherwise the credit and the key are saved in one write. */
    public synchronized void depositOnce(UUID player, String name, double amount, String key) {
        long c = validCents(amount);
        if (!state.applied.contains(key)) commit(() -> { credit(player, name, c, nativeMode()); state.applied.add(key); });
    }

    /** Staff change in cents, idempotent by key so a retry after a crash is safe. Never drives a balance below 0. */
    public synchronized void adminAdjust(UUID player, String name, long cents, String key, boolean nativeCurrency) {
        if (state.applied.contains(key)) return;
        if (cents(balance(player)) + cents < 0) throw new IllegalArgumentException("The adjustment would make the GTS bank balance negative");
        // Staff may only know an offline player by a UUID prefix, so an existing account keeps its name.
        commit(() -> { credit(player, find(player) == null ? name : null, cents, nativeCurrency); state.applied.add(key); });
    }

    /**
     * Pays bank funds into the configured economy; 0 means everything. The amount leaves the bank
     * as a saved pending record before the wallet is touched, and a failed payout keeps that record
     * for staff review instead of returning the money, since it may already have arrived.
     */
    public synchronized WithdrawResult withdraw(ServerPlayer player, double amount) {
        GtsServerConfig c = GtsConfigManager.config();
        UUID id = player.getUUID();
        long have = cents(balance(id));
        if (!c.bankEnabled) return fail("bank-disabled", amount, have);
        if (!c.bankWithdrawEnabled) return fail("bank-withdraw-disabled", amount, have);
        if (!AdminService.block(player, "withdraw").isEmpty()) return fail("moderation-restricted", amount, have);
        if (state.pending.values().stream().anyMatch(w -> w.playerId.equals(id.toString()))) return fail("bank-withdraw-pending", amount, have);
        if (have <= 0) return fail("bank-empty", amount, have);
        long pay = amount == 0 ? have : cents(amount);
        if (pay <= 0 || pay > have) return fail("bank-withdraw-failed", amount, have);
        if (!GtsServices.economy().fractionalMerchantPrices()) {
            // Whole-unit economies floor or refuse fractions, so only whole units leave the bank.
            if (amount == 0) pay -= pay % 100;
            if (pay <= 0 || pay % 100 != 0) return fail("bank-withdraw-whole-units-only", amount, have);
        }
        boolean pixelmon = c.economyMode.equals("pixelmon") && GtsServices.crossServer() != null;
        Withdrawal w = new Withdrawal();
        w.id = UUID.randomUUID().toString(); w.playerId = id.toString(); w.name = player.getScoreboardName(); w.amount = pay / 100.0; w.time = System.currentTimeMillis() / 1000L; w.note = "payout in progress";
        long paid = pay;
        try {
            if (pixelmon) GtsServices.crossServer().validateBankAccount(player);
            commit(() -> { credit(id, w.name, -paid, false); state.pending.put(w.id, w); });
        } catch (RuntimeException e) {
            StellarGTS.LOGGER.warn("GTS bank withdrawal for {} not started: {}", id, e.getMessage());
            return fail("bank-withdraw-failed", amount, have);
        }
        try {
            GtsServices.economy().deposit(id, w.name, w.amount);
            // The wallet change is put on disk before the record that guards it is dropped.
            if (pixelmon) GtsServices.crossServer().checkpointBankAccount(player);
        } catch (RuntimeException e) {
            StellarGTS.LOGGER.error("GTS bank withdrawal {} held for review", w.id, e);
            w.note = "payout unconfirmed: " + e.getMessage();
            try { save(); } catch (RuntimeException s) { StellarGTS.LOGGER.error("Cannot record the bank review note", s); }
            return new WithdrawResult(false, "bank-withdraw-pending", w.amount, (have - pay) / 100.0);
        }
        try { commit(() -> state.pending.remove(w.id)); }
        catch (RuntimeException e) { StellarGTS.LOGGER.error("Paid bank withdrawal {} stays listed for review", w.id, e); }
        return new WithdrawResult(true, "bank-withdrawn", w.amount, (have - pay) / 100.0);
    }

    /** Login reminder about offline proceeds; never throws. */
    public void notifyIfNeeded(ServerPlayer player) {
        try {
            GtsServerConfig c = GtsConfigManager.config();
            double b = balance(player.getUUID());
            if (c.bankEnabled && c.bankNotifyOnJoin && b > 0) player.sendSystemMessage(GtsConfigManager.locale().prefixed("bank-notify", Map.of("balance", GtsServices.economy().format(b))));
        } catch (RuntimeException e) { StellarGTS.LOGGER.warn("GTS bank notice failed", e); }
    }

    /** "bank/&lt;id&gt; | name uuid | amount | note @time", sorted so the list is stable. */
    public synchronized List<String> withdrawalReviews() {
        return state.pending.values().stream().map(w -> "bank/" + w.id + " | " + w.name + " " + w.playerId + " | " + w.amount + " | " + w.note + " @" + w.time).sorted().toList();
    }

    /** Staff confirmed the payout: the record goes and no balance changes. */
    public synchronized void acknowledgeWithdrawal(String withdrawalId) {
        if (!state.pending.containsKey(withdrawalId)) throw new IllegalArgumentException("Withdrawal review not found");
        commit(() -> state.pending.remove(withdrawalId));
    }

    public synchronized JsonArray adminAccounts() {
        JsonArray out = new JsonArray();
        for (Account a : state.accounts) { JsonObject o = new JsonObject(); o.addProperty("id", a.playerId); o.addProperty("name", a.name); o.addProperty("native", a.nativeFunds); o.addProperty("balance", a.balance); out.add(o); }
        return out;
    }

    private Account find(UUID player) { String id = player.toString(); for (Account a : state.accounts) if (a.playerId.equals(id)) return a; return null; }
    private void credit(UUID player, String name, long cents, boolean nativeFunds) {
        Account a = find(player);
        if (a == null) { a = new Account(); a.playerId = player.toString(); state.accounts.add(a); }
        if (name != null && !name.isBlank()) a.name = name;
        if (cents > 0) a.nativeFunds = nativeFunds;
        a.balance = (cents(a.balance) + cents) / 100.0;
    }
    /** Applies change and saves; a failed save restores the previous state and rethrows. */
    private void commit(Runnable change) {
        String before = GSON.toJson(state);
        try { change.run(); save(); } catch (RuntimeException e) { state = GSON.fromJson(before, State.class); throw e; }
    }
    private static boolean nativeMode() { return GtsConfigManager.config().economyMode.equals("pixelmon"); }
    private static long validCents(double v) { if (!Double.isFinite(v) || v < 0) throw new IllegalArgumentException("Invalid bank amount " + v); return cents(v); }
    /** Six decimals first absorb binary noise (0.29 stored as 0.28999...), then cents round down. */
    private static long cents(double v) { return BigDecimal.valueOf(v).setScale(6, RoundingMode.HALF_UP).setScale(2, RoundingMode.DOWN).movePointRight(2).longValueExact(); }
    private static WithdrawResult fail(String key, double amount, long have) { return new WithdrawResult(false, key, amount, have / 100.0); }
}

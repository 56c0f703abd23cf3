/*
 * Guards and performs a change of the server shop's currency. requireNoLiabilities inspects the
 * bank file, market listings, auctions, the cross-server journal and settings, admin adjustments
 * and the TCG sale journal. It throws IllegalArgumentException at the first one that still holds
 * value in the old currency. prepareAndApply compares the ledger's recorded currency with the
 * configured identity and requires confirmation keys in server-shop.yml. It then rewrites only the
 * catalogue in a copy, runs those checks, writes a snapshot of the old state and saves the copy,
 * without converting any balances.
 */
package dev.frogs.stellargts.servershop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.frogs.stellargts.admin.AdminFiles;
import dev.frogs.stellargts.admin.AdminPolicy;
import dev.frogs.stellargts.commerce.CommerceStore;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.config.SimpleYaml;
import dev.frogs.stellargts.crossserver.CrossJournal;
import dev.frogs.stellargts.integration.TcgSaleJournal;
import dev.frogs.stellargts.service.BankService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

public final class ShopCurrencyMigration {
    /**
     * currency-migration.confirm in server-shop.yml must hold exactly this value, and it is also
     * written to the manifest as the scope.
     */
    public static final String CONFIRMATION = "CATALOGUE_ONLY_NO_FUNDS";

    private ShopCurrencyMigration() {}

    /**
     * Joins the economy mode and the currency symbol with a slash, so mode A with symbol B gives
     * "A/B". This string is compared with the ledger's recorded currency.
     */
    public static String identity(GtsServerConfig c) { return c.economyMode + "/" + c.currencySymbol; }

    public static void requireNoLiabilities(Path root, GtsServerConfig c, String instance,
                                            ServerShopStore shop) throws Exception {
        Path bankFile = root.resolve("bank.json");
        // The raw document is checked first so that a malformed or truncated bank file fails here
        // instead of loading as an empty bank. The root may be an array of accounts or an object
        // holding an accounts array.
        if (Files.exists(bankFile)) {
            JsonElement tree = JsonParser.parseString(Files.readString(bankFile));
            JsonArray accounts = tree.isJsonArray() ? tree.getAsJsonArray()
                    : tree.getAsJsonObject().getAsJsonArray("accounts");
            if (accounts == null) throw new IllegalArgumentException(
                    "Bank document is incomplete; refusing to treat it as an empty bank");
            for (JsonElement e : accounts) {
                JsonObject o = e.getAsJsonObject();
                // Parsing the player ID is only a check: a missing or malformed ID throws.
                UUID.fromString(o.get("playerId").getAsString());
                double amount = o.get("balance").getAsDouble();
                if (!Double.isFinite(amount) || amount < 0) throw new IllegalArgumentException(
                        "Bank document contains an invalid balance; staff review is required");
            }
        }
        BankService bank = new BankService(root.resolve("bank.json")); bank.load();
        // Any nonzero total balance or any pending withdrawal blocks the change.
        if (bank.totalBalance() != 0 || bank.pendingWithdrawalCount() != 0)
            throw new IllegalArgumentException("Old-currency GTS bank funds or withdrawals remain. Restore the old economy and settle them before migrating");
        if (shop.hasListings()) throw new IllegalArgumentException("Remove or reclaim all market listings before changing economy");
        try (CommerceStore commerce = new CommerceStore(root, c)) {
            // An auction counts as settled only when it has no intent and its phase is DONE or
            // CANCELLED.
            if (commerce.load(instance).auctions.values().stream().anyMatch(a -> a.intent != null
                    || !Set.of("DONE", "CANCELLED").contains(a.phase)))
                throw new IllegalArgumentException("Auction or return custody remains. Settle and claim it before changing economy");
        }
        CrossJournal cross = new CrossJournal(root.resolve("cross-server/journal.json"));
        // Every cross-server entry must have reached DONE, ABORTED or RETURNED.
        if (cross.entries().stream().anyMatch(e -> !Set.of(CrossJournal.Stage.DONE,
                CrossJournal.Stage.ABORTED, CrossJournal.Stage.RETURNED).contains(e.stage())))
            throw new IllegalArgumentException("Cross-server escrow remains. Resolve it before changing economy");
        // Cross-server trading counts as disabled when the enabled key is absent.
        if (SimpleYaml.read(root.resolve("cross-server.yml")).bool("enabled", false))
            throw new IllegalArgumentException("Disable cross-server trading before changing economy");
        if (!new AdminPolicy(root).state.adjustments.isEmpty())
            throw new IllegalArgumentException("Pending admin financial adjustments must be resolved in the old economy first");
        Path tcg = root.resolve("tcg-sales.sqlite");
        // The TCG journal is opened only if its file exists, so a server without that file passes
        // this check.
        if (Files.exists(tcg)) try (TcgSaleJournal journal = new TcgSaleJournal(tcg)) {
            if (!journal.custody().isEmpty())
                throw new IllegalArgumentException("Pending TCG sale observations must finish before changing economy");
        }
    }

    /** Returns a snapshot directory when a currency change was applied. */
    public static Path prepareAndApply(Path root, GtsServerConfig c, String instance,
                                       ServerShopStore store, ShopLedger ledger) throws Exception {
        String target = identity(c);
        // null means nothing was changed: either no currency is recorded yet or it already matches
        // the configuration.
        if (ledger.currency.isEmpty() || ledger.currency.equals(target)) return null;
        SimpleYaml y = SimpleYaml.read(root.resolve("server-shop.yml"));
        // All three keys must name the current currency, the target and the confirmation value. If
        // any differs, ledger.requireCurrency(target) is called, and the migration goes on only if
        // that call returns normally.
        if (!y.string("currency-migration.from", "").equals(ledger.currency)
                || !y.string("currency-migration.to", "").equals(target)
                || !y.string("currency-migration.confirm", "").equals(CONFIRMATION))
            ledger.requireCurrency(target);
        // The JSON round trip builds separate objects, so migrateCatalogue alters only next and
        // the old ledger can still be written to the snapshot.
        ShopLedger next = ServerShopStore.GSON.fromJson(ServerShopStore.GSON.toJson(ledger),
                ShopLedger.class);
        next.migrateCatalogue(ledger.currency, target);
        // The checks run after the catalogue rewrite but before any file is written, so a failure
        // here leaves no snapshot and no changed ledger.
        requireNoLiabilities(root, c, instance, store);
        // A millisecond timestamp plus a random UUID keeps snapshot directories distinct even when
        // two migrations happen in the same millisecond.
        Path backup = root.resolve("server-shop/migrations").resolve((System.currentTimeMillis())
                + "-" + UUID.randomUUID());
        AdminFiles.atomic(backup.resolve("server-shop.json"), ServerShopStore.GSON.toJson(ledger));
        // Each config file is copied only if it exists.
        for (String name : new String[]{"config.yml", "server-shop.yml"}) {
            if (Files.exists(root.resolve(name)))
                AdminFiles.atomic(backup.resolve(name), Files.readString(root.resolve(name)));
        }
        JsonObject manifest = new JsonObject();
        manifest.addProperty("from", ledger.currency); manifest.addProperty("to", target);
        manifest.addProperty("instance", instance);
        manifest.addProperty("scope", CONFIRMATION); manifest.addProperty("fundsConverted", false);
        AdminFiles.atomic(backup.resolve("migration.json"), ServerShopStore.GSON.toJson(manifest));
        // The new ledger is saved only after the snapshot is complete, so a failed snapshot write
        // leaves the stored ledger unchanged.
        store.save(instance, next);
        return backup;
    }
}

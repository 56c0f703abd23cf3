package dev.frogs.stellargts.service;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.admin.AdminService;
import dev.frogs.stellargts.commerce.CommerceService;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.config.SimpleYaml;
import dev.frogs.stellargts.crossserver.CrossServerConfig;
import dev.frogs.stellargts.crossserver.CrossServerService;
import dev.frogs.stellargts.economy.Economy;
import dev.frogs.stellargts.economy.ExperienceEconomy;
import dev.frogs.stellargts.economy.PixelmonEconomy;
import dev.frogs.stellargts.economy.ScoreboardEconomy;
import dev.frogs.stellargts.economy.VaultEconomy;
import dev.frogs.stellargts.integration.StellarCratesBridge;
import dev.frogs.stellargts.integration.StellarTcgBridge;
import dev.frogs.stellargts.servershop.ServerShopService;
import dev.frogs.stellargts.servershop.ServerShopStore;
import dev.frogs.stellargts.servershop.ShopCurrencyMigration;
import dev.frogs.stellargts.storage.TradeStorage;
import dev.frogs.stellargts.ui.MarketOpener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.minecraft.server.MinecraftServer;

/**
 * The running services. start builds them in the order their constructors need and stop closes
 * them in reverse. Fields are volatile because workers and callbacks read them off the server
 * thread. The core (economy, bank, allowances, webhooks, cross-server, repository) starts whole or
 * not at all, so no autosave can write a half-loaded store; commerce, server shop and admin hub
 * may stay null on their own failure. clients() is never null and outlives reloads.
 */
public final class GtsServices {
    private static final ClientRegistry CLIENTS = new ClientRegistry();
    private static volatile MinecraftServer server;
    private static volatile String instanceId;
    private static volatile Economy economy;
    private static volatile StellarCratesBridge stellarCrates;
    private static volatile BankService bank;
    private static volatile ListingLimitStore listingLimits;
    private static volatile WebhookService webhooks;
    private static volatile ListingAnnouncer announcements;
    private static volatile MarketOpener market;
    private static volatile CrossServerService crossServer;
    private static volatile TradeRepository repository;
    private static volatile CommerceService commerce;
    private static volatile ServerShopService serverShop;
    private static volatile AdminService admin;

    private GtsServices() {}

    /** A failure is logged and leaves the GTS offline instead of stopping the server; /gts reload can retry. */
    public static synchronized void start(MinecraftServer s) {
        server = s;
        try { GtsConfigManager.reload(); open(); }
        catch (RuntimeException e) { StellarGTS.LOGGER.error("StellarGTS could not start; the market stays offline", e); }
    }

    public static synchronized void stop() { close(); server = null; }

    /**
     * /gts reload: reads and checks config.yml before anything changes, then rebuilds every
     * service. The cross-server worker is stopped first, because it refuses an unsafe reload.
     */
    public static synchronized void reload() {
        if (server == null) throw new IllegalStateException("StellarGTS is not running");
        GtsConfigManager.ensureDefaults();
        GtsServerConfig next = GtsConfigManager.readServerConfig();
        createEconomy(next); // an unknown economy.mode is refused before anything changes
        if (crossServer != null) { crossServer.close(); crossServer = null; }
        try { GtsConfigManager.reload(next); }
        finally { close(); open(); }
    }

    /** The admin hub's in-place reload: storage, economy, sessions and the cross-server link stay. */
    public static synchronized void reloadLive() {
        GtsConfigManager.reloadLive();
        if (commerce != null) commerce.reloadSettings();
        if (serverShop != null) serverShop.reloadSettings();
        // WebhookService keeps the config it was built with, so it is replaced.
        WebhookService old = webhooks;
        webhooks = new WebhookService(GtsConfigManager.root().resolve("webhooks"), GtsConfigManager.config());
        if (old != null) old.close();
    }

    public static MinecraftServer server() { return server; }
    public static String instanceId() { return instanceId; }
    public static TradeRepository repository() { return repository; }
    public static MarketOpener market() { return market; }
    public static BankService bank() { return bank; }
    public static Economy economy() { return economy; }
    public static ListingAnnouncer announcements() { return announcements; }
    public static WebhookService webhooks() { return webhooks; }
    public static CrossServerService crossServer() { return crossServer; }
    public static CommerceService commerce() { return commerce; }
    public static AdminService admin() { return admin; }
    public static ServerShopService serverShop() { return serverShop; }
    public static StellarCratesBridge stellarCrates() { return stellarCrates; }
    public static ListingLimitStore listingLimits() { return listingLimits; }
    public static ClientRegistry clients() { return CLIENTS; }

    private static void open() {
        MinecraftServer s = server;
        Path root = GtsConfigManager.root();
        GtsServerConfig c = GtsConfigManager.config();
        try {
            instanceId = readInstanceId(root);
            migrateShopCurrency(root, c);
            Economy e = createEconomy(c); e.initialize(s); economy = e;
            // Crates and bank come before the repository, whose load reconciles credit payouts.
            stellarCrates = new StellarCratesBridge();
            BankService b = new BankService(root.resolve("bank.json")); b.load(); bank = b;
            listingLimits = new ListingLimitStore(root.resolve("listing-limits.json"));
            webhooks = new WebhookService(root.resolve("webhooks"), c);
            announcements = new ListingAnnouncer(s);
            market = new MarketOpener();
            // Built even when disabled: the repository load skips the listings it manages.
            crossServer = new CrossServerService(s, root, CrossServerConfig.load(SimpleYaml.read(root.resolve("cross-server.yml"))));
            TradeRepository r = new TradeRepository(s, new TradeStorage(root, c, instanceId));
            try { r.load(); } catch (RuntimeException x) { r.close(); throw x; }
            repository = r;
        } catch (RuntimeException x) { close(); throw x; }
        commerce = optional("auctions and shops", () -> new CommerceService(s));
        serverShop = optional("server shop", () -> new ServerShopService(s));
        // AdminService.tick reads commerce without a check, so no commerce means no admin hub.
        if (commerce != null) admin = optional("admin hub", () -> new AdminService(s));
        optional("cross-server worker", () -> { crossServer.start(); return null; });
    }

    /** Services close before what they use; each step is logged on its own so one failure does not skip the rest. */
    private static void close() {
        CrossServerService x = crossServer; AdminService a = admin; ServerShopService ss = serverShop; CommerceService cs = commerce;
        TradeRepository r = repository; BankService b = bank; WebhookService w = webhooks;
        if (x != null) quietly("cross-server", x::close);
        if (a != null) a.invalidate();
        if (ss != null) quietly("server shop", ss::close);
        if (cs != null) quietly("commerce", cs::close);
        // TradeRepository.close does not save.
        if (r != null) { quietly("listings", r::save); quietly("listings", r::close); }
        if (b != null) quietly("bank", b::save);
        if (w != null) quietly("webhooks", w::close);
        quietly("TCG bridge", StellarTcgBridge::close);
        crossServer = null; admin = null; serverShop = null; commerce = null; repository = null; bank = null; webhooks = null;
        economy = null; stellarCrates = null; listingLimits = null; announcements = null; market = null;
    }

    private static Economy createEconomy(GtsServerConfig c) {
        return switch (c.economyMode) {
            case "pixelmon" -> new PixelmonEconomy(c);
            case "scoreboard" -> new ScoreboardEconomy(c);
            case "experience" -> new ExperienceEconomy(c);
            case "vault" -> new VaultEconomy(c);
            default -> throw new IllegalArgumentException("Unsupported economy.mode: " + c.economyMode);
        };
    }

    /** Created once; never copied between servers, since payout and ledger keys depend on it. */
    private static String readInstanceId(Path root) {
        try {
            Path file = root.resolve("instance-id.txt");
            Files.createDirectories(root);
            if (Files.notExists(file)) Files.writeString(file, UUID.randomUUID() + System.lineSeparator(), StandardOpenOption.CREATE_NEW);
            String id = Files.readString(file).trim();
            if (!id.matches("[A-Za-z0-9_-]{1,48}")) throw new IllegalStateException("instance-id.txt must hold 1-48 letters, digits, '-' or '_'");
            return id;
        } catch (java.io.IOException e) { throw new IllegalStateException("Cannot read instance-id.txt", e); }
    }

    /**
     * Runs the catalogue-only currency migration when server-shop.yml confirms one, before the
     * live stores open. A refusal only leaves the server shop unavailable.
     */
    private static void migrateShopCurrency(Path root, GtsServerConfig c) {
        try {
            if (!SimpleYaml.read(root.resolve("server-shop.yml")).string("currency-migration.confirm", "").equals(ShopCurrencyMigration.CONFIRMATION)) return;
            try (ServerShopStore store = new ServerShopStore(root, c)) {
                Path backup = ShopCurrencyMigration.prepareAndApply(root, c, instanceId, store, store.load(instanceId));
                if (backup != null) StellarGTS.LOGGER.warn("Server shop catalogue moved to {}; snapshot in {}", ShopCurrencyMigration.identity(c), backup);
            }
        } catch (Exception e) { StellarGTS.LOGGER.error("Server shop currency migration refused", e); }
    }

    private static <T> T optional(String name, Callable<T> open) {
        try { return open.call(); }
        catch (Exception e) { StellarGTS.LOGGER.error("StellarGTS {} unavailable", name, e); return null; }
    }

    private static void quietly(String name, Runnable step) {
        try { step.run(); } catch (RuntimeException e) { StellarGTS.LOGGER.error("Closing StellarGTS {} failed", name, e); }
    }
}

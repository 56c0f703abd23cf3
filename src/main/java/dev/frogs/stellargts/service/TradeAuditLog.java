package dev.frogs.stellargts.service;

import com.google.gson.JsonObject;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.listing.TradeListing;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import net.minecraft.server.level.ServerPlayer;

/**
 * The trade audit trail: one JSON object per line in trade-audit.jsonl, written while
 * security.enabled and security.audit-log-enabled are both on. It is called inside trades,
 * rollbacks and the cross-server worker, so it is synchronized and never throws; a failed write
 * goes to the server log instead.
 */
public final class TradeAuditLog {
    private TradeAuditLog() {}

    public static synchronized void record(String action, ServerPlayer actor, TradeListing listing, String details) {
        try {
            GtsServerConfig c = GtsConfigManager.config();
            if (!c.securityEnabled || !c.auditLogEnabled) return;
            JsonObject o = new JsonObject();
            o.addProperty("time", Instant.now().toString());
            o.addProperty("action", action);
            o.addProperty("actor", actor == null ? "system" : actor.getScoreboardName());
            if (actor != null) o.addProperty("actorId", actor.getUUID().toString());
            if (listing != null) {
                o.addProperty("listing", listing.id()); o.addProperty("type", listing.type().name());
                o.addProperty("seller", listing.sellerName()); o.addProperty("sellerId", String.valueOf(listing.sellerId()));
                o.addProperty("price", listing.price()); o.addProperty("title", listing.title());
            }
            o.addProperty("details", details);
            Path file = GtsConfigManager.root().resolve("trade-audit.jsonl");
            Files.createDirectories(file.getParent());
            Files.writeString(file, o + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            StellarGTS.LOGGER.warn("Trade audit {} not written: {} ({})", action, details, e.toString());
        }
    }
}

/*
 * Keeps one instance's auctions and shops as a single JSON document, either in a database row or
 * in commerce.json when TradeStorage returns no connection. load() parses the document, checks its
 * top-level keys and schema, then checks every auction and shop record, wrapping any failure in
 * one exception. save() serialises the whole state and replaces the document, atomically on file
 * or with a delete and insert in one transaction. close() releases the connection when one exists.
 */
package dev.frogs.stellargts.commerce;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.frogs.stellargts.admin.AdminFiles;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.storage.TradeStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Auctions and shops of one instance: a row keyed by instance id for sqlite or mysql, otherwise
 * commerce.json beside the other data. Same rules as ServerShopStore: only a missing document
 * starts fresh, and anything unreadable throws.
 */
public final class CommerceStore implements AutoCloseable {
    public static final class State {
        /**
         * 1 is the only schema version load() accepts.
         */
        public int schema = 1;
        public Map<String, AuctionRecord> auctions = new LinkedHashMap<>();
        public Map<String, ShopProfile> shops = new LinkedHashMap<>();
    }
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * An auction whose phase is not in this set makes the whole load fail.
     */
    private static final Set<String> PHASES = Set.of("CREATING", "OPEN", "SETTLING", "READY", "DELIVERING", "DONE", "CANCELLED");
    private final Path file;
    private final Connection db;

    public CommerceStore(Path root, GtsServerConfig c) throws Exception {
        file = root.resolve("commerce.json");
        db = TradeStorage.connect(root, c);
        // If creating the table fails, the connection is closed before rethrowing, so a failed
        // constructor leaves no open connection behind.
        if (db != null) try (Statement s = db.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS stellar_gts_commerce (instance_id VARCHAR(48) PRIMARY KEY, document "
                    + TradeStorage.textType(c) + " NOT NULL)");
        } catch (Exception e) { db.close(); throw e; }
    }

    /**
     * The instance id selects a row only in database mode. In file mode every instance reads the
     * same commerce.json.
     */
    public State load(String instance) {
        try {
            String body = null;
            if (db == null) {
                if (Files.exists(file)) body = Files.readString(file);
            } else try (PreparedStatement s = db.prepareStatement("SELECT document FROM stellar_gts_commerce WHERE instance_id=?")) {
                s.setString(1, instance);
                try (ResultSet rows = s.executeQuery()) { if (rows.next()) body = rows.getString(1); }
            }
            // Only an absent file or row starts a fresh, empty State.
            if (body == null) return new State();
            JsonObject d = JsonParser.parseString(body).getAsJsonObject();
            // Checked on the raw JSON, since Gson would leave absent maps at their empty defaults.
            if (!d.has("schema") || !d.has("auctions") || !d.has("shops")) throw new IllegalStateException("Incomplete commerce document");
            State state = GSON.fromJson(d, State.class);
            if (state.schema != 1 || state.auctions == null || state.shops == null) throw new IllegalStateException("Invalid commerce journal");
            for (Map.Entry<String, AuctionRecord> e : state.auctions.entrySet()) {
                AuctionRecord a = e.getValue();
                // Each map key must equal its record's id or owner. An auction's intent, when
                // present, must be in DEBIT_INTENT or ACCEPTED.
                if (!e.getKey().equals(a.id) || !PHASES.contains(a.phase)
                        || a.intent != null && !Set.of("DEBIT_INTENT", "ACCEPTED").contains(a.intent.phase))
                    throw new IllegalStateException("Invalid auction record " + e.getKey());
            }
            for (Map.Entry<String, ShopProfile> e : state.shops.entrySet()) {
                ShopProfile p = e.getValue();
                if (!e.getKey().equals(p.owner)) throw new IllegalStateException("Shop owner mismatch " + e.getKey());
                // Names are checked against 32 characters and descriptions against 160, the same
                // limits the menu's hints show, and the logo pixels and colours are validated too.
                ShopProfile.text(p.name, 32, false); ShopProfile.text(p.description, 160, true);
                ShopProfile.validateLogo(p.pixels, p.colors);
            }
            return state;
        } catch (Exception e) {
            // Parse errors, database errors and failed validation all end here as one
            // IllegalStateException.
            throw new IllegalStateException("Cannot load auctions and shops; refusing to reset escrowed assets", e);
        }
    }

    /**
     * synchronized keeps saves on one store from interleaving on the shared connection. load()
     * takes no lock.
     */
    public synchronized void save(String instance, State state) {
        try {
            String json = GSON.toJson(state);
            if (db == null) { AdminFiles.atomic(file, json); return; }
            // Running the delete and the insert in one transaction means a failed insert rolls
            // back the delete, so the previous document survives. Auto-commit is restored in the
            // finally block whatever the outcome.
            db.setAutoCommit(false);
            try {
                try (PreparedStatement delete = db.prepareStatement("DELETE FROM stellar_gts_commerce WHERE instance_id=?")) {
                    delete.setString(1, instance); delete.executeUpdate(); }
                try (PreparedStatement insert = db.prepareStatement("INSERT INTO stellar_gts_commerce(instance_id,document) VALUES(?,?)")) {
                    insert.setString(1, instance); insert.setString(2, json); insert.executeUpdate(); }
                db.commit();
            } catch (Exception e) { db.rollback(); throw e; }
            finally { db.setAutoCommit(true); }
        } catch (Exception e) {
            throw new IllegalStateException("Commerce commit failed. Transactions are held", e);
        }
    }

    @Override public void close() {
        // The SQLException from closing is rethrown unchecked, matching the other methods'
        // IllegalStateException wrapping.
        try { if (db != null) db.close(); } catch (SQLException e) { throw new IllegalStateException(e); }
    }
}

/*
 * Stores one shop ledger per instance as a pretty-printed JSON document, either in a database
 * table keyed by instance ID or in a single server-shop.json under the root. The constructor opens
 * the connection and creates the table. load reads, parses and validates the document, and it
 * refuses to return anything it cannot fully check. save replaces the whole document at once, by a
 * delete-and-insert transaction or by writing a temp file and renaming it. hasListings asks the
 * same storage whether market listings exist, and close releases the connection.
 */
package dev.frogs.stellargts.servershop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.storage.TradeStorage;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ServerShopStore implements AutoCloseable {
    /**
     * The migration code uses this instance too, to round-trip ledgers. Pretty printing keeps the
     * stored JSON readable.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    private final Connection db;

    public ServerShopStore(Path root, GtsServerConfig c) throws Exception {
        file = root.resolve("server-shop.json");
        // A storage type other than sqlite or mysql selects file mode: db is null and each method branches on that.
        db = TradeStorage.connect(root, c);
        // If table creation fails, the connection just opened is closed before the exception is
        // rethrown, so a failed constructor leaves no open connection.
        if (db != null) try (Statement s = db.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS stellar_gts_server_shop "
                    + "(instance_id VARCHAR(48) PRIMARY KEY, document "
                    + TradeStorage.textType(c) + " NOT NULL)");
        } catch (Exception e) { db.close(); throw e; }
    }

    public ShopLedger load(String instance) {
        try {
            String body = null;
            if (db == null) {
                // In file mode the instance argument is not used, so every instance reads and
                // writes the same file.
                if (Files.exists(file)) body = Files.readString(file);
            } else try (PreparedStatement s = db.prepareStatement(
                    "SELECT document FROM stellar_gts_server_shop WHERE instance_id=?")) {
                s.setString(1, instance);
                try (ResultSet rows = s.executeQuery()) { if (rows.next()) body = rows.getString(1); }
            }
            // Only a missing file or a missing row yields a fresh ledger. A document that is
            // present but bad goes on to the checks below and fails.
            if (body == null) return new ShopLedger();
            JsonObject d = JsonParser.parseString(body).getAsJsonObject();
            // Keys are checked on the raw JSON because Gson leaves absent fields at their
            // defaults, which would let a truncated document pass as an empty one.
            if (!d.has("schema") || !d.has("orders") || !d.has("products")
                    || !d.has("usage") || !d.has("categories")) throw new IllegalStateException("Incomplete shop document");
            ShopLedger l = GSON.fromJson(d, ShopLedger.class);
            if (l == null || l.schema != 1 || l.treasury < 0 || l.products == null
                    || l.orders == null || l.categories == null || l.usage == null)
                throw new IllegalStateException("Invalid shop journal");
            for (Map.Entry<String, ShopLedger.Product> e : l.products.entrySet()) {
                e.getValue().validate();
                if (!e.getKey().equals(e.getValue().id)) throw new IllegalStateException("Product ID mismatch");
            }
            for (Map.Entry<String, ShopLedger.Order> e : l.orders.entrySet()) {
                ShopLedger.Order order = e.getValue();
                // These calls act only as checks: UUID.fromString throws on a malformed player or
                // order ID, and the catch below turns that into a load failure.
                UUID.fromString(order.player); UUID.fromString(order.id); order.product.validate();
                // The stored amount must equal ShopLedger.total of the snapshot price and
                // quantity. A BUY uses the buy price and any other direction uses the sell price.
                // The direction must be BUY or SELL, and the phase must be one of the eight listed
                // names.
                if (!e.getKey().equals(order.id) || order.amount != ShopLedger.total(order.direction
                        .equals("BUY") ? order.product.buy : order.product.sell, order.quantity)
                        || !Set.of("BUY", "SELL").contains(order.direction)
                        || !Set.of("DEBIT_INTENT", "PAID", "DELIVERY_INTENT", "SOURCE_INTENT",
                        "SOURCE_TAKEN", "DONE", "CANCELLED", "REVIEW").contains(order.phase))
                    throw new IllegalStateException("Invalid shop receipt");
            }
            return l;
        } catch (Exception e) {
            // Every failure, including I/O and SQL errors, ends here instead of returning an empty
            // ledger, so callers cannot silently start over with a zero treasury.
            throw new IllegalStateException("Cannot load server shop; refusing to reset financial data", e);
        }
    }

    /**
     * Synchronized so that two saves on one store never interleave their transactions or temp-file
     * writes.
     */
    public synchronized void save(String instance, ShopLedger ledger) {
        try {
            String json = GSON.toJson(ledger);
            if (db != null) {
                // With auto-commit off, the delete and the insert commit together. A failure rolls
                // back and keeps the previous document, and the finally block restores auto-commit
                // on the connection either way.
                db.setAutoCommit(false);
                try {
                    try (PreparedStatement delete = db.prepareStatement(
                            "DELETE FROM stellar_gts_server_shop WHERE instance_id=?")) {
                        delete.setString(1, instance); delete.executeUpdate(); }
                    try (PreparedStatement insert = db.prepareStatement(
                            "INSERT INTO stellar_gts_server_shop(instance_id,document) VALUES(?,?)")) {
                        insert.setString(1, instance); insert.setString(2, json); insert.executeUpdate(); }
                    db.commit();
                } catch (Exception e) { db.rollback(); throw e; }
                finally { db.setAutoCommit(true); }
                return;
            }
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                ByteBuffer bytes = ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8));
                while (bytes.hasRemaining()) ch.write(bytes); ch.force(true);
            }
            // ATOMIC_MOVE means readers see the old file or the new one, never a partial file. A
            // file system that cannot rename atomically throws, and the catch below wraps that.
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new IllegalStateException("Server shop commit failed. Transactions are held", e);
        }
    }

    public boolean hasListings() throws Exception {
        if (db == null) {
            Path old = file.resolveSibling("listings.json");
            // File mode counts a listings.json beside the shop file as holding listings only when
            // it parses as a non-empty JSON array. A document that is not an array throws.
            return Files.exists(old) && !JsonParser.parseString(Files.readString(old)).getAsJsonArray().isEmpty();
        }
        // The listings table may not exist yet. Its presence is checked through metadata first,
        // and a missing table means there are no listings.
        try (ResultSet tables = db.getMetaData().getTables(db.getCatalog(), null,
                "stellar_gts_listings", new String[]{"TABLE"})) { if (!tables.next()) return false; }
        try (Statement s = db.createStatement(); ResultSet rows = s.executeQuery(
                "SELECT COUNT(*) FROM stellar_gts_listings")) {
            return rows.next() && rows.getLong(1) > 0;
        }
    }

    @Override public void close() {
        try { if (db != null) db.close(); } catch (SQLException e) { throw new IllegalStateException(e); }
    }
}

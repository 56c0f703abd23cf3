/*
 * Keeps the local market's listings either in one JSON file or in a SQL table, chosen once by
 * storage.type when the object is built. json turns a listing into a JSON object and listing turns
 * it back. In file mode the objects form one array in listings.json; in database mode each object
 * is one row's document under this instance's id. load and save always move the whole set, and
 * save encodes every listing before it replaces anything stored.
 */
package dev.frogs.stellargts.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.frogs.stellargts.admin.AdminFiles;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.listing.TradeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * The local listings: listings.json (a top-level array) in file mode, otherwise one row per
 * listing in stellar_gts_listings, keyed by instance id like the server shop.
 */
public final class TradeStorage {
    /**
     * Pretty printing keeps listings.json readable by hand, and with HTML escaping off, characters
     * such as < or & in titles are written as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path file;
    private final String instance;
    /**
     * null in file mode; otherwise one open connection used by every load and save until close.
     */
    private final Connection db;

    public TradeStorage(Path root, GtsServerConfig c, String instance) {
        file = root.resolve("listings.json");
        this.instance = instance;
        try {
            // A failing CREATE TABLE closes the fresh connection before rethrowing, and any
            // failure here, driver loading included, surfaces as one IllegalStateException.
            db = connect(root, c);
            if (db != null) try (Statement s = db.createStatement()) {
                // The key pairs instance id with listing id, so instances sharing one database
                // each read only their own rows, and one listing id can appear once per instance.
                s.executeUpdate("CREATE TABLE IF NOT EXISTS stellar_gts_listings (instance_id VARCHAR(48) NOT NULL, id VARCHAR(128) NOT NULL, document "
                        + textType(c) + " NOT NULL, PRIMARY KEY(instance_id,id))");
            } catch (SQLException e) { db.close(); throw e; }
        } catch (Exception e) { throw new IllegalStateException("Cannot open listing storage", e); }
    }

    /**
     * The JDBC connection storage.type selects: sqlite (a file inside the config folder) or
     * mysql; any other type means file mode and gives null.
     */
    public static Connection connect(Path root, GtsServerConfig c) throws Exception {
        // Matching ignores case, so "SQLite" picks the same driver; "json" or any unknown value
        // falls to file mode.
        return switch (c.storageType.toLowerCase(Locale.ROOT)) {
            case "sqlite" -> { Class.forName("org.sqlite.JDBC");
                yield DriverManager.getConnection("jdbc:sqlite:" + root.resolve(c.sqliteFile)); }
            case "mysql" -> { Class.forName("com.mysql.cj.jdbc.Driver");
                yield DriverManager.getConnection("jdbc:mysql://" + c.mysqlHost + ":" + c.mysqlPort + "/"
                        + c.mysqlDatabase + "?" + c.mysqlParameters, c.mysqlUsername, c.mysqlPassword); }
            default -> null;
        };
    }

    /** MySQL TEXT holds at most 64 KiB, so documents use LONGTEXT there. */
    public static String textType(GtsServerConfig c) {
        return c.storageType.equalsIgnoreCase("mysql") ? "LONGTEXT" : "TEXT";
    }

    /**
     * A missing file gives no listings; anything unreadable throws, so an autosave can never
     * replace the real listings with an empty list.
     */
    public List<TradeListing> load(MinecraftServer server) {
        // Every failure, from a malformed file to a missing key or an item that no longer loads,
        // is rewrapped as one IllegalStateException.
        try {
            List<TradeListing> out = new ArrayList<>();
            if (db == null) {
                // The file must hold a JSON array of objects; any other shape throws through
                // getAsJsonArray or getAsJsonObject.
                if (Files.exists(file)) for (JsonElement e : JsonParser.parseString(Files.readString(file)).getAsJsonArray())
                    out.add(listing(server, e.getAsJsonObject()));
            } else try (PreparedStatement s = db.prepareStatement("SELECT document FROM stellar_gts_listings WHERE instance_id=?")) {
                s.setString(1, instance);
                try (ResultSet rows = s.executeQuery()) {
                    while (rows.next()) out.add(listing(server, JsonParser.parseString(rows.getString(1)).getAsJsonObject()));
                }
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load listings; refusing to start with an empty market", e);
        }
    }

    /**
     * Replaces the whole set: an atomic file write, or delete and insert in one transaction.
     */
    public synchronized void save(MinecraftServer server, List<TradeListing> listings) {
        // Encoding every listing first means an item the codec refuses throws before the file is
        // rewritten or any row is deleted.
        try {
            JsonArray all = new JsonArray();
            for (TradeListing l : listings) all.add(json(server, l));
            if (db == null) { AdminFiles.atomic(file, GSON.toJson(all)); return; }
            // With autocommit off, the delete and the inserts commit together or, through the
            // rollback below, not at all.
            db.setAutoCommit(false);
            try {
                try (PreparedStatement delete = db.prepareStatement("DELETE FROM stellar_gts_listings WHERE instance_id=?")) {
                    delete.setString(1, instance); delete.executeUpdate(); }
                // A listing id repeated in the list breaks the primary key, which rolls back the
                // whole save and leaves the previous rows in place.
                try (PreparedStatement insert = db.prepareStatement("INSERT INTO stellar_gts_listings(instance_id,id,document) VALUES(?,?,?)")) {
                    for (JsonElement row : all) {
                        insert.setString(1, instance); insert.setString(2, row.getAsJsonObject().get("id").getAsString());
                        insert.setString(3, row.toString()); insert.addBatch();
                    }
                    insert.executeBatch();
                }
                db.commit();
            } catch (Exception e) { db.rollback(); throw e; }
            finally { db.setAutoCommit(true); }
        } catch (Exception e) {
            throw new IllegalStateException("Listing save failed", e);
        }
    }

    public void close() {
        try { if (db != null) db.close(); } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /**
     * Every field goes in as a plain JSON value except the stack, which is the item codec's
     * key-sorted object, and the Pokémon tag, which is SNBT text.
     */
    private static JsonObject json(MinecraftServer server, TradeListing l) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id());
        o.addProperty("sellerId", l.sellerId().toString());
        o.addProperty("sellerName", l.sellerName());
        o.addProperty("type", l.type().name());
        o.add("stack", ItemStackJson.encode(server, l.stack()));
        o.addProperty("title", l.title());
        o.addProperty("details", l.details());
        o.addProperty("pokemonTag", NbtStorageCodec.encode(l.pokemonTag()));
        o.addProperty("assetId", l.assetId());
        o.addProperty("assetAmount", l.assetAmount());
        o.addProperty("price", l.price());
        o.addProperty("createdAtEpochSeconds", l.createdAtEpochSeconds());
        o.addProperty("expiresAtEpochSeconds", l.expiresAtEpochSeconds());
        return o;
    }

    /**
     * Every key is required. A stored item that no longer decodes (for example from a removed
     * mod) refuses the load instead of being dropped later with the asset.
     */
    private static TradeListing listing(MinecraftServer server, JsonObject o) {
        JsonElement stored = o.get("stack");
        ItemStack stack = ItemStackJson.decode(server, stored);
        // Only the stored form of the empty stack, {}, may decode to nothing: a stored item whose
        // id no longer exists decodes empty yet differs from {}, so it throws, and a missing or
        // JSON-null stack throws the same way.
        if (stack.isEmpty() && !ItemStackJson.encode(server, ItemStack.EMPTY).equals(stored))
            throw new IllegalStateException("Listing " + o.get("id") + " holds an item that no longer loads");
        // A missing key makes get return null and the getAs call throw, and an unknown type name
        // makes TradeType.valueOf throw; load turns both into its startup error.
        return new TradeListing(o.get("id").getAsString(), UUID.fromString(o.get("sellerId").getAsString()),
                o.get("sellerName").getAsString(), TradeType.valueOf(o.get("type").getAsString()), stack,
                o.get("title").getAsString(), o.get("details").getAsString(),
                NbtStorageCodec.decode(o.get("pokemonTag").getAsString()), o.get("assetId").getAsString(),
                o.get("assetAmount").getAsLong(), o.get("price").getAsDouble(),
                o.get("createdAtEpochSeconds").getAsLong(), o.get("expiresAtEpochSeconds").getAsLong());
    }
}

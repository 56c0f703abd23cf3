/*
 * Keeps a shared SQL ledger of cross-server listings, the servers that publish and buy them,
 * per-realm payload envelopes and asset locks. Each server first calls heartbeat to claim its
 * identity with a 120-second lease. Every write method except close then runs inside transaction
 * and calls requireSession, so a server whose lease lapsed or was taken over by another session is
 * refused. A listing moves from AVAILABLE through reserve to RESERVED, then either back to
 * AVAILABLE by release or on to SOLD or RETURNED by commit, after which the origin, payout and
 * delivery flags are acknowledged separately. All methods share one connection and are
 * synchronized on the ledger.
 */
package dev.frogs.stellargts.crossserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CrossLedger implements AutoCloseable {
    /**
     * Mirrors one listings row; realm and envelope are not listing columns but come from the realm
     * join in browse and reserve, and are empty strings when read by find or homeRows.
     */
    public record Offer(String id, String origin, String localId, String seller, String sellerName, long cents,
                        long payoutCents, long expires, String compatibility, String state, String operation,
                        String buyerServer, String buyer, String buyerName, String realm, String envelope,
                        boolean payoutApplied) {}

    /**
     * Owned by the ledger: the constructor closes it when table setup fails, and close closes it.
     */
    private final Connection connection;
    private final String serverId;
    /**
     * Identifies this running instance of serverId, so two processes using the same serverId can
     * be told apart by heartbeat and requireSession.
     */
    private final String session;

    public CrossLedger(Connection connection, String serverId, String session) throws SQLException {
        this.connection = connection;
        this.serverId = serverId;
        this.session = session;
        // The InnoDB suffix is added only when the driver reports MySQL; the FOR UPDATE row locks
        // used throughout depend on a transactional engine.
        String engine = connection.getMetaData().getDatabaseProductName().equalsIgnoreCase("MySQL") ? " ENGINE=InnoDB" : "";
        try (Statement s = connection.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS sgts_network_servers (\n" +
                "server_id VARCHAR(48) PRIMARY KEY, session_id VARCHAR(36) NOT NULL,\n" +
                "display_name VARCHAR(64) NOT NULL, lease_until BIGINT NOT NULL)\n" + engine);
            s.executeUpdate("CREATE TABLE IF NOT EXISTS sgts_network_listings (\n" +
                "id VARCHAR(48) PRIMARY KEY, origin_id VARCHAR(48) NOT NULL, local_id VARCHAR(64) NOT NULL,\n" +
                "seller_id VARCHAR(36) NOT NULL, seller_name VARCHAR(64) NOT NULL,\n" +
                "cents BIGINT NOT NULL, payout_cents BIGINT NOT NULL, expires_at BIGINT NOT NULL,\n" +
                "compatibility VARCHAR(64) NOT NULL, state VARCHAR(16) NOT NULL,\n" +
                "operation_id VARCHAR(36), buyer_server VARCHAR(48), buyer_id VARCHAR(36), buyer_name VARCHAR(64),\n" +
                "payout_applied BOOLEAN NOT NULL DEFAULT FALSE, delivered BOOLEAN NOT NULL DEFAULT FALSE,\n" +
                "origin_applied BOOLEAN NOT NULL DEFAULT FALSE,\n" +
                "INDEX sgts_browse (compatibility, state, expires_at),\n" +
                "INDEX sgts_home_settlement (origin_id, state, origin_applied),\n" +
                "UNIQUE(origin_id, local_id))\n" + engine);
            s.executeUpdate("CREATE TABLE IF NOT EXISTS sgts_network_realms (\n" +
                "listing_id VARCHAR(48) NOT NULL, realm_id VARCHAR(64) NOT NULL, envelope MEDIUMTEXT NOT NULL,\n" +
                "INDEX sgts_realm_lookup (realm_id, listing_id),\n" +
                "PRIMARY KEY (listing_id, realm_id))\n" + engine);
            s.executeUpdate("CREATE TABLE IF NOT EXISTS sgts_network_asset_locks (\n" +
                "asset_key VARCHAR(80) PRIMARY KEY, listing_id VARCHAR(48) NOT NULL)\n" + engine);
        } catch (SQLException e) { connection.close(); throw e; }
    }

    /**
     * The server row is locked so two instances cannot both pass the check. A foreign session
     * whose lease is still current blocks the heartbeat; an expired one is taken over. With a
     * database time of 1000 the lease becomes 1120.
     */
    public synchronized void heartbeat(String displayName) throws SQLException {
        transaction(() -> {
            long now = now();
            try (PreparedStatement q = prepare("SELECT session_id, lease_until FROM sgts_network_servers WHERE server_id=? FOR UPDATE", serverId);
                 ResultSet r = q.executeQuery()) {
                if (r.next()) {
                    if (!session.equals(r.getString(1)) && r.getLong(2) >= now)
                        throw new SQLException("Duplicate live server identity; never copy instance-id.txt between servers");
                    update("UPDATE sgts_network_servers SET session_id=?, display_name=?, lease_until=? WHERE server_id=?",
                        session, displayName, now + 120, serverId);
                } else update("INSERT INTO sgts_network_servers VALUES (?, ?, ?, ?)",
                    serverId, session, displayName, now + 120);
            }
            return null;
        });
    }

    /**
     * A blank asset key means no asset lock is taken.
     */
    public synchronized void publish(Offer offer, Map<String, String> envelopes) throws SQLException {
        publish(offer, envelopes, "");
    }

    /**
     * Publishing again with the same id is accepted when origin, price and seller match: the row
     * is kept as is, and its realm envelopes are replaced only while it is still AVAILABLE. A
     * reserved or settled listing returns without change.
     */
    public synchronized void publish(Offer offer, Map<String, String> envelopes, String assetKey) throws SQLException {
        transaction(() -> {
            requireSession(); Offer existing = find(offer.id(), true);
            if (existing == null) {
                if (!assetKey.isBlank()) acquireAsset(assetKey, offer.id());
                update("INSERT INTO sgts_network_listings\n(id, origin_id, local_id, seller_id, seller_name, cents, payout_cents, expires_at, compatibility, state)\nVALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'AVAILABLE')\n",
                    offer.id(), serverId, offer.localId(), offer.seller(), offer.sellerName(), offer.cents(), offer.payoutCents(),
                    offer.expires(), offer.compatibility());
            } else if (!existing.origin().equals(serverId) || existing.cents() != offer.cents() || !existing.seller().equals(offer.seller()))
                throw new SQLException("Conflicting asset identity");
            else if (!existing.state().equals("AVAILABLE")) return null;
            // Deleting before inserting lets a repeated publish drop realms that are no longer in
            // the map.
            update("DELETE FROM sgts_network_realms WHERE listing_id=?", offer.id());
            for (Map.Entry<String, String> entry : envelopes.entrySet())
                update("INSERT INTO sgts_network_realms VALUES (?, ?, ?)", offer.id(), entry.getKey(), entry.getValue());
            return null;
        });
    }

    /**
     * Points an asset key at a listing; the key can move to a new listing only when its previous
     * listing is SOLD or RETURNED and delivered, or no longer exists.
     */
    private void acquireAsset(String key, String listingId) throws SQLException {
        // The limit matches the VARCHAR(80) asset_key column.
        if (key.length() > 80) throw new SQLException("Invalid asset identity");
        // Inserts the lock or leaves an existing one untouched, so the following locked SELECT
        // always finds a row.
        update("INSERT INTO sgts_network_asset_locks (asset_key, listing_id) VALUES (?, ?) ON DUPLICATE KEY UPDATE asset_key=asset_key", key, listingId);
        try (PreparedStatement q = prepare("SELECT listing_id FROM sgts_network_asset_locks WHERE asset_key=? FOR UPDATE", key);
             ResultSet r = q.executeQuery()) {
            r.next(); String previous = r.getString(1);
            if (!previous.equals(listingId)) {
                try (PreparedStatement old = prepare("SELECT state, delivered FROM sgts_network_listings WHERE id=?", previous);
                     ResultSet data = old.executeQuery()) {
                    // A lock may only move once the previous listing is settled and delivered
                    if (data.next() && ((!data.getString(1).equals("SOLD") && !data.getString(1).equals("RETURNED")) || !data.getBoolean(2)))
                        throw new SQLException("Pokemon UUID already backs another escrow", "45000");
                }
                update("UPDATE sgts_network_asset_locks SET listing_id=? WHERE asset_key=?", listingId, key);
            }
        }
    }

    /**
     * Returns one Offer per matching listing and realm pair, so a listing shared in several
     * requested realms appears several times.
     */
    public synchronized List<Offer> browse(List<String> realms, String compatibility, int limit) throws SQLException {
        if (realms.isEmpty()) return List.of();
        String params = String.join(",", Collections.nCopies(realms.size(), "?"));
        // The limit is multiplied by the realm count because each listing can yield a row per
        // realm; with 3 realms and a limit of 200 the query uses LIMIT 600.
        List<Object> args = new ArrayList<>(realms); args.add(compatibility); args.add(now()); args.add(limit * realms.size());
        try (PreparedStatement q = prepare("""
            SELECT l.*, r.realm_id, r.envelope FROM sgts_network_listings l
            JOIN sgts_network_realms r ON r.listing_id=l.id
            JOIN sgts_network_servers s ON s.server_id=l.origin_id
            WHERE r.realm_id IN (%s) AND l.compatibility=? AND l.state='AVAILABLE' AND s.lease_until>=?
            ORDER BY l.expires_at DESC LIMIT ?
            """.formatted(params), args.toArray()); ResultSet r = q.executeQuery()) {
            List<Offer> result = new ArrayList<>();
            while (r.next()) result.add(read(r, r.getString("realm_id"), r.getString("envelope")));
            return result;
        }
    }

    /**
     * Locks the listing, checks it, chooses a realm and marks it RESERVED for this server under
     * the given operation id.
     */
    public synchronized Offer reserve(String id, String operation, String buyerId, String buyerName,
                                      List<String> realms, String compatibility, boolean returning) throws SQLException {
        return transaction(() -> {
            requireSession(); Offer offer = find(id, true);
            if (offer == null || !offer.state().equals("AVAILABLE") || !offer.compatibility().equals(compatibility))
                throw new SQLException("Listing unavailable");
            // A return must come from the seller and a purchase from anyone else; the flag has to
            // agree with the identity.
            if (returning != buyerId.equals(offer.seller())) throw new SQLException("Invalid buyer/owner");
            // Expiry blocks only purchases, so a seller can still take back an expired listing.
            if (!returning && offer.expires() <= now()) throw new SQLException("Listing expired");
            // The origin must hold a live lease, because it is the server that later settles the
            // sale through homeRows.
            try (PreparedStatement q = prepare("SELECT lease_until FROM sgts_network_servers WHERE server_id=?", offer.origin());
                 ResultSet r = q.executeQuery()) { if (!r.next() || r.getLong(1) < now()) throw new SQLException("Origin server offline"); }
            String realm = null; String envelope = null;
            // Realms are tried in the caller's order and the first one holding an envelope wins.
            for (String candidate : realms) {
                try (PreparedStatement q = prepare("SELECT envelope FROM sgts_network_realms WHERE listing_id=? AND realm_id=?", id, candidate);
                     ResultSet r = q.executeQuery()) { if (r.next()) { realm = candidate; envelope = r.getString(1); break; } }
            }
            if (realm == null) throw new SQLException("No shared passkey");
            update("UPDATE sgts_network_listings SET state='RESERVED', operation_id=?, buyer_server=?, buyer_id=?, buyer_name=?\nWHERE id=? AND state='AVAILABLE'\n",
                operation, serverId, buyerId, buyerName, id);
            // Built from the locked row rather than re-read; payoutApplied is false here.
            return new Offer(offer.id(), offer.origin(), offer.localId(), offer.seller(), offer.sellerName(),
                offer.cents(), offer.payoutCents(), offer.expires(), offer.compatibility(), "RESERVED",
                operation, serverId, buyerId, buyerName, realm, envelope, false);
        });
    }

    /**
     * Only the server and operation that reserved the listing may commit it.
     */
    public synchronized void commit(String id, String operation, boolean returning) throws SQLException {
        transaction(() -> {
            requireSession(); Offer offer = requireReservation(id, operation);
            if (returning != offer.seller().equals(offer.buyer())) throw new SQLException("Purchase/return identity mismatch");
            String target = returning ? "RETURNED" : "SOLD";
            // A listing already in the target state is left alone, so retrying a commit succeeds
            // without a second update.
            if (!offer.state().equals(target)) {
                if (!offer.state().equals("RESERVED")) throw new SQLException("Reservation cannot commit");
                update("UPDATE sgts_network_listings SET state=? WHERE id=?", target, id);
            }
            return null;
        });
    }

    /**
     * Returns a RESERVED listing to AVAILABLE and clears every buyer field so the next reserve
     * starts clean.
     */
    public synchronized void release(String id, String operation) throws SQLException {
        transaction(() -> {
            requireSession(); Offer offer = requireReservation(id, operation);
            if (!offer.state().equals("RESERVED")) throw new SQLException("Cannot release a committed purchase");
            update("UPDATE sgts_network_listings SET state='AVAILABLE', operation_id=NULL,\nbuyer_server=NULL, buyer_id=NULL, buyer_name=NULL WHERE id=?\n", id);
            return null;
        });
    }

    /**
     * The FOR UPDATE lock lasts until the surrounding transaction ends; outside a transaction it
     * ends with the statement.
     */
    public synchronized Offer find(String id, boolean lock) throws SQLException {
        try (PreparedStatement q = prepare("SELECT * FROM sgts_network_listings WHERE id=?" + (lock ? " FOR UPDATE" : ""), id);
             ResultSet r = q.executeQuery()) { return r.next() ? read(r, "", "") : null; }
    }

    /**
     * Lists settled listings this server published whose outcome it has not yet recorded with
     * acknowledgeOrigin.
     */
    public synchronized List<Offer> homeRows() throws SQLException {
        try (PreparedStatement q = prepare("SELECT * FROM sgts_network_listings WHERE origin_id=? AND origin_applied=FALSE AND state IN ('SOLD','RETURNED')", serverId);
             ResultSet r = q.executeQuery()) { List<Offer> result = new ArrayList<>(); while (r.next()) result.add(read(r, "", "")); return result; }
    }

    /**
     * The WHERE clause limits the flag to this server's own settled listings; any other id updates
     * no rows and raises no error.
     */
    public synchronized void acknowledgeOrigin(String id) throws SQLException {
        transaction(() -> { requireSession();
            update("UPDATE sgts_network_listings SET origin_applied=TRUE WHERE id=? AND origin_id=? AND state IN ('SOLD','RETURNED')", id, serverId); return null; });
    }
    /**
     * Payout is recorded only for SOLD listings, since a return earns the seller nothing.
     */
    public synchronized void acknowledgePayout(String id) throws SQLException {
        transaction(() -> { requireSession();
            update("UPDATE sgts_network_listings SET payout_applied=TRUE WHERE id=? AND origin_id=? AND state='SOLD'", id, serverId); return null; });
    }
    /**
     * Setting delivered is what lets acquireAsset move that asset's lock to a new listing.
     */
    public synchronized void acknowledgeDelivery(String id, String operation) throws SQLException {
        transaction(() -> { requireSession(); Offer offer=requireReservation(id, operation);
            if (!offer.state().equals("SOLD") && !offer.state().equals("RETURNED")) throw new SQLException("Asset is not committed");
            update("UPDATE sgts_network_listings SET delivered=TRUE WHERE id=?", id); return null; });
    }

    /**
     * Locks the listing and checks that this server and this operation id hold its reservation;
     * the state is left for the caller to check.
     */
    private Offer requireReservation(String id, String operation) throws SQLException {
        Offer offer = find(id, true);
        if (offer == null || !serverId.equals(offer.buyerServer()) || !operation.equals(offer.operation())) throw new SQLException("Reservation owner mismatch");
        return offer;
    }
    /**
     * Called at the start of every write transaction; holding the server row lock until commit
     * keeps heartbeat from another session changing it mid-transaction.
     */
    private void requireSession() throws SQLException {
        try (PreparedStatement q = prepare("SELECT session_id, lease_until FROM sgts_network_servers WHERE server_id=? FOR UPDATE", serverId);
             ResultSet r = q.executeQuery()) {
            if (!r.next() || !session.equals(r.getString(1)) || r.getLong(2) < now()) throw new SQLException("Server session fenced");
        }
    }
    /**
     * Using the database clock gives every server the same time base for leases and expiry. Epoch
     * seconds are read as a number, so no server's own time zone enters them.
     */
    private long now() throws SQLException { try (Statement s=connection.createStatement(); ResultSet r=s.executeQuery("SELECT UNIX_TIMESTAMP()")) { r.next(); return r.getLong(1); } }
    /**
     * Maps a listings row to an Offer, taking realm and envelope from the caller because the row
     * does not hold them.
     */
    private static Offer read(ResultSet r, String realm, String envelope) throws SQLException {
        return new Offer(r.getString("id"), r.getString("origin_id"), r.getString("local_id"), r.getString("seller_id"), r.getString("seller_name"),
            r.getLong("cents"), r.getLong("payout_cents"), r.getLong("expires_at"), r.getString("compatibility"), r.getString("state"), r.getString("operation_id"),
            r.getString("buyer_server"), r.getString("buyer_id"), r.getString("buyer_name"), realm, envelope, r.getBoolean("payout_applied"));
    }
    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        // Each statement is limited to 8 seconds, and JDBC parameters are bound from index 1.
        PreparedStatement q = connection.prepareStatement(sql); q.setQueryTimeout(8); for (int i=0;i<args.length;i++) q.setObject(i+1,args[i]); return q;
    }
    private void update(String sql, Object... args) throws SQLException { try (PreparedStatement q = prepare(sql, args)) { q.executeUpdate(); } }
    /**
     * Any exception rolls back; SQLExceptions pass through unchanged and others are wrapped, and
     * autocommit is always restored for later plain queries.
     */
    private <T> T transaction(SqlWork<T> action) throws SQLException {
        connection.setAutoCommit(false); try { T result=action.run(); connection.commit(); return result; }
        catch (Exception e) { try { connection.rollback(); } catch (SQLException ignored) {} if (e instanceof SQLException s) throw s; throw new SQLException("Cross-server transaction failed", e); }
        finally { connection.setAutoCommit(true); }
    }
    @Override public synchronized void close() {
        // Setting the lease to 0 ends it at once, but only while this session still owns the row;
        // a newer session's lease is left alone.
        try { update("UPDATE sgts_network_servers SET lease_until=0 WHERE server_id=? AND session_id=?", serverId, session); } catch (SQLException ignored) {}
        try { connection.close(); } catch (SQLException ignored) {}
    }
    /**
     * Lets the transaction lambdas throw checked exceptions.
     */
    @FunctionalInterface private interface SqlWork<T> { T run() throws Exception; }
}

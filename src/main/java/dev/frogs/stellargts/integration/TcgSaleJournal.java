/*
 * Persists TCG sale observations in a SQLite table keyed by id, with a payload, a phase and an
 * update time for each row. prepare writes a purchase as PREPARED and phase moves it forward.
 * release and queueCompletedReleases add release rows that start as CONFIRMED. pending lists
 * CONFIRMED rows for export, release rows first, while custody and unresolved list rows that are
 * still open. Public methods are synchronized on the instance so one connection serves one caller
 * at a time, and SQL failures become IllegalStateException.
 */
package dev.frogs.stellargts.integration;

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
import java.util.Set;

public final class TcgSaleJournal implements AutoCloseable {
    /**
     * phase holds the stored text: PREPARED, or a value accepted by phase().
     */
    public record Entry(String id, String payload, String phase) {}
    private final Connection db;

    public TcgSaleJournal(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        // Loads the SQLite JDBC driver; if it is absent, the ClassNotFoundException propagates to
        // the caller.
        Class.forName("org.sqlite.JDBC");
        db = DriverManager.getConnection("jdbc:sqlite:" + file);
        try (Statement s = db.createStatement()) {
            // WAL with FULL sync makes each commit durable, and busy_timeout waits up to 5 s for a
            // lock instead of failing at once.
            s.execute("PRAGMA journal_mode=WAL");
            s.execute("PRAGMA synchronous=FULL");
            s.execute("PRAGMA busy_timeout=5000");
            s.execute("CREATE TABLE IF NOT EXISTS tcg_sales(id TEXT PRIMARY KEY,payload TEXT NOT NULL,"
                    + "phase TEXT NOT NULL,updated INTEGER NOT NULL)");
            // Supports the queries below, which filter on phase and order by update time.
            s.execute("CREATE INDEX IF NOT EXISTS tcg_sales_pending ON tcg_sales(phase,updated)");
        }
    }

    /**
     * Returns without writing when a live row has the same payload, and throws when it has a
     * different one. A missing or VOID row is (re)written as PREPARED with a fresh time. Example:
     * prepare("fixed/7", "A") twice leaves one row; prepare("fixed/7", "B") then throws.
     */
    public synchronized void prepare(String id, String payload) {
        Entry old = get(id);
        if (old != null && !old.phase.equals("VOID")) {
            if (!old.payload.equals(payload)) throw new IllegalStateException("This purchase has an unresolved TCG sale journal");
            return;
        }
        execute("INSERT INTO tcg_sales VALUES(?,?,'PREPARED',?) ON CONFLICT(id) "
                + "DO UPDATE SET payload=excluded.payload,phase='PREPARED',updated=excluded.updated",
                id, payload, System.currentTimeMillis());
    }

    public synchronized Entry get(String id) {
        try (PreparedStatement s = db.prepareStatement("SELECT * FROM tcg_sales WHERE id=?")) {
            s.setString(1, id); try (ResultSet r = s.executeQuery()) {
                return r.next() ? new Entry(r.getString("id"), r.getString("payload"), r.getString("phase")) : null;
            }
        } catch (SQLException e) { throw new IllegalStateException("TCG sale journal unavailable", e); }
    }

    /**
     * Moves are ignored for an unknown id, for any ACKED row, and for CONFIRMED rows unless the
     * target is ACKED. Example: CONFIRMED→REVIEW is skipped, while CONFIRMED→ACKED is written.
     * PREPARED cannot be set here.
     */
    public synchronized void phase(String id, String phase) {
        if (!Set.of("DELIVERED", "CONFIRMED", "ACKED", "VOID", "REVIEW").contains(phase))
            throw new IllegalArgumentException("Unknown sale phase");
        Entry old = get(id);
        if (old == null || old.phase.equals("ACKED") || old.phase.equals("CONFIRMED") && !phase.equals("ACKED")) return;
        execute("UPDATE tcg_sales SET phase=?,updated=? WHERE id=?", phase, System.currentTimeMillis(), id);
    }

    /**
     * Stores the reference as payload under "release/" + reference; OR IGNORE keeps the first row
     * and its time when called again.
     */
    public synchronized void release(String reference) {
        String id = "release/" + reference;
        execute("INSERT OR IGNORE INTO tcg_sales VALUES(?,?,'CONFIRMED',?)",
                id, reference, System.currentTimeMillis());
    }
    /** Queues a confirmed release entry for every confirmed or acknowledged fixed-price and auction sale. */
    public synchronized void queueCompletedReleases(String source) {
        // Allows only "gts/" followed by 1–64 letters, digits, underscores or hyphens.
        if (!source.matches("gts/[a-zA-Z0-9_-]{1,64}")) throw new IllegalArgumentException("Invalid TCG source");
        // Example: with source "gts/main", a CONFIRMED row "auction/42" yields id
        // "release/gts/main/42" and payload "gts/main/42", keeping its update time. Reruns add
        // only releases that are not yet present.
        execute("INSERT OR IGNORE INTO tcg_sales(id,payload,phase,updated) SELECT "
                + "'release/'||?||'/'||substr(id,instr(id,'/')+1),?||'/'||substr(id,instr(id,'/')+1),"
                + "'CONFIRMED',updated FROM tcg_sales WHERE phase IN('CONFIRMED','ACKED') "
                + "AND (id LIKE 'fixed/%' OR id LIKE 'auction/%')", source, source);
    }
    public synchronized List<Entry> pending(int limit) {
        // The limit is clamped to 1–100 before concatenation, so only that integer enters the SQL.
        // Release rows come first, then the oldest, with the id breaking ties.
        return query("SELECT * FROM tcg_sales WHERE phase='CONFIRMED' ORDER BY "
                + "CASE WHEN id LIKE 'release/%' THEN 0 ELSE 1 END,updated,id LIMIT " + Math.clamp(limit, 1, 100));
    }
    public synchronized List<Entry> custody() {
        // Everything not yet ACKED or VOID, oldest first.
        return query("SELECT * FROM tcg_sales WHERE phase NOT IN('ACKED','VOID') ORDER BY updated");
    }
    public synchronized List<Entry> unresolved() {
        // The 500 oldest rows still awaiting delivery or review.
        return query("SELECT * FROM tcg_sales WHERE phase IN('PREPARED','DELIVERED','REVIEW') ORDER BY updated LIMIT 500");
    }
    public synchronized long count(String phase) {
        try (PreparedStatement s = db.prepareStatement("SELECT count(*) FROM tcg_sales WHERE phase=?")) {
            s.setString(1, phase); try (ResultSet r = s.executeQuery()) { return r.next() ? r.getLong(1) : 0; }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }
    /**
     * Runs SQL without parameters; callers here build it from constants and the clamped limit.
     */
    private List<Entry> query(String sql) {
        try (Statement s = db.createStatement(); ResultSet r = s.executeQuery(sql)) {
            ArrayList<Entry> result = new ArrayList<>();
            while (r.next()) result.add(new Entry(r.getString("id"), r.getString("payload"), r.getString("phase")));
            return result;
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }
    /**
     * Binds arguments by position, starting at 1, and wraps any SQLException.
     */
    private void execute(String sql, Object... args) {
        try (PreparedStatement s = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
            s.executeUpdate();
        } catch (SQLException e) { throw new IllegalStateException("TCG sale journal commit failed; purchase held for review", e); }
    }
    /**
     * Synchronized so the connection cannot close during another method's statement.
     */
    @Override public synchronized void close() {
        try { db.close(); } catch (SQLException e) { throw new IllegalStateException(e); }
    }
}

package dev.frogs.stellargts.crossserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.frogs.stellargts.admin.AdminFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Write-ahead journal of cross-server custody, one entry per operation in insertion order. Every
 * put rewrites the whole file atomically before returning, so a stage on disk is a checkpoint.
 * A missing file is an empty journal, but an unreadable one refuses to load, so escrows are never
 * silently forgotten.
 */
public final class CrossJournal {
    public enum Stage { ESCROW_INTENT, OWNED, RESERVED, DEBIT_INTENT, DEBITED, COMMITTED, DELIVERY_INTENT, DONE, ABORTED, RETURNED, REVIEW }

    /**
     * For escrows localId is the local listing id; for transactions it holds "BUY" or "RETURN".
     */
    public record Entry(String operation, String listingId, String playerId, String localId, String payload, Stage stage, String note) {
        public Entry at(Stage stage, String note) { return new Entry(operation, listingId, playerId, localId, payload, stage, note); }
    }

    private record Document(int schema, List<Entry> entries) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path file;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public CrossJournal(Path file) {
        this.file = file;
        try {
            if (Files.notExists(file)) return;
            Document document = GSON.fromJson(Files.readString(file), Document.class);
            if (document == null || document.schema() != 1 || document.entries() == null) throw new IllegalStateException("Invalid journal document");
            for (Entry e : document.entries()) {
                if (e == null || e.operation() == null || e.listingId() == null || e.playerId() == null || e.localId() == null || e.payload() == null || e.stage() == null)
                    throw new IllegalStateException("Invalid journal entry");
                entries.put(e.operation(), e);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load cross-server journal; refusing to start with an empty one", e);
        }
    }

    /** A copy, so callers may put while they walk it. */
    public synchronized List<Entry> entries() { return List.copyOf(entries.values()); }

    public synchronized Entry get(String operation) { return entries.get(operation); }

    /** Upsert by operation. When the write fails the previous entry is restored and the failure thrown. */
    public synchronized void put(Entry entry) {
        Entry previous = entries.put(entry.operation(), entry);
        try {
            AdminFiles.atomic(file, GSON.toJson(new Document(1, new ArrayList<>(entries.values()))));
        } catch (RuntimeException e) {
            if (previous == null) entries.remove(entry.operation());
            else entries.put(entry.operation(), previous);
            throw e;
        }
    }
}

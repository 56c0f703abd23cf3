package dev.frogs.stellargts.admin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Append-only staff audit, one JSON object per line in audit.jsonl under the base folder. Every
 * row is on disk before record returns, and a failed write throws so the audited action never
 * runs unrecorded. Several instances may share one file, so nothing is cached.
 */
public final class AdminAudit {
    private static final Object LOCK = new Object();
    private final Path file;

    public AdminAudit(Path base) { file = base.resolve("audit.jsonl"); }

    public void record(String actor, String name, String operation, String action, String target, String result, String reason) {
        JsonObject row = new JsonObject();
        row.addProperty("time", Instant.now().toString());
        row.addProperty("actor", actor);
        row.addProperty("name", name);
        row.addProperty("operation", operation);
        row.addProperty("action", action);
        row.addProperty("target", target);
        row.addProperty("result", result);
        row.addProperty("reason", reason);
        synchronized (LOCK) {
            try {
                Files.createDirectories(file.getParent());
                try (FileChannel ch = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
                    ByteBuffer bytes = ByteBuffer.wrap((row + "\n").getBytes(StandardCharsets.UTF_8));
                    while (bytes.hasRemaining()) ch.write(bytes);
                    ch.force(true);
                }
            } catch (Exception e) { throw new IllegalStateException("Staff audit write failed; action not performed", e); }
        }
    }

    /**
     * The last 500 rows, newest first. A torn line from a crash is skipped.
     */
    public List<JsonObject> recent() {
        List<String> lines;
        synchronized (LOCK) {
            try { lines = Files.exists(file) ? Files.readAllLines(file) : List.of(); }
            catch (Exception e) { throw new IllegalStateException("Staff audit unreadable", e); }
        }
        List<JsonObject> rows = new ArrayList<>();
        for (int i = lines.size() - 1; i >= 0 && rows.size() < 500; i--) {
            try { rows.add(JsonParser.parseString(lines.get(i)).getAsJsonObject()); } catch (RuntimeException ignored) {}
        }
        return rows;
    }
}

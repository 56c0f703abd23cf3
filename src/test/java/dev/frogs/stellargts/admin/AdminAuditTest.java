/*
 * Checks that audit rows written through separate AdminAudit instances on one folder are all read
 * back by a third, newest first.
 */
package dev.frogs.stellargts.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminAuditTest {
    @TempDir Path dir;

    @Test void recordedRowsAreSharedAndNewestFirst() {
        // The second, third and sixth arguments come back as the row's name, operation and result
        // fields.
        new AdminAudit(dir).record("id", "alice", "op1", "hold", "listing-1", "INTENT", "a reason");
        new AdminAudit(dir).record("id", "alice", "op1", "hold", "listing-1", "COMPLETE", "a reason");
        var rows = new AdminAudit(dir).recent();
        assertEquals(2, rows.size());
        assertEquals("COMPLETE", rows.get(0).get("result").getAsString());
        assertEquals("alice", rows.get(1).get("name").getAsString());
        assertEquals("op1", rows.get(1).get("operation").getAsString());
    }
}

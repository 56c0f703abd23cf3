/*
 * Exercises TcgSaleJournal's phase rules on a temporary database: a repeated prepare with the same
 * payload is accepted, a different payload is refused, CONFIRMED is not undone by VOID, and a VOID
 * entry can be prepared again with a new payload. It then checks that releases for confirmed sales
 * are queued once per sale.
 */
package dev.frogs.stellargts.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TcgSaleJournalTest {
    @TempDir Path dir;

    @Test void phasesOnlyMoveForwardAndConfirmedSalesQueueTheirReleaseFirst() throws Exception {
        try (TcgSaleJournal journal = new TcgSaleJournal(dir.resolve("tcg/sales.db"))) {
            journal.prepare("fixed/a", "card-a");
            journal.prepare("fixed/a", "card-a");
            assertThrows(IllegalStateException.class, () -> journal.prepare("fixed/a", "card-b"));
            journal.phase("fixed/a", "CONFIRMED");
            journal.phase("fixed/a", "VOID");
            assertEquals("CONFIRMED", journal.get("fixed/a").phase());
            journal.prepare("auction/b", "card-b");
            journal.phase("auction/b", "VOID");
            journal.prepare("auction/b", "card-c");
            assertEquals("PREPARED card-c", journal.get("auction/b").phase() + " " + journal.get("auction/b").payload());
            // Calling this twice still yields a single release for fixed/a: its id is release/
            // plus the given source plus the part after the slash, so fixed/a becomes
            // release/gts/main/a.
            journal.queueCompletedReleases("gts/main");
            journal.queueCompletedReleases("gts/main");
            assertEquals(new TcgSaleJournal.Entry("release/gts/main/a", "gts/main/a", "CONFIRMED"), journal.pending(10).get(0));
            assertEquals(2, journal.pending(10).size());
            assertEquals(1, journal.unresolved().size());
        }
    }
}

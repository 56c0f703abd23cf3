package dev.frogs.stellargts.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListingLimitStoreTest {
    private static final UUID ALICE = UUID.randomUUID();
    @TempDir Path dir;

    @Test void changeReportsBeforeAndAfterAndPersists() {
        ListingLimitStore store = new ListingLimitStore(dir.resolve("listing-limits.json"));
        ListingLimitStore.Change added = store.change(ALICE, "alice", "add", 3);
        assertNull(added.before());
        assertEquals(new ListingLimitStore.Allowance("alice", 3, null), added.after());
        assertEquals(8, store.limit(ALICE, 5, true));
        assertEquals(5, store.limit(ALICE, 5, false));
        ListingLimitStore.Change set = new ListingLimitStore(dir.resolve("listing-limits.json")).change(ALICE, "alice", "set", 2);
        assertEquals(added.after(), set.before());
        assertEquals(2, set.after().limit());
        ListingLimitStore reread = new ListingLimitStore(dir.resolve("listing-limits.json"));
        assertEquals(2, reread.limit(ALICE, 5, true));
        assertNull(reread.change(ALICE, "alice", "reset", 0).after());
        assertNull(new ListingLimitStore(dir.resolve("listing-limits.json")).allowance(ALICE));
    }
}

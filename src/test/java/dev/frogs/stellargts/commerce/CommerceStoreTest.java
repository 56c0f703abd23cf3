/*
 * Checks that CommerceStore saves auctions and shops under a key ("one") and that a new store on
 * the same directory reads them back, for both json and sqlite storage. try-with-resources closes
 * the first store before the second opens, so the second reads only what save persisted. A key
 * that was never saved loads as an empty state, and a json file that carries only a schema is
 * refused.
 */
package dev.frogs.stellargts.commerce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.frogs.stellargts.config.GtsServerConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommerceStoreTest {
    @TempDir Path dir;

    @ParameterizedTest @ValueSource(strings = {"json", "sqlite"})
    void savedStateLoadsBack(String type) throws Exception {
        GtsServerConfig c = new GtsServerConfig();
        c.storageType = type;
        AuctionRecord a = new AuctionRecord();
        a.id = "auc-1"; a.seller = "s"; a.starting = 1250;
        ShopProfile shop = new ShopProfile();
        shop.owner = "owner"; shop.name = "Shop";
        try (CommerceStore store = new CommerceStore(dir, c)) {
            // A key with nothing saved yet loads with an empty auctions map, not an error.
            assertEquals(0, store.load("one").auctions.size());
            CommerceStore.State state = new CommerceStore.State();
            state.auctions.put(a.id, a); state.shops.put(shop.owner, shop);
            store.save("one", state);
        }
        try (CommerceStore store = new CommerceStore(dir, c)) {
            CommerceStore.State state = store.load("one");
            // The starting price survives as its stored number, 1250.
            assertEquals(1250, state.auctions.get("auc-1").starting);
            assertEquals("Shop", state.shops.get("owner").name);
        }
    }

    @Test void unreadableFileIsRefused() throws Exception {
        // The file names a schema but none of the state sections, so load throws
        // IllegalStateException.
        Files.writeString(dir.resolve("commerce.json"), "{\"schema\":1}");
        try (CommerceStore store = new CommerceStore(dir, new GtsServerConfig())) {
            assertThrows(IllegalStateException.class, () -> store.load("one"));
        }
    }
}

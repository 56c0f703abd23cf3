/*
 * Runs a ledger round trip through ServerShopStore, once with json storage and once with sqlite,
 * chosen by a config.yml written into a temporary directory. It saves a ledger holding one
 * product, one paid order and a treasury, and loads it back to compare. It then changes the order
 * and saves again, and expects loading that save to fail.
 */
package dev.frogs.stellargts.servershop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.config.SimpleYaml;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ServerShopStoreTest {
    @TempDir Path dir;

    @ParameterizedTest @ValueSource(strings = {"json", "sqlite"})
    void ledgerLoadsBackAndAForgedReceiptIsRefused(String type) throws Exception {
        Files.writeString(dir.resolve("config.yml"), "storage:\n  type: " + type + "\n");
        GtsServerConfig c = GtsServerConfig.load(SimpleYaml.read(dir.resolve("config.yml")));
        ShopLedger ledger = new ShopLedger();
        ShopLedger.Product gem = new ShopLedger.Product();
        gem.id = "gem"; gem.enabled = true; gem.buy = 250; gem.stock = 5;
        ledger.products.put("gem", gem);
        ShopLedger.Order order = new ShopLedger.Order();
        order.id = UUID.randomUUID().toString(); order.player = UUID.randomUUID().toString(); order.product = gem; order.quantity = 2; order.amount = 500; order.phase = "PAID";
        // Reserving two of the five in stock leaves 5 - 2 = 3, which the loaded ledger must keep.
        ledger.reserve(order, false);
        ledger.treasury = 1234;
        try (ServerShopStore store = new ServerShopStore(dir, c)) {
            store.save("main", ledger);
            ShopLedger back = store.load("main");
            assertEquals(3, back.products.get("gem").stock);
            assertEquals(500, back.orders.get(order.id).amount);
            assertEquals(1234, back.treasury);
            // Only sqlite is checked for an unknown ledger name, which loads with no products.
            if (type.equals("sqlite")) assertTrue(store.load("other").products.isEmpty());
            // The amount now disagrees with the 500 the order was reserved for; saving still
            // succeeds, but loading the result throws IllegalStateException.
            order.amount = 1;
            store.save("main", ledger);
            assertThrows(IllegalStateException.class, () -> store.load("main"));
        }
        // Only json storage leaves a server-shop.json file in the directory.
        assertEquals(type.equals("json"), Files.exists(dir.resolve("server-shop.json")));
    }
}

/*
 * Checks how ShopLedger reserves, cancels and takes in orders for one product, gem, which starts
 * with stock 4, buy price 300 and sell price 100. JUnit runs the field initializers for every test
 * instance, so each test starts with a fresh ledger and product. order() builds PAID orders priced
 * from gem's current prices.
 */
package dev.frogs.stellargts.servershop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ShopLedgerTest {
    final ShopLedger ledger = new ShopLedger();
    final ShopLedger.Product gem = new ShopLedger.Product();
    { gem.id = "gem"; gem.enabled = true; gem.buy = 300; gem.sell = 100; gem.sellEnabled = true; gem.stock = 4; ledger.products.put("gem", gem); }

    ShopLedger.Order order(String direction, int quantity) {
        ShopLedger.Order o = new ShopLedger.Order();
        o.id = UUID.randomUUID().toString(); o.player = "p"; o.day = "d"; o.direction = direction; o.product = gem; o.quantity = quantity;
        // The amount is quantity times the matching price, so BUY 2 comes to 600 and SELL 2 to
        // 200; a different amount trips the ledger's price check.
        o.amount = quantity * (direction.equals("BUY") ? gem.buy : gem.sell); o.phase = "PAID";
        return o;
    }

    @Test void buyTakesStockWithinTheDailyLimitAndCancelGivesItBack() {
        gem.dailyBuy = 3;
        ShopLedger.Order first = order("BUY", 2);
        ledger.reserve(first, true);
        assertEquals(2, gem.stock);
        // Two more would make 4 against the daily limit of 3.
        assertThrows(IllegalArgumentException.class, () -> ledger.reserve(order("BUY", 2), true), "daily limit");
        ShopLedger.Order wrong = order("BUY", 1); wrong.amount = 1;
        assertThrows(IllegalArgumentException.class, () -> ledger.reserve(wrong, true), "price changed");
        ledger.cancel(first, true);
        assertEquals(4, gem.stock);
        // Three fit again only because the cancel above also released the first order's 2 from the
        // daily count.
        ledger.reserve(order("BUY", 3), true);
        assertThrows(IllegalArgumentException.class, () -> ledger.reserve(order("BUY", 2), true), "stock");
    }

    @Test void sellHoldsTheTreasuryAndTheStockCapCountsOpenSales() {
        gem.stockCap = 7; ledger.treasury = 250;
        ShopLedger.Order dropped = order("SELL", 1);
        ledger.reserve(dropped, true);
        ledger.cancel(dropped, true);
        ShopLedger.Order sale = order("SELL", 2);
        ledger.reserve(sale, true);
        // 250 minus 2 × 100 is 50, since the cancelled sale of 1 no longer holds any of it.
        assertEquals(50, ledger.treasury);
        assertThrows(IllegalArgumentException.class, () -> ledger.reserve(order("SELL", 1), true), "treasury");
        // Stock 4, the open sale of 2 and 2 more come to 8, above the cap of 7.
        assertThrows(IllegalArgumentException.class, () -> ledger.reserve(order("SELL", 2), false), "cap with the open sale");
        ledger.intake(sale); ledger.intake(sale);
        // Stock rose from 4 to 6, not 8, so taking in the same sale twice counts once, and a sale
        // that has been taken in can no longer be cancelled.
        assertEquals(6, gem.stock);
        assertThrows(IllegalArgumentException.class, () -> ledger.cancel(sale, true));
    }
}

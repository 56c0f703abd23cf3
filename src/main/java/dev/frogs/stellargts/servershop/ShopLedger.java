/*
 * Holds a server shop's catalogue, orders, per-player daily usage and treasury, with money kept as
 * whole cents capped at MAX_MONEY. An order goes through reserve, which checks it against the
 * current product revision, price, direction, daily limit, stock and treasury and then takes the
 * stock or payout up front. cancel gives those holds back, and intake adds a sale's units to stock
 * exactly once. reserve, cancel and migrateCatalogue bump the ledger revision; intake does not.
 */
package dev.frogs.stellargts.servershop;

import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ShopLedger {
    /**
     * Upper bound for cent amounts and also for stock counts and stock caps.
     */
    public static final long MAX_MONEY = 9_000_000_000_000L;
    public static final class Product {
        public String id = "", name = "New product", description = "", category = "general", kind = "ITEM";
        public String reference = "", pokemon = "", rule = "";
        public JsonElement item;
        public long revision;
        /**
         * A stock or stockCap of -1 means unlimited, because every stock check only applies when
         * the value is at least zero; a dailyBuy or dailySell of 0 means no daily limit.
         */
        public long buy = 100, sell, stock = -1, stockCap = -1, dailyBuy, dailySell;
        public int bundle = 1, partySlot = 1;
        public boolean enabled, buyEnabled = true, sellEnabled;
        public List<String> commands = new ArrayList<>();
        /**
         * Throws IllegalArgumentException on the first broken rule and changes nothing.
         */
        public void validate() {
            if (!id.matches("[a-z0-9_-]{1,48}") || name.isBlank() || name.length() > 80 || description.length() > 2000 || !category.matches("[a-z0-9_-]{1,48}")) throw new IllegalArgumentException("Invalid product name, ID or category");
            if (!Set.of("ITEM", "POKEMON", "AURA", "CRATE_CREDIT", "COMMAND").contains(kind)) throw new IllegalArgumentException("Unknown reward type");
            if (bundle < 1 || bundle > 64 || stock < -1 || stockCap < -1 || dailyBuy < 0 || dailySell < 0 || revision < 0 || stock > MAX_MONEY || stockCap > MAX_MONEY || dailyBuy > 1_000_000 || dailySell > 1_000_000) throw new IllegalArgumentException("Invalid stock, quantity or daily limit");
            // A disabled direction may keep a zero price, but an enabled one needs a price above
            // zero.
            if (buy < 0 || sell < 0 || buy > MAX_MONEY || sell > MAX_MONEY || buyEnabled && buy <= 0 || sellEnabled && sell <= 0) throw new IllegalArgumentException("Enabled directions need a positive price");
            // With both directions on, a unit can never be sold back for more than it costs to
            // buy.
            if (buyEnabled && sellEnabled && sell > buy) throw new IllegalArgumentException("Sell payout cannot exceed the purchase price");
            if (kind.equals("POKEMON") && bundle != 1) throw new IllegalArgumentException("Pokemon products use one Pokemon per unit");
            if ((kind.equals("AURA") || kind.equals("COMMAND")) && sellEnabled) throw new IllegalArgumentException("This reward cannot be sold back. Capture physical tokens as exact items instead");
            if (rule.length() > 2000 || reference.length() > 160 || pokemon.length() > 500_000 || commands == null || commands.size() > 16 || commands.stream().anyMatch(command -> command.length() > 1024 || command.contains("\n") || command.contains("\r"))) throw new IllegalArgumentException("Reward definition is too large");
        }
    }
    public static final class Order {
        public String id = "", player = "", name = "", direction = "BUY", phase = "", createdBy = "", note = "", day = "", error = "", currency = "";
        public Product product; public int quantity, slot = -1; public long amount, created; public boolean finiteTreasury, treasuryCredited, stockCredited; public List<String> pokemon = new ArrayList<>();
        public List<Integer> slots = new ArrayList<>(), counts = new ArrayList<>();
    }
    public int schema = 1; public String currency = ""; public long revision, treasury; public Map<String, String> categories = new LinkedHashMap<>(Map.of("general", "General"));
    public Map<String, Product> products = new LinkedHashMap<>(); public Map<String, Order> orders = new LinkedHashMap<>(); public Map<String, Long> usage = new LinkedHashMap<>();

    // Parses a decimal price into cents.
    public static long money(String raw) {
        try {
            // For example, "1.5" becomes 150 cents, while "1.005" becomes 100.5 and longValueExact
            // throws. That error, a parse error and a null input all end up as the same
            // IllegalArgumentException.
            var value = new BigDecimal(raw.trim()).movePointRight(2).longValueExact();
            if (value < 0 || value > MAX_MONEY) throw new ArithmeticException();
            return value;
        } catch (Exception ignored) { throw new IllegalArgumentException("Use a non-negative price with at most two decimal places"); }
    }
    public static long total(long each, int quantity) {
        // Quantity must be 1 to 4096. An overflowing product throws ArithmeticException from
        // multiplyExact, not the limit message.
        if (quantity < 1 || quantity > 4096) throw new IllegalArgumentException("Invalid quantity");
        var value = Math.multiplyExact(each, quantity); if (value > MAX_MONEY) throw new IllegalArgumentException("Order value exceeds the safety limit"); return value;
    }
    /**
     * Renders cents with two decimals, so 450 becomes "4.50".
     */
    public static String decimal(long cents) { return BigDecimal.valueOf(cents, 2).toPlainString(); }
    /**
     * Daily usage is counted separately for each player, product id, direction and day string.
     */
    public String usageKey(String player, Product product, String direction, String day) { return player + "/" + product.id + "/" + direction + "/" + day; }

    public void reserve(Order order, boolean finiteTreasury) {
        if (orders.containsKey(order.id)) throw new IllegalArgumentException("Order already exists");
        var product = products.get(order.product.id);
        // The order carries a product snapshot, and a revision mismatch means the quote was built
        // from an older definition.
        if (product == null || !product.enabled || product.revision != order.product.revision) throw new IllegalArgumentException("This product changed. Review a fresh quote");
        var buying = order.direction.equals("BUY"); var expected = total(buying ? product.buy : product.sell, order.quantity);
        if (order.amount != expected) throw new IllegalArgumentException("Order price changed");
        if (buying ? !product.buyEnabled : !product.sellEnabled) throw new IllegalArgumentException("This direction is disabled");
        var key = usageKey(order.player, product, order.direction, order.day); var used = usage.getOrDefault(key, 0L);
        // With a limit of 10 and 8 already used, a quantity of 3 gives 11, so the order is
        // rejected.
        var limit = buying ? product.dailyBuy : product.dailySell; if (limit > 0 && used + order.quantity > limit) throw new IllegalArgumentException("Daily product limit reached");
        if (buying && product.stock >= 0 && product.stock < order.quantity) throw new IllegalArgumentException("Not enough stock");
        // Units from open sell orders that have not yet been added to stock.
        var incoming = orders.values().stream().filter(value -> value.direction.equals("SELL") && value.product.id.equals(product.id) && !value.stockCredited && !Set.of("DONE", "CANCELLED").contains(value.phase)).mapToLong(value -> value.quantity).sum();
        // The cap counts stock, incoming units and this order together. With stock 40, incoming 5
        // and cap 50, selling 6 gives 51, so it is rejected.
        if (!buying && product.stock >= 0 && (product.stock + incoming + order.quantity > MAX_MONEY || product.stockCap >= 0 && product.stock + incoming + order.quantity > product.stockCap)) throw new IllegalArgumentException("The shop has reached its stock cap");
        if (!buying && finiteTreasury && treasury < order.amount) throw new IllegalArgumentException("The shop treasury cannot cover this payout");
        // Buys take stock at reservation and sells take the payout from a finite treasury at
        // reservation, so later orders cannot spend the same units or money.
        if (product.stock >= 0 && buying) product.stock -= order.quantity; if (!buying && finiteTreasury) treasury -= order.amount;
        // The order's usage is recorded before it is stored, so cancel can subtract it again.
        usage.put(key, used + order.quantity); orders.put(order.id, order); revision++;
    }

    /**
     * Reverses reserve for an open order. The order stays in the map, now marked CANCELLED.
     */
    public void cancel(Order order, boolean finiteTreasury) {
        if (Set.of("DONE", "CANCELLED").contains(order.phase)) throw new IllegalArgumentException("Order is already closed");
        var product = products.get(order.product.id); var buying = order.direction.equals("BUY");
        // Once sold units are in stock, cancelling would leave them there while refunding the
        // treasury.
        if (!buying && order.stockCredited) throw new IllegalArgumentException("The sale source is recorded; finish its payout instead");
        // Stock comes back only when both the current product and the order's snapshot track
        // finite stock.
        if (product != null && product.stock >= 0 && order.product.stock >= 0 && buying) product.stock += order.quantity;
        if (!buying && finiteTreasury) treasury = Math.addExact(treasury, order.amount);
        // The key is built from the snapshot's id, and the count is clamped so it never goes below
        // zero.
        var key = usageKey(order.player, order.product, order.direction, order.day); usage.computeIfPresent(key, (ignored, used) -> Math.max(0, used - order.quantity));
        order.phase = "CANCELLED"; revision++;
    }

    public void intake(Order order) {
        // stockCredited makes repeated calls harmless; buy orders are ignored.
        if (!order.direction.equals("SELL") || order.stockCredited) return;
        var product = products.get(order.product.id); if (product == null) throw new IllegalStateException("Sale product disappeared");
        // As in cancel, unlimited stock on either the live product or the snapshot leaves stock
        // untouched.
        if (product.stock >= 0 && order.product.stock >= 0) product.stock = Math.addExact(product.stock, order.quantity);
        order.stockCredited = true;
    }
    /**
     * Any order whose phase is not DONE or CANCELLED counts as pending, including one with an
     * empty phase.
     */
    public boolean hasPending() { return orders.values().stream().anyMatch(order -> !Set.of("DONE", "CANCELLED").contains(order.phase)); }
    /**
     * An empty saved currency accepts whatever is configured.
     */
    public void requireCurrency(String configured) { if (!currency.isEmpty() && !currency.equals(configured)) throw new IllegalArgumentException("Server shop currency is " + currency + ", but config requests " + configured + ". No money was converted. Restore the previous economy, or configure the guarded catalogue migration in server-shop.yml."); }
    public void migrateCatalogue(String from, String to) {
        if (!currency.equals(from) || from.equals(to) || !to.startsWith("pixelmon/")) throw new IllegalArgumentException("Catalogue migration must name the exact saved currency and a different Pixelmon target");
        // A zero treasury and no pending orders mean no old-currency amount is left open.
        if (treasury != 0L || hasPending()) throw new IllegalArgumentException("Settle every shop order and empty the old-currency treasury before migrating");
        // Orders saved without a currency are stamped with the old one. Raising every product
        // revision makes reserve reject quotes taken before the switch.
        for (var order : orders.values()) if (order.currency.isEmpty()) order.currency = from; for (var product : products.values()) product.revision = Math.addExact(product.revision, 1); currency = to; revision = Math.addExact(revision, 1);
    }
}

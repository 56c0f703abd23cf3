/*
 * Shows a 54-slot chest screen whose items are display-only; clicks are looked up in a
 * slot-to-Runnable table that build() refills from a fresh CommerceService snapshot. build() draws
 * navigation in slots 0 to 8, then the auctions, directory, inbox, sell or shop view chosen by
 * target. clicked() runs an action and rebuilds unless that action opened another menu. Text input
 * goes through prompt(), which hands over to the anvil prompt and then reopens a new CommerceMenu
 * carrying target, selected, source and page, since those four fields are the entire navigation
 * state.
 */
package dev.frogs.stellargts.commerce;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.frogs.stellargts.admin.AdminTextMenu;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.integration.PixelmonBridge;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.service.GtsServices;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * Chest version of the auctions and player-shops screen, drawn from CommerceService.snapshot.
 * Targets: "auctions", "directory", "inbox", "sell" or a shop owner's UUID. Clicks call the
 * service methods directly, because handle() reopens the market after every action.
 */
public final class CommerceMenu extends AbstractContainerMenu {
    private final SimpleContainer grid = new SimpleContainer(54);
    /**
     * The table maps a slot index to its click action. It is cleared on every build and before an
     * action runs, so actions drawn for an earlier state cannot fire.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();
    private final ServerPlayer player;
    /**
     * selected holds either an auction id or a sell key such as "ITEM:0" or "POKEMON:3". source is
     * the asset token captured when that sell key was picked, and checkSource compares against it.
     */
    private String target, selected, source;
    private int page;

    public CommerceMenu(int id, Inventory inventory, String target) { this(id, inventory, target, "", "", 0); }

    private CommerceMenu(int id, Inventory inventory, String target, String selected, String source, int page) {
        super(MenuType.GENERIC_9x6, id);
        player = (ServerPlayer) inventory.player;
        this.target = target; this.selected = selected; this.source = source; this.page = page;
        // The slots form 9 columns 18 pixels apart, starting at (8,18), so slot 10 sits at
        // (26,36). Place and pickup are both refused, and clicked() never hands over to vanilla
        // handling.
        for (int slot = 0; slot < 54; slot++) addSlot(new Slot(grid, slot, 8 + slot % 9 * 18, 18 + slot / 9 * 18) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player p) { return false; }
        });
        build();
    }

    private void item(int slot, Item item, String name, List<String> lore, Runnable action) { put(slot, new ItemStack(item), name, lore, action); }
    private void put(int slot, ItemStack stack, String name, List<String> lore, Runnable action) {
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        // Empty lore lines are filtered out, so conditional entries written as "" leave no blank
        // line in the tooltip.
        stack.set(DataComponents.LORE, new ItemLore(lore.stream().filter(line -> !line.isEmpty()).<Component>map(Component::literal).toList()));
        grid.setItem(slot, stack);
        // A null action leaves any action already registered for that slot in place. build()
        // clears the table first, so in practice it just means the slot is inert.
        if (action != null) actions.put(slot, action);
    }

    private void build() {
        actions.clear(); grid.clearContent();
        // Every slot is first filled with a blank pane named " ", so whatever a view does not draw
        // still shows a filler item.
        for (int slot = 0; slot < 54; slot++) item(slot, Items.GRAY_STAINED_GLASS_PANE, " ", List.of(), null);
        // If the snapshot fails, only panes and the barrier appear. If a view fails partway, the
        // items already drawn stay and the barrier is added at 22.
        try {
            JsonObject root = GtsServices.commerce().snapshot(player, target);
            item(0, Items.CLOCK, "Auctions", List.of(), () -> view("auctions"));
            item(1, Items.PLAYER_HEAD, "Player Shops", List.of(), () -> view("directory"));
            item(2, Items.ENDER_CHEST, "Auction Inbox", List.of(), () -> view("inbox"));
            item(3, Items.WRITABLE_BOOK, "Create Listing", List.of(), () -> view("sell"));
            item(4, Items.NETHER_STAR, "StellarGTS", List.of(t(root, "walletLabel") + ": " + t(root, "walletFormatted"), "GTS proceeds: " + money(root, "bank"), "Withdraw with /gts bank withdraw"), null);
            item(5, Items.NAME_TAG, "My Shop", List.of(), () -> view(player.getUUID().toString()));
            item(6, Items.CHEST, "Market", List.of(), () -> GtsServices.market().open(player, 0, "", false));
            item(7, Items.EMERALD, "Server Shop", List.of(), () -> GtsServices.serverShop().open(player, false));
            // getAsBoolean throws when the snapshot lacks adminAvailable, which sends the whole
            // build into the catch.
            if (root.get("adminAvailable").getAsBoolean()) item(8, Items.COMPARATOR, "Admin Hub", List.of(), () -> GtsServices.admin().open(player));
            // Any target other than the four named views, such as an owner's UUID string, is
            // treated as a shop.
            switch (target) {
                case "auctions" -> auctions(root);
                case "directory" -> { List<ShopProfile> shops = GtsServices.commerce().publishedShops(); pages(shops.size(), i -> { ShopProfile s = shops.get(i);
                    item(pos(i), Items.PLAYER_HEAD, s.name, List.of("Owner: " + s.ownerName, clip(s.description)), () -> view(s.owner)); }); }
                // Only claims in phase READY get a claim action. Any other phase shows the
                // staff-review line and cannot be clicked.
                case "inbox" -> { List<JsonElement> claims = root.getAsJsonArray("claims").asList(); pages(claims.size(), i -> { JsonObject c = claims.get(i).getAsJsonObject(); boolean ready = t(c, "phase").equals("READY");
                    item(pos(i), t(c, "type").equals("POKEMON") ? Items.EGG : Items.CHEST, t(c, "title"), List.of(ready ? "Left-click to claim" : "Delivery awaits staff review"), ready ? () -> GtsServices.commerce().claim(player, t(c, "id")) : null); }); }
                case "sell" -> sell(root);
                default -> shop(root);
            }
        } catch (Exception e) {
            // String.valueOf turns a null exception message into "null" instead of failing inside
            // the error path.
            item(22, Items.BARRIER, "Request could not be completed", List.of(String.valueOf(e.getMessage())), null);
        }
        broadcastChanges();
    }

    private void auctions(JsonObject root) {
        // The remaining time is ends minus serverTime, and time() formats that difference as
        // seconds.
        long now = root.get("serverTime").getAsLong();
        JsonObject all = root.getAsJsonObject("auctions");
        // A selected auction that is no longer in the snapshot is dropped, and the list view is
        // shown instead.
        if (!all.has(selected)) selected = "";
        // The list is ordered by end time; a selected auction is shown alone with its buttons.
        List<String> ids = selected.isEmpty() ? all.keySet().stream().sorted(Comparator.comparingLong(id -> all.getAsJsonObject(id).get("ends").getAsLong())).toList() : List.of(selected);
        IntConsumer draw = i -> {
            String id = ids.get(i); JsonObject a = all.getAsJsonObject(id);
            // When the listing is not found locally, the card falls back to a paper icon, shows
            // the id as its title and "?" as the seller, and mine is false.
            TradeListing l = GtsServices.repository().localById(id).orElse(null);
            boolean mine = l != null && l.sellerId().equals(player.getUUID());
            // In list mode the card goes to its grid position and clicking it selects the auction.
            // When one auction is selected, it is drawn alone in slot 13 with no click action.
            put(selected.isEmpty() ? pos(i) : 13, l == null ? new ItemStack(Items.PAPER) : l.stack(), l == null ? id : l.title(), List.of(
                    "Seller: " + (l == null ? "?" : l.sellerName()),
                    a.get("bids").getAsLong() == 0 ? "Starting bid: " + money(a, "starting") : "Highest bid: " + money(a, "highest") + " by " + t(a, "leader"),
                    "Minimum bid: " + money(a, "minimum"), "Bids: " + t(a, "bids"), "Ends in: " + time(a.get("ends").getAsLong() - now),
                    a.get("leading").getAsBoolean() ? "You are leading" : "", a.get("held").getAsBoolean() ? "A bid awaits recovery" : "",
                    selected.isEmpty() ? "Left-click to review" : ""), selected.isEmpty() ? () -> selected = id : null);
            // In list mode only the card is drawn. The bid, cancel and back buttons exist only for
            // a selected auction.
            if (selected.isEmpty()) return;
            // The bid carries the revision shown here, so a bid against a changed auction is refused.
            if (!mine) item(29, Items.GOLD_INGOT, "Place bid", List.of("Minimum: " + money(a, "minimum")), () -> prompt("Bid amount", t(a, "minimum"), value ->
                    GtsServices.commerce().bid(player, id, number(value), a.get("revision").getAsLong())));
            else item(33, Items.RED_DYE, "Cancel auction", List.of("Only without bids", "The item returns to your auction inbox"), () -> GtsServices.commerce().cancel(player, id, false));
            // Clearing selected is all the back button needs, because clicked() rebuilds the
            // screen afterwards.
            item(45, Items.ARROW, "Back to auctions", List.of(), () -> selected = "");
        };
        // A selected auction is drawn as index 0 of a one-element list and skips paging.
        if (selected.isEmpty()) pages(ids.size(), draw); else draw.accept(0);
    }

    private void sell(JsonObject root) {
        JsonObject sources = root.getAsJsonObject("sources");
        // The preview is a copy, so changing it cannot touch the held stack. The actual sale reads
        // the hand again later.
        ItemStack hand = player.getMainHandItem();
        if (hand.isEmpty()) item(19, Items.BARRIER, "Main hand is empty", List.of("Hold the item you want to sell"), null);
        else put(19, hand.copy(), hand.getHoverName().getString(), List.of("Held item x" + hand.getCount(), "ITEM:0".equals(selected) ? "Selected" : "Left-click to select"), () -> select(sources, "ITEM:0"));
        // Only Pokemon options in party slots 1 to 6 are shown. Options of any other kind, or
        // outside that range, are skipped.
        for (var option : PixelmonBridge.sellOptions(player)) if (option.kind().equals("POKEMON") && option.slot() >= 1 && option.slot() <= 6) {
            String key = "POKEMON:" + option.slot();
            // Party slot n is drawn at 20+n, so slot 1 lands at 21 and slot 6 at 26. Options that
            // cannot be sold show their reason and have no action.
            put(20 + option.slot(), option.icon().copy(), option.title(), List.of("Party slot " + option.slot(), option.sellable() ? key.equals(selected) ? "Selected" : "Left-click to select" : option.reason()), option.sellable() ? () -> select(sources, key) : null);
        }
        // Until something is selected, the price and auction buttons are not drawn at all.
        if (selected.isEmpty()) { item(40, Items.BOOK, "Select your held item or a party Pokemon", List.of(), null); return; }
        // The number after the colon is the slot: "ITEM:0" gives 0 with pokemon false, and
        // "POKEMON:3" gives 3.
        boolean pokemon = selected.startsWith("POKEMON:"); int slot = Integer.parseInt(selected.substring(selected.indexOf(':') + 1));
        // The price is checked before the duration is asked; the asset is checked last.
        item(38, Items.GOLD_INGOT, "Fixed-price listing", List.of("Price, then duration in seconds"), () -> prompt("Price", "", price -> { double amount = number(price);
            // The cast truncates, so "90.9" becomes 90. checkSource runs before the sale and
            // throws on a mismatch. selected is cleared only after that check passes.
            prompt("Duration in seconds", Integer.toString(GtsConfigManager.config().defaultTradeDurationSeconds), seconds -> { int duration = (int) number(seconds); checkSource(pokemon, slot); selected = "";
                if (pokemon) GtsServices.market().sellPokemon(player, slot, amount, duration, 0, "", false); else GtsServices.market().sellItem(player, amount, duration, 0, "", false); }); }));
        // The minimum and maximum durations from the snapshot appear only as a hint. The typed
        // duration is passed on unchecked here.
        if (root.get("auctionsEnabled").getAsBoolean()) item(42, Items.CLOCK, "Start auction", List.of("Starting bid, then duration in seconds", "Duration: " + t(root, "minimumDuration") + "-" + t(root, "maximumDuration") + " s"),
                () -> prompt("Starting bid", "", price -> { double amount = number(price);
                    // The duration prompt starts at the snapshot's minimumDuration, whereas a
                    // fixed-price listing starts at the configured default.
                    prompt("Duration in seconds", t(root, "minimumDuration"), seconds -> { int duration = (int) number(seconds); checkSource(pokemon, slot); GtsServices.commerce().create(player, pokemon, slot, amount, duration); selected = ""; }); }));
    }

    /**
     * t() yields "" when the snapshot has no token for the key, and checkSource always refuses an
     * empty source.
     */
    private void select(JsonObject sources, String key) { selected = key; source = t(sources, key); }
    /** The asset reviewed at selection must still be the one in hand or in that party slot. */
    private void checkSource(boolean pokemon, int slot) {
        // The stored token is compared with a fresh sourceToken for the same hand or party slot.
        // On a mismatch the selection is cleared, so the asset must be picked again.
        if (source.isEmpty() || !source.equals(GtsServices.commerce().sourceToken(player, pokemon, slot))) { selected = ""; throw new IllegalArgumentException("The selected asset changed. Refresh and review it again"); }
    }

    /**
     * In this view target is an owner's UUID string. Comparing it with the viewer's own UUID
     * decides whether the edit buttons appear.
     */
    private void shop(JsonObject root) {
        boolean mine = target.equals(player.getUUID().toString());
        JsonObject shop = root.has("selectedShop") ? root.getAsJsonObject("selectedShop") : null;
        item(45, Items.ARROW, "Back to shops", List.of(), () -> view("directory"));
        // When the viewer owns a shop with no profile yet, they get the create button rather than
        // "Shop not found".
        if (shop == null && !mine) { item(22, Items.BARRIER, "Shop not found", List.of(), null); return; }
        if (mine) item(29, Items.NAME_TAG, shop == null ? "Create your shop" : "Rename shop", List.of("Up to 32 characters"), () -> prompt("Shop name", shop == null ? "" : t(shop, "name"), name -> GtsServices.commerce().renameShop(player, name)));
        if (shop == null) return;
        boolean published = shop.get("published").getAsBoolean();
        item(13, Items.PLAYER_HEAD, t(shop, "name"), List.of("Owner: " + t(shop, "ownerName"), clip(t(shop, "description")), shop.get("moderated").getAsBoolean() ? "Hidden by moderation" : published ? "" : "Not published"), null);
        item(31, Items.CHEST, "Browse listings", List.of(), () -> GtsServices.market().openSeller(player, UUID.fromString(target)));
        if (!mine) return;
        // Editing the description keeps the current published flag, and the lever below keeps the
        // description while flipping the flag.
        item(30, Items.WRITABLE_BOOK, "Edit description", List.of("Up to 160 characters"), () -> prompt("Shop description", t(shop, "description"), text -> save(shop, text, published)));
        item(33, Items.LEVER, published ? "Unpublish shop" : "Publish shop", List.of(), () -> save(shop, t(shop, "description"), !published));
    }

    /**
     * The snapshot's revision is sent back together with the unchanged name and the new
     * description and published values.
     */
    private void save(JsonObject shop, String description, boolean published) {
        JsonObject data = new JsonObject();
        data.addProperty("revision", shop.get("revision").getAsLong()); data.addProperty("name", t(shop, "name"));
        data.addProperty("description", description); data.addProperty("published", published);
        GtsServices.commerce().saveShop(player, data);
    }

    /** Draws one page of 28 entries in the inner 7x4 block, with page arrows at 45 and 53. */
    private void pages(int count, IntConsumer draw) {
        // The page count is count/28 rounded up, with a minimum of 1: 29 entries give (29+27)/28 =
        // 2. The page is clamped so that a shrunk list never leaves the viewer past its end.
        int pages = Math.max(1, (count + 27) / 28); page = Math.clamp(page, 0, pages - 1);
        for (int i = page * 28; i < Math.min(count, page * 28 + 28); i++) draw.accept(i);
        // Slot 22 lies in the inner block, which is empty when count is 0.
        if (count == 0) item(22, Items.BOOK, "Nothing here yet", List.of(), null);
        // Both arrows label the current page, one-based: the first of two pages reads "Page 1/2".
        if (page > 0) item(45, Items.ARROW, "Previous page", List.of("Page " + (page + 1) + "/" + pages), () -> page--);
        if (page + 1 < pages) item(53, Items.ARROW, "Next page", List.of("Page " + (page + 1) + "/" + pages), () -> page++);
    }

    /**
     * Changing view resets the selection, the captured source and the page, so nothing carries
     * over between views.
     */
    private void view(String next) { target = next; selected = ""; source = ""; page = 0; }

    /**
     * Text goes through the anvil prompt. Unless the callback opened another menu, this screen is
     * reopened with its state, both after submitting and after cancelling.
     */
    private void prompt(String title, String initial, Consumer<String> callback) {
        // The open menu is recorded first. If the callback opens another screen, such as the
        // market, this screen is not reopened over it. A failing callback is reported in chat, and
        // the screen still reopens.
        AdminTextMenu.open(player, title, initial, value -> {
            var before = player.containerMenu;
            try { callback.accept(value); } catch (Exception e) { player.sendSystemMessage(GtsConfigManager.locale().error(e)); }
            if (player.containerMenu == before) reopen();
        }, this::reopen);
    }

    private void reopen() {
        // The fields are copied into locals so the new menu gets the values as they stand at
        // reopen time.
        String t = target, s = selected, src = source; int p = page;
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new CommerceMenu(id, inventory, t, s, src, p), Component.literal(t.equals("sell") ? "StellarGTS / Create Listing" : "StellarGTS / Shops & Auctions")));
    }

    /**
     * Indices fill rows 1 to 4 and columns 1 to 7, counted per page: index 0 goes to 10, 6 to 16,
     * 7 to 19 and 27 to 43. Index 28 wraps back to 10.
     */
    private static int pos(int index) { return 10 + index % 28 / 7 * 9 + index % 7; }
    /**
     * Missing keys and JSON nulls both become "". Numbers and booleans come back as their text,
     * for example "0" for bids.
     */
    private static String t(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; }
    /**
     * Unlike t(), a missing key here throws, which ends the build in the barrier.
     */
    private static String money(JsonObject o, String key) { return GtsServices.economy().format(o.get(key).getAsDouble()); }
    private static double number(String text) {
        // Bad input becomes an IllegalArgumentException carrying a readable message, which the
        // prompt's or click's catch then shows in chat.
        try { return Double.parseDouble(text.trim()); } catch (NumberFormatException e) { throw new IllegalArgumentException("Enter a number, e.g. 12.50"); }
    }
    /**
     * Text longer than 60 characters becomes its first 57 plus "...", which is exactly 60 in
     * total.
     */
    private static String clip(String text) { return text.length() > 60 ? text.substring(0, 57) + "..." : text; }
    private static String time(long seconds) {
        long s = Math.max(0, seconds);
        // Examples: 90061 gives "1d 1h", 3700 gives "1h 1m" and 75 gives "1m 15s". Negative values
        // clamp to "0m 0s".
        return s >= 86400 ? s / 86400 + "d " + s % 86400 / 3600 + "h" : s >= 3600 ? s / 3600 + "h " + s % 3600 / 60 + "m" : s / 60 + "m " + s % 60 + "s";
    }

    /**
     * Only a plain left click runs a slot's action; the screen is rebuilt afterwards unless the
     * action opened another menu. The cursor is always emptied.
     */
    @Override public void clicked(int slot, int button, ClickType type, Player clicker) {
        // Right clicks, shift clicks, drags and other click types find no action.
        Runnable action = button == 0 && type == ClickType.PICKUP ? actions.get(slot) : null;
        if (action != null) {
            // Clearing before running means that if the action opens another menu and no rebuild
            // follows, this menu's stale actions are already gone.
            actions.clear();
            try { action.run(); } catch (Exception e) { player.sendSystemMessage(GtsConfigManager.locale().error(e)); }
            // Actions such as view() or paging only change fields, so this rebuild is what shows
            // their result.
            if (player.containerMenu == this) build();
        }
        // This runs even when no action fired, so the client's cursor and slots are resynced after
        // any refused click.
        setCarried(ItemStack.EMPTY); broadcastChanges();
    }
    /**
     * Returning empty makes shift-click transfers move nothing, and the drag and pick-all refusals
     * below close the remaining ways to move items.
     */
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player p) { return true; }
    @Override public boolean canDragTo(Slot slot) { return false; }
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return false; }
}

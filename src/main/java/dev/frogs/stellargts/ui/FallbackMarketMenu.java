/*
 * Runs a server-side 9x6 chest menu that shows a market browser and a single-listing review screen
 * using only display items. Each redraw empties the per-slot action map and the backing container,
 * paints a glass frame, then builds either the browse page or the review of selectedListingId.
 * Clicks are resolved by looking up the clicked slot index in the action map. Browse actions
 * change the page, the scope or the selection and redraw. Review actions return to browse or pass
 * the chosen listing to the market service to buy or remove.
 */
package dev.frogs.stellargts.ui;

import dev.frogs.stellargts.commerce.CommerceMenu;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.integration.StellarTcgBridge;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.service.GtsServices;
import dev.frogs.stellargts.service.WalletSnapshot;
import dev.frogs.stellargts.util.ColorTranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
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

public final class FallbackMarketMenu extends AbstractContainerMenu {
    private static final int ROWS = 6;
    private static final int COLS = 9;
    private static final int SIZE = ROWS * COLS;
    /**
     * Inner 7x3 block of rows 1 to 3 and columns 1 to 7, where index = row * 9 + col (row 1, col 1
     * gives 10). At most 21 listings are drawn per page, and any extra returned listings are not
     * shown.
     */
    private static final int[] LISTING_SLOTS = {
            10,11,12,13,14,15,16,
            19,20,21,22,23,24,25,
            28,29,30,31,32,33,34
    };

    private final SimpleContainer container = new SimpleContainer(SIZE);
    /**
     * Keys are container slot indices, which match menu slot ids because the constructor adds
     * slots 0 to 53 in container order.
     */
    private final Map<Integer, SlotAction> actions = new HashMap<>();
    private final ServerPlayer viewer;

    private final String query;
    private int page;
    private boolean mine;
    /**
     * Null or blank means the browse screen is drawn; any other value makes rebuild draw the
     * review screen for that id.
     */
    private String selectedListingId;

    /**
     * The cast to ServerPlayer means this menu can only be built for a server player. Page is
     * clamped to at least 0 and a null query becomes an empty string.
     */
    public FallbackMarketMenu(int containerId, Inventory inventory, int page, String query, boolean mine) {
        super(MenuType.GENERIC_9x6, containerId);
        this.viewer = (ServerPlayer) inventory.player;
        this.page = Math.max(0, page);
        this.query = query == null ? "" : query;
        this.mine = mine;

        // Slot index runs row by row, so slot 10 is row 1, col 1 at x = 26, y = 36.
        int slot = 0;
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                addSlot(new DisplaySlot(container, slot++, 8 + col * 18, 18 + row * 18));
            }
        }
        // Runs after all slots are added because rebuild ends with broadcastChanges, which syncs
        // through those slots.
        rebuild();
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // The client side does nothing here; actions run only on the server, and the server then
        // resyncs the client.
        if (player.level().isClientSide()) return;
        try {
            SlotAction action = actions.get(slotId);
            // Only a plain left-click pickup on a slot with a stored action runs it; right-clicks,
            // shift-clicks and other click types are ignored.
            if (button == 0 && clickType == ClickType.PICKUP && action != null && player instanceof ServerPlayer serverPlayer) {
                action.run(serverPlayer);
            }
        } finally {
            // Clear the cursor item on the client and resync the menu contents.
            setCarried(ItemStack.EMPTY);
            viewer.connection.send(new ClientboundContainerSetSlotPacket(-1, 1, 0, ItemStack.EMPTY));
            broadcastChanges();
        }
    }

    /**
     * Shift-click, dragging, double-click collection and stack moves are all refused, so no item
     * can leave or enter the display slots.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Returning true keeps the menu open regardless of where the player stands.
        return true;
    }

    @Override
    public boolean canDragTo(Slot slot) {
        return false;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return false;
    }

    @Override
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        return false;
    }

    /**
     * Actions are cleared together with the items so no handler from the previous screen stays
     * bound to a slot. The frame is painted first so both builders only overwrite the slots they
     * use.
     */
    private void rebuild() {
        actions.clear();
        container.clearContent();
        fillFrame();
        if (selectedListingId == null || selectedListingId.isBlank()) buildBrowse();
        else buildReview();
        broadcastChanges();
    }

    private void fillFrame() {
        ItemStack edge = pane(Items.CYAN_STAINED_GLASS_PANE, " ");
        ItemStack corner = pane(Items.LIGHT_BLUE_STAINED_GLASS_PANE, " ");
        ItemStack background = pane(Items.GRAY_STAINED_GLASS_PANE, " ");
        // For example, slots 0, 8, 45 and 53 get the corner pane, slot 4 gets an edge pane, and
        // slot 10 gets the gray background.
        for (int i = 0; i < SIZE; i++) {
            int row = i / COLS;
            int col = i % COLS;
            if ((row == 0 || row == ROWS - 1) && (col == 0 || col == COLS - 1)) container.setItem(i, corner.copy());
            else if (row == 0 || row == ROWS - 1 || col == 0 || col == COLS - 1) container.setItem(i, edge.copy());
            else container.setItem(i, background.copy());
        }
    }

    private void buildBrowse() {
        WalletSnapshot wallet = WalletSnapshot.of(viewer);
        set(1, icon(Items.EMERALD, "&aServer Shop", List.of("&7Buy from and sell to the server")), player ->
                GtsServices.serverShop().open(player, false));
        set(0, icon(Items.PLAYER_HEAD, "&bPlayer Shops", List.of()), player ->
                GtsServices.commerce().open(player, "directory"));
        set(2, icon(Items.ENDER_CHEST, "&bAuction Inbox", List.of()), player ->
                GtsServices.commerce().open(player, "inbox"));
        set(6, icon(Items.WRITABLE_BOOK, "&aCreate Listing", List.of()), player ->
                player.openMenu(new SimpleMenuProvider((id, inv, p) -> new CommerceMenu(id, inv, "sell"), Component.literal("StellarGTS / Create Listing"))));
        set(8, icon(Items.CLOCK, "&eAuctions", List.of()), player ->
                GtsServices.commerce().open(player, "auctions"));

        // The returned page replaces the field, so the navigation buttons below work from the page
        // the service actually served.
        MarketOpener.Page pageData = GtsServices.market().page(viewer.getUUID(), page, query, mine);
        page = pageData.page();
        List<TradeListing> listings = pageData.listings();
        // With page 0 of 3, hasNext is 0 + 1 < 3, which is true. With page 2 of 3 it is false, and
        // it is also false when totalPages is 0.
        boolean hasPrev = pageData.page() > 0;
        boolean hasNext = pageData.page() + 1 < pageData.totalPages();

        set(4, icon(Items.NETHER_STAR,
                "&b&lStellarGTS",
                List.of(
                        "&7" + (mine ? "Your listings" : "Global listings"),
                        "&7Page: &f" + (pageData.page() + 1) + "&7/&f" + pageData.totalPages(),
                        query.isBlank() ? "&8No search filter" : "&7Search: &f" + query,
                        "&b" + wallet.label() + ": &f" + wallet.formatted(),
                        "&7GTS proceeds: &f" + GtsServices.economy().format(GtsServices.bank().balance(viewer.getUUID())),
                        "&7Your active listings: &f" + GtsServices.repository().activeListings(viewer.getUUID()) + "/" + GtsServices.repository().listingLimit(viewer.getUUID()),
                        "",
                        "&fLeft-click a listing to review it.",
                        "&8Purchases require a separate confirm screen."
                )), null);

        // Slot 22 is the centre of the listing grid, which stays otherwise empty here.
        if (listings.isEmpty()) {
            set(22, icon(Items.BOOK, "&eNo listings found", List.of("&7Try a different search or check back soon.")), null);
        }

        for (int i = 0; i < listings.size() && i < LISTING_SLOTS.length; i++) {
            TradeListing listing = listings.get(i);
            // Ownership only changes the colour and lore of the icon; the click goes to the same
            // review screen either way.
            boolean owner = viewer.getUUID().equals(listing.sellerId());
            int slot = LISTING_SLOTS[i];
            set(slot, listingIcon(listing, owner), player -> {
                // The click does not buy anything; it stores the id and redraws, which routes
                // rebuild to buildReview.
                selectedListingId = listing.id();
                rebuild();
            });
        }

        set(45, icon(hasPrev ? Items.ARROW : Items.GRAY_DYE, hasPrev ? "&bPrevious Page" : "&8Previous Page", List.of("&7Page &f" + (pageData.page() + 1) + "&7/&f" + pageData.totalPages())),
                hasPrev ? player -> { page = Math.max(0, pageData.page() - 1); rebuild(); } : null);

        set(47, icon(Items.ENDER_CHEST,
                mine ? GtsConfigManager.gui().label("fallback.all-listings") : GtsConfigManager.gui().label("fallback.my-listings"),
                List.of("&7Switch listing scope.")), player -> {
            // Switching scope resets to the first page, since the old page number may not exist in
            // the other scope.
            mine = !mine; page = 0; rebuild();
        });

        set(49, icon(Items.NETHER_STAR, GtsConfigManager.gui().label("fallback.refresh"), List.of("&7Reload current listings.")), player -> rebuild());

        set(51, icon(Items.HOPPER, "&bClaim Expired", List.of("&7Return your expired listings.")), player -> {
            // The number of claimed listings is shown in the locale message, and the redraw then
            // reflects the updated counts.
            int count = GtsServices.repository().claimExpired(player);
            player.sendSystemMessage(GtsConfigManager.locale().prefixed("claimed", Map.of("count", Integer.toString(count))));
            rebuild();
        });

        set(53, icon(hasNext ? Items.ARROW : Items.GRAY_DYE, hasNext ? "&bNext Page" : "&8Next Page", List.of("&7Page &f" + (pageData.page() + 1) + "&7/&f" + pageData.totalPages())),
                hasNext ? player -> { page = pageData.page() + 1; rebuild(); } : null);
    }

    private void buildReview() {
        // Ids with this prefix hand the player to the commerce auctions screen, and nothing
        // further is drawn in this menu.
        if (selectedListingId.startsWith("auc-")) {
            GtsServices.commerce().open(viewer, "auctions");
            return;
        }
        Optional<TradeListing> optional = GtsServices.repository().byId(selectedListingId);
        // If the listing no longer exists, the selection is dropped and the browse page is drawn
        // in the same pass over the frame already painted.
        if (optional.isEmpty()) {
            selectedListingId = null;
            buildBrowse();
            return;
        }
        TradeListing listing = optional.get();
        boolean owner = viewer.getUUID().equals(listing.sellerId());
        String actionName = owner ? "Remove Listing" : "Confirm Purchase";

        set(4, icon(owner ? Items.REDSTONE_TORCH : Items.EMERALD,
                owner ? "&c&lReview Removal" : "&a&lReview Purchase",
                List.of("&7Nothing happens until you press", owner ? "&cRemove Listing&7." : "&aConfirm Purchase&7.", "&8Right-click does nothing here.")), null);

        set(13, reviewIcon(listing, owner), null);

        // The inspect and chart buttons appear only when the bridge details string carries the
        // matching flag text.
        if (StellarTcgBridge.collectible(listing.stack())) {
            String tcgInfo = StellarTcgBridge.details(listing, "");
            if (tcgInfo.contains("TCG Inspect=Yes")) set(38, icon(Items.SPYGLASS, "&bInspect collectible", List.of("&7Artwork, printing, grade and contents")), player -> StellarTcgBridge.inspect(player, listing.id(), false));
            if (tcgInfo.contains("TCG Charts=Yes")) set(42, icon(Items.COMPASS, "&aPrice history", List.of("&7Completed server sales and market guide")), player -> StellarTcgBridge.inspect(player, listing.id(), true));
        }

        set(20, icon(Items.PLAYER_HEAD, "&dSeller", List.of("&f" + listing.sellerName(), "&7ID: &8" + shortId(listing.id()))), null);
        set(22, icon(Items.GOLD_INGOT, "&ePrice", List.of("&f" + GtsServices.economy().format(listing.price()))), null);
        set(24, icon(Items.CLOCK, "&bExpires", List.of("&f" + time(listing.secondsLeft()))), null);
        set(30, icon(Items.MAP, "&bListing Details", detailLore(listing, 18)), null);
        set(32, icon(listing.pokemon() ? Items.ENDER_EYE : Items.CHEST, "&fType",
                List.of("&7Kind: &f" + prettyType(listing.type().name()), "&7Seller: &f" + listing.sellerName(), "&7Listing ID: &8" + listing.id())), null);

        set(45, icon(Items.ARROW, "&7Back to Listings", List.of("&7Return without buying.")), player -> {
            // Clearing the selection makes the next rebuild draw the browse page at the stored
            // page, query and scope.
            selectedListingId = null;
            rebuild();
        });

        set(49, icon(Items.BARRIER, "&cClose", List.of("&7Close the market.")), player -> player.closeContainer());

        set(53, icon(owner ? Items.RED_DYE : Items.LIME_DYE, owner ? "&c" + actionName : "&a" + actionName,
                owner ? List.of("&7Return this listing to you.", "&cThis action is final.") :
                        List.of("&7Buy &f" + listing.title() + "&7.", "&7Cost: &e" + GtsServices.economy().format(listing.price()), "&aLeft-click to confirm.")), player -> {
            // The id is copied and the selection cleared before the market call. The call also
            // receives the current page, query and scope.
            String id = listing.id();
            selectedListingId = null;
            if (owner) GtsServices.market().remove(player, id, page, query, mine);
            else GtsServices.market().buy(player, id, page, query, mine);
        });
    }

    /**
     * Out-of-range slots are ignored. A null action leaves no map entry, so clicking that slot
     * only triggers the cursor reset.
     */
    private void set(int slot, ItemStack stack, SlotAction action) {
        if (slot < 0 || slot >= SIZE) return;
        container.setItem(slot, stack);
        if (action != null) actions.put(slot, action);
    }

    /**
     * Renames and re-lores the stack returned by listing.stack() directly instead of building a
     * new icon item. Filtered details are capped at 5 lines.
     */
    private static ItemStack listingIcon(TradeListing listing, boolean owner) {
        ItemStack icon = listing.stack();
        List<String> lore = new ArrayList<>();
        lore.add("&7Seller: &f" + listing.sellerName());
        lore.add("&7Price: &e" + GtsServices.economy().format(listing.price()));
        lore.add("&7Expires: &f" + time(listing.secondsLeft()));
        lore.add("&7Type: &f" + prettyType(listing.type().name()));
        appendDetails(lore, GtsConfigManager.display().filterListing(listing, StellarTcgBridge.details(listing, listing.details()), true), 5);
        lore.add("");
        lore.add(owner ? "&dLeft-click to review removal." : "&aLeft-click to review purchase.");
        lore.add("&8This will not buy immediately.");
        decorate(icon, (owner ? "&d" : "&b") + listing.title(), lore);
        return icon;
    }

    private static ItemStack reviewIcon(TradeListing listing, boolean owner) {
        ItemStack icon = listing.stack();
        List<String> lore = new ArrayList<>();
        lore.add("&7Seller: &f" + listing.sellerName());
        lore.add("&7Price: &e" + GtsServices.economy().format(listing.price()));
        lore.add("&7Expires: &f" + time(listing.secondsLeft()));
        lore.add("&7Listing ID: &8" + listing.id());
        lore.add("");
        lore.add(owner ? "&cUse the remove button to reclaim." : "&aUse the confirm button to buy.");
        decorate(icon, (owner ? "&c" : "&a") + listing.title(), lore);
        return icon;
    }

    private static List<String> detailLore(TradeListing listing, int limit) {
        List<String> lore = new ArrayList<>();
        lore.add("&7Name: &f" + listing.title());
        lore.add("&7Kind: &f" + prettyType(listing.type().name()));
        lore.add("");
        appendDetails(lore, GtsConfigManager.display().filterListing(listing, StellarTcgBridge.details(listing, listing.details()), false), limit);
        return lore;
    }

    private static void appendDetails(List<String> lore, String details, int limit) {
        // Details are split on a pipe surrounded by single spaces, so "Level=50 | Nature=Calm"
        // yields two parts. Null or blank input yields none.
        String[] parts = details == null || details.isBlank() ? new String[0] : details.split(" \\| ");
        int added = 0;
        for (String raw : parts) {
            String line = cleanDetail(raw);
            if (line.isBlank()) continue;
            lore.add("&8- &7" + trim(line, 78));
            added++;
            // When the limit is reached, the ellipsis line is added even if no parts remain;
            // exactly 5 parts with a limit of 5 still end in "...".
            if (added >= limit) {
                lore.add("&8...");
                return;
            }
        }
        // Reached only when every part was blank or there were no parts.
        if (added == 0) lore.add("&8No extra details.");
    }

    /**
     * Turns "key=value" into "Key: value" only when '=' is neither the first nor the last
     * character. For example, "iv_total=186" becomes "Iv Total: 186", "stats::HP=31" becomes "HP:
     * 31" with the key text after the double colon kept as is, and "=5" is returned unchanged.
     */
    private static String cleanDetail(String raw) {
        String trimmed = raw == null ? "" : raw.trim();
        int equals = trimmed.indexOf('=');
        if (equals > 0 && equals < trimmed.length() - 1) {
            String keyPart = trimmed.substring(0, equals).trim();
            int doubleColon = keyPart.indexOf("::");
            if (doubleColon > 0) keyPart = keyPart.substring(doubleColon + 2).trim();
            else keyPart = prettyKey(keyPart);
            return keyPart + ": " + trimmed.substring(equals + 1).trim();
        }
        return trimmed;
    }

    private static String prettyKey(String raw) {
        // Underscores and hyphens become spaces, the words are lowercased, and each word is
        // capitalised, so "SHINY-form" becomes "Shiny Form".
        String key = raw == null ? "" : raw.trim().replace('_', ' ').replace('-', ' ');
        if (key.isBlank()) return "";
        String[] words = key.toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    private static ItemStack icon(Item item, String name, List<String> lore) {
        ItemStack stack = item.getDefaultInstance();
        decorate(stack, name, lore);
        return stack;
    }

    /**
     * The name is used literally without colour translation, so frame panes show a single-space
     * name.
     */
    private static ItemStack pane(Item item, String name) {
        ItemStack stack = item.getDefaultInstance();
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    /**
     * An empty or null lore list leaves the stack's existing lore untouched rather than clearing
     * it.
     */
    private static void decorate(ItemStack stack, String name, List<String> lore) {
        stack.set(DataComponents.CUSTOM_NAME, ColorTranslator.translate(name));
        if (lore != null && !lore.isEmpty()) {
            stack.set(DataComponents.LORE, new ItemLore(lore.stream().map(ColorTranslator::translate).map(Component.class::cast).toList()));
        }
    }

    /**
     * Only the first letter is uppercased and underscores are kept, so "HELD_ITEM" becomes
     * "Held_item".
     */
    private static String prettyType(String raw) {
        if (raw == null || raw.isBlank()) return "Unknown";
        String lower = raw.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Ids longer than 12 characters are cut to their first 12, shorter ids are returned whole, and
     * null becomes empty.
     */
    private static String shortId(String id) {
        return id != null && id.length() > 12 ? id.substring(0, 12) : id == null ? "" : id;
    }

    /**
     * The result never exceeds max characters: with max 78, a longer text keeps 75 characters plus
     * "...".
     */
    private static String trim(String text, int max) {
        if (text == null || text.length() <= max) return text == null ? "" : text;
        return text.substring(0, Math.max(0, max - 3)) + "...";
    }

    /**
     * Negative input counts as 0. For example, 90061 seconds gives "1d 1h", 3700 gives "1h 1m",
     * and 59 gives "0m".
     */
    private static String time(int seconds) {
        int safe = Math.max(0, seconds);
        int days = safe / 86400;
        int hours = (safe % 86400) / 3600;
        int minutes = (safe % 3600) / 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        return minutes + "m";
    }

    @FunctionalInterface
    private interface SlotAction {
        /**
         * Runs on the server with the clicking player, which may differ from the viewer field used
         * to build the screen.
         */
        void run(ServerPlayer player);
    }

    /**
     * Refuses both placing and taking, so vanilla slot handling cannot move the display items.
     */
    private static final class DisplaySlot extends Slot {
        DisplaySlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }
}

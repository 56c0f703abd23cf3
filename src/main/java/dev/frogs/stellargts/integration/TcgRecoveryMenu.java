/*
 * Builds a six-row chest screen through which an auditor reviews TCG sale observations listed by
 * StellarTcgBridge.unresolved(). With no selection, it shows up to 36 entries as papers, and
 * clicking one reopens the menu on that id. That view offers to record the observation as a sale,
 * exclude it from price data, or return the collectible to the seller's claims. Clicks are routed
 * through a map from slot to action that put fills during construction. Opening and clicking need
 * audit permission, and the three decisions also check recovery permission.
 */
package dev.frogs.stellargts.integration;

import dev.frogs.stellargts.permission.GtsPermissions;
import dev.frogs.stellargts.service.GtsServices;
import dev.frogs.stellargts.service.TradeAuditLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

final class TcgRecoveryMenu extends AbstractContainerMenu {
    /**
     * Holds only the display buttons; its 54 slots match the GENERIC_9x6 layout.
     */
    private final SimpleContainer inventory = new SimpleContainer(54);
    /**
     * Keyed by container index, which equals the menu slot index because the 54 container slots
     * are added first.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();
    private final ServerPlayer player;
    TcgRecoveryMenu(int id, Inventory playerInventory, String selected) {
        super(MenuType.GENERIC_9x6, id);
        player = (ServerPlayer) playerInventory.player;
        // Slot i sits at column i % 9 and row i / 9, 18 px apart; for example, slot 30 is drawn at
        // (62, 72). The overrides stop anyone placing or taking the buttons.
        for (int i = 0; i < 54; i++) addSlot(new Slot(inventory, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player p) { return false; }
        });
        // The main inventory (indices 9–35) and then the hotbar (0–8) become menu slots 54–89,
        // placed below the grid.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col, 8 + col * 18, 198));

        // Slot 4 is a status display built from the bridge's counts; its null action makes clicks
        // on it do nothing.
        put(4, Items.COMPASS, "TCG synchronization", List.of("Pending export: " + StellarTcgBridge.pending(),
                "Uncertain trades: " + StellarTcgBridge.review(), "No refunds or item mutations occur here."), null);
        if (selected == null) {
            // Entries fill slots 9–44, and the break at 45 keeps them off the bottom row, where
            // Back and the observatory button sit.
            int slot = 9;
            for (TcgSaleJournal.Entry entry : StellarTcgBridge.unresolved()) {
                if (slot >= 45) break;
                put(slot++, Items.PAPER, entry.id(), List.of("Observation: " + entry.phase(),
                        "Review actual payment and item delivery first."), () -> open(player, entry.id()));
            }
        } else {
            put(22, Items.BOOK, selected, List.of("Confirm only after checking the GTS payment/asset journal.",
                    "This decision controls price statistics only."), null);
            put(30, Items.LIME_DYE, "Record as a completed sale", List.of("Requires recovery permission.",
                    "Export this observation to TCG."), () -> resolve(selected, true));
            put(32, Items.RED_DYE, "Exclude this observation", List.of("Keep this trade out of price data.",
                    "Does not refund or reclaim anything."), () -> resolve(selected, false));
            put(40, Items.ENDER_CHEST, "Recover collectible to seller Claims", List.of(
                    "Only after checking the failed transaction.", "Invalidates the old physical ticket quantity.",
                    "Does not refund money. Requires recovery permission."), () -> {
                // Recovery permission is checked when the button is clicked, because holding audit
                // permission alone is enough to reach this view.
                if (!GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.ADMIN_RECOVERY))
                    throw new IllegalArgumentException("Requires stellar_gts.admin.recovery");
                // The audit record is written only after returnToSeller returns, so a throwing
                // return is logged nowhere and its message is shown by clicked.
                StellarTcgBridge.returnToSeller(selected); TradeAuditLog.record("TCG_COLLECTIBLE_RETURN", player, null, "id=" + selected);
                open(player, null);
            });
        }
        // From a selected entry Back returns to the list; from the list it opens page 0 of the GTS
        // market.
        put(45, Items.ARROW, "Back", List.of(), () -> {
            if (selected != null) open(player, null); else GtsServices.market().open(player, 0, "", false);
        });
        put(49, Items.SPYGLASS, "Open price observatory", List.of(), () -> StellarTcgBridge.prices(player));
    }
    /**
     * Checks recovery permission, lets the bridge record the decision, writes an audit line and
     * reopens the list. If recover throws, nothing is audited and the current view stays open.
     */
    private void resolve(String id, boolean complete) {
        if (!GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.ADMIN_RECOVERY))
            throw new IllegalArgumentException("Requires stellar_gts.admin.recovery");
        StellarTcgBridge.recover(id, complete);
        TradeAuditLog.record("TCG_PRICE_OBSERVATION_REVIEW", player, null, "id=" + id + ",completed=" + complete);
        open(player, null);
    }
    /**
     * Names and lores a fresh stack for the slot; the cast widens each literal to Component for
     * ItemLore. Only a non-null action is registered, so slots without one ignore clicks.
     */
    private void put(int slot, Item item, String title, List<String> lines, Runnable action) {
        ItemStack stack = new ItemStack(item); stack.set(DataComponents.CUSTOM_NAME, Component.literal(title));
        stack.set(DataComponents.LORE, new ItemLore(lines.stream().map(Component::literal).map(c -> (Component) c).toList()));
        inventory.setItem(slot, stack); if (action != null) actions.put(slot, action);
    }
    /**
     * Throws IllegalArgumentException without audit permission; when called from a button, clicked
     * turns that into a chat message. Opening a new menu replaces the one currently shown, which
     * also rebuilds it from current bridge state.
     */
    static void open(ServerPlayer player, String id) {
        if (!GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.ADMIN_AUDIT))
            throw new IllegalArgumentException("Requires stellar_gts.admin.audit");
        player.openMenu(new SimpleMenuProvider((i, inv, p) -> new TcgRecoveryMenu(i, inv, id),
                Component.literal("TCG · GTS sale observations")));
    }
    /**
     * Replaces all vanilla click handling so no item can move. Only a left-button PICKUP click on
     * a mapped slot runs an action, and only for the owning player while they still hold audit
     * permission.
     */
    @Override public void clicked(int slot, int button, ClickType type, Player actor) {
        if (actor != player || !GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.ADMIN_AUDIT)) return;
        if (type == ClickType.PICKUP && button == 0 && actions.containsKey(slot)) {
            // Exceptions from actions, including permission refusals, are shown to the player
            // instead of propagating out of the click.
            try { actions.get(slot).run(); } catch (Exception e) { player.sendSystemMessage(Component.literal(e.getMessage())); }
        }
    }
    /**
     * Shift-clicking moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return player == this.player; }
}

package dev.frogs.stellargts.admin;

import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.service.GtsServices;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A one-line text prompt on the vanilla anvil rename field. Clicking the result slot submits the
 * typed name; closing the anvil any other way cancels. No item enters or leaves its slots.
 */
public final class AdminTextMenu extends AnvilMenu {
    private final ServerPlayer player;
    private final Consumer<String> onSubmit;
    private final Runnable onCancel;
    private String text;
    private boolean submitted, closed;

    private AdminTextMenu(int id, Inventory inventory, String initial, Consumer<String> onSubmit, Runnable onCancel) {
        super(id, inventory);
        player = (ServerPlayer) inventory.player;
        text = initial; this.onSubmit = onSubmit; this.onCancel = onCancel;
        // The field shows the input's name. Without one the client shows "Paper" and sends "".
        ItemStack paper = new ItemStack(Items.PAPER);
        if (!initial.isEmpty()) paper.set(DataComponents.CUSTOM_NAME, Component.literal(initial));
        inputSlots.setItem(0, paper);
    }

    public static void open(ServerPlayer player, String title, String initial, Consumer<String> onSubmit, Runnable onCancel) {
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new AdminTextMenu(id, inventory, initial, onSubmit, onCancel), Component.literal(title)));
    }

    /** The client sends the field's text here after every edit. */
    @Override public boolean setItemName(String name) { text = name; return super.setItemName(name); }

    @Override public void clicked(int slot, int button, ClickType type, Player clicker) {
        // Vanilla click handling never runs, so nothing can be placed or taken.
        setCarried(ItemStack.EMPTY);
        if (slot == 2 && button == 0 && type == ClickType.PICKUP && !closed) { submitted = true; player.closeContainer(); }
    }

    /**
     * Runs for every way the prompt closes, and only the first time. The callback is queued as a
     * task because the player's open menu is reset after removed() returns, which would replace
     * any menu the callback opens.
     */
    @Override public void removed(Player p) {
        super.removed(p);
        if (closed) return;
        closed = true;
        String value = text; boolean submit = submitted; MinecraftServer server = GtsServices.server();
        server.tell(new TickTask(server.getTickCount(), () -> {
            try { if (submit) onSubmit.accept(value); else onCancel.run(); }
            catch (RuntimeException e) { player.sendSystemMessage(GtsConfigManager.locale().error(e)); }
        }));
    }

    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
}

/*
 * Renders a JSON snapshot from ServerShopService as a locked 54-slot chest screen and maps clicked
 * slots to actions. build() fills every slot with panes, fetches the snapshot and draws one view
 * chosen by the snapshot's confirmation, tab and selected keys. Handlers either call the service
 * and rebuild, or open text prompts whose callbacks call the service and then reopen the chest.
 * The sub-screens for integrations, product creation, sorting and details reuse the same grid and
 * actions map and return through build(). The actions map and root are shared state that each
 * render replaces.
 */
package dev.frogs.stellargts.servershop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.frogs.stellargts.admin.AdminTextMenu;
import dev.frogs.stellargts.service.GtsServices;
import dev.frogs.stellargts.storage.ItemStackJson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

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

public final class ServerShopMenu extends AbstractContainerMenu {
	/**
	 * Display-only stacks for the 54 menu slots, indexed row * 9 + column.
	 */
	private final SimpleContainer grid = new SimpleContainer(54);
	private final ServerPlayer player;
	private final ServerShopService service;
	/**
	 * Slot index to click handler. Slots drawn with a null action never get an entry, so clicks on
	 * them do nothing.
	 */
	private final Map<Integer, Runnable> actions = new HashMap<>();
	/**
	 * Latest snapshot. Lambdas that read root.get("page") or the session read this field when
	 * clicked, not when drawn.
	 */
	private JsonObject root;

	public ServerShopMenu(int id, Inventory inventory, ServerShopService service) {
		super(MenuType.GENERIC_9x6, id);
		this.service = service;
		this.player = (ServerPlayer) inventory.player;
		for (int slot = 0; slot < 54; slot++) {
			// Slot 10 lands at x = 8 + 1*18 = 26, y = 18 + 1*18 = 36. Only these 54 slots are
			// added, with no player inventory slots.
			int x = 8 + slot % 9 * 18;
			int y = 18 + slot / 9 * 18;
			addSlot(new Slot(grid, slot, x, y) {
				// Neither placing nor taking is allowed, so the stacks act purely as buttons.
				@Override public boolean mayPlace(ItemStack stack) { return false; }
				@Override public boolean mayPickup(Player player) { return false; }
			});
		}
		build();
	}

	/**
	 * Builds a fresh stack with a literal name and lore. The handler is registered only when
	 * action is non-null.
	 */
	private void item(int slot, Item item, String name, List<String> lore, Runnable action) {
		ItemStack stack = new ItemStack(item);
		stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
		stack.set(DataComponents.LORE, new ItemLore(lore.stream().<Component>map(Component::literal).toList()));
		grid.setItem(slot, stack);
		if (action != null) actions.put(slot, action);
	}

	private static String t(JsonObject object, String name) { return ServerShopService.text(object, name); }

	public void refreshContents() { build(); }

	/**
	 * Each render starts from an empty actions map, so handlers from the previous view cannot
	 * fire.
	 */
	private void build() {
		actions.clear();
		grid.clearContent();
		// Every slot first gets a blank pane, so any slot the chosen view does not fill still
		// shows filler.
		for (int slot = 0; slot < 54; slot++) item(slot, Items.GRAY_STAINED_GLASS_PANE, " ", List.of(), null);
		try {
			root = service.snapshot(player);
			// A pending quote replaces the whole shop view and returns early.
			if (root.has("confirmation")) {
				JsonObject quote = root.getAsJsonObject("confirmation");
				item(13, Items.BOOK, "Review " + t(quote, "direction"), List.of(t(quote, "name"),
						"Quantity: " + t(quote, "quantity"), "Total: " + t(quote, "amount"),
						t(quote, "direction").equals("SELL") ? "Payout goes to your GTS bank" : "Payment comes from your wallet"), null);
				item(30, Items.RED_DYE, "Cancel", List.of(), () -> dispatch("cancel", new JsonObject()));
				// The commit carries the quote's token, so the service can match it to the quote
				// shown here.
				item(32, Items.LIME_DYE, "Confirm transaction", List.of("This is the only button that commits this quote"), () -> {
					JsonObject data = new JsonObject(); data.addProperty("token", t(quote, "token")); dispatch("commit", data);
				});
				// Needed here because the return skips the broadcast at the end of build().
				broadcastChanges();
				return;
			}
			String[] tabs = {"buy", "sell", "inbox"};
			for (int i = 0; i < tabs.length; i++) {
				String tab = tabs[i];
				// The three tabs go to slots 1, 3 and 5 (1 + i*2).
				item(1 + i * 2, i == 0 ? Items.EMERALD : i == 1 ? Items.GOLD_INGOT : Items.ENDER_CHEST,
						tab.equals("inbox") ? "Deliveries" : tab.equals("buy") ? "Buy from server" : "Sell to server", List.of(), () -> view(tab, "", 0));
			}
			// A snapshot without an admin key throws here and falls through to the error barrier.
			if (root.get("admin").getAsBoolean()) item(7, Items.COMPARATOR, "Shop studio", List.of(), () -> view("studio", "", 0));
			item(4, Items.GOLD_INGOT, t(root, "walletLabel"), List.of(t(root, "walletFormatted"), "GTS proceeds: " + t(root, "bank"), "Purchases use your economy balance, not GTS proceeds"), null);
			String tab = t(root, "tab"), selected = t(root, "selected");
			if (tab.equals("categories")) {
				int index = 0, page = root.get("page").getAsInt();
				for (var entry : root.getAsJsonObject("categories").entrySet()) {
					// The categories list is paged locally. With page 1, entries 28 to 55 become
					// rows 0 to 27, and the rest are skipped.
					int row = index++ - page * 28; if (row < 0 || row >= 28) continue;
					String id = entry.getKey();
					item(pos(row), Items.NAME_TAG, entry.getValue().getAsString(), List.of(id), () -> prompt("Category name", entry.getValue().getAsString(), value -> service.category(player, id, value)));
				}
				item(45, Items.ARROW, "Previous", List.of(), () -> view("categories", "", Math.max(0, page - 1)));
				item(53, Items.ARROW, "Next", List.of(), () -> view("categories", "", page + 1));
				// Two chained prompts. The ID answer is captured before the name prompt opens.
				item(49, Items.WRITABLE_BOOK, "New category", List.of(), () -> prompt("Category ID", "", id -> prompt("Category name", "", value -> service.category(player, id, value))));
			} else if (tab.equals("inbox") || tab.equals("recovery")) {
				int index = 0;
				// Orders are not offset locally. The page is sent to the service, and at most 28
				// of the returned orders are shown.
				for (var element : root.getAsJsonArray("orders")) {
					if (index >= 28) break; JsonObject order = element.getAsJsonObject();
					item(pos(index++), Items.ENDER_CHEST, t(order, "name"), List.of(t(order, "phase"), t(order, "amount"), t(order, "error")), () -> {
						// The same list shows claims in the inbox tab and admin resolutions in the
						// recovery tab.
						if (tab.equals("inbox")) { JsonObject d = new JsonObject(); d.addProperty("id", t(order, "id")); dispatch("claim", d); } else recovery(order);
					});
				}
				int page = root.get("page").getAsInt();
				item(45, Items.ARROW, "Previous", List.of(), () -> view(tab, "", Math.max(0, page - 1)));
				item(53, Items.ARROW, "Next", List.of(), () -> view(tab, "", page + 1));
			} else if (!selected.isBlank() && root.has("product")) {
				JsonObject v = root.getAsJsonObject("product");
				item(13, Items.BOOK, t(v, "name"), List.of(t(v, "description"), "Buy: " + t(v, "buyPrice"), "Sell: " + t(v, "sellPrice"), "Stock: " + t(v, "stock"), "Bundle: " + t(v, "bundle")), null);
				exactIcon(13, v);
				item(22, Items.PAPER, "Product information", List.of("Open the detailed information pages"), () -> details(v, 0));
				// The studio tab swaps the purchase button for the field editor.
				if (tab.equals("studio")) editor(v);
				else item(31, Items.LIME_DYE, "Review " + (tab.equals("sell") ? "sale" : "purchase"), List.of("A second confirmation is required"), () -> prompt("Quantity", "1", amount -> {
					// Selling a Pokemon needs a party slot. Every other quote passes slot 1.
					if (t(v, "kind").equals("POKEMON") && tab.equals("sell")) prompt("Party slot (1-6)", "1", slot -> service.quote(player, t(v, "id"), Integer.parseInt(amount), "SELL", Integer.parseInt(slot)));
					else service.quote(player, t(v, "id"), Integer.parseInt(amount), tab.equals("sell") ? "SELL" : "BUY", 1);
				}));
				item(45, Items.ARROW, "Back to catalogue", List.of(), () -> view(tab, "", root.get("page").getAsInt()));
			} else {
				JsonArray products = root.getAsJsonArray("products");
				for (int i = 0; i < products.size(); i++) {
					JsonObject v = products.get(i).getAsJsonObject();
					int slot = pos(i);
					// The product ID becomes the selected product. The page is read from root at
					// click time.
					item(slot, Items.CHEST, t(v, "name"), List.of(t(v, "kind"), "Buy: " + t(v, "buyPrice"), "Sell: " + t(v, "sellPrice"), "Stock: " + t(v, "stock")), () -> view(tab, t(v, "id"), root.get("page").getAsInt()));
					exactIcon(slot, v);
				}
				item(45, Items.ARROW, "Previous", List.of(), () -> view(tab, "", Math.max(0, root.get("page").getAsInt() - 1)));
				item(53, Items.ARROW, "Next", List.of(), () -> view(tab, "", root.get("page").getAsInt() + 1));
				item(47, Items.SPYGLASS, "Search", List.of(), () -> prompt("Search", t(root, "query"), value -> service.search(player, value)));
				item(48, Items.HOPPER, "Sort products", List.of(t(root, "sort")), this::sorting);
				if (tab.equals("studio")) {
					item(49, Items.WRITABLE_BOOK, "Create product", List.of("Templates are never consumed"), this::createProduct);
					item(50, Items.NAME_TAG, "Categories", List.of(), () -> view("categories", "", 0));
					item(51, Items.REDSTONE, "Recovery", List.of(), () -> view("recovery", "", 0));
				}
			}
			// Slot 46 is shown only when the snapshot has a non-blank message.
			if (!t(root, "message").isBlank()) item(46, Items.PAPER, "Shop message", List.of(t(root, "message")), null);
			// In the inbox this replaces whatever occupied slot 49.
			if (tab.equals("inbox")) item(49, Items.GOLD_INGOT, "Withdraw bank", List.of(t(root, "bank")), () -> dispatch("withdraw", new JsonObject()));
		} catch (Exception error) {
			item(22, Items.BARRIER, "Request could not be completed", List.of(ServerShopService.message(error)), null);
		}
		broadcastChanges();
	}

	private void editor(JsonObject product) {
		// The 14 fields occupy slots 27 to 40. The lore shows the raw JSON value, or blank if the
		// field is absent.
		String[] fields = {"name", "description", "category", "kind", "reference", "buyDecimal", "sellDecimal", "bundle", "stock", "stockCap", "dailyBuy", "dailySell", "rule", "commands"};
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i];
			// The commands prompt starts empty, and the answer becomes a one-element array that
			// replaces the existing list.
			item(27 + i, Items.WRITABLE_BOOK, field, List.of(product.has(field) ? product.get(field).toString() : ""), () -> prompt(field, field.equals("commands") ? "" : t(product, field), value -> {
				JsonObject data = editable(product);
				// The decimal fields are converted with ShopLedger.money and stored under buy or
				// sell. The numeric fields go through Long.parseLong, which throws on bad input.
				if (field.equals("buyDecimal") || field.equals("sellDecimal")) data.addProperty(field.equals("buyDecimal") ? "buy" : "sell", ShopLedger.money(value));
				else if (Set.of("bundle", "stock", "stockCap", "dailyBuy", "dailySell").contains(field)) data.addProperty(field, Long.parseLong(value));
				else if (field.equals("commands")) { JsonArray array = new JsonArray(); array.add(value); data.add(field, array); }
				else data.addProperty(field, value);
				service.edit(player, data, "", 1);
			}));
		}
		String[] toggles = {"enabled", "buyEnabled", "sellEnabled"};
		for (int i = 0; i < toggles.length; i++) {
			String field = toggles[i];
			// Each toggle sends the inverse of the value currently shown.
			item(42 + i, Items.LEVER, field + ": " + product.get(field), List.of(), () -> {
				// The rebuild is explicit because no prompt runs here, and the click already
				// cleared the actions.
				JsonObject data = editable(product); data.addProperty(field, !product.get(field).getAsBoolean()); service.edit(player, data, "", 1); build();
			});
		}
		// This passes "hand" as the capture mode. The other captures pass "party" with a slot, or
		// "registry".
		item(18, Items.CHEST, "Capture main hand", List.of("Exact item components, not consumed"), () -> { service.edit(player, editable(product), "hand", 1); build(); });
		item(19, Items.EGG, "Capture party Pokemon", List.of("Preserves traits; never consumes your template"), () -> prompt("Party slot", "1", value -> service.edit(player, editable(product), "party", Integer.parseInt(value))));
		item(20, Items.COMPASS, "Capture registry item", List.of("Set reference to minecraft:item first"), () -> { service.edit(player, editable(product), "registry", 1); build(); });
		item(24, Items.AMETHYST_SHARD, "Aura / Crates catalogue", List.of("Select a reward to change product type"), () -> integrations(product));
	}

	/**
	 * Swaps the placeholder at slot for the decoded stack, keeping the placeholder's name and
	 * lore. It must run after item() has drawn that slot.
	 */
	private void exactIcon(int slot, JsonObject data) {
		if (!data.has("icon")) return;
		ItemStack decoded = ItemStackJson.decode(GtsServices.server(), data.get("icon"));
		if (decoded.isEmpty()) return;
		decoded.set(DataComponents.CUSTOM_NAME, grid.getItem(slot).get(DataComponents.CUSTOM_NAME));
		decoded.set(DataComponents.LORE, grid.getItem(slot).get(DataComponents.LORE));
		grid.setItem(slot, decoded);
	}

	private void integrations(JsonObject product) { integrations(product, 0); }
	private void integrations(JsonObject product, int page) {
		actions.clear(); grid.clearContent();
		// AURA and CRATE_CREDIT products see only rows of their own kind. Any other kind sees
		// every row. This requires root to carry an integrations array.
		List<JsonObject> rows = root.getAsJsonArray("integrations").asList().stream().map(JsonElement::getAsJsonObject).filter(row -> !Set.of("AURA", "CRATE_CREDIT").contains(t(product, "kind")) || t(product, "kind").equals(t(row, "kind"))).toList();
		// The start is clamped. With 40 rows, page 2 starts at min(40, 56) = 40 and shows nothing.
		int first = Math.min(rows.size(), Math.max(0, page) * 28);
		for (int i = first; i < Math.min(rows.size(), first + 28); i++) {
			JsonObject row = rows.get(i);
			item(pos(i - first), Items.AMETHYST_SHARD, t(row, "name"), List.of(t(row, "kind"), t(row, "id")), () -> {
				// Choosing a reward rewrites kind and reference, disables selling and forces a
				// bundle of 1.
				JsonObject data = editable(product); data.addProperty("kind", t(row, "kind")); data.addProperty("reference", t(row, "id")); data.addProperty("sellEnabled", false); data.addProperty("bundle", 1); service.edit(player, data, "", 1); build();
			});
		}
		item(45, Items.ARROW, "Previous", List.of(), () -> integrations(product, Math.max(0, page - 1)));
		item(53, Items.ARROW, "Next", List.of(), () -> integrations(product, page + 1));
		item(49, Items.BARRIER, "Back", List.of(), this::build); broadcastChanges();
	}

	private void createProduct() {
		actions.clear(); grid.clearContent();
		String[] kinds = {"ITEM", "POKEMON", "AURA", "CRATE_CREDIT", "COMMAND"};
		for (int i = 0; i < kinds.length; i++) {
			String kind = kinds[i];
			item(20 + i, Items.WRITABLE_BOOK, kind.replace('_', ' '), List.of(), () -> prompt("New product ID", "", id -> {
				// A default Product is serialized so the new entry has every field before the
				// service validates it.
				ShopLedger.Product product = new ShopLedger.Product(); product.id = id; product.kind = kind; JsonObject data = ServerShopStore.GSON.toJsonTree(product).getAsJsonObject();
				switch (kind) {
					case "ITEM" -> prompt("Item ID", "minecraft:stone", reference -> { data.addProperty("reference", reference); service.edit(player, data, "registry", 1); });
					case "POKEMON" -> prompt("Party slot", "1", slot -> service.edit(player, data, "party", Integer.parseInt(slot)));
					case "COMMAND" -> prompt("Console reward", "give {player} diamond 1", command -> { JsonArray array = new JsonArray(); array.add(command); data.add("commands", array); service.edit(player, data, "", 1); });
					// AURA and CRATE_CREDIT open a fresh menu that goes straight to the
					// integrations picker. Since containerMenu then changes, prompt() does not
					// reopen the chest over it.
					default -> player.openMenu(new SimpleMenuProvider((containerId, inv, ignored) -> { ServerShopMenu menu = new ServerShopMenu(containerId, inv, service); menu.integrations(data); return menu; }, Component.literal("Server Shop / Reward")));
				}
			}));
		}
		item(45, Items.ARROW, "Back", List.of(), this::build); broadcastChanges();
	}

	private void sorting() {
		actions.clear(); grid.clearContent();
		String[] ids = {"name", "price_low", "price_high", "stock"};
		String[] labels = {"Name", "Price: low to high", "Price: high to low", "Stock"};
		for (int i = 0; i < ids.length; i++) { String id = ids[i]; item(20 + i, Items.HOPPER, labels[i], List.of(), () -> { JsonObject d = new JsonObject(); d.addProperty("sort", id); dispatch("sort", d); }); }
		item(45, Items.ARROW, "Back", List.of(), this::build); broadcastChanges();
	}

	private void details(JsonObject product, int page) {
		actions.clear(); grid.clearContent();
		// Details are split on semicolons or newlines, and blank lines are dropped. "Weight=2kg"
		// shows Weight with lore 2kg. A line without = shows the whole line.
		List<String> rows = Arrays.stream(t(product, "details").split(";|\n")).filter(line -> !line.isBlank()).toList();
		int first = Math.min(rows.size(), Math.max(0, page) * 28);
		for (int i = first; i < Math.min(rows.size(), first + 28); i++) {
			String line = rows.get(i).trim(); int separator = line.indexOf('=');
			item(pos(i - first), Items.PAPER, separator < 0 ? line : line.substring(0, separator), separator < 0 ? List.of() : List.of(line.substring(separator + 1)), null);
		}
		item(45, Items.ARROW, "Previous", List.of(), () -> details(product, Math.max(0, page - 1))); item(53, Items.ARROW, "Next", List.of(), () -> details(product, page + 1));
		item(49, Items.BARRIER, "Back to product", List.of(), this::build); broadcastChanges();
	}

	private void recovery(JsonObject order) {
		// Three prompts are chained: resolution, reason and confirmation phrase. All three answers
		// reach the service unchecked here.
		prompt("Resolution", "cancel_unaffected", resolution -> prompt("Reason (8+ chars)", "", reason -> prompt("Type RESOLVE", "", phrase -> service.resolve(player, t(order, "id"), resolution, reason, phrase))));
	}

	/**
	 * Works on a deep copy, so removing the display-only keys leaves the snapshot object
	 * unchanged.
	 */
	private static JsonObject editable(JsonObject data) { JsonObject copy = data.deepCopy(); for (String key : List.of("buyPrice", "sellPrice", "buyDecimal", "sellDecimal", "details", "available", "icon")) copy.remove(key); return copy; }
	/**
	 * Every dispatched action carries the current snapshot's session value.
	 */
	private void dispatch(String action, JsonObject data) { data.addProperty("action", action); data.addProperty("session", t(root, "session")); service.handle(player, data); build(); }
	private void view(String tab, String product, int page) { service.navigate(player, tab, product, page); build(); }
	private void prompt(String title, String value, Consumer<String> callback) {
		AdminTextMenu.open(player, title, value, result -> {
			// Remembers the open menu so the code can tell whether the callback opened another
			// screen.
			var before = player.containerMenu;
			try { callback.accept(result); } catch (Exception error) { service.notice(player, ServerShopService.message(error)); }
			// The chest is reopened only if the callback left the prompt screen in place.
			if (player.containerMenu == before) service.chest(player);
		}, () -> service.chest(player));
	}

	/**
	 * Maps a list index onto the inner 7x4 area inside a one-slot border. Index 0 maps to 10, 6 to
	 * 16, 7 to 19 and 27 to 43.
	 */
	private static int pos(int index) { return 10 + index / 7 * 9 + index % 7; }
	@Override public void clicked(int slot, int button, ClickType type, Player clicker) {
		// Only a plain left-click pickup on a slot with a handler runs an action.
		if (button == 0 && type == ClickType.PICKUP && actions.containsKey(slot)) {
			// Actions are cleared before running, so a repeated click cannot run the same action
			// twice. Every action rebuilds the grid or opens another screen.
			Runnable action = actions.get(slot); actions.clear();
			// If an action throws, the player gets a notice and the view is rebuilt, so the
			// buttons work again.
			try { action.run(); } catch (Exception error) { service.notice(player, ServerShopService.message(error)); build(); }
		}
		// The cursor stack is always cleared, so nothing can leave the menu on the cursor.
		setCarried(ItemStack.EMPTY); broadcastChanges();
	}
	@Override public boolean canDragTo(Slot slot) { return false; }
	@Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return false; }
	@Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
	@Override public boolean stillValid(Player player) { return true; }
}

/*
 * Server-side 54-slot chest menu that shows an admin snapshot from the admin service as clickable
 * display items, with no real item movement. Each build() wipes the grid and the slot-to-handler
 * map, fetches a fresh JSON snapshot, and draws one of four screens: a confirmation screen, the
 * extra tools page, a tab's rows with paging controls, or a selected row's inspector. Clicks look
 * up a Runnable by slot. Most handlers call the service (view, prepare, commit, cancel) and then
 * rebuild from the new snapshot. Text input goes through a separate text menu, after which a fresh
 * AdminMenu is opened that carries over the selection and confirmation fields.
 */
package dev.frogs.stellargts.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.frogs.stellargts.service.GtsServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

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

public final class AdminMenu extends AbstractContainerMenu {
    /**
     * Backing container for the 54 display slots; its contents are rebuilt from scratch on every
     * build().
     */
    private final SimpleContainer grid=new SimpleContainer(54);
    /**
     * Click handlers keyed by slot index; only slots registered here react to clicks, and the map
     * is emptied both at the start of build() and before a handler runs.
     */
    private final Map<Integer,Runnable>actions=new HashMap<>();
    private final ServerPlayer staff;
    private final AdminService service;
    /**
     * Id of the row shown in the inspector; blank means the tab's list view is drawn.
     */
    private String selected="";
    /**
     * Reason, phrase and attested hold staff input for a pending confirmation; they are reset
     * after prepare, commit or cancel and copied into the menu reopened after a prompt.
     */
    private String reason="";
    private String phrase="";
    private boolean attested;
    /**
     * Toggled by the More tools button; while true, build() draws only the extra tools page.
     * reopen() does not copy it, so a reopened menu starts without it.
     */
    private boolean more;
    /**
     * Latest snapshot, replaced on each build() and read by the click handlers created during that
     * build.
     */
    private JsonObject root;
    public AdminMenu(int id,Inventory inventory){
        super(MenuType.GENERIC_9x6,id);
        // The cast assumes this menu is only constructed for a server-side player.
        staff=(ServerPlayer)inventory.player;
        service=GtsServices.admin();
        // Slot positions follow the vanilla 9-wide chest layout, 18 pixels per cell, offset by 8
        // and 18; for example, slot 10 is column 1, row 1, drawn at (26, 36).
        for(int i=0;i<54;i++) addSlot(new Slot(grid,i,8+(i%9)*18,18+(i/9)*18){
            // Both overrides keep the grid display-only, so staff can neither insert nor take
            // items.
            @Override public boolean mayPlace(ItemStack item){return false;}
            @Override public boolean mayPickup(Player p){return false;}
        });
        build();
    }
    /**
     * Places a named item with one lore line per string; a null handler leaves the slot as
     * decoration.
     */
    private void item(int slot,net.minecraft.world.item.Item material,String name,List<String>lore,Runnable run){
        ItemStack stack=new ItemStack(material);
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,Component.literal(name));
        stack.set(net.minecraft.core.component.DataComponents.LORE,new net.minecraft.world.item.component.ItemLore(lore.stream().<Component>map(Component::literal).toList()));
        grid.setItem(slot,stack);
        if(run!=null)actions.put(slot,run);
    }
    private void build(){
        actions.clear();
        grid.clearContent();
        // Every slot first gets a blank-named pane, so unused cells render as filler.
        for(int i=0;i<54;i++)item(i,Items.GRAY_STAINED_GLASS_PANE," ",List.of(),null);
        // A failed snapshot leaves only the barrier with the exception message, or a reopen hint
        // when the message is null, so no slot has a handler.
        try{root=service.chestSnapshot(staff);}catch(Exception e){item(22,Items.BARRIER,"Admin access unavailable",List.of(e.getMessage()==null?"Reopen /gts admin":e.getMessage()),null);broadcastChanges();return;}
        // A pending confirmation takes over the whole screen; tabs and rows are not drawn until it
        // is committed or cancelled.
        if(root.has("confirmation")){confirm();broadcastChanges();return;}
        // The two arrays are paired by index, giving slots 0 to 7 one tab each; slot 8 is the More
        // tools toggle.
        String[]tabs={"overview","listings","auctions","shops","players","bank","settings","recovery"};
        Item[]icons={Items.COMPASS,Items.CHEST,Items.CLOCK,Items.PLAYER_HEAD,Items.NAME_TAG,Items.GOLD_INGOT,Items.COMPARATOR,Items.ENDER_CHEST};
        for(int i=0;i<tabs.length;i++){String tab=tabs[i];item(i,icons[i],title(tab),List.of(),()->navigate(tab,""));}
        item(8,Items.BOOK,"More tools",List.of(),()->{more=!more;selected="";build();});
        // Extra tabs go in slots 20 to 23 and clear the more flag before navigating, so the next
        // build shows the chosen tab.
        if(more){String[]extra={"webhooks","audit","network","maintenance"};for(int i=0;i<extra.length;i++){String tab=extra[i];item(20+i,Items.BOOK,title(tab),List.of(),()->{more=false;navigate(tab,"");});}
            item(24,Items.EMERALD,"Server shop studio",List.of(),()->GtsServices.serverShop().open(staff,true));
            broadcastChanges();return;}
        String tab=text(root,"tab");
        if(tab.equals("overview")){
            // Stats fill slots 19 to 25, then 28 to 34, then 37 to 43. After placing at 25, at
            // becomes 26, and 26 % 9 is 8, so 2 is added. The loop stops once at passes 43.
            JsonObject stats=root.getAsJsonObject("stats");int at=19;for(var e:stats.entrySet()){item(at++,Items.PAPER,e.getKey(),List.of(e.getValue().getAsString()),null);if(at%9==8)at+=2;if(at>43)break;}
            // The label and the prepared action both follow the snapshot's paused flag: pause
            // while trading runs, resume while it is paused.
            item(49,Items.REDSTONE,root.get("paused").getAsBoolean()?"Review resuming trading":"Review emergency trade freeze",List.of("Claims and settlement remain available"),()->prepare(root.get("paused").getAsBoolean()?"resume":"pause","",new JsonObject()));
        } else if(tab.equals("settings")&&text(root,"document").isBlank()){int i=0;for(JsonElement e:root.getAsJsonArray("documents")){if(i>=28)break;String doc=e.getAsString();item(position(i++),Items.WRITABLE_BOOK,doc,List.of(),()->navigate("settings",doc));}
        } else if(!selected.isBlank()){JsonObject row=find(selected);if(row!=null)inspect(row);else selected="";
        } else {JsonArray rows=root.getAsJsonArray("rows");for(int i=0;i<rows.size();i++){JsonObject row=rows.get(i).getAsJsonObject();int slot=position(i);item(slot,Items.PAPER,text(row,"title"),List.of(clip(text(row,"subtitle"),100),text(row,"status"),clip(text(row,"metric"),160)),()->{if(tab.equals("settings")){editSetting(row);return;}if(tab.equals("webhooks")){navigate("webhooks",text(row,"id"));selected=text(row,"id");}else selected=text(row,"id");build();});
                // Clicking a row edits a setting, or selects the row and rebuilds into the
                // inspector; a webhooks row also reloads its tab targeted at that id. A row with a
                // serialized icon shows the decoded stack instead of paper, keeping the name and
                // lore just set on the slot.
                if(row.has("icon")){ItemStack exact=dev.frogs.stellargts.storage.ItemStackJson.decode(GtsServices.server(),row.get("icon"));exact.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,grid.getItem(slot).get(net.minecraft.core.component.DataComponents.CUSTOM_NAME));
                    exact.set(net.minecraft.core.component.DataComponents.LORE,grid.getItem(slot).get(net.minecraft.core.component.DataComponents.LORE));grid.setItem(slot,exact);}}}
        // Paging and search appear on list views only; the inspector draws its own Back button in
        // slot 45.
        if(!tab.equals("overview")&&selected.isBlank()){
            // Previous clamps the page at 0, so on the first page it reloads the same page; target
            // and query are kept from the snapshot.
            item(45,Items.ARROW,"Previous",List.of(),()->{service.view(staff,tab,text(root,"target"),text(root,"query"),Math.max(0,root.get("page").getAsInt()-1));build();});
            item(53,Items.ARROW,"Next",List.of(),()->{service.view(staff,tab,text(root,"target"),text(root,"query"),root.get("page").getAsInt()+1);build();});
            // On the players tab, a value that parses as a UUID becomes the view target; otherwise
            // the current target is kept. In both cases the value is sent as the query from page
            // 0.
            item(47,Items.SPYGLASS,"Search / UUID lookup",List.of(),()->prompt("Search or player UUID",text(root,"query"),value->{String target=tab.equals("players")&&isUuid(value)?value:text(root,"target");service.view(staff,tab,target,value,0);selected="";}));
        }
        broadcastChanges();
    }
    /**
     * Draws the selected row's detail screen over the filler grid, with the title card in slot 13
     * and details in slot 22.
     */
    private void inspect(JsonObject row){
        item(13,Items.PAPER,text(row,"title"),List.of(text(row,"subtitle"),text(row,"status"),text(row,"metric")),null);
        // Each details entry becomes one lore line clipped to 180 characters, with non-primitive
        // values written as JSON; action buttons start at slot 28.
        if(row.has("details")){ArrayList<String>lore=new ArrayList<>();for(var e:row.getAsJsonObject("details").entrySet())lore.add(clip(e.getKey()+": "+(e.getValue().isJsonPrimitive()?e.getValue().getAsString():e.getValue()),180));item(22,Items.BOOK,"Details",lore,null);}        if(row.has("actions")){int i=0;for(JsonElement a:row.getAsJsonArray("actions")){String action=a.getAsString();item(28+i++,Items.COMPARATOR,title(action),List.of(),()->action(row,action));}}
        // Resolution buttons also count from slot 28. Each one prepares the row's recoveryKind as
        // the action against the row id, with the chosen resolution in the data.
        if(row.has("resolutions")){int i=0;for(JsonElement a:row.getAsJsonArray("resolutions")){String resolution=a.getAsString();item(28+i++,Items.REDSTONE,title(resolution),List.of("Verify custody and balances first"),()->{JsonObject data=new JsonObject();data.addProperty("resolution",resolution);prepare(text(row,"recoveryKind"),text(row,"id"),data);});}}
        if(text(root,"tab").equals("webhooks")){
            item(31,Items.WRITABLE_BOOK,"JSON editor requires StellarEngine",List.of("The custom admin editor supports full documents","Vanilla rename fields are limited to short inputs"),null);
            item(33,Items.FIREWORK_ROCKET,"Review webhook test",List.of("Sends the selected configured template"),()->prepare("webhook_test",text(row,"id"),new JsonObject()));
        }
        // Back clears only the selection; the service view is untouched, so the same list page is
        // redrawn.
        item(45,Items.ARROW,"Back",List.of(),()->{selected="";build();});
    }
    private void action(JsonObject row,String action){
        // The amount goes to the service as the typed text, with no parsing in this menu.
        if(action.equals("bank_adjust")){prompt("Bank adjustment, e.g. -25.50","",value->{JsonObject d=new JsonObject();d.addProperty("amount",value);prepare(action,text(row,"id"),d);});return;}
        // Restrict always requests the sell, buy, bid and shop scopes for 86400 seconds, which is
        // 24 hours.
        if(action.equals("restrict")){JsonObject d=new JsonObject();d.add("scopes",new JsonArray());d.getAsJsonArray("scopes").add("sell");d.getAsJsonArray("scopes").add("buy");d.getAsJsonArray("scopes").add("bid");d.getAsJsonArray("scopes").add("shop");d.addProperty("seconds",86400);prepare(action,text(row,"id"),d);return;}
        prepare(action,text(row,"id"),new JsonObject());
    }
    /**
     * Settings rows are handled by type: locked and list rows only send a message and redraw,
     * booleans toggle at once, and anything else opens a text prompt.
     */
    private void editSetting(JsonObject row){
        if(row.has("locked")&&row.get("locked").getAsBoolean()){staff.sendSystemMessage(Component.literal("[GTS Admin] This setting is console-managed."));build();return;}
        String key=text(row,"id");String type=text(row,"type");
        // Boolean.parseBoolean reads anything but a case-insensitive true as false, so a stored
        // value of yes toggles to true.
        if(type.equals("boolean")){JsonObject changes=new JsonObject();changes.addProperty(key,!Boolean.parseBoolean(text(row,"value")));settings(changes);return;}
        if(type.equals("list")){staff.sendSystemMessage(Component.literal("[GTS Admin] Use StellarEngine for multiline rule lists."));build();return;}
        // Secret values are not prefilled, so their prompt opens empty; the label clips the key to
        // 24 characters.
        prompt("Value: "+clip(key,24),row.get("secret").getAsBoolean()?"":text(row,"value"),value->{JsonObject changes=new JsonObject();changes.addProperty(key,value);settings(changes);});
    }
    /**
     * Sends the open document name and its hash as the base the changes apply to, with the
     * document as the prepare target.
     */
    private void settings(JsonObject changes){JsonObject d=new JsonObject();d.addProperty("document",text(root,"document"));d.addProperty("base",text(root,"documentHash"));d.add("changes",changes);prepare("settings_apply",text(root,"document"),d);}
    /**
     * Reason, phrase and the attest toggle are only collected here and reach the service when
     * Confirm is clicked.
     */
    private void confirm(){JsonObject confirmation=root.getAsJsonObject("confirmation");
        item(13,Items.BOOK,title(text(confirmation,"action")),List.of(clip(text(confirmation,"target"),100),clip(text(confirmation,"summary"),220)),null);
        // The prompt callback only stores the text; the menu reopened after the prompt displays
        // it.
        item(20,Items.WRITABLE_BOOK,"Reason",List.of(reason.isBlank()?"Required, at least 8 characters":reason),()->prompt("Staff reason (8+ characters)",reason,value->reason=value));
        if(!text(confirmation,"phrase").isBlank())item(24,Items.NAME_TAG,"Verification phrase",List.of("Type "+text(confirmation,"phrase"),phrase),()->prompt("Type "+text(confirmation,"phrase"),"",value->phrase=value));
        item(31,attested?Items.LIME_DYE:Items.GRAY_DYE,"Verify target and consequences",List.of(attested?"Verified":"Not verified"),()->{attested=!attested;build();});
        item(45,Items.RED_DYE,"Cancel",List.of(),()->{service.cancel(staff);phrase="";reason="";attested=false;build();});
        // Inputs are cleared only after a successful commit, so a failed commit keeps them for a
        // retry; the screen is rebuilt either way.
        item(49,Items.LIME_DYE,"Confirm admin action",List.of("Requires current permission and unmodified target"),()->{try{service.commit(staff,text(confirmation,"token"),reason,phrase,attested);phrase="";reason="";attested=false;selected="";}catch(Exception e){staff.sendSystemMessage(Component.literal("[GTS Admin] "+e.getMessage()));}build();});
    }
    /**
     * Once the service accepts a new action, earlier confirmation inputs are discarded; errors go
     * to staff chat and the screen is still rebuilt.
     */
    private void prepare(String action,String target,JsonObject data){try{service.prepare(staff,action,target,data);phrase="";reason="";attested=false;}catch(Exception e){staff.sendSystemMessage(Component.literal("[GTS Admin] "+e.getMessage()));}build();}
    /**
     * Both submitting and cancelling the text menu reopen the hub; callback errors are reported in
     * chat and do not stop the reopen.
     */
    private void prompt(String label,String initial,Consumer<String>callback){AdminTextMenu.open(staff,label,initial,value->{try{callback.accept(value);}catch(Exception e){staff.sendSystemMessage(Component.literal("[GTS Admin] "+e.getMessage()));}reopen();},this::reopen);}
    /**
     * The constructor already builds once; building again after copying the fields makes the
     * selection and confirmation inputs show up.
     */
    private void reopen(){staff.openMenu(new SimpleMenuProvider((id,inv,p)->{AdminMenu next=new AdminMenu(id,inv);next.selected=selected;next.reason=reason;next.phrase=phrase;next.attested=attested;next.build();return next;},Component.literal("StellarGTS / Admin Hub")));}
    /**
     * Loads the tab from page 0 with an empty query and clears any selection.
     */
    private void navigate(String tab,String target){try{service.view(staff,tab,target,"",0);selected="";}catch(Exception e){staff.sendSystemMessage(Component.literal("[GTS Admin] "+e.getMessage()));}build();}
    /**
     * Searches only the current page's rows and returns null when the id is not among them.
     */
    private JsonObject find(String id){for(JsonElement e:root.getAsJsonArray("rows"))if(text(e.getAsJsonObject(),"id").equals(id))return e.getAsJsonObject();return null;}
    private static boolean isUuid(String s){try{UUID.fromString(s);return true;}catch(Exception e){return false;}}
    /**
     * Maps a list index to the 7-wide inner area: index 0 is slot 10, index 6 is slot 16, index 7
     * wraps to slot 19, and index 27 lands on slot 43.
     */
    private static int position(int i){return 10+i/7*9+i%7;}
    /**
     * Missing keys and JSON nulls both read as an empty string.
     */
    private static String text(JsonObject o,String key){return o.has(key)&&!o.get(key).isJsonNull()?o.get(key).getAsString():"";}
    /**
     * A clipped result is exactly length characters long; clipping a 150-character string to 100
     * keeps 97 characters and appends three dots.
     */
    private static String clip(String value,int length){return value.length()>length?value.substring(0,length-3)+"...":value;}
    /**
     * Turns ids into labels; for example, bank_adjust becomes Bank adjust.
     */
    private static String title(String s){String value=s.replace('_',' ').replace('-',' ');return value.isBlank()?"":Character.toUpperCase(value.charAt(0))+value.substring(1);}
    /**
     * Only a plain left click on a slot with a handler runs it. The map is emptied first, so
     * another click before the rebuild does nothing. Clearing the carried stack afterwards keeps
     * the cursor empty.
     */
    @Override public void clicked(int slot,int button,ClickType type,Player player){if(button==0&&type==ClickType.PICKUP&&actions.containsKey(slot)){var run=actions.get(slot);actions.clear();try{run.run();}catch(Exception e){staff.sendSystemMessage(Component.literal("[GTS Admin] "+e.getMessage()));build();}}setCarried(ItemStack.EMPTY);broadcastChanges();}
    /**
     * Shift-click, dragging and double-click collection are all disabled, so nothing moves between
     * the grid and the player inventory.
     */
    @Override public ItemStack quickMoveStack(Player p,int i){return ItemStack.EMPTY;}@Override public boolean stillValid(Player p){return true;}@Override public boolean canDragTo(Slot s){return false;}
    @Override public boolean canTakeItemForPickAll(ItemStack s,Slot slot){return false;}
}

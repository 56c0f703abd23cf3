/*
 * Runs a transactional server shop in which players buy and sell catalogue products for money kept
 * in hundredths, so 250 means 2.50. Each player has a Session holding view state, paging and at
 * most one pending quote. The client calls handle or the chest menu helpers, quote builds an
 * Order, and commit settles it. Orders are saved at intent phases before any external effect and
 * at effect phases after it, so a restart can tell unstarted work from ambiguous work.
 * Crate-credit work is asynchronous, with results brought back onto the server thread. Staff use
 * resolve to settle anything left in REVIEW, and tick retries payouts.
 */
package dev.frogs.stellargts.servershop;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import dev.frogs.stellargts.admin.AdminAudit;
import dev.frogs.stellargts.admin.AdminService;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.SimpleYaml;
import dev.frogs.stellargts.integration.PixelmonBridge;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.permission.GtsPermissions;
import dev.frogs.stellargts.service.GtsServices;
import dev.frogs.stellargts.service.WalletSnapshot;
import dev.frogs.stellargts.storage.ItemStackJson;
import dev.frogs.stellargts.storage.NbtStorageCodec;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/**
 * Transactional server-shop authority: sessions, quotes, settlement and staff recovery.
 */
public final class ServerShopService implements AutoCloseable {
    /**
     * Used to run commands, resolve players, schedule callbacks onto the main thread and decode
     * item stacks.
     */
    private final MinecraftServer server;
    private final ServerShopStore store;
    private final AdminAudit audit;
    private final ShopLedger ledger;
    /**
     * Replaced by reloadSettings; it is not final because reloads happen while the service is
     * running.
     */
    private ServerShopConfig config;
    /**
     * Set once a save throws. active() then refuses every later operation and tick stops, so no
     * in-memory state drifts further from what is on disk.
     */
    private boolean unhealthy;
    /**
     * Set by close. Asynchronous credit callbacks check it and do nothing once it is set.
     */
    private boolean closed;
    /**
     * Sessions are keyed by player UUID. Each holds UI state and the quote that commit is allowed
     * to settle.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Order IDs whose asynchronous crate-credit grant or revoke has not completed yet. deliver,
     * creditSell and resolve consult it to avoid starting a second effect for the same order.
     */
    private final Set<String> inflight = new HashSet<>();
    /**
     * Time of each player's last commit attempt, used for a one-second confirm cooldown. tick
     * drops entries older than 60 seconds.
     */
    private final Map<UUID, Long> lastCommitAt = new HashMap<>();
    private static final Gson GSON = ServerShopStore.GSON;

    /**
     * View and quote state per player. id is a random token that the client must echo back, so
     * messages from an older screen are rejected. expires is 1,800,000 ms (30 minutes) after the
     * last access.
     */
    static final class Session {
        String id = UUID.randomUUID().toString(), tab = "buy", query = "", category = "", selected = "",
            message = "", sort = "name";
        /**
         * last throttles requests. page is a zero-based page index, inventoryOnly limits the sell
         * list to products the player holds, and custom means the client-side GUI is used instead
         * of the chest menu.
         */
        long last, expires = System.currentTimeMillis() + 1_800_000L; int page; boolean custom, inventoryOnly;
        /**
         * Set only by quote and cleared by view, cancel, navigate and commit, so a token can be
         * committed only once.
         */
        ShopLedger.Order quote;
    }
    /**
     * The store must exist before the ledger loads. Any failure after the store opens closes it
     * and rethrows, so a failed start leaves no open store behind.
     */
    public ServerShopService(MinecraftServer server) throws Exception {
        this.server = server; reloadSettings();
        this.store = new ServerShopStore(GtsConfigManager.root(), GtsConfigManager.config());
        try {
            // The currency string is economy mode plus symbol, for example "pixelmon/$".
            // requireCurrency checks it against the loaded ledger before anything else runs.
            this.ledger = store.load(GtsServices.instanceId()); ledger.requireCurrency(currency());
            this.audit = new AdminAudit(GtsConfigManager.root().resolve("server-shop"));
            ledger.currency = currency();
            // External money/custody effects may have completed before a crash. Require review, never
            // guess in either player's favor.
            for (var o : ledger.orders.values()) if(o.phase.equals("DEBIT_INTENT")||Set.of("SOURCE_INTENT","DELIVERY_INTENT").contains(o.phase)&&!o.product.kind.equals("CRATE_CREDIT")) {
                o.error="Restart interrupted an external effect. Verify actual custody and balances before resolving";
                o.phase="REVIEW";
            }
            // Saving here writes the REVIEW phases before any player can act on those orders.
            save();
        } catch(Exception e) {
            try { store.close(); } catch(Exception close) { e.addSuppressed(close); }
            throw e;
        }
    }
    /**
     * Currency identity. A ledger saved under a different economy mode or symbol gives a different
     * string.
     */
    private static String currency() { var c=GtsConfigManager.config(); return c.economyMode+"/"+c.currencySymbol; }
    /**
     * Clearing sessions also drops every pending quote, so no player can commit a price quoted
     * under the old settings.
     */
    public void reloadSettings() {
        this.config = ServerShopConfig.load(SimpleYaml.read(GtsConfigManager.root().resolve("server-shop.yml")));
        sessions.clear();
    }
    public static boolean admin(ServerPlayer p) { return GtsPermissions.has(p.createCommandSourceStack(), GtsPermissions.SERVER_SHOP_ADMIN); }
    private static void permit(ServerPlayer p, PermissionNode<Boolean> node) {
        if(!GtsPermissions.has(p.createCommandSourceStack(), node)) throw new IllegalArgumentException("You do not have permission for this action");
    }
    /**
     * Guard called at the start of every mutating entry point.
     */
    private void active() { if(unhealthy||closed) throw new IllegalStateException("Server shop is held after a storage failure or shutdown"); }
    /**
     * Only RuntimeException is caught. It marks the service unhealthy and is then rethrown to the
     * caller.
     */
    private void save() { try { store.save(GtsServices.instanceId(), ledger); } catch(RuntimeException e) { unhealthy=true; throw e; } }
    /**
     * Treasury is compared with 0, so a negative treasury on its own does not count as data.
     */
    public boolean hasData() { return !ledger.products.isEmpty()||!ledger.orders.isEmpty()||ledger.treasury>0; }
    public boolean hasPending() { return ledger.hasPending(); }
    public void saveNow() { active(); save(); }
    public void forget(UUID p) { sessions.remove(p); }

    /**
     * Admin permission is checked only for studio. Every player needs the open permission and a
     * healthy service.
     */
    public void open(ServerPlayer p, boolean studio) {
        permit(p, GtsPermissions.SERVER_SHOP_OPEN); active();
        if(studio) permit(p, GtsPermissions.SERVER_SHOP_ADMIN);
        Session s = new Session(); s.tab=studio?"studio":"buy";
        // A disabled shop still opens, so players can claim deliveries. tradeAllowed blocks new
        // quotes and commits.
        if(!config.enabled()) s.message="The shop is closed for new trades. Deliveries remain available.";
        // The custom GUI is used only when the config prefers it and the client has registered the
        // shop payload channel. Otherwise the chest menu is used.
        s.custom=GtsConfigManager.config().preferClientGui && p.connection.hasChannel(ServerShopPayload.TYPE);
        sessions.put(p.getUUID(),s); if(s.custom){p.closeContainer();send(p);}else chest(p);
    }
    /**
     * Each successful lookup pushes expiry 30 minutes ahead. A missing or expired session throws
     * and asks the player to reopen.
     */
    private Session session(ServerPlayer p) {
        Session s=sessions.get(p.getUUID());
        if(s==null||s.expires<System.currentTimeMillis()) throw new IllegalArgumentException("Reopen the server shop");
        s.expires=System.currentTimeMillis()+1_800_000L; return s;
    }
    public void chest(ServerPlayer p) {
        // Switching from the custom GUI to the chest regenerates the session token, so any
        // custom-client message still in flight no longer matches.
        Session s=session(p); if(s.custom){s.id=UUID.randomUUID().toString();s.custom=false;}
        p.openMenu(new SimpleMenuProvider((id,inv,ignored)->new ServerShopMenu(id,inv,this),Component.literal("StellarGTS / Server Shop")));
    }
    public void refreshView(ServerPlayer p) { if(session(p).custom)send(p);else chest(p); }

    /**
     * open and close are handled before the health and token checks, so a client can always start
     * or end a session. Every other action needs a matching session token.
     */
    public void handle(ServerPlayer p, JsonObject in) {
        String action=text(in,"action");
        if(action.equals("open")){
            var old=sessions.get(p.getUUID());
            // Repeated opens less than 500 ms apart are ignored, so a double-sent open does not
            // replace the session and its token.
            if(old!=null&&System.currentTimeMillis()-old.last<500) return;
            open(p,false);session(p).last=System.currentTimeMillis();return;
        }
        // Close removes the session only when the token matches, so a late close from an old
        // screen cannot end a newer session.
        if(action.equals("close")){var s=sessions.get(p.getUUID());if(s!=null&&s.id.equals(text(in,"session")))sessions.remove(p.getUUID());return;}
        try {
            active(); Session s=session(p); if(!s.id.equals(text(in,"session"))) throw new IllegalArgumentException("Expired shop session");
            // Actions less than 100 ms after the previous one are dropped silently. The message is
            // cleared so only this action's outcome is shown.
            long now=System.currentTimeMillis(); if(now-s.last<100)return; s.last=now; s.message="";
            switch(action) {
                case "view" -> { var next = text(in,"tab");
                    if(!Set.of("buy","sell","inbox","studio","categories","recovery").contains(next)) throw new IllegalArgumentException("Unknown view");
                    if(Set.of("studio","categories","recovery").contains(next)) permit(p,GtsPermissions.SERVER_SHOP_ADMIN);
                    s.tab=next;
                    if(!s.tab.equals("sell"))s.inventoryOnly=false;
                    // The query is cut to 100 characters and the page clamped to 0..10,000.
                    // Changing view discards any pending quote.
                    s.selected=text(in,"selected");s.category=text(in,"category");s.query=text(in,"query").substring(0,Math.min(100,text(in,"query").length()));s.page=Math.clamp(number(in,"page",0),0,10_000);s.quote=null; }
                case "quote" -> quote(p,text(in,"id"),number(in,"quantity",1),text(in,"direction"),number(in,"slot",1));
                case "sort" -> { var next = text(in,"sort"); if(!Set.of("name","price_low","price_high","stock").contains(next)) throw new IllegalArgumentException("Unknown sorting"); s.sort=next; s.page=0; }
                // The cooldown stamp is written before commit runs, so a failed commit still
                // starts the one-second wait.
                case "commit" -> { long previous=lastCommitAt.getOrDefault(p.getUUID(),0L); if(now-previous<1_000) throw new IllegalArgumentException("Wait a moment before confirming another trade"); lastCommitAt.put(p.getUUID(),now); commit(p,text(in,"token")); }
                case "cancel" -> s.quote=null;
                case "claim" -> claim(p,text(in,"id"));
                case "save" -> edit(p,in.getAsJsonObject("product"),text(in,"capture"),number(in,"slot",1));
                case "category" -> category(p,text(in,"id"),text(in,"name"));
                case "treasury" -> treasury(p,text(in,"amount"),text(in,"reason"));
                case "resolve" -> resolve(p,text(in,"id"),text(in,"resolution"),text(in,"reason"),text(in,"phrase"));
                // Withdraw passes 0.0 to the bank and reports either the amount returned or the
                // message key with hyphens turned into spaces.
                case "withdraw" -> { permit(p, GtsPermissions.BANK_WITHDRAW); var result=GtsServices.bank().withdraw(p,0.0); s.message=result.success()?"Withdrew "+GtsServices.economy().format(result.amount())+" to your wallet":"Withdrawal unavailable: "+result.messageKey().replace('-',' '); }
                default -> throw new IllegalArgumentException("Unknown server shop action");
            }
        } catch(Exception e) { var s=sessions.get(p.getUUID()); if(s!=null)s.message=message(e); else p.sendSystemMessage(GtsConfigManager.locale().error(e)); }
        // A custom-GUI player gets a fresh snapshot after every action, including failed ones, so
        // the error message shows up.
        if(sessions.containsKey(p.getUUID())&&session(p).custom) send(p);
    }

    /**
     * A non-admin left on an admin tab, for example after losing permission, is moved back to buy
     * with a cleared selection, page and quote before anything is serialized.
     */
    public JsonObject snapshot(ServerPlayer p) {
        var current=session(p);
        if(!admin(p)&&Set.of("studio","categories","recovery").contains(current.tab)){current.tab="buy";current.selected="";current.page=0;current.quote=null;}
        Session s=session(p); var out=new JsonObject(); out.addProperty("session",s.id); out.addProperty("tab",s.tab); out.addProperty("query",s.query); out.addProperty("category",s.category); out.addProperty("selected",s.selected); out.addProperty("page",s.page); out.addProperty("admin",admin(p)); out.addProperty("finance", GtsPermissions.has(p.createCommandSourceStack(), GtsPermissions.ADMIN_FINANCE)); out.addProperty("message",s.message); out.addProperty("enabled",config.enabled()); out.addProperty("buying",config.buying()); out.addProperty("selling",config.selling()); out.addProperty("finiteTreasury",config.finiteTreasury()); out.addProperty("treasury",format(ledger.treasury)); out.addProperty("bank",GtsServices.economy().format(GtsServices.bank().balance(p.getUUID()))); out.addProperty("maximumQuantity",config.maxQuantity());
        WalletSnapshot.of(p).write(out); out.add("categories",GSON.toJsonTree(ledger.categories));
        // Price sorts use the sell price on the sell tab and the buy price elsewhere. Stock
        // sorting treats negative stock as Long.MAX_VALUE, so it lists first. Ties fall back to
        // case-insensitive name.
        JsonArray products=new JsonArray(); out.addProperty("sort",s.sort); Comparator<ShopLedger.Product> byName=Comparator.comparing(v->v.name,String.CASE_INSENSITIVE_ORDER); Comparator<ShopLedger.Product> ordering=switch(s.sort){case "price_low"->Comparator.<ShopLedger.Product>comparingLong(v->s.tab.equals("sell")?v.sell:v.buy).thenComparing(byName);case "price_high"->Comparator.<ShopLedger.Product>comparingLong(v->s.tab.equals("sell")?v.sell:v.buy).reversed().thenComparing(byName);case "stock"->Comparator.<ShopLedger.Product>comparingLong(v->v.stock<0?Long.MAX_VALUE:v.stock).reversed().thenComparing(byName);default->byName;}; var all=ledger.products.values().stream().filter(v->s.tab.equals("studio")||v.enabled)
            .filter(v->!s.tab.equals("sell")||v.sellEnabled).filter(v->s.tab.equals("studio")||!s.tab.equals("buy")||v.buyEnabled).filter(v->!s.inventoryOnly||availableUnits(p,v)>0)
            .filter(v->s.category.isBlank()||v.category.equals(s.category)).filter(v->(v.name+" "+v.description+" "+v.kind).toLowerCase(Locale.ROOT).contains(s.query.toLowerCase(Locale.ROOT))).sorted(ordering).toList();
        // Product lists show 12 per page, and an out-of-range page is pulled back. For example, 25
        // matches give a last page of (25-1)/12 = 2.
        if(Set.of("buy","sell","studio").contains(s.tab)) s.page=Math.min(s.page,Math.max(0,(all.size()-1)/12));
        // The categories tab pages by 28, so 100 categories give a last page of 3.
        if(s.tab.equals("categories")) s.page=Math.min(s.page,Math.max(0,(ledger.categories.size()-1)/28));
        out.addProperty("page",s.page); out.addProperty("total",all.size()); int first=Math.min(all.size(),s.page*12);
        // List rows drop details, rule and description to keep the payload small. Only the
        // selected product below carries them.
        for(var v:all.subList(first,Math.min(all.size(),first+12))) { var item=publicProduct(p,v,false); for(String omitted:List.of("details","rule","description")) item.remove(omitted); products.add(item); } out.add("products",products);
        // A selected product is sent in full only when it is published, or when an admin is on the
        // studio tab. Only the studio view sends commands.
        if(!s.selected.isBlank()&&ledger.products.containsKey(s.selected)&&(ledger.products.get(s.selected).enabled||s.tab.equals("studio")&&admin(p))) out.add("product",publicProduct(p,ledger.products.get(s.selected),s.tab.equals("studio")));
        // Players see their own open orders, while admins on recovery see everyone's. DONE and
        // CANCELLED are hidden, newest first, 28 per page.
        var orders=ledger.orders.values().stream().filter(o->o.player.equals(p.getUUID().toString())||s.tab.equals("recovery")&&admin(p)).filter(o->!Set.of("DONE","CANCELLED").contains(o.phase)).sorted(Comparator.comparingLong((ShopLedger.Order o)->o.created).reversed()).toList(); int orderPage=Set.of("inbox","recovery").contains(s.tab)?Math.min(s.page,Math.max(0,(orders.size()-1)/28)):0;
        if(Set.of("inbox","recovery").contains(s.tab)){s.page=orderPage;out.addProperty("page",s.page);} out.addProperty("ordersTotal",orders.size()); JsonArray rows=new JsonArray(); for(var o:orders.subList(Math.min(orders.size(),orderPage*28),Math.min(orders.size(),orderPage*28+28))){var r=new JsonObject(); r.addProperty("id",o.id); r.addProperty("name",o.product.name); r.addProperty("player",o.name); r.addProperty("quantity",o.quantity); r.addProperty("direction",o.direction); r.addProperty("phase",o.phase); r.addProperty("amount",format(o.amount)); r.addProperty("error",o.error); rows.add(r);} out.add("orders",rows);
        if(admin(p)){out.add("integrations",ShopIntegrations.catalogue());out.addProperty("commandRewards",config.commands());}
        // The confirmation expiry is an epoch-millisecond deadline, computed from creation time
        // plus quoteSeconds.
        if(s.quote!=null){var o=s.quote;var q=new JsonObject();q.addProperty("token",o.id);q.addProperty("name",o.product.name);q.addProperty("quantity",o.quantity);q.addProperty("direction",o.direction);q.addProperty("amount",format(o.amount));q.addProperty("bundle",o.product.bundle);q.addProperty("expires",o.created+config.quoteSeconds()*1_000L);out.add("confirmation",q);} return out;
    }
    /**
     * Starts from the full product JSON, then strips raw item, Pokemon and command data.
     */
    private JsonObject publicProduct(ServerPlayer player, ShopLedger.Product product, boolean editable) {
        // An icon is attached only when its encoded form is under 12,000 characters. Command
        // products show as available only while console rewards are enabled in config.
        var out=GSON.toJsonTree(product).getAsJsonObject(); out.remove("item"); out.remove("pokemon"); out.remove("commands"); if(editable)out.add("commands",GSON.toJsonTree(product.commands)); out.addProperty("buyPrice",format(product.buy));out.addProperty("sellPrice",format(product.sell)); out.addProperty("buyDecimal",ShopLedger.decimal(product.buy)); out.addProperty("sellDecimal",ShopLedger.decimal(product.sell)); out.addProperty("available",ShopIntegrations.available(product)&&(!product.kind.equals("COMMAND")||config.commands())); var icon=icon(player,product); var payload=ItemStackJson.encode(server,icon); if(payload.toString().length()<12_000)out.add("icon",payload); out.addProperty("availableToSell",availableUnits(player,product));
        // Details text over 30,000 characters is cut to 29,950 and a limit note is appended.
        String details="";if(product.kind.equals("POKEMON")&&!product.pokemon.isBlank())details=GtsConfigManager.display().filter("POKEMON",PixelmonBridge.detailsFromTag(NbtStorageCodec.decode(product.pokemon),player.registryAccess(),""),false);if(product.kind.equals("ITEM")){var stack=ItemStackJson.decode(server,product.item).copyWithCount(product.bundle);details=GtsConfigManager.display().filter("ITEM",TradeListing.itemDetails(stack),false);}if(product.kind.equals("AURA")||product.kind.equals("CRATE_CREDIT"))details="Reward ID="+product.reference+"; Units per bundle="+product.bundle; out.addProperty("details",details.length()>30_000?details.substring(0,29_950)+"; Additional information=Display size limit reached":details);
        return out;
    }
    /**
     * A Pokemon whose icon cannot be built falls back to an egg. COMMAND and unknown kinds show a
     * command block.
     */
    ItemStack icon(ServerPlayer p, ShopLedger.Product v) { return switch(v.kind){case "ITEM"->ItemStackJson.decode(server,v.item);case "POKEMON"->PixelmonBridge.iconFromTag(NbtStorageCodec.decode(v.pokemon),p.registryAccess(),new ItemStack(Items.EGG));case "AURA"->new ItemStack(Items.AMETHYST_SHARD);case "CRATE_CREDIT"->new ItemStack(Items.TRIPWIRE_HOOK);default->new ItemStack(Items.COMMAND_BLOCK);}; }
    /**
     * Sends nothing when the client lacks the payload channel.
     */
    private void send(ServerPlayer p){if(p.connection.hasChannel(ServerShopPayload.TYPE))PacketDistributor.sendToPlayer(p,new ServerShopPayload(snapshot(p).toString()));}
    /**
     * Moves a session to a tab, product and page. The page is floored at 0, and the pending quote
     * is discarded.
     */
    public void navigate(ServerPlayer p,String tab,String id,int page){Session s=session(p);if(Set.of("studio","categories","recovery").contains(tab))permit(p,GtsPermissions.SERVER_SHOP_ADMIN);s.tab=tab;s.selected=id;s.page=Math.max(0,page);s.quote=null;}
    public void search(ServerPlayer p,String value){Session s=session(p);s.query=value;s.page=0;}
    public void notice(ServerPlayer p,String value){session(p).message=value;}

    /**
     * IDs must match [a-z0-9_-]{1,48}. At most 100 categories may exist, but an existing ID can
     * always be renamed. The audit is written before the change.
     */
    public void category(ServerPlayer p,String id,String name){active();permit(p, GtsPermissions.SERVER_SHOP_ADMIN);if(!id.matches("[a-z0-9_-]{1,48}")||name.isBlank()||name.length()>60||ledger.categories.size()>=100&&!ledger.categories.containsKey(id))throw new IllegalArgumentException("Use a category ID (letters, numbers, _, -) and a name up to 60 characters");audit(p,"category",id,"Renamed category to "+name);ledger.categories.put(id,name);ledger.revision++;save();}
    /**
     * Saves a product from studio JSON. Revision numbers give optimistic concurrency, and the
     * stored item and Pokemon payloads can change only through an explicit capture.
     */
    public void edit(ServerPlayer p,JsonObject data,String capture,int slot){
        active();permit(p, GtsPermissions.SERVER_SHOP_ADMIN);if(data==null||data.toString().length()>30_000)throw new IllegalArgumentException("Invalid product document");
        // The incoming revision must equal the stored one, so two admins editing the same product
        // cannot overwrite each other. A product with open orders is locked, because those orders
        // depend on its settings.
        var v=GSON.fromJson(data,ShopLedger.Product.class);v.id=v.id.toLowerCase(Locale.ROOT);var old=ledger.products.get(v.id);if(old!=null&&v.revision!=old.revision)throw new IllegalArgumentException("Product changed; reopen the editor");if(old==null&&ledger.products.size()>=config.maxProducts())throw new IllegalArgumentException("Catalogue size limit reached");if(old!=null&&ledger.orders.values().stream().anyMatch(o->o.product.id.equals(v.id)&&!Set.of("DONE","CANCELLED").contains(o.phase)))throw new IllegalArgumentException("Finish this product's pending orders before editing it");
        // Item and Pokemon payloads sent by the client are discarded. They come only from the
        // existing product or from a capture below.
        if(old!=null){v.item=old.item;v.pokemon=old.pokemon;}else{v.item=null;v.pokemon="";}
        // hand stores the held stack with count 1. party maps slots 1-6 to indices 0-5 and forces
        // bundle 1. registry builds a plain stack from the reference field's item ID.
        if(!capture.isBlank()){if(capture.equals("hand")){if(p.getMainHandItem().isEmpty())throw new IllegalArgumentException("Hold the exact item to capture");v.kind="ITEM";v.item=ItemStackJson.encode(server,p.getMainHandItem().copyWithCount(1));}else if(capture.equals("party")){if(slot<1||slot>6)throw new IllegalArgumentException("Choose party slot 1-6");var mon=StorageProxy.getPartyNow(p).get(slot-1);if(mon==null)throw new IllegalArgumentException("That party slot is empty");v.kind="POKEMON";v.bundle=1;v.pokemon=NbtStorageCodec.encode(mon.writeToNBT(new CompoundTag(),p.registryAccess()));}else if(capture.equals("registry")){var id=ResourceLocation.tryParse(v.reference);if(id==null||!BuiltInRegistries.ITEM.containsKey(id))throw new IllegalArgumentException("Unknown item ID");v.kind="ITEM";var stack=new ItemStack(BuiltInRegistries.ITEM.get(id));if(stack.isEmpty())throw new IllegalArgumentException("Cannot sell air");v.item=ItemStackJson.encode(server,stack);}else throw new IllegalArgumentException("Unknown capture mode");}
        v.validate();if(!ledger.categories.containsKey(v.category))throw new IllegalArgumentException("Create this category first");validatePrices(v);if(v.kind.equals("ITEM")&&ItemStackJson.decode(server,v.item).isEmpty())throw new IllegalArgumentException("Capture an item or select a registry item first");if(v.kind.equals("ITEM")&&v.item.toString().length()>100_000)throw new IllegalArgumentException("Item component data exceeds the safe limit");
        // Blocks exact-item arbitrage by comparing per-unit prices through cross-multiplication.
        // For example, selling at 300 per bundle of 2 against buying at 500 per bundle of 4 gives
        // 300*4 = 1200 > 500*2 = 1000, so it is rejected.
        if(v.kind.equals("ITEM")&&v.enabled)for(var other:ledger.products.values())if(!other.id.equals(v.id)&&other.enabled&&other.kind.equals("ITEM")&&ItemStack.isSameItemSameComponents(ItemStackJson.decode(server,v.item),ItemStackJson.decode(server,other.item))&&((v.sellEnabled&&other.buyEnabled&&(v.sell*other.bundle)>(other.buy*v.bundle))||(other.sellEnabled&&v.buyEnabled&&(other.sell*v.bundle)>(v.buy*other.bundle))))throw new IllegalArgumentException("These prices would create an exact-item buy/sell arbitrage with "+other.name);if(v.kind.equals("POKEMON")&&v.pokemon.isBlank())throw new IllegalArgumentException("Capture a Pokemon first");if(v.kind.equals("POKEMON")&&v.sellEnabled&&v.rule.isBlank())throw new IllegalArgumentException("Pokemon buyback requires an explicit matching rule");if((v.kind.equals("AURA")||v.kind.equals("CRATE_CREDIT"))&&!ShopIntegrations.available(v))throw new IllegalArgumentException("Choose an installed integration reward from the catalogue");if(v.kind.equals("AURA")&&v.bundle!=1)throw new IllegalArgumentException("Aura tokens use bundle size 1");
        // Command permission is needed both to create command products and to change a command
        // product into another kind.
        if(v.kind.equals("COMMAND")){permit(p, GtsPermissions.SERVER_SHOP_COMMANDS);validateCommands(v);} else if(old!=null&&old.kind.equals("COMMAND"))permit(p, GtsPermissions.SERVER_SHOP_COMMANDS);
        // New products start at revision 1. The ledger revision also rises on every catalogue
        // change.
        v.revision=old==null?1:old.revision+1;audit(p,"product_save",v.id,v.name+" / "+v.kind+" / buy="+ShopLedger.decimal(v.buy)+" / sell="+ShopLedger.decimal(v.sell)+" / stock="+v.stock+" / published="+v.enabled);ledger.products.put(v.id,v);ledger.revision++;save();var yours=session(p);yours.selected=v.id;yours.message="Product saved";
    }
    /**
     * Each command's first word must be an allowed root, with no leading slash and no line breaks.
     * The allowed placeholders are removed first, so any other {name} left over, such as {amount},
     * is rejected.
     */
    private void validateCommands(ShopLedger.Product product){if(!config.commands()||product.commands.isEmpty())throw new IllegalArgumentException("Console rewards are disabled or empty");for(String command:product.commands){String root=command.split(" ",2)[0];if(!config.commandRoots().contains(root)||command.startsWith("/")||command.contains("\n")||command.contains("\r"))throw new IllegalArgumentException("Console command root is not allowed: "+root);String literals=command.replace("{player}","").replace("{uuid}","").replace("{quantity}","");if(Pattern.compile("\\{[A-Za-z_][A-Za-z0-9_]*\\}").matcher(literals).find())throw new IllegalArgumentException("Command placeholders: {player}, {uuid}, {quantity} only");}}
    /**
     * Prices are in hundredths, so an economy without fractional prices needs multiples of 100.
     * For example, 250 (2.50) is refused.
     */
    private void validatePrices(ShopLedger.Product product){if(!GtsServices.economy().fractionalMerchantPrices()&&(product.buy%100!=0||product.sell%100!=0))throw new IllegalArgumentException("This economy supports whole-unit prices only");}

    /**
     * Sets the treasury to an absolute value rather than adjusting it. Both finance and shop-admin
     * permission are required, and the audit entry is written before the change.
     */
    public void treasury(ServerPlayer p,String value,String reason){active();permit(p, GtsPermissions.ADMIN_FINANCE);permit(p, GtsPermissions.SERVER_SHOP_ADMIN);if(reason.length()<8||reason.length()>300)throw new IllegalArgumentException("An 8-300 character reason is required");long target=ShopLedger.money(value);audit(p,"treasury",ShopLedger.decimal(target),reason);ledger.treasury=target;save();}
    /**
     * Checks run in order: health, alive, shop and direction enabled, permission, then any admin
     * block, whose message is shown as given.
     */
    private void tradeAllowed(ServerPlayer p,boolean buy){active();if(!p.isAlive())throw new IllegalArgumentException("Respawn before trading");if(!config.enabled()||!(buy?config.buying():config.selling()))throw new IllegalArgumentException("This shop direction is disabled");permit(p, buy?GtsPermissions.SERVER_SHOP_BUY:GtsPermissions.SERVER_SHOP_SELL);String blocked=AdminService.block(p,buy?"buy":"sell");if(!blocked.isBlank())throw new IllegalArgumentException(blocked);}

    /**
     * Builds and stores a quote without moving money or goods. Both directions are checked against
     * the same rules that commit checks again.
     */
    public void quote(ServerPlayer p,String id,int quantity,String direction,int slot){
        // Pokemon and aura products can only be traded one at a time. Quantity must be between 1
        // and the configured maximum.
        boolean buy=direction.equals("BUY");if(!buy&&!direction.equals("SELL"))throw new IllegalArgumentException("Unknown order direction");tradeAllowed(p,buy);var v=ledger.products.get(id);if(v==null||!v.enabled||!(buy?v.buyEnabled:v.sellEnabled)||!ShopIntegrations.available(v))throw new IllegalArgumentException("Product is not available");validatePrices(v);if(quantity<1||quantity>config.maxQuantity())throw new IllegalArgumentException("Quantity must be 1-"+config.maxQuantity());if(v.kind.equals("POKEMON")&&quantity!=1||v.kind.equals("AURA")&&quantity!=1)throw new IllegalArgumentException("This product is purchased one at a time");
        // The product is deep-copied through JSON, so later catalogue edits do not change this
        // order. The day is the UTC date, and the treasury mode and currency are fixed at quote
        // time.
        var o=new ShopLedger.Order();o.id=UUID.randomUUID().toString();o.player=p.getUUID().toString();o.name=p.getGameProfile().getName();o.product=GSON.fromJson(GSON.toJson(v),ShopLedger.Product.class);o.direction=direction;o.quantity=quantity;o.slot=slot;o.amount=ShopLedger.total(buy?v.buy:v.sell,quantity);o.created=System.currentTimeMillis();o.day=LocalDate.now(ZoneOffset.UTC).toString();o.finiteTreasury=config.finiteTreasury();o.currency=ledger.currency;
        // Buying checks funds and receiving room now. Selling runs source without taking, which
        // records the exact slots or Pokemon tag the commit must find again.
        if(buy){if(!GtsServices.economy().merchantHas(p,o.amount/100.0))throw new IllegalArgumentException("Not enough money");preflight(p,o);}else source(p,o,false); session(p).quote=o;
    }
    public void sellHand(ServerPlayer p,boolean all){
        if(all){tradeAllowed(p,false);Session s=session(p);s.tab="sell";s.selected="";s.query="";s.category="";s.page=0;s.inventoryOnly=true;s.message="Inventory review: choose a product and confirm each payout. Armor and offhand are excluded.";return;}
        if(p.getMainHandItem().isEmpty()&&!all)throw new IllegalArgumentException("Hold an item first");
        // Quotes the best-paying exact-item offer; the player still confirms the quote.
        var candidates=ledger.products.values().stream().filter(v->v.enabled&&v.kind.equals("ITEM")&&v.sellEnabled).sorted(Comparator.comparingDouble((ShopLedger.Product v)->(double)v.sell/v.bundle).reversed()).toList();
        // The first offer whose template matches exactly and covers at least one whole bundle is
        // quoted, with quantity min(maxQuantity, count/bundle).
        for(var v:candidates){var template=ItemStackJson.decode(server,v.item);if(!all&&!ItemStack.isSameItemSameComponents(template,p.getMainHandItem()))continue;int count=all?0:p.getMainHandItem().getCount();if(all)for(int i=0;i<Inventory.INVENTORY_SIZE;i++){var stack=p.getInventory().getItem(i);if(ItemStack.isSameItemSameComponents(template,stack))count+=stack.getCount();}int q=Math.min(config.maxQuantity(),count/v.bundle);if(q>0){quote(p,v.id,q,"SELL",1);return;}}
        throw new IllegalArgumentException("The shop does not currently buy those exact items");
    }
    /**
     * Counts exact matches in main inventory slots and divides by bundle with integer division.
     * For example, 7 items in bundles of 3 give 2 units.
     */
    private int availableUnits(ServerPlayer p,ShopLedger.Product v){if(!v.kind.equals("ITEM")||!v.sellEnabled)return 0;var template=ItemStackJson.decode(server,v.item);if(template.isEmpty())return 0;int count=0;for(int i=0;i<Inventory.INVENTORY_SIZE;i++){var stack=p.getInventory().getItem(i);if(ItemStack.isSameItemSameComponents(template,stack))count+=stack.getCount();}return count/v.bundle;}
    public void sellPokemon(ServerPlayer p,int slot){
        // Among published Pokemon buyback offers whose rule matches this party member, the highest
        // sell price wins.
        tradeAllowed(p,false);if(slot<1||slot>6)throw new IllegalArgumentException("Select party slot 1-6");var mon=StorageProxy.getPartyNow(p).get(slot-1);if(mon==null)throw new IllegalArgumentException("That party slot is empty");var offer=ledger.products.values().stream().filter(v->v.enabled&&v.sellEnabled&&v.kind.equals("POKEMON")&&PixelmonBridge.matchesShopRule(mon,v.rule)).max(Comparator.comparingLong(v->v.sell)).orElseThrow(()->new IllegalArgumentException("No server buyback offer matches this Pokemon"));quote(p,offer.id,1,"SELL",slot);
    }

    /**
     * Settles the session's quote. The token must match and the quote must be within quoteSeconds
     * of creation. The quote is cleared before any other check, so any failure needs a new quote.
     */
    public void commit(ServerPlayer p,String token){
        // Permissions, config and integrations are checked again because they may have changed
        // since the quote. A player can hold at most 20 open orders.
        active();Session s=session(p);var o=s.quote;if(o==null||!o.id.equals(token)||o.created+config.quoteSeconds()*1_000L<System.currentTimeMillis())throw new IllegalArgumentException("Quote expired. Review again");s.quote=null;boolean buy=o.direction.equals("BUY");tradeAllowed(p,buy);if(ledger.orders.values().stream().filter(v->v.player.equals(o.player)&&!Set.of("DONE","CANCELLED").contains(v.phase)).count()>=20)throw new IllegalArgumentException("Resolve or claim pending orders first");if(!ShopIntegrations.available(o.product))throw new IllegalArgumentException("Reward integration is unavailable");validatePrices(o.product);
        if(buy){
            preflight(p,o);if(!GtsServices.economy().merchantHas(p,o.amount/100.0))throw new IllegalArgumentException("Not enough money");
            // A purchased Pokemon is rebuilt from the catalogue tag with a fresh UUID, so each
            // buyer gets a distinct copy.
            if(o.product.kind.equals("POKEMON")){var restored=PokemonFactory.create(NbtStorageCodec.decode(o.product.pokemon),p.registryAccess());restored.setUUID(UUID.randomUUID());o.pokemon.add(NbtStorageCodec.encode(restored.writeToNBT(new CompoundTag(),p.registryAccess())));}
            // DEBIT_INTENT is saved before the withdrawal, so a crash in between leaves a record
            // that the constructor moves to REVIEW.
            o.phase="DEBIT_INTENT";ledger.reserve(o,o.finiteTreasury);save();
            // A declined payment cancels the reservation. On success, player data is checkpointed
            // and PAID is recorded. The treasury credit uses addExact, which throws on overflow,
            // and treasuryCredited stops resolve from crediting it twice.
            try{if(!GtsServices.economy().merchantWithdraw(p,o.amount/100.0)){ledger.cancel(o,o.finiteTreasury);save();s.message="Payment declined; no order was placed";return;}checkpoint(p);o.phase="PAID";ledger.treasury=Math.addExact(ledger.treasury,o.amount);o.treasuryCredited=true;save();deliver(p,o);}catch(Exception e){hold(o,e);throw e;}
        }else{
            // Capture only the exact approved Pokémon before custody changes. A changed/replaced body is
            // rejected instead of being paid at a stale price.
            if(o.product.kind.equals("POKEMON")){var approved=List.copyOf(o.pokemon);source(p,o,false);if(!approved.equals(o.pokemon))throw new IllegalArgumentException("Pokemon changed since the quote. Review a new sale");}else source(p,o,false);
            // SOURCE_INTENT is saved before anything is taken from the player.
            o.phase="SOURCE_INTENT";ledger.reserve(o,o.finiteTreasury);save();
            // Crate credits are revoked asynchronously. creditSell finishes the order or leaves it
            // for tick or claim to retry.
            if(o.product.kind.equals("CRATE_CREDIT")){creditSell(p,o);return;}
            // Goods are taken, player storage is checkpointed, and only then is SOURCE_TAKEN
            // saved. From that phase, payout is retried by tick if it fails.
            try{source(p,o,true);checkpoint(p);o.phase="SOURCE_TAKEN";save();payout(o);}catch(Exception e){hold(o,e);throw e;}
        }
        // A buy that is not DONE at this point, for example a crate grant still running, is
        // reported as waiting in Deliveries.
        s.message=buy?(o.phase.equals("DONE")?"Purchase complete":"Payment received. Claim your order from Deliveries"):"Sale complete. Your payout is in the GTS bank";
    }
    /**
     * Units are bundle times quantity with multiplyExact, which throws on overflow. Command lists
     * are checked again at delivery time because config may have changed.
     */
    private void preflight(ServerPlayer p,ShopLedger.Order o){if(!p.isAlive())throw new IllegalArgumentException("Respawn before claiming this delivery");var v=o.product;int units=Math.multiplyExact(v.bundle,o.quantity);if(v.kind.equals("ITEM")){var template=ItemStackJson.decode(server,v.item);if(template.isEmpty()||capacity(p,template)<units)throw new IllegalArgumentException("Make room in your inventory before buying");}if(v.kind.equals("POKEMON")&&!PixelmonBridge.canReceivePokemon(p))throw new IllegalArgumentException("Your party and PC are full");if(v.kind.equals("AURA")&&(units!=1||p.getInventory().getFreeSlot()<0))throw new IllegalArgumentException("Aura tokens need quantity 1 and an empty inventory slot");if(v.kind.equals("COMMAND"))validateCommands(v);}
    /**
     * Free room for the template in main inventory. For example, one empty slot plus a stack of 60
     * with a maximum of 64 gives 64 + 4 = 68.
     */
    private static int capacity(ServerPlayer p,ItemStack template){int count=0;for(int i=0;i<Inventory.INVENTORY_SIZE;i++){var s=p.getInventory().getItem(i);if(s.isEmpty())count+=template.getMaxStackSize();else if(ItemStack.isSameItemSameComponents(s,template))count+=Math.max(0,template.getMaxStackSize()-s.getCount());}return count;}
    /**
     * With take false, it records a plan: the Pokemon's tag, or the slots and counts filled in
     * slot order, so needing 10 from slots holding 4 and 8 records counts 4 and 6. With take true,
     * it checks every planned slot before shrinking any, so a mismatch leaves the inventory
     * untouched.
     */
    private void source(ServerPlayer p,ShopLedger.Order o,boolean take){var v=o.product;int units=Math.multiplyExact(v.bundle,o.quantity);if(v.kind.equals("CRATE_CREDIT"))return;if(v.kind.equals("POKEMON")){if(o.slot<1||o.slot>6)throw new IllegalArgumentException("Select party slot 1-6");var inspected=PixelmonBridge.inspectPokemon(p,o.slot);if(!inspected.success())throw new IllegalArgumentException(inspected.messageKey());var current=StorageProxy.getPartyNow(p).get(o.slot-1);if(!PixelmonBridge.matchesShopRule(current,v.rule))throw new IllegalArgumentException("This Pokemon does not match the shop's buyback requirements");if(!take){o.pokemon=List.of(NbtStorageCodec.encode(inspected.tag()));return;}if(!NbtStorageCodec.encode(inspected.tag()).equals(o.pokemon.getFirst()))throw new IllegalArgumentException("The selected Pokemon changed");var taken=PixelmonBridge.takePokemon(p,o.slot);if(!taken.success())throw new IllegalArgumentException(taken.messageKey());return;}if(!v.kind.equals("ITEM"))throw new IllegalArgumentException("This reward cannot be sold back");var template=ItemStackJson.decode(server,v.item);if(template.isEmpty())throw new IllegalArgumentException("Invalid item template");if(!take){o.slots.clear();o.counts.clear();int remaining=units;for(int i=0;i<Inventory.INVENTORY_SIZE&&remaining>0;i++){var stack=p.getInventory().getItem(i);if(ItemStack.isSameItemSameComponents(template,stack)){int count=Math.min(stack.getCount(),remaining);o.slots.add(i);o.counts.add(count);remaining-=count;}}if(remaining>0)throw new IllegalArgumentException("Not enough exact matching items in your inventory");return;}for(int i=0;i<o.slots.size();i++){var stack=p.getInventory().getItem(o.slots.get(i));if(!ItemStack.isSameItemSameComponents(stack,template)||stack.getCount()<o.counts.get(i))throw new IllegalArgumentException("Inventory changed. Reopen the sale");}for(int i=0;i<o.slots.size();i++)p.getInventory().getItem(o.slots.get(i)).shrink(o.counts.get(i));p.getInventory().setChanged();}
    /**
     * intake is saved before the bank deposit. The deposit key depends only on currency family,
     * instance and order ID, so every retry from tick passes the same key.
     */
    private void payout(ShopLedger.Order o){ledger.intake(o);save();GtsServices.bank().depositOnce(UUID.fromString(o.player),o.name,o.amount/100.0,"servershop/"+(ledger.currency.startsWith("pixelmon/")?"pixelmon/":"local/")+GtsServices.instanceId()+"/"+o.id);done(o);save();}
    /**
     * Clears payload data from finished orders so stored records stay small.
     */
    private static void done(ShopLedger.Order o){o.phase="DONE";o.error="";o.product.item=null;o.product.pokemon="";o.product.commands=List.of();o.pokemon=List.of();o.slots=List.of();o.counts=List.of();}
    /**
     * A crate-credit sale still in SOURCE_INTENT can be retried by its owner. Otherwise only buy
     * orders in PAID or DELIVERY_INTENT can be claimed.
     */
    public void claim(ServerPlayer p,String id){active();var o=ledger.orders.get(id);if(o==null||!o.player.equals(p.getUUID().toString()))throw new IllegalArgumentException("That order is not yours");if(o.direction.equals("SELL")&&o.phase.equals("SOURCE_INTENT")&&o.product.kind.equals("CRATE_CREDIT")){creditSell(p,o);return;}if(!o.direction.equals("BUY")||!Set.of("PAID","DELIVERY_INTENT").contains(o.phase))throw new IllegalArgumentException("That order is not claimable");deliver(p,o);}
    private void deliver(ServerPlayer p,ShopLedger.Order o){
        // Returns quietly while an asynchronous grant for this order is still running.
        if(inflight.contains(o.id))return;preflight(p,o);var v=o.product;
        // A non-crate order already in DELIVERY_INTENT may have been delivered before a failure,
        // so it is never delivered again automatically.
        if(o.phase.equals("DELIVERY_INTENT")&&!v.kind.equals("CRATE_CREDIT"))throw new IllegalArgumentException("Delivery needs staff review");
        // Reserve as intent before external/registry work. A crash can then distinguish "not delivered"
        // from an ambiguous effect that operators must verify.
        o.phase="DELIVERY_INTENT";save();
        // The grant result comes back on the main thread. An error leaves the order in
        // DELIVERY_INTENT with a retry note, so claim can try again. A service closed before the
        // callback ignores the result.
        if(v.kind.equals("CRATE_CREDIT")){inflight.add(o.id);ShopIntegrations.credit(p.getUUID(),v.reference,(long)v.bundle*o.quantity,true,"servershop/"+GtsServices.instanceId()+"/"+o.id+"/grant").whenComplete((balance,error)->server.execute(()->{inflight.remove(o.id);if(closed)return;if(error!=null){o.error="Credit grant needs retry: "+message(error);save();}else{done(o);save();var s=sessions.get(p.getUUID());if(s!=null)s.message="Crate credits delivered";}refresh(p.getUUID());}));return;}
        try{switch(v.kind){
            // Hands out stacks no larger than the item's maximum. For example, 150 units with a
            // maximum of 64 go out as 64, 64 and 22. Any item left in a stack after add means the
            // inventory refused part of it.
            case "ITEM"->{int remaining=v.bundle*o.quantity;var template=ItemStackJson.decode(server,v.item);while(remaining>0){int n=Math.min(remaining,template.getMaxStackSize());var stack=template.copyWithCount(n);p.getInventory().add(stack);if(!stack.isEmpty())throw new IllegalStateException("Inventory rejected an item; verify delivery");remaining-=n;}}
            case "POKEMON" -> {if(!PixelmonBridge.givePokemon(p,NbtStorageCodec.decode(o.pokemon.getFirst())))throw new IllegalStateException("Pokemon delivery could not be verified");}
            case "AURA" -> ShopIntegrations.aura(p,v.reference,v.bundle*o.quantity);
            // Placeholders are filled per command, and a result of 0 or less counts as failure.
            // Commands that already ran are not undone, so the order is held for review.
            case "COMMAND" -> {for(String command:v.commands){String line=command.replace("{player}",p.getGameProfile().getName()).replace("{uuid}",p.getUUID().toString()).replace("{quantity}",Integer.toString(v.bundle*o.quantity));int result=server.getCommands().getDispatcher().execute(line,server.createCommandSourceStack().withSuppressedOutput());if(result<=0)throw new IllegalStateException("Console reward reported no success. Verify all command effects before recovery");}}
            default -> throw new IllegalArgumentException("Unsupported reward");
        };checkpoint(p);done(o);save();}catch(Exception e){hold(o,e);throw new IllegalStateException(message(e),e);}
    }
    /**
     * inflight.add returns false when a revoke is already running. Insufficient credits cancel the
     * order cleanly. Other errors keep SOURCE_INTENT with a non-blank error, which tick skips, so
     * only claim or staff retry it.
     */
    private void creditSell(ServerPlayer p,ShopLedger.Order o){if(!inflight.add(o.id))return;ShopIntegrations.credit(p.getUUID(),o.product.reference,(long)o.product.bundle*o.quantity,false,"servershop/"+GtsServices.instanceId()+"/"+o.id+"/revoke").whenComplete((balance,error)->server.execute(()->{inflight.remove(o.id);if(closed)return;if(error!=null){if(ShopIntegrations.insufficientCredits(error)){ledger.cancel(o,o.finiteTreasury);o.error="Not enough crate credits. No credits or money were exchanged";}else o.error="Credit debit needs retry or review: "+message(error);save();}else{o.phase="SOURCE_TAKEN";save();payout(o);}var s=sessions.get(p.getUUID());if(s!=null)s.message=error==null?"Credit sale complete. Payout added to your GTS bank":o.error;refresh(p.getUUID());}));}
    /**
     * Skipped when unhealthy, because saving would fail again. PAID and SOURCE_TAKEN keep their
     * phase so claim and tick can still finish them.
     */
    private void hold(ShopLedger.Order o,Exception e){if(unhealthy)return;if(!Set.of("DONE","CANCELLED","PAID","SOURCE_TAKEN").contains(o.phase)){o.phase="REVIEW";o.error=message(e);save();}}
    /**
     * Saves the player file and, when Pixelmon is active, the party and PC, so the custody change
     * is on disk before the order phase moves on.
     */
    private void checkpoint(ServerPlayer p){server.getPlayerList().save(p);if(GtsConfigManager.config().economyMode.equals("pixelmon")||PixelmonBridge.available()){StorageProxy.getSaveAdapter().save(StorageProxy.getPartyNow(p),server.registryAccess());StorageProxy.getSaveAdapter().save(StorageProxy.getPCForPlayerNow(p),server.registryAccess());}}

    /**
     * Needs both admin and recovery permission, the literal phrase RESOLVE and an 8-300 character
     * reason. paid and refund apply only to buys, and source_taken only to sells. The audit is
     * written before any effect.
     */
    public void resolve(ServerPlayer p,String id,String resolution,String reason,String phrase){active();permit(p, GtsPermissions.SERVER_SHOP_ADMIN);permit(p, GtsPermissions.ADMIN_RECOVERY);if(!phrase.equals("RESOLVE")||reason.length()<8||reason.length()>300)throw new IllegalArgumentException("Type RESOLVE and provide an 8-300 character verified reason");var o=ledger.orders.get(id);if(o==null||inflight.contains(id)||Set.of("DONE","CANCELLED").contains(o.phase))throw new IllegalArgumentException("This order cannot be resolved");if(!Set.of("paid","source_taken","delivered","cancel_unaffected","refund").contains(resolution))throw new IllegalArgumentException("Unknown resolution");if((resolution.equals("paid")&&!o.direction.equals("BUY"))||(resolution.equals("source_taken")&&!o.direction.equals("SELL"))||(resolution.equals("refund")&&!o.direction.equals("BUY")))throw new IllegalArgumentException("Wrong resolution for this order direction");audit(p,"resolve_"+resolution,id,reason);o.note=reason;
        switch(resolution){
            // Only DEBIT_INTENT or REVIEW may be marked paid. The treasury is credited only when
            // no earlier step already credited it.
            case "paid"->{if(!Set.of("DEBIT_INTENT","REVIEW").contains(o.phase))throw new IllegalArgumentException("Payment is already recorded");if(!o.treasuryCredited){ledger.treasury=Math.addExact(ledger.treasury,o.amount);o.treasuryCredited=true;}o.phase="PAID";save();}
            // Records that the goods were taken, then pays the seller through the usual payout
            // path.
            case "source_taken"->{o.phase="SOURCE_TAKEN";save();payout(o);}
            // A sell marked delivered still runs intake, so ledger accounting matches a normal
            // payout, but no money is deposited.
            case "delivered"->{if(o.direction.equals("SELL"))ledger.intake(o);done(o);save();}
            // When proceeds were credited, the treasury must cover the refund. The refund deposit
            // key differs from the payout key, and the treasury is debited only after the deposit
            // call returns.
            case "refund"->{if(o.treasuryCredited&&ledger.treasury<o.amount)throw new IllegalArgumentException("Top up the treasury before refunding spent proceeds");GtsServices.bank().depositOnce(UUID.fromString(o.player),o.name,o.amount/100.0,"servershop/"+(ledger.currency.startsWith("pixelmon/")?"pixelmon/":"local/")+"refund/"+o.id);if(o.treasuryCredited){ledger.treasury-=o.amount;o.treasuryCredited=false;}ledger.cancel(o,o.finiteTreasury);save();}
            // Allowed only when no treasury credit, stock credit or completed payment or source
            // phase is recorded.
            case "cancel_unaffected"->{if(o.treasuryCredited||o.stockCredited||Set.of("PAID","SOURCE_TAKEN").contains(o.phase))throw new IllegalArgumentException("A financial effect is recorded. Use the verified refund/delivery recovery flow");ledger.cancel(o,o.finiteTreasury);save();}
        }
    }

    /**
     * Each tick drops expired sessions and old cooldown stamps, retries every SOURCE_TAKEN payout,
     * and restarts error-free crate-credit sales whose owner is online.
     */
    public void tick(){if(closed||unhealthy)return;sessions.entrySet().removeIf(e->e.getValue().expires<System.currentTimeMillis());lastCommitAt.entrySet().removeIf(e->System.currentTimeMillis()-e.getValue()>60_000);for(var o:List.copyOf(ledger.orders.values()))if(o.phase.equals("SOURCE_TAKEN"))payout(o);else if(o.phase.equals("SOURCE_INTENT")&&o.error.isBlank()&&o.product.kind.equals("CRATE_CREDIT")){var p=server.getPlayerList().getPlayer(UUID.fromString(o.player));if(p!=null)creditSell(p,o);}}
    /**
     * Does nothing when the player is offline or has no session. The chest view refreshes only
     * while the shop menu is open.
     */
    private void refresh(UUID id){var p=server.getPlayerList().getPlayer(id);var s=sessions.get(id);if(p==null||s==null)return;if(s.custom)send(p);else if(p.containerMenu instanceof ServerShopMenu menu)menu.refreshContents();}
    /**
     * Each entry gets a fresh random ID and the status "prepared".
     */
    private void audit(ServerPlayer p,String action,String target,String reason){audit.record(p.getUUID().toString(),p.getGameProfile().getName(),UUID.randomUUID().toString(),action,target,"prepared",reason);}
    /**
     * A missing or JSON-null field reads as an empty string.
     */
    static String text(JsonObject o,String key){return o.has(key)&&!o.get(key).isJsonNull()?o.get(key).getAsString():"";}
    /**
     * A missing field gives the fallback.
     */
    static int number(JsonObject o,String key,int fallback){return o.has(key)?o.get(key).getAsInt():fallback;}
    /**
     * Messages are cut to 240 characters, and a null message becomes a generic failure text.
     */
    static String message(Throwable e){var m=e.getMessage();return m==null?"Request could not be completed":m.substring(0,Math.min(m.length(),240));}
    /**
     * Converts hundredths to the economy's display format. For example, 1250 shows as 12.50.
     */
    private static String format(long c){return GtsServices.economy().format(c/100.0);}
    /**
     * closed is set first, so asynchronous callbacks that arrive later return without touching the
     * ledger.
     */
    @Override public void close(){closed=true;sessions.clear();store.close();}
}

/*
 * Runs the staff administration hub. It keeps a session for each staff member, builds JSON
 * snapshots of listings, auctions, shops, players, bank, recovery, settings and audit data, and
 * sends them over AdminPayload or shows a chest menu instead. Client requests enter through
 * handle, which checks the session id and a rate limit, routes the request to view, prepare,
 * commit or cancel, and replies with a fresh snapshot through send. Changes take two steps:
 * prepare validates the input and stores one Prepared operation with a token, expiry, phrase and
 * state fingerprint, and commit rechecks all of it, audits, executes and calls policy.commit. A
 * commit failure other than IllegalArgumentException sets unhealthy, which blocks later changes
 * and makes the static block helper refuse player actions.
 */
package dev.frogs.stellargts.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.commerce.AuctionRecord;
import dev.frogs.stellargts.commerce.CommerceService;
import dev.frogs.stellargts.commerce.ShopProfile;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.config.SimpleYaml;
import dev.frogs.stellargts.crossserver.CrossJournal;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.permission.GtsPermissions;
import dev.frogs.stellargts.servershop.ServerShopService;
import dev.frogs.stellargts.service.GtsServices;
import dev.frogs.stellargts.storage.ItemStackJson;
import dev.frogs.stellargts.storage.NbtStorageCodec;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/**
 * The static helpers reach the live instance through GtsServices.admin(); when that returns null,
 * block returns an empty string and held returns false.
 */
public final class AdminService {
    /**
     * Pretty-printing Gson, used to write the backup listing inventory and to turn the sample
     * deque and the document name list into JSON trees.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Moderation state: pause flag, listing holds, player restrictions, recorded bank adjustments
     * and a revision number. execute changes it in memory, and commit then calls policy.commit.
     */
    public final AdminPolicy policy;
    /**
     * Editable configuration documents. Its hash values act as base checks, so an edit prepared
     * against one file content is refused once the file differs.
     */
    public final AdminFiles files;
    /**
     * Staff audit trail. Each commit writes an INTENT row before executing and a COMPLETE,
     * REJECTED or HELD row afterwards, and recent() feeds the overview and audit tabs.
     */
    private final AdminAudit audit;
    private final MinecraftServer server;
    /**
     * One session per staff UUID. open replaces any existing session, and tick drops sessions
     * whose until time has passed.
     */
    private final Map<UUID,Session> sessions = new HashMap<>();
    /**
     * Millisecond time of each staff member's last accepted request, which handle uses to refuse
     * requests that arrive less than 150 ms apart.
     */
    private final Map<UUID,Long> requests = new HashMap<>();
    /**
     * Rolling history of listing and open-auction counts appended by tick and capped at 48
     * entries; snapshot sends the whole deque.
     */
    private final Deque<JsonObject> samples = new ArrayDeque<>();
    /**
     * Set when a commit fails with anything other than IllegalArgumentException. Nothing in this
     * class clears it, so once set it holds every later change and every player scope checked
     * through block.
     */
    private boolean unhealthy;

    /**
     * id is a random token the client must echo on each request. tab, target, query and page
     * describe the current view, until is the expiry in epoch seconds, refreshed on every use, and
     * prepared holds at most one pending operation.
     */
    private static final class Session { String id=UUID.randomUUID().toString(); String tab="overview", query="", target=""; int page; long until; Prepared prepared; }
    /**
     * data is a deep copy of the client input with derived fields added, expiry is in epoch
     * seconds, and phrase is "APPLY" for critical actions or empty for the rest.
     */
    private record Prepared(String token,String action,String target,JsonObject data,String fingerprint,long expiry,String phrase) {}

    /**
     * All three helpers share the configuration root, and policy.reloadCompleted runs only after
     * files, policy and audit exist.
     */
    public AdminService(MinecraftServer server){
        this.server = server; files = new AdminFiles(GtsConfigManager.root(), GtsConfigManager::adminDefaultDocument);
        policy = new AdminPolicy(GtsConfigManager.root()); audit = new AdminAudit(GtsConfigManager.root()); policy.reloadCompleted();
    }

    public static boolean canOpen(CommandSourceStack source){ return GtsPermissions.has(source, GtsPermissions.ADMIN_HUB); }
    /**
     * Hub permission is required on top of the specific node, so withdrawing ADMIN_HUB alone shuts
     * off every tool.
     */
    public static boolean can(ServerPlayer p, PermissionNode<Boolean> node){ return canOpen(p.createCommandSourceStack()) && GtsPermissions.has(p.createCommandSourceStack(), node); }
    /**
     * Refusal is thrown as IllegalArgumentException so that handle shows the message to staff
     * instead of treating it as a storage failure.
     */
    public static void require(ServerPlayer p, PermissionNode<Boolean> node){ if(!can(p,node)) throw new IllegalArgumentException("You do not have permission for this admin action"); }
    /**
     * Loads AdminSettings on every call instead of caching it, so the enabled flag, lifetime,
     * confirmation window and tool switches follow the current configuration.
     */
    private AdminSettings settings(){ return AdminSettings.load(GtsConfigManager.root()); }
    /**
     * Epoch seconds, the unit for session expiry, confirmation expiry, restriction end times and
     * samples; only the request throttle uses milliseconds.
     */
    private long now(){ return Instant.now().getEpochSecond(); }

    /**
     * Three outcomes: an empty string when no service is registered, a fixed hold message while
     * unhealthy, and otherwise the policy's answer for this player and scope.
     */
    public static String block(ServerPlayer p,String scope){ AdminService s=GtsServices.admin(); return s==null?"":s.unhealthy?"GTS administration is held after a storage failure":s.policy.block(p.getUUID(),scope); }
    /**
     * A listing counts as held only when a service exists and the policy holds its id; visible is
     * simply the negation for a listing.
     */
    public static boolean held(String id){ AdminService s=GtsServices.admin(); return s!=null&&s.policy.held(id); }
    public static boolean visible(TradeListing l){ return !held(l.id()); }
    /**
     * forget clears one player's session and throttle entry; invalidate clears them for everyone,
     * so every open hub must be reopened.
     */
    public void forget(UUID id){ sessions.remove(id); requests.remove(id); }
    /**
     * Goes through session(p), so a missing or expired session throws instead of silently
     * cancelling.
     */
    public void cancel(ServerPlayer p){ session(p).prepared=null; }
    public void invalidate(){ sessions.clear(); requests.clear(); }
    /**
     * Counts only auctions whose phase is OPEN. Once the deque exceeds 48 samples, the oldest are
     * dropped from the front. The same pass purges expired sessions.
     */
    public void tick(){ JsonObject o=new JsonObject(); o.addProperty("time",now()); o.addProperty("listings",GtsServices.repository().size()); o.addProperty("auctions",GtsServices.commerce().adminAuctions().asList().stream().filter(e->e.getAsJsonObject().get("phase").getAsString().equals("OPEN")).count()); samples.addLast(o); while(samples.size()>48)samples.removeFirst(); sessions.values().removeIf(s->s.until<now()); }

    /**
     * Always creates a new session with a new id, so a client still holding the previous id gets
     * "Stale admin session". Clients with the AdminPayload channel receive a snapshot packet with
     * an empty ack; others get the chest menu.
     */
    public void open(ServerPlayer p){ require(p,GtsPermissions.ADMIN_HUB); if(!settings().enabled()) throw new IllegalArgumentException("The admin hub is disabled"); Session s=new Session(); s.until=now()+settings().lifetime(); sessions.put(p.getUUID(),s); if(p.connection.hasChannel(AdminPayload.TYPE)) send(p,"","",false); else openChest(p); }
    /**
     * Checks only the hub permission; the chest menu's data comes from chestSnapshot, which needs
     * a live session.
     */
    public void openChest(ServerPlayer p){ require(p,GtsPermissions.ADMIN_HUB); p.openMenu(new SimpleMenuProvider((id,inv,q)->new AdminMenu(id,inv),Component.literal("StellarGTS / Admin Hub"))); }
    /**
     * session(p) refreshes the expiry, or throws when no session exists, before the snapshot is
     * built with no ack or message.
     */
    public JsonObject chestSnapshot(ServerPlayer p){ session(p); return snapshot(p,"",""); }

    /**
     * Checks run in this order: permission, enabled flag, existence and expiry. The expiry then
     * slides forward; with a lifetime of 600 and a request at t=1000, until becomes 1600, and a
     * request at 1601 fails.
     */
    private Session session(ServerPlayer p){ require(p,GtsPermissions.ADMIN_HUB); if(!settings().enabled()) throw new IllegalArgumentException("The admin hub is disabled"); Session s=sessions.get(p.getUUID()); if(s==null||s.until<now()) throw new IllegalArgumentException("Admin session expired. Reopen /gts admin"); s.until=now()+settings().lifetime(); return s; }

    public void handle(ServerPlayer p,JsonObject b){
        // The request id comes back to the client as the ack. An id over 64 characters is dropped
        // with no reply at all.
        String id=str(b,"request");
        if(id.length() > 64) return;
        try{
            // Requests carrying the id of an older session are refused, since open always issues a
            // new id.
            Session s=session(p); if(!s.id.equals(str(b,"session"))) throw new IllegalArgumentException("Stale admin session. Reopen the hub");
            // Opening the server shop tab hands control to the server shop's own admin screen; it
            // skips the throttle and sends no hub reply.
            if(str(b,"action").equals("view") && str(b,"tab").equals("server_shop")){ GtsServices.serverShop().open(p,true); return; }
            // A refused request does not update the stored time. With the last accepted request at
            // 10_000 ms, one at 10_120 is refused and the next succeeds at 10_150 or later. A
            // player's first request compares against 0 and passes.
            long old=requests.getOrDefault(p.getUUID(),0L), n=System.currentTimeMillis(); if(n-old<150) throw new IllegalArgumentException("Please wait before the next admin request"); requests.put(p.getUUID(),n);
            switch(str(b,"action")){
                case "view" -> view(p,str(b,"tab"),str(b,"target"),str(b,"query"),integer(b,"page",0));
                // A missing data object becomes an empty one, so each action's own checks decide
                // whether fields are missing.
                case "prepare" -> prepare(p,str(b,"operation"),str(b,"target"),b.has("data")?b.getAsJsonObject("data"):new JsonObject());
                // attested counts only when the field is present and true.
                case "commit" -> commit(p,str(b,"token"),str(b,"reason"),str(b,"phrase"),b.has("attested")&&b.get("attested").getAsBoolean());
                case "cancel" -> s.prepared=null;
                default -> throw new IllegalArgumentException("Unknown admin request");
            }
            // After any successful action, a full snapshot carrying the ack and no message
            // replaces the client's view.
            send(p,id,"",false);
        }catch(Exception e){
            // IllegalArgumentException messages reach the client verbatim. Any other exception is
            // replaced by a generic hold message and logged with its stack trace.
            String safe=e instanceof IllegalArgumentException?e.getMessage():"Action held for safety. Inspect the staff audit and storage before retrying.";
            if(!(e instanceof IllegalArgumentException)) StellarGTS.LOGGER.error("GTS admin operation failed for {}",p.getUUID(),e);
            // If the session survived and hub permission still holds, the error arrives inside a
            // normal snapshot. Otherwise a bare denied object is sent, and only to clients with
            // the payload channel.
            if(sessions.containsKey(p.getUUID())&&can(p,GtsPermissions.ADMIN_HUB)) send(p,id,safe,true); else { JsonObject denied=new JsonObject(); denied.addProperty("denied",true); denied.addProperty("ack",id); denied.addProperty("message",safe); if(p.connection.hasChannel(AdminPayload.TYPE)) PacketDistributor.sendToPlayer(p,new AdminPayload(denied.toString())); }
        }
    }

    /**
     * If the stored tab is no longer viewable, the view falls back to overview and the pending
     * operation is dropped. If the session or the snapshot throws IllegalArgumentException, the
     * session is removed and a denied object is sent instead. Chest clients receive nothing from
     * this method.
     */
    private void send(ServerPlayer p,String ack,String message,boolean error){ JsonObject root; try{ Session s=session(p); try{checkView(p,s.tab);}catch(IllegalArgumentException denied){s.tab="overview";s.target="";s.query="";s.prepared=null;} root=snapshot(p,ack,message); root.addProperty("error",error);}catch(IllegalArgumentException denied){sessions.remove(p.getUUID()); root=new JsonObject(); root.addProperty("denied",true); root.addProperty("ack",ack); root.addProperty("message",denied.getMessage());} if(p.connection.hasChannel(AdminPayload.TYPE)) PacketDistributor.sendToPlayer(p,new AdminPayload(root.toString())); }

    public void view(ServerPlayer p,String tab,String target,String query,int page){
        // Only the twelve listed tabs are accepted. Target is capped at 160 characters and query
        // at 128, and a negative page becomes 0. Any view change discards the pending
        // confirmation.
        Session s=session(p); if(!Set.of("overview","listings","auctions","shops","players","bank","settings","webhooks","recovery","audit","network","maintenance").contains(tab)) throw new IllegalArgumentException("Unknown admin view"); checkView(p,tab); if(target.length()>160||query.length()>128) throw new IllegalArgumentException("Search or target is too long"); s.tab=tab; s.target=target; s.query=query; s.page=Math.max(0,page); s.prepared=null;
    }
    /**
     * Tabs not named here (overview, listings, auctions, shops, players, maintenance) need only
     * the hub permission that require already implies.
     */
    private void checkView(ServerPlayer p,String tab){ switch(tab){case "settings","webhooks" -> require(p,GtsPermissions.ADMIN_SETTINGS); case "bank" -> require(p,GtsPermissions.ADMIN_FINANCE); case "recovery" -> require(p,GtsPermissions.ADMIN_RECOVERY); case "audit" -> require(p,GtsPermissions.ADMIN_AUDIT); case "network" -> require(p,GtsPermissions.ADMIN_CONNECTIONS); default -> {}} }
    /**
     * Maps each operation to the node it needs. An unknown name throws, so prepare refuses any
     * operation not listed here.
     */
    private PermissionNode<Boolean> permission(String action){ return switch(action){case "pause","resume","hold","release","return","shop_hide","shop_restore","restrict","unrestrict" -> GtsPermissions.ADMIN_MODERATE; case "bank_adjust","bank_retry" -> GtsPermissions.ADMIN_FINANCE; case "auction_recover","cross_recover","withdrawal_review" -> GtsPermissions.ADMIN_RECOVERY; case "settings_apply","json_apply","webhook_test" -> GtsPermissions.ADMIN_SETTINGS; case "reload","save","backup" -> GtsPermissions.ADMIN_SETTINGS; default -> throw new IllegalArgumentException("Unsupported admin operation");}; }
    /**
     * Checks run in this order: node permission, health flag, the tool switch for that node, then
     * extra connection permission for json_apply, webhook_test and settings keys that need a
     * restart, are secret or start with "security.". Both prepare and commit call this, so a
     * permission or switch change in between is caught.
     */
    private void allowed(ServerPlayer p,String action,JsonObject d){ require(p,permission(action)); AdminSettings c=settings(); if(unhealthy) throw new IllegalArgumentException("Admin changes are held after a commit failure. Check storage and restart the hub service"); if((permission(action)==GtsPermissions.ADMIN_MODERATE&&!c.moderation())||(permission(action)==GtsPermissions.ADMIN_SETTINGS&&!c.settings())||(permission(action)==GtsPermissions.ADMIN_FINANCE&&!c.finance())||(permission(action)==GtsPermissions.ADMIN_RECOVERY&&!c.recovery())) throw new IllegalArgumentException("This admin tool is disabled"); if(action.equals("json_apply")||action.equals("webhook_test")) require(p,GtsPermissions.ADMIN_CONNECTIONS); if(action.equals("settings_apply")){ String f=str(d,"document"); for(var e:d.getAsJsonObject("changes").entrySet()) if(AdminFiles.restart(f,e.getKey())||AdminFiles.secret(e.getKey())||e.getKey().startsWith("security.")) require(p,GtsPermissions.ADMIN_CONNECTIONS); } }

    public JsonObject prepare(ServerPlayer p,String action,String target,JsonObject input){
        // Serialized input over 40_000 characters is refused, and the deep copy keeps later
        // additions off the caller's object. Document actions take the document name as their
        // target. Player and shop targets are normalised through UUID.fromString, which throws
        // IllegalArgumentException on malformed text.
        Session s=session(p); if(target.length()>160||input.toString().length()>40_000) throw new IllegalArgumentException("Admin operation exceeds size limit"); JsonObject d=input.deepCopy(); allowed(p,action,d); if(Set.of("settings_apply","json_apply").contains(action)) target=str(d,"document"); if(Set.of("restrict","unrestrict","bank_adjust","shop_hide","shop_restore").contains(action)) target=UUID.fromString(target).toString();
        // The patch is built and validated first, then the current file's hash must equal the
        // client's base. The addProperty call stores base explicitly, as an empty string when it
        // was absent, for files.write at commit.
        if(action.equals("settings_apply")){ String f=str(d,"document"); String patched=files.patch(f,d.getAsJsonObject("changes")); validateRelations(f,patched); d.addProperty("base",str(d,"base")); if(!AdminFiles.hash(files.read(f)).equals(str(d,"base"))) throw new IllegalArgumentException("Settings changed. Refresh before editing"); validateBootstrap(f,d.getAsJsonObject("changes")); }
        // Only documents under "webhooks/" are accepted, and replaceJson runs here only to
        // validate the text. A missing file is compared as empty text against base.
        if(action.equals("json_apply")){ String f=str(d,"document"); if(!f.startsWith("webhooks/")) throw new IllegalArgumentException("Only webhook JSON documents are editable here"); files.replaceJson(f,str(d,"text")); if(!AdminFiles.hash(Files.exists(files.path(f))?files.read(f):"").equals(str(d,"base"))) throw new IllegalArgumentException("Template changed. Refresh before editing"); }
        // Scopes must be a non-empty selection from the six listed. Seconds must be 0 to
        // 31_536_000, and 0 means no end time because execute then stores until as 0.
        if(action.equals("restrict")){ UUID.fromString(target); JsonArray arr=d.getAsJsonArray("scopes"); if(arr==null||arr.isEmpty()) throw new IllegalArgumentException("Select restriction scopes"); for(JsonElement e:arr) if(!Set.of("sell","buy","bid","shop","withdraw","all").contains(e.getAsString())) throw new IllegalArgumentException("Unknown restriction scope"); long seconds=number(d,"seconds",0); if(seconds<0||seconds>31_536_000L) throw new IllegalArgumentException("Restriction duration must be 0 to one year"); }
        // delta turns "12.5" into 1250 cents. The absolute value must not exceed maxPrice
        // converted by AuctionRecord.cents. Cents, economy mode and the native flag are stored in
        // the operation, so commit and any later retry use the recorded values rather than current
        // ones.
        if(action.equals("bank_adjust")){ UUID.fromString(target); long cents=delta(str(d,"amount")); if(Math.abs(cents)>AuctionRecord.cents(GtsConfigManager.config().maxPrice)) throw new IllegalArgumentException("Adjustment exceeds the configured price cap"); d.addProperty("cents",cents); d.addProperty("economy",GtsConfigManager.config().economyMode); d.addProperty("native",GtsConfigManager.config().economyMode.equals("pixelmon")); }
        // Replaces any earlier pending operation on the session. The fingerprint is taken now and
        // compared again at commit, and expiry is now plus confirmSeconds.
        String phrase=critical(action,d)?"APPLY":""; Prepared op=new Prepared(UUID.randomUUID().toString(),action,target,d,fingerprint(action,target,d),now()+settings().confirmSeconds(),phrase); s.prepared=op; return confirmation(op);
    }
    /**
     * Same key test as the extra permission in allowed. Because && binds tighter than ||, the
     * change scan runs only for settings_apply.
     */
    private boolean critical(String action,JsonObject d){ return Set.of("return","restrict","bank_adjust","bank_retry","auction_recover","cross_recover","withdrawal_review","json_apply","webhook_test","backup").contains(action)||action.equals("settings_apply")&&d.getAsJsonObject("changes").entrySet().stream().anyMatch(e->AdminFiles.restart(str(d,"document"),e.getKey())||AdminFiles.secret(e.getKey())||e.getKey().startsWith("security.")); }

    public void commit(ServerPlayer p,String token,String reason,String phrase,boolean attested){
        // The order of checks matters. Token and expiry come first, then allowed again, then the
        // attestation and an exact phrase match (critical actions need "APPLY", others an empty
        // phrase), then a sanitised reason of 8 to 240 characters, then the fingerprint. prepared
        // is cleared before execution, so a token works once even if execution fails.
        Session s=session(p); Prepared op=s.prepared; if(op==null||!op.token.equals(token)||op.expiry<now()) throw new IllegalArgumentException("Confirmation expired or already used"); allowed(p,op.action,op.data); if(!attested||!op.phrase.equals(phrase)) throw new IllegalArgumentException("Complete the confirmation and verification phrase"); reason=ShopProfile.text(reason,240,false); if(reason.length()<8) throw new IllegalArgumentException("Provide a reason of at least 8 characters"); if(!op.fingerprint.equals(fingerprint(op.action,op.target,op.data))) throw new IllegalArgumentException("Target changed. Refresh and review the action again"); s.prepared=null; audit.record(p.getUUID().toString(),p.getScoreboardName(),op.token,op.action,op.target,"INTENT",reason);
        // policy.commit runs only after execute succeeds. A rejection is audited as REJECTED;
        // anything else is audited as HELD and sets unhealthy. The exception is rethrown so handle
        // reports it.
        try{ execute(p,op,reason); policy.commit(); audit.record(p.getUUID().toString(),p.getScoreboardName(),op.token,op.action,op.target,"COMPLETE",reason);}catch(Exception e){ if(!(e instanceof IllegalArgumentException)) unhealthy=true; audit.record(p.getUUID().toString(),p.getScoreboardName(),op.token,op.action,op.target,e instanceof IllegalArgumentException?"REJECTED":"HELD",reason); throw e;}
    }
    /**
     * Runs only from commit after all checks. Changes to policy.state made here are saved by the
     * policy.commit call that follows.
     */
    private void execute(ServerPlayer p,Prepared op,String reason){ String t=op.target; JsonObject d=op.data; switch(op.action){
        // Both actions store the reason, so resuming overwrites the earlier pause reason.
        case "pause", "resume" -> { policy.state.paused=op.action.equals("pause"); policy.state.pauseReason=reason; }
        // A hold has no end time (until 0) and no scopes. localModeratable refuses listings held
        // in network or credit escrow.
        case "hold" -> { TradeListing l=localModeratable(t); policy.state.listings.put(t,hold(p,reason,l.title(),0,Set.of())); }
        case "release" -> policy.state.listings.remove(t);
        // The hold is committed before the asset is returned, so if moderationReturn throws, the
        // listing stays hidden.
        case "return" -> { TradeListing l=localModeratable(t); policy.state.listings.put(t,hold(p,reason,l.title(),0,Set.of())); policy.commit(); GtsServices.commerce().moderationReturn(p,l); }
        // The target is the owner UUID normalised during prepare.
        case "shop_hide", "shop_restore" -> GtsServices.commerce().moderate(t,op.action.equals("shop_hide"));
        // A duration of 3600 seconds applied at t=1000 stores until 4600; a duration of 0 stores
        // 0.
        case "restrict" -> { HashSet<String> scopes=new HashSet<>(); d.getAsJsonArray("scopes").forEach(e->scopes.add(e.getAsString())); long seconds=number(d,"seconds",0); policy.state.players.put(t,hold(p,reason,playerName(t),seconds==0?0:now()+seconds,scopes)); }
        case "unrestrict" -> policy.state.players.remove(t);
        // The adjustment is recorded under the token and committed before it is applied. If
        // applying fails, it stays in policy state, where the recovery tab offers bank_retry; it
        // is removed only after success.
        case "bank_adjust" -> { JsonObject adjustment=d.deepCopy(); adjustment.addProperty("player",t); adjustment.addProperty("name",playerName(t)); policy.state.adjustments.put(op.token,adjustment); policy.commit(); applyAdjustment(op.token,adjustment); policy.state.adjustments.remove(op.token); }
        // The target here is the token of an adjustment recorded by an earlier bank_adjust.
        case "bank_retry" -> { JsonObject adjustment=policy.state.adjustments.get(t); if(adjustment==null) throw new IllegalArgumentException("Recorded adjustment not found"); applyAdjustment(t,adjustment); policy.state.adjustments.remove(t); }
        case "auction_recover" -> GtsServices.commerce().recover(t,str(d,"resolution"));
        // Removes a leading "bank/" from the id before acknowledging it.
        case "withdrawal_review" -> GtsServices.bank().acknowledgeWithdrawal(t.replaceFirst("^bank/",""));
        // The callback looks the staff member up again instead of using p, so the message reaches
        // them only if they are online when it runs; the audit row is written either way.
        case "cross_recover" -> GtsServices.crossServer().resolve(t,str(d,"resolution"),text->{ audit.record(p.getUUID().toString(),p.getScoreboardName(),op.token,op.action,t,"NETWORK_RESULT",text); ServerPlayer on=server.getPlayerList().getPlayer(p.getUUID()); if(on!=null) on.sendSystemMessage(Component.literal("[GTS Admin] "+text)); });
        // The patch and validation are repeated against the file as it is now, then written with
        // the recorded base. pendingRestart is set when any changed key needs a restart, and live
        // settings are reloaded.
        case "settings_apply" -> { String f=str(d,"document"); String patched=files.patch(f,d.getAsJsonObject("changes")); validateRelations(f,patched); validateBootstrap(f,d.getAsJsonObject("changes")); files.write(f,str(d,"base"),patched); if(d.getAsJsonObject("changes").entrySet().stream().anyMatch(e->AdminFiles.restart(f,e.getKey()))) policy.state.pendingRestart=true; GtsServices.reloadLive(); }
        // Writes the validated replacement, reloads, and keeps the document selected in the
        // session.
        case "json_apply" -> { String f=str(d,"document"); files.write(f,str(d,"base"),files.replaceJson(f,str(d,"text"))); GtsServices.reloadLive(); session(p).target=f; }
        // The first local listing serves as sample data for the test, so the test fails when there
        // are no local listings.
        case "webhook_test" -> { TradeListing l=GtsServices.repository().localListings().stream().findFirst().orElseThrow(() -> new IllegalArgumentException("A real listing is required for a webhook test")); GtsServices.webhooks().adminTest(t,l,p); }
        // Saves the three main stores in order: repository, commerce, bank.
        case "save" -> { GtsServices.repository().save(); GtsServices.commerce().saveNow(); GtsServices.bank().save(); }
        case "reload" -> GtsServices.reloadLive(); case "backup" -> backup(); default -> throw new IllegalArgumentException("Unknown operation");
    }}
    /**
     * Refuses when the economy mode differs from the one recorded at prepare. It passes the stored
     * cents and native flag, with "admin/" plus the operation id as the reference.
     */
    private void applyAdjustment(String id,JsonObject d){ if(!GtsConfigManager.config().economyMode.equals(str(d,"economy"))) throw new IllegalArgumentException("Restore the recorded currency before retrying this adjustment"); GtsServices.bank().adminAdjust(UUID.fromString(str(d,"player")),str(d,"name"),d.get("cents").getAsLong(),"admin/"+id,d.get("native").getAsBoolean()); }
    /**
     * The listing must exist locally and must not be held by network escrow or credit escrow.
     */
    private TradeListing localModeratable(String id){ TradeListing l=GtsServices.repository().localById(id).orElseThrow(() -> new IllegalArgumentException("Local listing not found")); if(GtsServices.crossServer().manages(id)||l.credit()) throw new IllegalArgumentException("This stock is controlled by an escrow integration. Use its owner return/recovery flow"); return l; }
    /**
     * Copies the scopes into a new mutable set, so the stored hold does not share the caller's
     * set.
     */
    private AdminPolicy.Hold hold(ServerPlayer p,String reason,String name,long until,Set<String> scopes){AdminPolicy.Hold h=new AdminPolicy.Hold(); h.actor=p.getUUID().toString(); h.reason=reason; h.name=name; h.until=until; h.scopes=new HashSet<>(scopes); return h;}
    /**
     * Name lookup order: online player, then the seller name on any local listing, then the first
     * 12 characters of the id. A malformed id skips the online lookup instead of throwing.
     */
    private String playerName(String id){ try{ServerPlayer p=server.getPlayerList().getPlayer(UUID.fromString(id)); if(p!=null) return p.getScoreboardName();}catch(Exception ignored){} Optional<String> n=GtsServices.repository().localListings().stream().filter(l->l.sellerId().toString().equals(id)).map(TradeListing::sellerName).findFirst(); return n.orElse(id.substring(0,Math.min(id.length(),12)));}
    // Hash of the state the operation depends on; commit rejects the operation if it changed since prepare.
    private String fingerprint(String action,String target,JsonObject d){ String r=policy.state.revision+":"+action+":"+target; if(action.equals("settings_apply")||action.equals("json_apply")){String f=str(d,"document"); r+=":"+(Files.exists(files.path(f))?AdminFiles.hash(files.read(f)):"");} if(Set.of("hold","return").contains(action)){TradeListing l=localModeratable(target); r+=":"+l.id()+":"+l.sellerId()+":"+l.price()+":"+l.expiresAtEpochSeconds(); if(CommerceService.auction(l)){AuctionRecord a=GtsServices.commerce().record(l); r+=":"+a.revision+":"+a.phase+":"+(a.intent==null?"":a.intent.operation);}} if(action.startsWith("shop_")){ShopProfile shop=GtsServices.commerce().shop(target); if(shop==null) throw new IllegalArgumentException("Shop not found"); r+=":"+shop.revision;} if(action.startsWith("bank_")){String owner=action.equals("bank_retry")&&policy.state.adjustments.containsKey(target)?str(policy.state.adjustments.get(target),"player"):target; r+=":"+GtsServices.bank().balance(safeUuid(owner))+":"+GtsServices.bank().pendingWithdrawalCount();} if(action.equals("auction_recover")) r+=":"+GtsServices.commerce().adminAuctions().asList().stream().filter(e->str(e.getAsJsonObject(),"id").equals(target)).findFirst().orElseThrow(() -> new IllegalArgumentException("Auction not found")); if(action.equals("cross_recover")) r+=":"+GtsServices.crossServer().reviews().stream().filter(x->x.operation().equals(target)).findFirst().orElseThrow(() -> new IllegalArgumentException("Network review not found")).stage(); if(action.equals("withdrawal_review")) r+=":"+GtsServices.bank().withdrawalReviews(); return AdminFiles.hash(r);}  
    /**
     * Returns new UUID(0,0) instead of throwing, so the fingerprint can still be computed for a
     * bank_retry whose recorded player is unreadable.
     */
    private UUID safeUuid(String s){try{return UUID.fromString(s);}catch(Exception e){return new UUID(0,0);}}
    // Parses a decimal amount into nonzero cents with at most two decimals.
    private static long delta(String text){ try{long c=new BigDecimal(text).movePointRight(2).longValueExact(); if(c==0||c<-9_000_000_000_000L||c>9_000_000_000_000L) throw new IllegalArgumentException(); return c;}catch(Exception e){throw new IllegalArgumentException("Enter a nonzero amount with at most two decimals");}}
    /**
     * Edits to cross-server.yml are refused while any local listing is network-managed or any
     * review is pending. Edits to economy.* or storage.* keys in config.yml are refused while
     * server shop data, custody, bank balances, pending withdrawals, reviews or recorded
     * adjustments exist. Storage changes are also refused while any listing or shop exists.
     */
    private void validateBootstrap(String f,JsonObject d){ if(f.equals("cross-server.yml")&&(GtsServices.repository().localListings().stream().anyMatch(l->GtsServices.crossServer().manages(l.id()))||!GtsServices.crossServer().reviews().isEmpty())) throw new IllegalArgumentException("Network escrow exists. Reconfigure federation only through the stopped-server migration procedure"); boolean currency=f.equals("config.yml")&&d.entrySet().stream().anyMatch(e->e.getKey().startsWith("economy.")), storage=f.equals("config.yml")&&d.entrySet().stream().anyMatch(e->e.getKey().startsWith("storage.")); if((currency||storage)&&GtsServices.serverShop()!=null&&GtsServices.serverShop().hasData()) throw new IllegalArgumentException("Server shop catalogue or receipts exist. Coordinate economy/storage migrations while stopped"); if((currency||storage)&&(GtsServices.commerce().hasCustody()||GtsServices.bank().totalBalance()>0||GtsServices.bank().pendingWithdrawalCount()>0||!GtsServices.crossServer().reviews().isEmpty()||!policy.state.adjustments.isEmpty())) throw new IllegalArgumentException("Active custody or bank liabilities exist. Economy/storage migration requires a coordinated stopped-server procedure"); if(storage&&(GtsServices.repository().size()>0||!GtsServices.commerce().adminShops().isEmpty())) throw new IllegalArgumentException("Storage contains listings or shops. Migrate them while stopped, rather than pointing GTS at an empty database"); }
    /**
     * Applies only to config.yml and commerce.yml. The patched text is written to a temp file
     * under the root, parsed, and checked: for config.yml, 1 <= min <= default <= max trade
     * duration and positive limits; for commerce.yml, 60 <= min <= max auction duration and a
     * finite increment of 0 to 100. A minimum of 30 is refused. The temp file is deleted in
     * finally. IOException becomes IllegalStateException, which commit treats as HELD.
     */
    private void validateRelations(String f,String text){ if(!f.equals("config.yml")&&!f.equals("commerce.yml")) return; try{Path temp=Files.createTempFile(GtsConfigManager.root(),"admin-validate-",".yml"); try{Files.writeString(temp,text); SimpleYaml y=SimpleYaml.read(temp); if(f.equals("config.yml")){GtsServerConfig c=GtsServerConfig.load(y); if(c.minTradeDurationSeconds<1||c.minTradeDurationSeconds>c.defaultTradeDurationSeconds||c.defaultTradeDurationSeconds>c.maxTradeDurationSeconds) throw new IllegalArgumentException("Duration must satisfy minimum <= default <= maximum"); if(c.maxListingsPerUser<1||c.cleanupIntervalSeconds<1||c.autosaveIntervalSeconds<1) throw new IllegalArgumentException("Limits and intervals must be positive");} else {int min=y.integer("auctions.minimum-duration-seconds",300),max=y.integer("auctions.maximum-duration-seconds",172800); if(min<60||max<min) throw new IllegalArgumentException("Auction duration must satisfy 60 <= minimum <= maximum"); double d=y.decimal("auctions.minimum-increment-percent",5); if(!Double.isFinite(d)||d<0||d>100) throw new IllegalArgumentException("Bid increase percent must be 0-100");}} finally{Files.deleteIfExists(temp);}}catch(IOException e){throw new IllegalStateException(e);} }
    /**
     * Stores are saved first so that the copied files are current. The folder name joins a
     * millisecond time and a random UUID, and only listed names that exist as regular files are
     * copied. An export inventory with item and Pokemon data and a README are written with
     * AdminFiles.atomic. Any failure becomes IllegalStateException, which commit records as HELD
     * and which sets unhealthy.
     */
    private void backup(){ GtsServices.repository().save(); GtsServices.commerce().saveNow(); GtsServices.bank().save(); if(GtsServices.serverShop()!=null) GtsServices.serverShop().saveNow(); Path dir=GtsConfigManager.root().resolve("admin/backups/snapshot-"+System.currentTimeMillis()+"-"+UUID.randomUUID()); try{Files.createDirectories(dir); for(String n:List.of("config.yml","commerce.yml","display.yml","guis.yml","locale.yml","cross-server.yml","admin.yml","server-shop.yml","bank.json","commerce.json","server-shop.json","listings.json","listing-limits.json","instance-id.txt")){Path x=GtsConfigManager.root().resolve(n); if(Files.isRegularFile(x)) Files.copy(x,dir.resolve(n));} JsonArray rows=new JsonArray(); for(TradeListing l:GtsServices.repository().localListings()) rows.add(listing(l,true)); AdminFiles.atomic(dir.resolve("listing-inventory.json"),GSON.toJson(rows)); AdminFiles.atomic(dir.resolve("README.txt"),"Local configuration and JSON file snapshot. JDBC databases (including the merchant ledger), external escrow, integration accounts, network ledger and Pixelmon/player data require coordinated external backups. Not a complete cross-system restore point.\n"); }catch(Exception e){throw new IllegalStateException("Backup failed",e);} }

    /**
     * For settings changes, each key gets a before and after pair; secret fields show "Hidden" and
     * "Write-only replacement" instead of values. The pair is rebuilt on every snapshot while the
     * operation is pending.
     */
    private JsonObject confirmation(Prepared p){ JsonObject o=new JsonObject(); o.addProperty("token",p.token); o.addProperty("action",p.action); o.addProperty("target",p.target); o.addProperty("expires",p.expiry); o.addProperty("phrase",p.phrase); o.addProperty("summary",summary(p)); if(p.action.equals("settings_apply")){ Map<String,AdminFiles.Field> fields=new HashMap<>(); files.fields(str(p.data,"document")).forEach(f->fields.put(f.key(),f)); JsonArray arr=new JsonArray(); for(var e:p.data.getAsJsonObject("changes").entrySet()){ AdminFiles.Field f=fields.get(e.getKey()); JsonObject c=new JsonObject(); c.addProperty("key",e.getKey()); c.addProperty("before",f.secret()?"Hidden":f.value()); c.addProperty("after",f.secret()?"Write-only replacement":(e.getValue().isJsonPrimitive()?e.getValue().getAsString():e.getValue().toString())); arr.add(c);} o.add("changes",arr);} return o; }
    /**
     * Fixed text per action. Actions without their own text fall back to the name with underscores
     * turned into spaces, followed by the target.
     */
    private String summary(Prepared p){ return switch(p.action){case "settings_apply" -> p.data.getAsJsonObject("changes").size()+" setting(s) in "+str(p.data,"document")+". A backup is created before writing."; case "json_apply" -> "Replace the selected webhook document. Saved secret markers are preserved."; case "hold" -> "Hide this local listing and block buying, bidding and reclaim. Already-funded auction settlement still continues."; case "restrict" -> "Restrict "+playerName(p.target)+" / scopes "+p.data.get("scopes")+" / "+(number(p.data,"seconds",0)==0?"permanent":number(p.data,"seconds",0)+" seconds")+". Claims remain available."; case "return" -> "Remove this local listing and place the exact asset in its owner's claim inbox. No asset goes to staff."; case "bank_adjust" -> "Change the GTS bank by "+str(p.data,"amount")+". This does not directly edit the live economy wallet."; case "auction_recover","cross_recover","withdrawal_review" -> "Verify persisted balances and asset custody first. An incorrect recovery decision can duplicate or lose property."; case "pause" -> "Pause new local selling, purchases and bids. Existing settlement, refunds and asset claims continue."; case "backup" -> "Create a local file snapshot. Database, external escrow and player data still require coordinated external backups."; default -> p.action.replace('_',' ')+" / "+p.target; };}

    /**
     * The bank total is -1 without finance permission. The query is matched case-insensitively
     * against each row's whole JSON text. Pages hold 16 rows: 33 matches give (33+15)/16 = 3
     * pages, and the stored page is clamped to 0..2. Icons are added only to listing and auction
     * rows on the current page. selected searches the unfiltered rows. Above 240_000 characters,
     * icons, details and selected are stripped; above 250_000, the view is refused.
     */
    private JsonObject snapshot(ServerPlayer p,String ack,String message){ Session s=session(p); checkView(p,s.tab); JsonObject o=new JsonObject(); o.addProperty("version",1); o.addProperty("session",s.id); o.addProperty("revision",policy.state.revision); o.addProperty("serverTime",now()); o.addProperty("staff",p.getScoreboardName()); o.addProperty("tab",s.tab); o.addProperty("target",s.target); o.addProperty("query",s.query); o.addProperty("ack",ack); o.addProperty("message",message); o.addProperty("paused",policy.state.paused); o.addProperty("pauseReason",policy.state.pauseReason); o.addProperty("pendingRestart",policy.state.pendingRestart); o.addProperty("unhealthy",unhealthy); JsonObject perm=new JsonObject(); perm.addProperty("serverShop",ServerShopService.admin(p)); perm.addProperty("moderate",can(p,GtsPermissions.ADMIN_MODERATE)); perm.addProperty("settings",can(p,GtsPermissions.ADMIN_SETTINGS)); perm.addProperty("audit",can(p,GtsPermissions.ADMIN_AUDIT)); perm.addProperty("finance",can(p,GtsPermissions.ADMIN_FINANCE)); perm.addProperty("recovery",can(p,GtsPermissions.ADMIN_RECOVERY)); perm.addProperty("connections",can(p,GtsPermissions.ADMIN_CONNECTIONS)); o.add("permissions",perm); JsonObject st=new JsonObject(); st.addProperty("listings",GtsServices.repository().size()); st.addProperty("openAuctions",GtsServices.commerce().adminAuctions().asList().stream().filter(e->str(e.getAsJsonObject(),"phase").equals("OPEN")).count()); st.addProperty("shops",GtsServices.commerce().adminShops().size()); st.addProperty("bank",can(p,GtsPermissions.ADMIN_FINANCE)?GtsServices.bank().totalBalance():-1); st.addProperty("reviews",GtsServices.commerce().recovery().size()+GtsServices.crossServer().reviews().size()+GtsServices.bank().pendingWithdrawalCount()+policy.state.adjustments.size()); st.addProperty("online",server.getPlayerList().getPlayerCount()); st.addProperty("economy",GtsConfigManager.config().economyMode); st.addProperty("storage",GtsConfigManager.config().storageType); st.addProperty("healthy",GtsServices.commerce().healthyState()); o.add("stats",st); o.add("samples",GSON.toJsonTree(samples)); List<JsonObject> rows=rows(p,s); String q=s.query.toLowerCase(Locale.ROOT); List<JsonObject> filtered=rows.stream().filter(r->q.isBlank()||r.toString().toLowerCase(Locale.ROOT).contains(q)).toList(); int pages=Math.max(1,(filtered.size()+15)/16); s.page=Math.clamp(s.page,0,pages-1); o.addProperty("page",s.page); o.addProperty("pages",pages); o.addProperty("total",filtered.size()); JsonArray page=new JsonArray(); for(int i=s.page*16;i<Math.min(filtered.size(),s.page*16+16);i++){JsonObject r=filtered.get(i); if(s.tab.equals("listings")||s.tab.equals("auctions")) GtsServices.repository().localById(str(r,"id")).ifPresent(l->r.add("icon",ItemStackJson.encode(server,l.stack()))); page.add(r);} o.add("rows",page); if(!s.target.isBlank()) rows.stream().filter(r->str(r,"id").equals(s.target)).findFirst().ifPresent(r->o.add("selected",r)); if(s.tab.equals("settings")||s.tab.equals("webhooks")){ String f=s.target; o.add("documents",GSON.toJsonTree(files.documents().stream().filter(d->s.tab.equals("webhooks")==d.endsWith(".json")).filter(d->can(p,GtsPermissions.ADMIN_CONNECTIONS)||!d.equals("cross-server.yml")).toList())); if(!f.isBlank()&&files.documents().contains(f)){o.addProperty("document",f); o.addProperty("documentHash",AdminFiles.hash(files.read(f))); if(f.endsWith(".json")) o.addProperty("documentText",files.redactedJson(f));} } if(s.tab.equals("network")){ o.addProperty("network",GtsServices.crossServer().status()); o.addProperty("keyPolicy","Federation passkeys are console-only. They are never sent to clients."); } if(s.prepared!=null) o.add("confirmation",confirmation(s.prepared)); if(o.toString().length()>240_000){ for(JsonElement e:page){e.getAsJsonObject().remove("icon");e.getAsJsonObject().remove("details");} o.remove("selected"); } if(o.toString().length()>250_000) throw new IllegalArgumentException("This document exceeds the in-game editor payload limit. Edit it while the server is stopped."); return o; }
    /**
     * Builds every row of the tab, unfiltered. After the switch, actions are cut down to those the
     * player may run, and resolutions are removed without recovery permission.
     */
    private List<JsonObject> rows(ServerPlayer p,Session s){ ArrayList<JsonObject> out=new ArrayList<>(); switch(s.tab){
        // Shows the first eight entries of audit.recent(), and only to staff with audit
        // permission.
        case "overview" -> { if(can(p,GtsPermissions.ADMIN_AUDIT)) for(JsonObject a:audit.recent().stream().limit(8).toList())out.add(auditRow(a)); }
        case "listings" -> { for(TradeListing l:GtsServices.repository().localListings()) out.add(listing(l,false)); }
        // Each row carries the full auction record as details. hold, release and return still pass
        // through localModeratable at prepare.
        case "auctions" -> { for(JsonElement e:GtsServices.commerce().adminAuctions()){JsonObject a=e.getAsJsonObject(); JsonObject r=row(str(a,"id"),str(a,"title"),str(a,"seller"),str(a,"phase"),str(a,"highest")); r.add("details",a); r.add("actions",array("hold","release","return")); out.add(r);} }
        // Row id is the owner UUID. Status is HIDDEN when moderated, otherwise PUBLISHED or DRAFT.
        // logo keeps the full record, while details drops pixels and colors.
        case "shops" -> { for(JsonElement e:GtsServices.commerce().adminShops()){JsonObject a=e.getAsJsonObject(); JsonObject r=row(str(a,"owner"),str(a,"name"),str(a,"ownerName"),a.get("moderated").getAsBoolean()?"HIDDEN":a.get("published").getAsBoolean()?"PUBLISHED":"DRAFT",str(a,"description")); r.add("logo",a); r.add("details",a.deepCopy()); r.getAsJsonObject("details").remove("pixels"); r.getAsJsonObject("details").remove("colors"); r.add("actions",array(a.get("moderated").getAsBoolean()?"shop_restore":"shop_hide")); out.add(r);} }
        // Names are merged from online players, listing sellers, shop owners, restricted players,
        // the selected target when it parses as a UUID, and listing-limit entries. putIfAbsent
        // keeps the first source that supplied a name, and LinkedHashMap keeps that order. The
        // bank balance is shown only with finance permission.
        case "players" -> { LinkedHashMap<String,String> names=new LinkedHashMap<>(); server.getPlayerList().getPlayers().forEach(player->names.put(player.getUUID().toString(),player.getScoreboardName())); GtsServices.repository().localListings().forEach(l->names.putIfAbsent(l.sellerId().toString(),l.sellerName())); for(JsonElement e:GtsServices.commerce().adminShops()){JsonObject a=e.getAsJsonObject(); names.putIfAbsent(str(a,"owner"),str(a,"ownerName"));} policy.state.players.forEach((id,h)->names.putIfAbsent(id,h.name)); if(!s.target.isBlank()){try{UUID.fromString(s.target);names.putIfAbsent(s.target,playerName(s.target));}catch(Exception ignored){}} GtsServices.listingLimits().players().forEach((id,e)->names.putIfAbsent(id.toString(),e.name())); names.forEach((id,name)->{AdminPolicy.Hold h=policy.state.players.get(id);boolean active=AdminPolicy.active(h,now());JsonObject r=row(id,name,id,active?"RESTRICTED":"AVAILABLE",Long.toString(GtsServices.repository().localListings().stream().filter(l->l.sellerId().toString().equals(id)).count())+" listings");JsonObject d=new JsonObject();d.addProperty("UUID",id);d.addProperty("Scopes",active?String.join(", ",h.scopes):"None");d.addProperty("Reason",active?h.reason:"");d.addProperty("Until",active?h.until:0);d.addProperty("Active listings",GtsServices.repository().activeListings(UUID.fromString(id)));d.addProperty("Listing limit",GtsServices.repository().listingLimit(UUID.fromString(id)));if(can(p,GtsPermissions.ADMIN_FINANCE)) d.addProperty("GTS Bank",GtsServices.bank().balance(UUID.fromString(id)));r.add("details",d);r.add("actions",array(active?"unrestrict":"restrict"));out.add(r);}); }
        // Status marks Pixelmon-native accounts; every account offers bank_adjust.
        case "bank" -> { for(JsonElement e:GtsServices.bank().adminAccounts()){JsonObject a=e.getAsJsonObject(); JsonObject r=row(str(a,"id"),str(a,"name"),str(a,"id"),a.get("native").getAsBoolean()?"PIXELMON GUARDED":"BANK",str(a,"balance")); r.add("details",a); r.add("actions",array("bank_adjust")); out.add(r);} }
        // Rows appear only once a .yml document is selected. cross-server.yml additionally needs
        // connection permission. The shown metric hides secret values, and two key groups are
        // flagged locked.
        case "settings" -> { if(!s.target.isBlank()&&s.target.endsWith(".yml")){ if(s.target.equals("cross-server.yml")) require(p,GtsPermissions.ADMIN_CONNECTIONS); for(AdminFiles.Field f:files.fields(s.target)){JsonObject r=row(f.key(),f.key(),f.type(),f.restart()?"RESTART":"LIVE",f.secret()?(f.configured()?"Configured / hidden":"Not configured"):f.value()); r.addProperty("type",f.type()); r.addProperty("value",f.value()); r.addProperty("secret",f.secret()); r.addProperty("locked",s.target.equals("cross-server.yml")&&f.key().equals("cross-server-gts")||s.target.equals("server-shop.yml")&&f.key().startsWith("currency-migration.")); r.addProperty("restart",f.restart()); out.add(r);} } }
        // The title drops the nine-character "webhooks/" prefix, and the metric is the first eight
        // characters of the content hash.
        case "webhooks" -> { for(String d:files.documents()) if(d.endsWith(".json")) out.add(row(d,d.substring(9),"Webhook / sprite document","JSON",AdminFiles.hash(files.read(d)).substring(0,8))); }
        // Auctions appear when their phase is CREATING, DELIVERING or SETTLING, or when an intent
        // is recorded; the resolutions offered depend on intent and phase. Network reviews offer
        // escrow choices when the operation starts with "escrow/". A withdrawal's id is the text
        // before " | ". Recorded adjustments offer bank_retry.
        case "recovery" -> { for(JsonElement e:GtsServices.commerce().adminAuctions()){JsonObject a=e.getAsJsonObject(); String phase=str(a,"phase"), intent=str(a,"intent"); if(!Set.of("CREATING","DELIVERING","SETTLING").contains(phase) && intent.isBlank()) continue; JsonObject r=row(str(a,"id"),str(a,"title"),str(a,"seller"),phase+(intent.isBlank()?"":" / "+intent),"AUCTION"); r.add("details",a); JsonArray res=new JsonArray(); if(intent.equals("DEBIT_INTENT")){res.add("debit-applied"); res.add("debit-not-applied");} if(phase.equals("DELIVERING")){res.add("delivery-confirmed"); res.add("retry-delivery");} if(phase.equals("CREATING")){res.add("source-removed"); res.add("source-present");} r.add("resolutions",res); r.addProperty("recoveryKind","auction_recover"); out.add(r);} for(CrossJournal.Entry e:GtsServices.crossServer().reviews()){JsonObject r=row(e.operation(),e.operation(),e.playerId().toString(),e.stage().name(),"NETWORK"); JsonObject d=new JsonObject(); d.addProperty("Stage",e.stage().name()); d.addProperty("Note",e.note()); d.addProperty("Player",e.playerId().toString()); d.addProperty("Listing",e.listingId()); r.add("details",d); r.add("resolutions",e.operation().startsWith("escrow/")?array("escrow-confirmed","escrow-abort"):array("debit-confirmed","not-debited","delivery-confirmed","retry-delivery")); r.addProperty("recoveryKind","cross_recover"); out.add(r);} for(String w:GtsServices.bank().withdrawalReviews()){String id=w.split(" \\| ")[0]; JsonObject r=row(id,id,w,"WITHDRAWAL","BANK"); r.addProperty("recoveryKind","withdrawal_review"); r.add("resolutions",array("withdrawal-confirmed")); out.add(r);} policy.state.adjustments.forEach((id,d)->{JsonObject r=row(id,"Recorded bank adjustment",str(d,"player"),"HELD",str(d,"amount")); r.add("details",d); r.add("actions",array("bank_retry")); out.add(r);}); }
        case "audit" -> { for(JsonObject a:audit.recent()) out.add(auditRow(a)); }
        case "network" -> { for(CrossJournal.Entry e:GtsServices.crossServer().reviews()) out.add(row(e.operation(),e.operation(),e.playerId().toString(),e.stage().name(),e.note())); }
        // Three fixed rows whose action names match the maintenance operations mapped in
        // permission.
        case "maintenance" -> { for(String a:List.of("save","reload","backup")){JsonObject r=row(a,a.equals("save")?"Save all local stores":a.equals("reload")?"Reload live configuration":"Create local file snapshot","Maintenance","AVAILABLE",""); r.add("actions",array(a)); out.add(r);} }
        default -> {}
    } for(JsonObject r:out){if(r.has("actions")){JsonArray a=new JsonArray(); for(JsonElement e:r.getAsJsonArray("actions"))if(can(p,permission(e.getAsString())))a.add(e);r.add("actions",a);} if(r.has("resolutions")&&!can(p,GtsPermissions.ADMIN_RECOVERY))r.remove("resolutions");} return out; }
    /**
     * Status precedence is HELD, then EXPIRED, then AUCTION, then ACTIVE. Export rows add the item
     * icon and Pokemon NBT. Normal rows get hold or release plus return, but only for listings in
     * local custody.
     */
    private JsonObject listing(TradeListing l,boolean export){ JsonObject r=row(l.id(),l.title(),l.sellerName()+" / "+l.type(),policy.held(l.id())?"HELD":l.expired()?"EXPIRED":CommerceService.auction(l)?"AUCTION":"ACTIVE",Double.toString(GtsServices.commerce().displayPrice(l))); JsonObject d=new JsonObject(); d.addProperty("ID",l.id()); d.addProperty("Seller UUID",l.sellerId().toString()); d.addProperty("Type",l.type().name()); d.addProperty("Price",GtsServices.commerce().displayPrice(l)); d.addProperty("Expires",l.expiresAtEpochSeconds()); d.addProperty("Details",l.details()); d.addProperty("Custody",GtsServices.crossServer().manages(l.id())?"Federated escrow":l.credit()?"StellarCrates escrow":"Local"); AdminPolicy.Hold h=policy.state.listings.get(l.id()); if(h!=null)d.addProperty("Hold reason",h.reason); r.add("details",d); if(export){r.add("icon",ItemStackJson.encode(server,l.stack())); r.addProperty("pokemonNbt",l.pokemon()?NbtStorageCodec.encode(l.pokemonTag()):"");} else if(!GtsServices.crossServer().manages(l.id())&&!l.credit()){r.add("actions",array(policy.held(l.id())?"release":"hold","return"));} return r; }
    /**
     * The id joins operation and result, so the INTENT and COMPLETE rows of one operation get
     * distinct ids.
     */
    private JsonObject auditRow(JsonObject a){JsonObject r=row(str(a,"operation")+str(a,"result"),str(a,"action"),str(a,"name")+" / "+str(a,"time"),str(a,"result"),str(a,"target")); r.add("details",a); return r;}
    private static JsonObject row(String id,String title,String subtitle,String status,String metric){JsonObject r=new JsonObject(); r.addProperty("id",id); r.addProperty("title",title); r.addProperty("subtitle",subtitle); r.addProperty("status",status); r.addProperty("metric",metric); return r;}
    private static JsonArray array(String...values){JsonArray a=new JsonArray(); for(String v:values) a.add(v); return a;}
    /**
     * A missing key or JSON null gives an empty string, which callers treat as absent.
     */
    private static String str(JsonObject o,String k){return o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsString():"";}
    /**
     * Any failure (missing key, null or non-numeric value) returns the default instead of
     * throwing.
     */
    private static int integer(JsonObject o,String k,int d){try{return o.get(k).getAsInt();}catch(Exception e){return d;}}
    /**
     * Same fallback as integer, for long values such as restriction seconds.
     */
    private static long number(JsonObject o,String k,long d){try{return o.get(k).getAsLong();}catch(Exception e){return d;}}
}

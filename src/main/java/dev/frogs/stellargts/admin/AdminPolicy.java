/*
 * Persists staff moderation state in admin/state.json: a global trading pause, listing and player
 * holds, and recorded bank adjustments. The constructor loads and validates the file, and any
 * problem throws instead of falling back to an empty policy. held() and block() report whether a
 * listing or a player action is currently blocked, and commit() bumps the revision and rewrites
 * the file.
 */
package dev.frogs.stellargts.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AdminPolicy {
    /**
     * A hold with until 0 never expires; any other value is compared against the current time in
     * epoch seconds.
     */
    public static final class Hold { public String reason="";public String actor="";public String name="";public long until;public Set<String>scopes=new HashSet<>(); }
    public static final class State { public int schema=1;public long revision;public boolean paused;public boolean pendingRestart;public String pauseReason="";public Map<String,Hold>listings=new LinkedHashMap<>();public Map<String,Hold>players=new LinkedHashMap<>();public Map<String,JsonObject>adjustments=new LinkedHashMap<>(); }
    private static final Gson GSON=new GsonBuilder().setPrettyPrinting().create();
    private final Path file;public State state;
    /**
     * Each bank intent must name a player UUID and have non-zero cents between -9,000,000,000,000
     * and 9,000,000,000,000. Every failure, including a JSON or UUID parse error, is rethrown as
     * one IllegalStateException.
     */
    public AdminPolicy(Path root){file=root.resolve("admin/state.json");try{state=Files.exists(file)?GSON.fromJson(java.nio.file.Files.readString(file),State.class):new State();if(state==null||state.schema!=1||state.revision<0||state.players==null||state.listings==null||state.adjustments==null)throw new IllegalStateException("Invalid admin policy");for(Hold h:state.players.values())validateHold(h);for(Hold h:state.listings.values())validateHold(h);for(JsonObject a:state.adjustments.values()){if(a==null||!a.has("player")||!a.has("cents")||!a.has("economy")||!a.has("native"))throw new IllegalStateException("Incomplete bank intent");UUID.fromString(a.get("player").getAsString());long c=a.get("cents").getAsLong();if(c==0||c<-9_000_000_000_000L||c>9_000_000_000_000L)throw new IllegalStateException("Invalid bank intent");}}catch(Exception e){throw new IllegalStateException("Cannot load admin holds; refusing an empty moderation policy",e);}}
    private static void validateHold(Hold h){if(h==null||h.scopes==null||h.until<0||h.scopes.stream().anyMatch(s->!Set.of("sell","buy","bid","shop","withdraw","all").contains(s)))throw new IllegalStateException("Invalid moderation hold");}
    public static boolean active(Hold h,long now){return h!=null&&(h.until==0||h.until>now);}
    public boolean held(String listing){return active(state.listings.get(listing),System.currentTimeMillis()/1000L);}
    /**
     * Checks run in order: a recorded bank adjustment blocks withdraw, then the global pause
     * blocks sell, buy and bid, then the player's active hold applies. A hold scoped to all blocks
     * every scope, and an empty string means allowed.
     */
    public String block(UUID player,String scope){if(scope.equals("withdraw")&&state.adjustments.values().stream().anyMatch(a->a.has("player")&&a.get("player").getAsString().equals(player.toString())))return"A recorded bank adjustment needs staff reconciliation before withdrawal.";if(state.paused&&Set.of("sell","buy","bid").contains(scope))return"Trading is paused by staff. Claims and bank withdrawals remain available.";Hold hold=state.players.get(player.toString());return active(hold,System.currentTimeMillis()/1000L)&&(hold.scopes.contains(scope)||hold.scopes.contains("all"))?"This GTS action is restricted by staff.":"";}
    /**
     * Revision is increased before writing, so the saved file already carries the new number.
     */
    public void commit(){state.revision++;AdminFiles.atomic(file,GSON.toJson(state));}
    /**
     * Writes to disk only when the restart flag was set.
     */
    public void reloadCompleted(){if(state.pendingRestart){state.pendingRestart=false;commit();}}
}

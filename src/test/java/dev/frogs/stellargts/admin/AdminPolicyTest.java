/*
 * Checks that staff restrictions saved by AdminPolicy survive a reload and decide what block
 * returns: an empty string when the action may go ahead, a message when it may not. A player hold
 * blocks only its listed scopes, and only until it lapses; a recorded bank adjustment blocks
 * withdrawal; the pause flag blocks trading but not shop. commit has to run before the second
 * AdminPolicy is built on the same directory, because that instance reads admin/state.json from
 * disk.
 */
package dev.frogs.stellargts.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminPolicyTest {
    @TempDir Path dir;

    @Test void holdsPauseAndBankIntentsBlockTheirScopesAfterReload() throws Exception {
        UUID held = UUID.randomUUID(), banked = UUID.randomUUID(), free = UUID.randomUUID(), expired = UUID.randomUUID();
        AdminPolicy policy = new AdminPolicy(dir);
        AdminPolicy.Hold hold = new AdminPolicy.Hold(); hold.scopes = Set.of("bid");
        // An until of 1 makes this "all" hold already lapsed, which is why expired may still sell
        // below.
        AdminPolicy.Hold old = new AdminPolicy.Hold(); old.scopes = Set.of("all"); old.until = 1;
        policy.state.players.put(held.toString(), hold);
        policy.state.players.put(expired.toString(), old);
        JsonObject intent = new JsonObject();
        intent.addProperty("player", banked.toString()); intent.addProperty("cents", -5); intent.addProperty("economy", "pixelmon"); intent.addProperty("native", true);
        policy.state.adjustments.put("a1", intent);
        policy.commit();
        policy = new AdminPolicy(dir);
        assertEquals("This GTS action is restricted by staff.", policy.block(held, "bid"));
        assertEquals("", policy.block(held, "sell"));
        assertEquals("", policy.block(expired, "sell"));
        assertEquals("A recorded bank adjustment needs staff reconciliation before withdrawal.", policy.block(banked, "withdraw"));
        assertEquals("", policy.block(free, "withdraw"));
        // The pause is set in memory only, with no commit, and block reads it at once.
        policy.state.paused = true;
        assertEquals("Trading is paused by staff. Claims and bank withdrawals remain available.", policy.block(free, "buy"));
        assertEquals("", policy.block(free, "shop"));
        // Swapping the saved scope "bid" for the unknown "fly" makes the next load throw
        // IllegalStateException instead of accepting the file.
        Files.writeString(dir.resolve("admin/state.json"), Files.readString(dir.resolve("admin/state.json")).replace("\"bid\"", "\"fly\""));
        assertThrows(IllegalStateException.class, () -> new AdminPolicy(dir));
    }
}

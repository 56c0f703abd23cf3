package dev.frogs.stellargts.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellargts.GtsHost;

import org.junit.jupiter.api.Test;

/** The chest admin hub opened with /gts admin and searched through the text prompt. */
class AdminHubJobsTest {
    @Test void staffSearchesTheHubThroughTheTextPrompt() throws Exception {
        try (GtsHost h = new GtsHost()) {
            h.run("op alice", "give bob minecraft:diamond 1", "bob /gts sell 100", "give carol minecraft:emerald 1", "carol /gts sell 50");
            String all = h.run("alice /gts admin", "click alice 1");
            assertTrue(all.contains("[menu alice] StellarGTS / Admin Hub") && all.contains("\"Emerald\" [carol / ITEM | ACTIVE"), all);
            // Closing the prompt cancels: the hub comes back as it was.
            assertTrue(h.run("click alice 47", "close alice").contains("\"Emerald\" [carol"));
            String found = h.run("click alice 47", "type alice diamond");
            assertTrue(found.contains("[menu alice] Search or player UUID"), found);
            String hub = found.substring(found.lastIndexOf("[menu alice] StellarGTS / Admin Hub"));
            assertTrue(hub.contains("\"Diamond\" [bob / ITEM | ACTIVE") && !hub.contains("Emerald"), hub);
        }
    }
}

/*
 * Uses a host of its own, closed by try-with-resources, and lowers the shop edit cooldown to 500
 * ms so that edits 510 ms apart are accepted. jo and kai each list an item first, so a visit to
 * jo's shop can show jo's apple and must leave out kai's egg.
 */
package dev.frogs.stellargts.commerce;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellargts.GtsHost;

import org.junit.jupiter.api.Test;

/** A player shop's page in the chest: its owner renames, describes and unpublishes it; a visitor browses its listings. */
class ShopPageJobsTest {
    @Test void ownerEditsTheShopPageAndAVisitorBrowsesItsListings() throws Exception {
        try (GtsHost h = new GtsHost()) {
            h.edit("commerce.yml", "edit-cooldown-ms: 2000", "edit-cooldown-ms: 500");
            h.run("/gts reload", "give jo minecraft:apple 3", "jo /gts sell 10", "give kai minecraft:egg 1", "kai /gts sell 5");
            // On the owner's page, slots 29, 30 and 33 rename the shop, set its description and
            // unpublish it.
            assertTrue(h.run("jo /gts shop", "click jo 29", "type jo Fern Stall").contains("[jo] StellarGTS >> Shop saved: Fern Stall"));
            Thread.sleep(510); // shops.edit-cooldown-ms
            h.run("click jo 30", "type jo Fresh apples daily");
            // The visitor opens jo's shop by UUID, and slot 31 lists its listings.
            String visit = h.run("kai /gts shop visit " + h.host.player("jo").getUUID(), "click kai 31");
            assertTrue(visit.contains("\"Fern Stall\" [Owner: jo | Fresh apples daily]") && visit.contains("\"Apple\" [Seller: jo") && !visit.contains("\"Egg\""), visit);
            Thread.sleep(510);
            h.run("click jo 33");
            // Unpublishing saves published as false and drops the shop from the directory.
            assertTrue(h.read("commerce.json").contains("\"published\": false") && !h.run("kai /gts shops").contains("Fern Stall"));
        }
    }
}

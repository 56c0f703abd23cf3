/*
 * Checks the cross-server building blocks without any network. CrossCrypto envelopes open only
 * with the passkey and listing id they were sealed with. CrossJournal keeps entries in a file and
 * refuses a malformed one. CrossAsset round-trips through JSON and is checked against a
 * CrossLedger.Offer.
 */
package dev.frogs.stellargts.crossserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrossServerRulesTest {
    @TempDir Path dir;

    @Test void envelopeOpensOnlyWithItsPasskeyAndListingId() {
        String key = CrossCrypto.newPasskey(), other = CrossCrypto.newPasskey();
        String envelope = CrossCrypto.seal(key, "xg-a", "{\"asset\":1}");
        assertEquals("{\"asset\":1}", CrossCrypto.open(key, "xg-a", envelope, 4096));
        // Opening with a different passkey or a different listing id throws
        // IllegalArgumentException instead of returning text.
        assertThrows(IllegalArgumentException.class, () -> CrossCrypto.open(other, "xg-a", envelope, 4096));
        assertThrows(IllegalArgumentException.class, () -> CrossCrypto.open(key, "xg-b", envelope, 4096));
        // realm accepts only strings in the form newPasskey produces.
        assertThrows(IllegalArgumentException.class, () -> CrossCrypto.realm("not-a-key"));
    }

    @Test void journalEntrySurvivesReloadAndBadFileIsRefused() throws Exception {
        Path file = dir.resolve("cross-server/journal.json");
        CrossJournal.Entry entry = new CrossJournal.Entry("escrow/7", "xg-1", UUID.randomUUID().toString(), "7", "{}", CrossJournal.Stage.ESCROW_INTENT, "pending");
        new CrossJournal(file).put(entry);
        // A put with the same operation key "escrow/7" replaces the entry, so the reload holds one
        // entry, at stage OWNED.
        new CrossJournal(file).put(entry.at(CrossJournal.Stage.OWNED, "owned"));
        CrossJournal reloaded = new CrossJournal(file);
        assertEquals(entry.at(CrossJournal.Stage.OWNED, "owned"), reloaded.get("escrow/7"));
        assertEquals(1, reloaded.entries().size());
        // An entry with only an operation field is refused when the journal loads.
        Files.writeString(file, "{\"schema\":1,\"entries\":[{\"operation\":\"x\"}]}");
        assertThrows(IllegalStateException.class, () -> new CrossJournal(file));
    }

    @Test void assetRoundTripsAndMustMatchItsLedgerRow() {
        String seller = UUID.randomUUID().toString();
        CrossAsset asset = new CrossAsset(1, CrossAsset.id("origin", "12"), "origin", "Survival One", "12", seller, "alice", "ITEM", "Diamond",
                "Summary=3x Diamond", 12_550, 100, 200, JsonParser.parseString("{\"id\":\"minecraft:diamond\",\"count\":3}"), "");
        assertEquals(asset, CrossAsset.parse(asset.json(), 4096));
        // The empty last constructor argument comes back as an empty assetKey.
        assertEquals("", asset.assetKey());
        // The offer matches the asset's id, origin, seller, 12_550 price and 200, so verify
        // passes; with the price changed to 1 it throws IllegalStateException.
        asset.verify(new CrossLedger.Offer(asset.id(), "origin", "12", seller, "alice", 12_550, 12_550, 200, "", "RESERVED", null, null, null, null, "", "", false));
        assertThrows(IllegalStateException.class, () -> asset.verify(new CrossLedger.Offer(asset.id(), "origin", "12", seller, "alice", 1, 1, 200, "", "RESERVED", null, null, null, null, "", "", false)));
        // The asset id was built from origin and "12", so JSON that says "13" no longer matches it
        // and parse rejects it.
        assertThrows(IllegalArgumentException.class, () -> CrossAsset.parse(asset.json().replace("\"12\"", "\"13\""), 4096));
    }
}

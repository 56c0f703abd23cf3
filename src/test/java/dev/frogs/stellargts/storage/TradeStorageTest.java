/*
 * Saves an item listing and a Pokémon listing with TradeStorage, once with json and once with
 * sqlite, closes the store and loads them through a new one. The listings come back in order with
 * name, count, price, expiry and Pokémon tag intact. A truncated listings.json must be refused on
 * load.
 */
package dev.frogs.stellargts.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.servershop.ServerShopStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TradeStorageTest {
    @TempDir Path dir;

    @ParameterizedTest @ValueSource(strings = {"json", "sqlite"})
    void listingsLoadBackAndTheShopSeesThem(String type) throws Exception {
        MinecraftServer server = new MinecraftServer(dir);
        GtsServerConfig c = new GtsServerConfig();
        c.storageType = type;
        ItemStack stack = new ItemStack(Items.DIAMOND, 3);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Shiny"));
        CompoundTag tag = new CompoundTag();
        tag.putString("Species", "pikachu");
        TradeListing item = TradeListing.item("a1", UUID.randomUUID(), "alice", stack, 12.5, 60);
        TradeListing mon = TradeListing.pokemon("p1", UUID.randomUUID(), "bob", new ItemStack(Items.PAPER), "Pikachu", "Level=12", tag, 40, 60);
        // Under sqlite the third argument separates stores: a store opened with "two" on the same
        // folder loads nothing.
        TradeStorage storage = new TradeStorage(dir, c, "one");
        storage.save(server, List.of(item, mon));
        storage.close();
        // The second store is a new instance, so whatever it returns came from storage.
        TradeStorage reopened = new TradeStorage(dir, c, "one");
        List<TradeListing> back = reopened.load(server);
        reopened.close();
        assertEquals(2, back.size());
        assertEquals("Shiny", back.get(0).stack().getHoverName().getString());
        assertEquals(3, back.get(0).stack().getCount());
        assertEquals(12.5, back.get(0).price());
        assertEquals(item.expiresAtEpochSeconds(), back.get(0).expiresAtEpochSeconds());
        assertEquals("pikachu", back.get(1).pokemonTag().getString("Species"));
        if (type.equals("sqlite")) assertTrue(new TradeStorage(dir, c, "two").load(server).isEmpty());
        // A ServerShopStore over the same folder and config reports listings, and
        // try-with-resources closes it.
        try (ServerShopStore shop = new ServerShopStore(dir, c)) { assertTrue(shop.hasListings()); }
    }

    @Test void unreadableFileIsRefused() throws Exception {
        Files.writeString(dir.resolve("listings.json"), "{\"truncated\":");
        TradeStorage storage = new TradeStorage(dir, new GtsServerConfig(), "one");
        // The half-written file makes load throw IllegalStateException instead of returning an
        // empty list.
        assertThrows(IllegalStateException.class, () -> storage.load(new MinecraftServer(dir)));
    }
}

// Stand-in for the StellarAura API reached by reflection: not part of the mod.
package dev.frogs.stellaraura.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/** Prize auras kept in memory; a grant puts a token item into the player's inventory. */
public final class StellarAuraApi {
    public record AuraDefinition(String id, String displayName) {}
    public record GrantResult(boolean success, String message) {}

    private static final List<AuraDefinition> AURAS = new ArrayList<>();

    private StellarAuraApi() {}

    /** Stub-only: defines a prize aura (the console host's {@code aura <id> <display name>}). */
    public static synchronized void define(String id, String displayName) {
        AURAS.removeIf(a -> a.id().equals(id));
        AURAS.add(new AuraDefinition(id, displayName));
    }

    public static synchronized List<AuraDefinition> getPrizeAuraDefinitions() { return List.copyOf(AURAS); }

    public static GrantResult grantRemoverToken(ServerPlayer player, int quantity, String source) {
        return give(player, "@remover", "Aura remover token", quantity);
    }

    public static synchronized GrantResult grantAuraToken(ServerPlayer player, String auraId, int quantity, String source) {
        for (AuraDefinition a : AURAS) if (a.id().equals(auraId)) return give(player, auraId, a.displayName() + " token", quantity);
        return new GrantResult(false, "Unknown aura " + auraId);
    }

    private static GrantResult give(ServerPlayer player, String id, String name, int quantity) {
        if (quantity < 1) return new GrantResult(false, "Quantity must be positive");
        CompoundTag tag = new CompoundTag();
        tag.putString("stellar_aura_token", id);
        ItemStack token = new ItemStack(Items.NETHER_STAR, quantity);
        token.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        token.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        if (player.getInventory().getFreeSlot() < 0 || !player.getInventory().add(token)) return new GrantResult(false, "Inventory is full");
        return new GrantResult(true, "Granted " + quantity + "x " + name);
    }
}

// Stand-in for the StellarAura API reached by reflection: not part of the mod.
package dev.frogs.stellaraura.api;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/** The console host defines no prize auras; a remover grant puts a token item into the player's inventory. */
public final class StellarAuraApi {
    public record GrantResult(boolean success, String message) {}

    private StellarAuraApi() {}

    public static List<Object> getPrizeAuraDefinitions() { return List.of(); }

    public static GrantResult grantRemoverToken(ServerPlayer player, int quantity, String source) {
        return give(player, "@remover", "Aura remover token", quantity);
    }

    public static GrantResult grantAuraToken(ServerPlayer player, String auraId, int quantity, String source) {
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

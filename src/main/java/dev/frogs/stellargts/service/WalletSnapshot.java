package dev.frogs.stellargts.service;

import com.google.gson.JsonObject;

import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;

import java.util.OptionalDouble;

import net.minecraft.server.level.ServerPlayer;

/**
 * The player's live economy wallet at one moment, shown beside the GTS bank. Building one never
 * throws; a wallet the provider cannot read shows as unavailable.
 */
public record WalletSnapshot(String label, String formatted) {
    public static WalletSnapshot of(ServerPlayer player) {
        GtsServerConfig c = GtsConfigManager.config();
        String label = switch (c.economyMode) {
            case "pixelmon" -> "Pixelmon Bank";
            case "experience" -> "Experience";
            case "scoreboard" -> "Wallet (" + c.scoreboardObjective + ")";
            default -> "Wallet";
        };
        try {
            OptionalDouble value = GtsServices.economy().balance(player);
            return new WalletSnapshot(label, value.isPresent() ? GtsServices.economy().format(value.getAsDouble()) : "Unavailable");
        } catch (RuntimeException e) {
            return new WalletSnapshot(label, "Unavailable");
        }
    }

    /** The keys the server shop and commerce snapshots read. */
    public void write(JsonObject out) {
        out.addProperty("walletLabel", label);
        out.addProperty("walletFormatted", formatted);
    }
}

/*
 * Builds a fresh server and player for op levels 0, 2 and 4 and checks which GTS permission nodes
 * each level grants: SELL at every level, ADMIN and SERVER_SHOP_ADMIN from level 2, and
 * ADMIN_FINANCE and SERVER_SHOP_COMMANDS only at 4.
 */
package dev.frogs.stellargts.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import dev.frogs.stellargts.GtsHost;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class GtsPermissionsTest {
    /** The player nodes are open to all; the admin and server-shop nodes follow the op level of the player's server. */
    @Test void nodesGrantByOpLevel() throws Exception {
        try (GtsHost h = new GtsHost()) {
            for (int level : new int[]{0, 2, 4}) {
                // The anonymous server reports the loop's level as its operator level, so an opped
                // profile gets exactly that level.
                MinecraftServer server = new MinecraftServer(h.dir) { @Override public int getOperatorUserPermissionLevel() { return level; } };
                GameProfile profile = new GameProfile(UUID.randomUUID(), "op" + level);
                // At level 0 the profile is not opped at all.
                if (level > 0) server.getPlayerList().op(profile);
                ServerPlayer player = new ServerPlayer(server, profile);
                CommandSourceStack source = player.createCommandSourceStack();
                // All five results are joined into one string so a single assert shows the whole
                // row; at level 2 it expects "true true false false true".
                assertEquals("true " + (level >= 2) + " " + (level >= 4) + " " + (level >= 4) + " " + (level >= 2),
                        GtsPermissions.has(source, GtsPermissions.SELL) + " " + GtsPermissions.has(source, GtsPermissions.ADMIN) + " "
                        + GtsPermissions.has(source, GtsPermissions.ADMIN_FINANCE) + " " + GtsPermissions.has(source, GtsPermissions.SERVER_SHOP_COMMANDS)
                        + " " + GtsPermissions.has(source, GtsPermissions.SERVER_SHOP_ADMIN));
            }
        }
    }
}

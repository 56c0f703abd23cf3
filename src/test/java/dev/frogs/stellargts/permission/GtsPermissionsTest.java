package dev.frogs.stellargts.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import dev.frogs.stellargts.GtsHost;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import org.junit.jupiter.api.Test;

class GtsPermissionsTest {
    /** Each node as the host answers it for a player opped at a server's op level, and for a console-like source at that level. */
    @SuppressWarnings("unchecked")
    @Test void nodesGrantByOpLevelForPlayersAndOtherSourcesAlike() throws Exception {
        try (GtsHost h = new GtsHost()) {
            for (int level : new int[]{0, 2, 4}) {
                MinecraftServer server = new MinecraftServer(h.dir) { @Override public int getOperatorUserPermissionLevel() { return level; } };
                GameProfile profile = new GameProfile(UUID.randomUUID(), "op" + level);
                if (level > 0) server.getPlayerList().op(profile);
                ServerPlayer player = new ServerPlayer(server, profile);
                CommandSourceStack block = new CommandSourceStack(server, level, "block", server, null);
                for (PermissionNode<?> node : GtsPermissions.nodes())
                    assertEquals(PermissionAPI.getPermission(player, node), GtsPermissions.has(block, (PermissionNode<Boolean>) node), node.getNodeName() + " at " + level);
                CommandSourceStack source = player.createCommandSourceStack();
                assertEquals("true " + (level >= 2) + " " + (level >= 4) + " " + (level >= 4) + " " + (level >= 2),
                        GtsPermissions.has(source, GtsPermissions.SELL) + " " + GtsPermissions.has(source, GtsPermissions.ADMIN) + " "
                        + GtsPermissions.has(source, GtsPermissions.ADMIN_FINANCE) + " " + GtsPermissions.has(source, GtsPermissions.SERVER_SHOP_COMMANDS)
                        + " " + GtsPermissions.has(source, GtsPermissions.SERVER_SHOP_ADMIN));
            }
        }
    }
}

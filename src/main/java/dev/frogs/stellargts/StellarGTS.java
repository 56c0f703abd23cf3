/*
 * Bootstraps the mod and connects it to server lifecycle events. The constructor registers network
 * payloads on the mod event bus, and the nested Events class listens for command and permission
 * registration, server start and stop, player login and logout, and server ticks. Starting the
 * server writes default config, starts the shared services and records the tick baselines that the
 * tick handler then uses to schedule periodic work. Several handlers check a service getter for
 * null before using it, since those services are only available once they have been started.
 */
package dev.frogs.stellargts;

import com.mojang.logging.LogUtils;

import dev.frogs.stellargts.command.GtsCommands;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.integration.StellarTcgBridge;
import dev.frogs.stellargts.network.StellarGtsNetwork;
import dev.frogs.stellargts.permission.GtsPermissions;
import dev.frogs.stellargts.servershop.ServerShopCommands;
import dev.frogs.stellargts.service.GtsServices;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

import org.slf4j.Logger;

@Mod(StellarGTS.MODID)
public final class StellarGTS {
    public static final String MODID = "stellar_gts";
    public static final String NAME = "StellarGTS";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Server tick at which autosave last ran, seeded at server start so the first autosave happens
     * one full interval after startup.
     */
    private static long lastAutosaveTick;
    /**
     * Server tick at which expired-listing cleanup last ran, seeded the same way as
     * lastAutosaveTick.
     */
    private static long lastCleanupTick;

    public StellarGTS(IEventBus modEventBus) {
        // Payload handlers must be registered on the mod bus during construction, before any
        // client can connect and send packets.
        modEventBus.addListener(StellarGtsNetwork::registerPayloads);
        LOGGER.info("{} bootstrapped", NAME);
    }

    @EventBusSubscriber(modid = MODID)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void registerCommands(RegisterCommandsEvent event) {
            GtsCommands.register(event.getDispatcher());
            ServerShopCommands.register(event.getDispatcher());
        }

        @SubscribeEvent
        public static void registerPermissions(PermissionGatherEvent.Nodes event) {
            event.addNodes(GtsPermissions.nodes());
        }

        @SubscribeEvent
        public static void serverStarted(ServerStartedEvent event) {
            // Defaults are ensured before services start, so the services read a complete
            // configuration.
            GtsConfigManager.ensureDefaults();
            GtsServices.start(event.getServer());
            // Taking the current tick count as the baseline means autosave and cleanup intervals
            // are measured from server start, not from tick zero.
            lastAutosaveTick = event.getServer().getTickCount();
            lastCleanupTick = event.getServer().getTickCount();
        }

        @SubscribeEvent
        public static void serverStopping(ServerStoppingEvent event) {
            GtsServices.stop();
        }

        @SubscribeEvent
        public static void playerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
            // The login notice is skipped when the bank service has not been created.
            if (event.getEntity() instanceof ServerPlayer player && GtsServices.bank() != null) {
                GtsServices.bank().notifyIfNeeded(player);
            }
        }

        @SubscribeEvent
        public static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
            // Per-player state held by each service is dropped on logout so entries do not pile
            // up; only the clients service is called without a null check.
            GtsServices.clients().forget(event.getEntity().getUUID());
            if (GtsServices.commerce() != null) {
                GtsServices.commerce().forget(event.getEntity().getUUID());
            }
            if (GtsServices.admin() != null) {
                GtsServices.admin().forget(event.getEntity().getUUID());
            }
            if (GtsServices.serverShop() != null) {
                GtsServices.serverShop().forget(event.getEntity().getUUID());
            }
        }

        @SubscribeEvent
        public static void serverTick(ServerTickEvent.Post event) {
            // A null repository means the services are not running, so all periodic work for this
            // tick is skipped.
            if (GtsServices.repository() == null) return;
            long tick = event.getServer().getTickCount();
            // A tick count divisible by 100 runs this every 100 ticks, which is five seconds at 20
            // ticks per second.
            if (tick % 100L == 0L) {
                StellarTcgBridge.tick();
            }
            if (tick % 20L == 0L && GtsServices.serverShop() != null) {
                GtsServices.serverShop().tick();
            }
            if (tick % 100L == 0L && GtsServices.admin() != null) {
                GtsServices.admin().tick();
            }
            if (tick % 20L == 0L && GtsServices.commerce() != null) {
                GtsServices.commerce().tick();
            }
            // Seconds are converted to ticks at 20 per second, for example 300 seconds gives 6000
            // ticks; zero or negative settings clamp to 0, which disables the task below.
            int autosaveTicks = Math.max(0, GtsConfigManager.config().autosaveIntervalSeconds * 20);
            int cleanupTicks = Math.max(0, GtsConfigManager.config().cleanupIntervalSeconds * 20);
            boolean autosave = GtsConfigManager.config().autosaveEnabled && autosaveTicks > 0 && tick - lastAutosaveTick >= autosaveTicks;
            boolean cleanup = GtsConfigManager.config().cleanupExpiredListings && cleanupTicks > 0 && tick - lastCleanupTick >= cleanupTicks;
            // One maintenance call handles whichever tasks are due, and only those tasks reset
            // their baselines; with a 6000-tick interval and a baseline of 500, autosave fires at
            // tick 6500.
            if (autosave || cleanup) {
                GtsServices.repository().maintenance(cleanup, autosave);
                if (autosave) lastAutosaveTick = tick;
                if (cleanup) lastCleanupTick = tick;
            }
        }
    }
}

// Stand-in for the dedicated server's launcher and console (the host's part only): not part of the mod.
package consolehost;

import com.mojang.authlib.GameProfile;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import dev.frogs.stellarcrates.api.StellarCratesApi;
import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.admin.AdminAction;
import dev.frogs.stellargts.commerce.CommerceAction;
import dev.frogs.stellargts.network.ClientHelloPayload;
import dev.frogs.stellargts.network.MarketActionPayload;
import dev.frogs.stellargts.network.TcgMarketQuery;
import dev.frogs.stellargts.servershop.ServerShopAction;
import dev.frogs.stellartcg.api.TCGMarketApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.milkbowl.vault.economy.MemoryEconomy;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

/**
 * Starts the server stand-in with the mod and feeds it console lines (see README): {@code alice /gts sell 100},
 * {@code /gts reload}, {@code op|give|pokemon|money|credits|vault|card|hello|send|click|type|close|leave <name> ...}, {@code tick <n>}, {@code stop}.
 */
public final class ConsoleHost implements AutoCloseable {
    /** The client-to-server payloads a client can send, by the path of their id. */
    private static final Map<String, Class<? extends CustomPacketPayload>> PAYLOADS = Map.of("market_action", MarketActionPayload.class,
            "commerce_action", CommerceAction.class, "server_shop_action", ServerShopAction.class, "admin_action", AdminAction.class,
            "tcg_market_query", TcgMarketQuery.class);
    private final MinecraftServer server;
    private final IEventBus bus = NeoForge.EVENT_BUS;
    private final List<Class<?>> subscribers = new ArrayList<>();
    private boolean stopped;

    public ConsoleHost(Path runDir) {
        FMLPaths.setConfigDir(runDir.resolve("config"));
        server = new MinecraftServer(runDir);
        // FML would list the mod from its jar's metadata, but here it is added by hand under a
        // fixed version when it is absent.
        if (!ModList.get().isLoaded(StellarGTS.MODID)) ModList.get().add(StellarGTS.MODID, "1.0.0");
        IEventBus modBus = BusBuilder.builder().build();
        new StellarGTS(modBus);
        subscribers.addAll(subscribers());
        // Every subscriber class goes onto the game bus, whatever bus or side its annotation
        // names, whereas FML would send mod-bus subscribers to the mod bus and skip client-only
        // ones.
        subscribers.forEach(bus::register);
        PayloadRegistrar.TO_CLIENT.clear();
        PayloadRegistrar.TO_SERVER.clear();
        modBus.post(new RegisterPayloadHandlersEvent());
        bus.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        PermissionAPI.initializePermissionAPI(bus.post(new PermissionGatherEvent.Nodes()).getNodes());
        bus.post(new ServerStartedEvent(server));
        server.runAllTasks();
    }

    /** The mod's {@code @EventBusSubscriber} classes, found in its package on its class path entry as FML finds them. */
    private static List<Class<?>> subscribers() {
        try {
            Path root = Path.of(StellarGTS.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (Stream<Path> files = Files.walk(root)) {
                List<Class<?>> found = new ArrayList<>();
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
                    if (!name.startsWith(StellarGTS.class.getPackageName() + ".")) continue;
                    Class<?> type = Class.forName(name, false, StellarGTS.class.getClassLoader());
                    if (type.isAnnotationPresent(EventBusSubscriber.class)) found.add(type);
                }
                return found;
            }
        } catch (Exception e) { throw new IllegalStateException("Cannot scan the mod's classes", e); }
    }

    public MinecraftServer server() { return server; }

    /** The named player; the first mention logs it in (offline-mode UUID from the name). */
    public ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player != null) return player;
        player = new ServerPlayer(server, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        server.getPlayerList().placeNewPlayer(player);
        bus.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Runs one console line, then the server tasks it queued. */
    public void run(String line) {
        String[] w = line.strip().split("\\s+", 3);
        String rest = w.length > 2 ? w[2] : "";
        try {
            if (w[0].isEmpty() || w[0].startsWith("#")) return;
            // The dedicated server's console takes a command with or without its slash, but here
            // only a line starting with / runs as a command, and any other first word is a host
            // verb or a player name.
            if (w[0].startsWith("/")) server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.strip());
            else if (w[0].equals("stop")) stop();
            else if (w[0].equals("tick")) for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) tick();
            else if (w[0].equals("leave")) leave(w[1]);
            else if (w.length > 1 && w[1].startsWith("/")) server.getCommands().performPrefixedCommand(player(w[0]).createCommandSourceStack(), line.strip().substring(w[0].length()).strip());
            else player(w[1], w[0], rest);
        } catch (Exception e) {
            Console.line("[host] " + line.strip() + ": " + (e.getMessage() == null ? e : e.getMessage()));
        } finally {
            server.runAllTasks();
        }
    }

    private void player(String name, String verb, String rest) throws Exception {
        ServerPlayer p = player(name);
        String[] args = rest.split("\\s+");
        switch (verb) {
            case "op" -> server.getPlayerList().op(p.getGameProfile());
            case "give" -> {
                ResourceLocation id = ResourceLocation.tryParse(args[0]);
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Unknown item " + args[0]);
                // This replaces whatever the main hand holds, unlike /give, which adds the stack
                // to the inventory.
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(id)).copyWithCount(args.length > 1 ? Integer.parseInt(args[1]) : 1));
            }
            case "pokemon" -> StorageProxy.getPartyNow(p).add(PokemonFactory.fromSpec(rest));
            case "money" -> StorageProxy.getPartyNow(p).setBalance(new BigDecimal(args[0]));
            case "credits" -> StellarCratesApi.give(p.getUUID(), args[0], Long.parseLong(args[1]));
            case "vault" -> MemoryEconomy.setBalance(name, Double.parseDouble(args[0]));
            case "card" -> p.setItemInHand(InteractionHand.MAIN_HAND, TCGMarketApi.card(args[0], args[1], args[2], rest.split("\\s+", 4)[3]));
            case "hello" -> {
                // A real client announces only the channels it supports, but here the player is
                // marked as accepting every registered client-bound channel.
                p.connection.channels.addAll(PayloadRegistrar.TO_CLIENT.keySet());
                receive(p, new ClientHelloPayload(2));
            }
            case "send" -> {
                String[] cut = rest.split("\\s+", 2);
                Class<? extends CustomPacketPayload> type = PAYLOADS.get(cut[0]);
                if (type == null) throw new IllegalArgumentException("Unknown payload " + cut[0]);
                receive(p, payload(type, cut.length > 1 ? cut[1] : ""));
            }
            case "click" -> {
                if (p.containerMenu == null) throw new IllegalStateException(name + " has no menu open");
                if (!p.containerMenu.stillValid(p)) return;
                // Only a left-button pickup on the given slot can be sent, whereas a real client
                // can also send right-clicks, shift-clicks and other click types.
                p.containerMenu.clicked(Integer.parseInt(args[0]), 0, ClickType.PICKUP, p);
                if (p.containerMenu != null) p.containerMenu.broadcastChanges();
            }
            case "type" -> {
                if (!(p.containerMenu instanceof AnvilMenu anvil)) throw new IllegalStateException(name + " has no text prompt open");
                if (!anvil.stillValid(p)) return;
                anvil.setItemName(rest);
                anvil.clicked(2, 0, ClickType.PICKUP, p);
                if (p.containerMenu != null) p.containerMenu.broadcastChanges();
            }
            case "close" -> p.closeContainer();
            default -> throw new IllegalArgumentException("Unknown line");
        }
    }

    /**
     * Builds the payload from the words as its record components take them (int, double, boolean, String; {@code ""} for an empty
     * String; missing words are empty), the last String component taking the rest of the line.
     */
    private static CustomPacketPayload payload(Class<? extends CustomPacketPayload> type, String args) throws ReflectiveOperationException {
        RecordComponent[] parts = type.getRecordComponents();
        Class<?>[] types = new Class<?>[parts.length];
        Object[] values = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            types[i] = parts[i].getType();
            boolean last = i == parts.length - 1 && types[i] == String.class;
            String[] cut = last ? new String[] {args} : args.split("\\s+", 2);
            String word = cut[0].equals("\"\"") ? "" : cut[0];
            args = cut.length > 1 ? cut[1] : "";
            values[i] = types[i] == int.class ? (word.isEmpty() ? 0 : Integer.parseInt(word)) : types[i] == double.class ? (word.isEmpty() ? 0 : Double.parseDouble(word))
                    : types[i] == boolean.class ? Boolean.parseBoolean(word) : word;
        }
        return type.getDeclaredConstructor(types).newInstance(values);
    }

    /** As the network does: encodes the payload with its registered codec, decodes it and runs the server-bound handler. */
    private void receive(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.TO_SERVER.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("No server-bound channel " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(server.registryAccess());
        registration.encode(buf, payload);
        // Nothing crosses a connection: the payload makes one round trip through an in-memory
        // buffer before its handler runs.
        registration.handle(player, registration.decode(buf));
    }

    private void tick() {
        server.tickServer(() -> true);
        bus.post(new ServerTickEvent.Post(() -> true, server));
        server.runAllTasks();
    }

    private void leave(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalStateException(name + " is not online");
        bus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
    }

    public boolean stopped() { return stopped; }

    /** Stopping: the stopping event, then every player leaves, as the server does. */
    private void stop() {
        if (stopped) return;
        stopped = true;
        try {
            bus.post(new ServerStoppingEvent(server));
            for (ServerPlayer player : server.getPlayerList().getPlayers()) leave(player.getScoreboardName());
        } finally {
            server.halt(false);
            subscribers.forEach(bus::unregister);
        }
    }

    @Override public void close() { stop(); }

    /** Reads lines from standard input until {@code stop} or its end; queued server tasks run every 50 ms meanwhile. */
    public static void main(String[] args) throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) { }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        try (ConsoleHost host = new ConsoleHost(Path.of(args.length > 0 ? args[0] : "run"))) {
            while (!host.stopped()) {
                // The dedicated server ticks by itself about every 50 ms, but here the wait only
                // runs queued tasks, and tickServer is called only for a tick line.
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                if (line == null) host.server.runAllTasks(); else host.run(line);
            }
        }
        System.exit(0);
    }
}

// Stand-in for Minecraft's GameProfileCache: not part of the mod.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

/** Every profile that joined, kept in a file as {@code <uuid> <name>} lines. */
public class GameProfileCache {
    private final Path file;
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) for (String line : Files.readAllLines(file)) {
                String[] part = line.split(" ", 2);
                if (part.length == 2) byId.put(UUID.fromString(part[0]), new GameProfile(UUID.fromString(part[0]), part[1]));
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public synchronized void add(GameProfile profile) {
        byId.put(profile.getId(), profile);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, byId.values().stream().map(p -> p.getId() + " " + p.getName() + "\n").collect(Collectors.joining()));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public synchronized Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }

    public synchronized Optional<GameProfile> get(String name) {
        // Searches only the profiles already stored, while vanilla also asks the profile
        // repository for a name it lacks or whose entry has expired.
        return byId.values().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))).reduce((a, b) -> b);
    }
}

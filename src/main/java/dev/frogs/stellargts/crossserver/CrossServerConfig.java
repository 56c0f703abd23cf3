/*
 * Builds the cross-server settings from a parsed YAML file and supplies the default file text for
 * new installs. load reads each key with a fallback, clamps the numeric ones to fixed ranges, and
 * takes the passkeys from the cross-server-gts list, empty by default.
 */
package dev.frogs.stellargts.crossserver;

import dev.frogs.stellargts.config.SimpleYaml;

import java.util.List;

public record CrossServerConfig(boolean enabled, String serverName, String currencyDomain, String compatibilityId,
        String walletMode, String host, int port, String database, String username, String password, String sslMode,
        int pollSeconds, int maxListings, int maxPayloadBytes, boolean shareItems, boolean sharePokemon,
        boolean trustedProxyIdentities, List<String> passkeys) {
    /**
     * Keys are read in record component order; a missing key takes the default shown next to it.
     */
    public static CrossServerConfig load(SimpleYaml yaml) {
        return new CrossServerConfig(
            yaml.bool("enabled", false),
            yaml.string("server-name", "StellarGTS"),
            yaml.string("currency-domain", "pixelmon-network"),
            yaml.string("compatibility-id", ""),
            yaml.string("wallet-mode", "server-local"),
            yaml.string("database.host", "127.0.0.1"),
            bounded(yaml.integer("database.port", 3306), 1, 65535),
            yaml.string("database.name", "stellar_gts_network"),
            yaml.string("database.username", "stellar_gts"),
            yaml.string("database.password", ""),
            yaml.string("database.ssl-mode", "VERIFY_IDENTITY"),
            bounded(yaml.integer("poll-seconds", 5), 2, 300),
            bounded(yaml.integer("max-visible-listings", 200), 1, 1000),
            bounded(yaml.integer("max-payload-bytes", 262_144), 4096, 1_048_576),
            yaml.bool("share-items", true),
            yaml.bool("share-pokemon", true),
            yaml.bool("trusted-proxy-identities", false),
            yaml.list("cross-server-gts", List.of())
        );
    }

    /**
     * Its values match the load defaults, apart from server-name, and the empty cross-server-gts
     * entry gives an empty passkey list.
     */
    public static String defaultFile() {
        return """
        # StellarGTS cross-server exchange. See docs/CROSS_SERVER.md in the source distribution.
        # All peers connect to the SAME dedicated MySQL database. Do not reuse the local listings database.
        enabled: false
        server-name: "Survival One"
        # The same currency-domain AND compatibility-id are required on every connected server.
        currency-domain: "pixelmon-network"
        # Native Pixelmon wallets are debited on the buyer server; seller proceeds are banked on the home server.
        # External wallet replication/synchronizers must not overwrite these checkpoints.
        wallet-mode: "server-local"
        # Set a unique label for your identical modpack, registries, datapacks and custom forms/palettes.
        compatibility-id: ""
        # Only enable behind a secured proxy that forwards authenticated player UUIDs and blocks direct joins.
        trusted-proxy-identities: false
        share-items: true
        share-pokemon: true
        poll-seconds: 5
        max-visible-listings: 200
        max-payload-bytes: 262144
        database:
          host: "127.0.0.1"
          port: 3306
          name: "stellar_gts_network"
          username: "stellar_gts"
          password: ""
          # VERIFY_IDENTITY recommended across hosts. DISABLED is for a trusted private/local connection.
          ssl-mode: "VERIFY_IDENTITY"
        # Generated own key: cross-server/passkey.txt. Copy a key into this list on participating servers.
        # One shared key is enough to connect ten servers. Multiple keys create intersecting private markets.
        # Keys never go to players or StellarEngine. Use /gts cross key from the server console.
        cross-server-gts:
        """;
    }

    /**
     * Clamps into the inclusive range; min wins if max is below it.
     */
    private static int bounded(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}

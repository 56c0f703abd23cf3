/*
 * Keeps the text labels for the GUI by key, starting from built-in defaults that values read from
 * a SimpleYaml can override.
 */
package dev.frogs.stellargts.config;

import java.util.HashMap;
import java.util.Map;

public final class GtsGuiConfig {
    /**
     * Only defaults() and load() fill this map; keys use a dotted prefix such as fallback. or
     * client.
     */
    private final Map<String, String> labels = new HashMap<>();

    public static GtsGuiConfig load(SimpleYaml yaml) {
        GtsGuiConfig config = defaults();
        // putAll replaces any default with the same key, so yaml values win, while keys the yaml
        // lacks keep their defaults.
        config.labels.putAll(yaml.values());
        return config;
    }

    public static GtsGuiConfig defaults() {
        GtsGuiConfig config = new GtsGuiConfig();
        config.labels.put("fallback.title", "<gradient:#36e8ff:#b86bff>StellarGTS</gradient>");
        config.labels.put("fallback.previous", "&cPrevious Page");
        config.labels.put("fallback.next", "&aNext Page");
        config.labels.put("fallback.refresh", "&bRefresh");
        config.labels.put("fallback.my-listings", "&dYour Listings");
        config.labels.put("fallback.all-listings", "&fAll Listings");
        config.labels.put("client.title", "StellarGTS");
        config.labels.put("client.tab-pokemon", "Pokemon");
        config.labels.put("client.tab-items", "Items");
        config.labels.put("client.tab-mine", "Your listing");
        return config;
    }

    public String label(String key) {
        // An unknown key returns the key itself, so label("x.y") with no entry gives "x.y" rather
        // than null.
        return labels.getOrDefault(key, key);
    }
}

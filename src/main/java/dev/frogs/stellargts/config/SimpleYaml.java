package dev.frogs.stellargts.config;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * A read-only YAML document. Nested keys are flattened with '.', and lookups use the whole key
 * string, so keys that themselves contain dots still match. Values are the raw scalar text from
 * SnakeYAML's node tree, so YAML 1.1 conversions (no -> false, dates) never alter text.
 */
public final class SimpleYaml {
    private final Map<String, String> scalars = new LinkedHashMap<>();
    private final Map<String, List<String>> lists = new LinkedHashMap<>();

    /**
     * A missing file is an empty document; a malformed one throws, so callers keep their active
     * configuration.
     */
    public static SimpleYaml read(Path file) {
        SimpleYaml yaml = new SimpleYaml();
        if (Files.notExists(file)) return yaml;
        try {
            Node root = new Yaml(new LoaderOptions()).compose(new StringReader(Files.readString(file)));
            if (root != null && !(root instanceof MappingNode)) throw new IllegalArgumentException("Expected a mapping document");
            yaml.flatten(root, "");
            return yaml;
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Unable to read " + file.getFileName() + ": " + e.getMessage(), e);
        }
    }

    private void flatten(Node node, String key) {
        if (node instanceof MappingNode m) for (var pair : m.getValue()) {
            if (!(pair.getKeyNode() instanceof ScalarNode k)) throw new IllegalArgumentException("Non-scalar key under " + key);
            flatten(pair.getValueNode(), key.isEmpty() ? k.getValue() : key + "." + k.getValue());
        } else if (node instanceof SequenceNode s) {
            List<String> values = new ArrayList<>();
            for (Node item : s.getValue()) if (item instanceof ScalarNode v && !v.getTag().equals(Tag.NULL)) values.add(v.getValue());
            lists.put(key, List.copyOf(values));
        } else if (node instanceof ScalarNode v) {
            // An empty value, ~ or null reads as "".
            scalars.put(key, v.getTag().equals(Tag.NULL) ? "" : v.getValue());
        }
    }

    public String string(String key, String fallback) { return scalars.getOrDefault(key, fallback); }

    public int integer(String key, int fallback) {
        try { return Integer.parseInt(scalars.get(key).trim()); } catch (RuntimeException e) { return fallback; }
    }

    public long longNumber(String key, long fallback) {
        try { return Long.parseLong(scalars.get(key).trim()); } catch (RuntimeException e) { return fallback; }
    }

    public double decimal(String key, double fallback) {
        try { return Double.parseDouble(scalars.get(key).trim()); } catch (RuntimeException e) { return fallback; }
    }

    public boolean bool(String key, boolean fallback) {
        String value = scalars.getOrDefault(key, "").trim().toLowerCase(Locale.ROOT);
        return value.equals("true") || !value.equals("false") && fallback;
    }

    /**
     * A scalar where a list was expected gives a one-entry list, or an empty list when blank.
     */
    public List<String> list(String key, List<String> fallback) {
        if (lists.containsKey(key)) return lists.get(key);
        String value = scalars.get(key);
        return value == null ? fallback : value.isBlank() ? List.of() : List.of(value);
    }

    /** Every scalar leaf under its flattened key. */
    public Map<String, String> values() { return Map.copyOf(scalars); }
}

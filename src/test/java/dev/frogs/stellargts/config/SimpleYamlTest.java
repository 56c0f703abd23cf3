/*
 * Reads small YAML files through SimpleYaml.read and looks values up by dotted path, using typed
 * getters that take a fallback. The cases cover nested maps, keys that contain dots, trailing and
 * indented comments, quoted strings holding # and colons, block and empty flow lists, keys with no
 * value, and a file that does not exist.
 */
package dev.frogs.stellargts.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleYamlTest {
    @TempDir Path dir;

    private SimpleYaml yaml(String text) throws Exception {
        Path file = dir.resolve("t.yml");
        Files.writeString(file, text);
        return SimpleYaml.read(file);
    }

    @Test void readsNestedDottedQuotedAndListValues() throws Exception {
        SimpleYaml y = yaml("""
                storage:
                  mysql:
                    port: 3307
                    ip: 127.0.0.1
                pokemon:
                  fields:
                    base-sp.-atk: false # trailing comment
                prefix: "<gradient:#36e8ff:#b86bff>GTS</gradient> &8>> "
                answer: no
                rules:
                  # indented comment
                  - minecraft:bedrock
                  - "id=a b"
                empty: []
                blank:
                """);
        assertEquals(3307, y.integer("storage.mysql.port", 0));
        assertEquals("127.0.0.1", y.string("storage.mysql.ip", ""));
        // The key base-sp.-atk is found even though it contains a dot, and its trailing comment is
        // dropped before false is read.
        assertFalse(y.bool("pokemon.fields.base-sp.-atk", true));
        // The quotes keep the # characters and the trailing space as part of the value.
        assertEquals("<gradient:#36e8ff:#b86bff>GTS</gradient> &8>> ", y.string("prefix", ""));
        // The raw value of "no" stays the string no.
        assertEquals("no", y.values().get("answer"));
        assertEquals(List.of("minecraft:bedrock", "id=a b"), y.list("rules", List.of()));
        // An explicit empty list wins over the fallback.
        assertEquals(List.of(), y.list("empty", List.of("x")));
        // A key with nothing after its colon reads as an empty string, not as the fallback.
        assertEquals("", y.string("blank", "x"));
        assertEquals(List.of("x"), y.list("missing", List.of("x")));
    }

    @Test void missingIsEmpty() throws Exception {
        // A missing file reads as an empty document, so every getter gives back its fallback.
        assertEquals(7, SimpleYaml.read(dir.resolve("none.yml")).integer("a", 7));
    }
}

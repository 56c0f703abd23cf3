/*
 * Exercises AdminFiles on a temporary config folder: patching config.yml by dotted key while its
 * comments survive, refusing bad or unknown settings, paths outside the folder and writes against
 * a stale hash, and hiding secret values behind a placeholder that restores them on save.
 */
package dev.frogs.stellargts.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminFilesTest {
    @TempDir Path dir;

    /**
     * Builds the one-key change object that patch takes, the key being a dotted path into the
     * YAML.
     */
    static JsonObject change(String key, String value) { JsonObject o = new JsonObject(); o.addProperty(key, value); return o; }

    @Test void patchKeepsCommentsAddsDefaultsAndRefusesBadValues() throws Exception {
        Files.writeString(dir.resolve("config.yml"), "storage:\n  # where listings live\n  type: json # json, sqlite or mysql\n  mysql:\n    port: 3306\n"
                + "trades:\n  tax-seller-multiplier: 0.9\n  max-listings-per-user: 5\n");
        // The second argument supplies default text for a file, so a key missing on disk,
        // gui.page-size here, shows up in the patched output.
        AdminFiles files = new AdminFiles(dir, name -> "gui:\n  page-size: 21\n");
        String out = files.patch("config.yml", change("storage.type", "sqlite"));
        assertTrue(out.contains("# where listings live") && out.contains("type: \"sqlite\" # json, sqlite or mysql") && out.contains("page-size: 21"), out);
        assertEquals("9", files.patch("config.yml", change("trades.max-listings-per-user", "9")).replaceAll("(?s).*per-user: (\\d+).*", "$1"));
        // Each value is refused with IllegalArgumentException: an unlisted storage type, a port
        // past the TCP range, a tax multiplier of 1.5, a negative listing cap, the unknown key
        // storage.typo, and a page size of 22.
        for (String[] bad : new String[][]{{"storage.type", "redis"}, {"storage.mysql.port", "70000"}, {"trades.tax-seller-multiplier", "1.5"},
                {"trades.max-listings-per-user", "-1"}, {"storage.typo", "json"}, {"gui.page-size", "22"}})
            assertThrows(IllegalArgumentException.class, () -> files.patch("config.yml", change(bad[0], bad[1])), bad[0] + "=" + bad[1]);
        assertThrows(IllegalArgumentException.class, () -> files.path("../config.yml"));
        // write takes the expected hash of the current file; a hash of other text does not match,
        // so the write is refused.
        assertThrows(IllegalArgumentException.class, () -> files.write("config.yml", AdminFiles.hash("stale"), out));
    }

    @Test void secretsAreHiddenAndTheirPlaceholderOnlyKeepsASavedValue() throws Exception {
        Files.createDirectories(dir.resolve("webhooks"));
        Files.writeString(dir.resolve("webhooks/sales.json"), "{\"url\":\"https://hook/abc\",\"name\":\"Sales\",\"embeds\":[{\"title\":\"t\",\"url\":\"https://t\"},{\"title\":\"u\",\"url\":\"https://u\"}]}");
        Files.writeString(dir.resolve("config.yml"), "storage:\n  mysql:\n    password: hunter2\n");
        AdminFiles files = new AdminFiles(dir);
        // The first field is the stored database password: its value comes back blank while secret
        // and configured are both true.
        AdminFiles.Field password = files.fields("config.yml").get(0);
        assertEquals("|true|true", password.value() + "|" + password.secret() + "|" + password.configured());
        String redacted = files.redactedJson("webhooks/sales.json");
        assertTrue(!redacted.contains("abc") && redacted.contains(AdminFiles.KEEP), redacted);
        // Each placeholder sent back unchanged keeps its saved link, so renaming and retitling
        // leaves both hidden links as they were.
        String edited = files.replaceJson("webhooks/sales.json", redacted.replace("Sales", "Shop").replace("\"t\"", "\"x\""));
        assertEquals("https://hook/abc", JsonParser.parseString(edited).getAsJsonObject().get("url").getAsString());
        assertEquals("https://t", JsonParser.parseString(edited).getAsJsonObject().getAsJsonArray("embeds").get(0).getAsJsonObject().get("url").getAsString());
        // Deleting the first embed leaves the second with its own saved link.
        JsonObject shorter = JsonParser.parseString(redacted).getAsJsonObject();
        shorter.getAsJsonArray("embeds").remove(0);
        edited = files.replaceJson("webhooks/sales.json", shorter.toString());
        assertEquals("https://u", JsonParser.parseString(edited).getAsJsonObject().getAsJsonArray("embeds").get(0).getAsJsonObject().get("url").getAsString());
        // A placeholder placed where no secret was saved is refused, and so is any placeholder for
        // a file that has nothing saved yet.
        assertThrows(IllegalArgumentException.class, () -> files.replaceJson("webhooks/sales.json", "{\"name\":\"" + AdminFiles.KEEP + "\"}"));
        assertThrows(IllegalArgumentException.class, () -> files.replaceJson("webhooks/new.json", redacted));
    }
}

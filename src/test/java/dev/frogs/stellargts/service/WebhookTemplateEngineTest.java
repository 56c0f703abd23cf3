/*
 * Checks WebhookTemplateEngine's placeholder rendering and its detail parsing.
 */
package dev.frogs.stellargts.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class WebhookTemplateEngineTest {
    @Test void placeholdersRenderAsJsonStringsUnlessRaw() {
        Map<String, String> values = Map.of("Seller", "Bob \"the\" $1\\", "count", "3");
        String template = "{\"name\":\"%seller%\",\"n\":%raw:COUNT%,\"x\":\"%missing%\"}";
        // Keys match regardless of case, plain values are JSON-escaped, raw: values go in
        // unquoted, and unknown ones become empty only when the flag is true.
        assertEquals("{\"name\":\"Bob \\\"the\\\" $1\\\\\",\"n\":3,\"x\":\"\"}", WebhookTemplateEngine.render(template, values, true));
        assertEquals("%missing%", WebhookTemplateEngine.render("%missing%", values, false));
        // Only " | " separates entries; entries with no key or no = are dropped.
        assertEquals(Map.of("a", "b|c=d", "e", "f"), WebhookTemplateEngine.parseDetails("a=b|c=d | e=f | =x | junk"));
    }
}

/*
 * Starts the JDK's HttpServer on loopback as a webhook receiver, points the GTS config at it,
 * reloads and lists three diamonds. The first request body must carry the rendered title,
 * description, item field and listing id.
 */
package dev.frogs.stellargts.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.frogs.stellargts.GtsHost;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Webhooks: a new listing posts the rendered publisher template to the configured default URL (a local receiver). */
class WebhookJobsTest {
    @Test void aNewListingPostsThePublisherTemplate() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back when the URL is written into
        // config.yml.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request body is queued, then answered with 204 and no response body (length −1).
        receiver.createContext("/hook", x -> { bodies.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); x.sendResponseHeaders(204, -1); x.close(); });
        receiver.start();
        try (GtsHost h = new GtsHost()) {
            // Matching the following comment line as well ties the edit to that section's enabled
            // flag rather than to another enabled: false line.
            h.edit("config.yml", "  enabled: false\n  # Used by every template", "  enabled: true\n  # Used by every template");
            h.edit("config.yml", "default-url: \"\"", "default-url: \"http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook\"");
            h.edit("config.yml", "sprites:\n    enabled: true", "sprites:\n    enabled: false");
            h.run("/gts reload");
            String id = GtsHost.find("Created listing (\\S+) for", h.run("give ivy minecraft:diamond 3", "ivy /gts sell 25"));
            // poll gives null if nothing arrives within 10 seconds, and the assertion reports
            // that.
            String body = bodies.poll(10, TimeUnit.SECONDS);
            assertTrue(body != null && body.contains("\"title\":\"New listing: Diamond\"") && body.contains("**ivy** listed **Diamond** for **$25**")
                    && body.contains("\"value\":\"3x Diamond\"") && body.contains("`" + id + "`"), body);
        } finally { receiver.stop(0); }
    }
}

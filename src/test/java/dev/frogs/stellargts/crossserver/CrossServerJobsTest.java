package dev.frogs.stellargts.crossserver;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.frogs.stellargts.GtsHost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Cross-server trading: two console hosts (this JVM and a child JVM, as the mod fixes its config root per JVM) with their
 * own config roots and instance ids, one shared database and passkey set in cross-server.yml. The child runs twelve hours
 * behind in its own time zone, as servers in other places do.
 */
class CrossServerJobsTest {
    private final StringBuffer out = new StringBuffer();
    private PrintStream in;

    @Test void aListingMadeHereIsBoughtOnTheOtherServer() throws Exception {
        assumeTrue(System.getenv("GTS_TEST_MYSQL_HOST") != null, "GTS_TEST_MYSQL_HOST is unset");
        GtsHost h = new GtsHost();
        h.close();
        String[][] keys = {{"enabled: false", "enabled: true"}, {"compatibility-id: \"\"", "compatibility-id: \"jobs-test\""},
                {"trusted-proxy-identities: false", "trusted-proxy-identities: true"}, {"poll-seconds: 5", "poll-seconds: 2"},
                {"host: \"127.0.0.1\"", "host: \"" + env("HOST") + "\""}, {"port: 3306", "port: " + env("PORT")}, {"name: \"stellar_gts_network\"", "name: \"" + env("DB") + "\""},
                {"username: \"stellar_gts\"", "username: \"" + env("USER") + "\""}, {"password: \"\"", "password: \"" + env("PASSWORD") + "\""},
                {"ssl-mode: \"VERIFY_IDENTITY\"", "ssl-mode: \"DISABLED\""}, {"cross-server-gts:", "cross-server-gts:\n  - \"" + CrossCrypto.newPasskey() + "\""}};
        for (String[] k : keys) h.edit("cross-server.yml", k[0], k[1]);
        Path other = Files.createDirectories(Files.createTempDirectory("gts-host").resolve("config/StellarGTS"));
        Files.writeString(other.resolve("cross-server.yml"), h.read("cross-server.yml").replace("Survival One", "Survival Two"));
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.timezone=Etc/GMT+12", "-cp", System.getProperty("java.class.path"),
                "consolehost.ConsoleHost", other.getParent().getParent().toString()).redirectErrorStream(true).start();
        try (GtsHost first = new GtsHost(h.dir)) {
            in = new PrintStream(child.getOutputStream(), true);
            Thread.ofVirtual().start(() -> new BufferedReader(new InputStreamReader(child.getInputStream())).lines().forEach(l -> out.append(l).append('\n')));
            // While it waits on the other server, this one runs its queued tasks, which its cross-server worker waits on.
            Callable<String> theirs = () -> { first.run("tick 1"); return out.toString(); };
            until("Cross-server GTS ready", () -> first.run("/gts cross status"));
            GtsHost.find("(Created listing) ", first.run("give alice minecraft:diamond 3", "alice /gts sell 100"));
            in.println("money bob 500");
            until("10: minecraft:diamond x3 \"Diamond\"", () -> { in.println("bob /gts search Diamond"); return theirs.call(); });
            in.println("click bob 10");
            until("Listing ID: xg-", theirs);
            in.println("click bob 53");
            until("Cross-server purchase completed.", theirs);
            assertTrue(out.toString().contains("Pixelmon Bank: $400"), out.toString());
            // bob holds the three diamonds he bought.
            in.println("bob /gts sell 10");
            until("\\[bob\\] StellarGTS >> Created listing", theirs);
            until("GTS bank balance: \\$100\\.", () -> first.run("alice /gts bank"));
            in.println("/gts cross status");
            until("Cross-server GTS ready: .*identity=" + Files.readString(other.resolve("instance-id.txt")).trim(), theirs);
        } finally {
            if (in != null) in.println("stop");
            if (!child.waitFor(20, TimeUnit.SECONDS)) child.destroyForcibly();
        }
    }

    static String env(String name) { return System.getenv("GTS_TEST_MYSQL_" + name); }

    /** Repeats the step every 250 ms until what it returns holds a match of the regex, for at most 30 s. */
    private static void until(String regex, Callable<String> step) throws Exception {
        String seen = "";
        for (int i = 0; i < 120 && !Pattern.compile(regex).matcher(seen).find(); i++) { Thread.sleep(250); seen = step.call(); }
        assertTrue(Pattern.compile(regex).matcher(seen).find(), "no " + regex + " in:\n" + seen);
    }
}

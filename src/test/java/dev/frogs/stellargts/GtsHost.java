package dev.frogs.stellargts;

import consolehost.Console;
import consolehost.ConsoleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The console host on a fresh run folder, as a server owner starts it, with what it prints captured.
 * The mod keeps its config root for the whole JVM, so a test class uses one folder (Surefire forks a JVM
 * per class); a restart on the same folder is a new GtsHost on {@link #dir}.
 */
public final class GtsHost implements AutoCloseable {
    private final ByteArrayOutputStream sink = new ByteArrayOutputStream();
    public final Path dir;
    public final ConsoleHost host;

    public GtsHost() throws Exception { this(Files.createTempDirectory("gts-host")); }

    public GtsHost(Path dir) {
        this.dir = dir;
        Console.out = new PrintStream(sink, true, StandardCharsets.UTF_8);
        host = new ConsoleHost(dir);
    }

    /** Runs the lines and returns what they printed. */
    public String run(String... lines) {
        sink.reset();
        for (String line : lines) host.run(line);
        return sink.toString(StandardCharsets.UTF_8);
    }

    /** A file under config/StellarGTS. */
    public Path file(String name) { return dir.resolve("config/StellarGTS").resolve(name); }

    public String read(String name) throws Exception { return Files.readString(file(name)); }

    /** Replaces text in a config file; the caller reloads or restarts. */
    public void edit(String name, String from, String to) throws Exception {
        String text = read(name);
        if (!text.contains(from)) throw new AssertionError(name + " has no " + from);
        Files.writeString(file(name), text.replace(from, to));
    }

    /** The first match of the regex's first group in the text. */
    public static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) throw new AssertionError("no " + regex + " in:\n" + text);
        return m.group(1);
    }

    @Override public void close() { host.close(); }
}

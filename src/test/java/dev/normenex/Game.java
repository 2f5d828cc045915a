package dev.normenex;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A stand-in server, client or Discord receiver run as its own program, as admins and players run
 * them; tests type at its console and wait for what it prints.
 */
final class Game implements AutoCloseable {
    private final Process process;
    private final PrintStream in;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private int seen;

    private Game(Path dir, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        Files.createDirectories(dir);
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        in = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static Game server(Path dir, int port) throws IOException {
        Game server = new Game(dir, "net.minecraft.server.Main", "--port", String.valueOf(port));
        server.await("Done!");
        return server;
    }

    static Game client(Path dir, int port, String name, String... extra) throws IOException {
        List<String> args = new ArrayList<>(List.of("net.minecraft.client.main.Main", "--username", name,
                "--gameDir", ".", "--version", "1.21.1", "--versionType", "release",
                "--quickPlayMultiplayer", "localhost:" + port));
        args.addAll(List.of(extra));
        return new Game(dir, args.toArray(String[]::new));
    }

    static Game discord(Path dir, int port) throws IOException {
        Game discord = new Game(dir, "discord.WebhookReceiver", String.valueOf(port));
        discord.await("listening");
        return discord;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    void send(String line) {
        in.println(line);
    }

    /** Waits for the next line holding {@code text} after the last one waited for, and returns it. */
    String await(String text) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            for (int i = seen; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) {
                    seen = i + 1;
                    return lines.get(i);
                }
            }
            sleep(50);
        }
        return fail("No line with '" + text + "' in:\n" + String.join("\n", lines));
    }

    /** Everything printed so far. */
    String output() {
        return String.join("\n", lines);
    }

    void awaitExit() throws InterruptedException {
        if (!process.waitFor(30, TimeUnit.SECONDS)) fail("still running:\n" + output());
    }

    boolean isRunning() {
        return process.isAlive();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }

    /** Writes a zip (a mod jar or a pack) holding the given entries. */
    static Path zip(Path file, Map<String, byte[]> entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        return file;
    }

    /** A mod jar in {@code gameDir/mods} with a fabric.mod.json. */
    static Path mod(Path gameDir, String id, String version) throws IOException {
        return zip(gameDir.resolve("mods/" + id + ".jar"), Map.of("fabric.mod.json", bytes(
                "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"version\":\"" + version + "\",\"authors\":[\"Someone\"]}")));
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The server's config file, written before it starts. */
    static void config(Path serverDir, String json) throws IOException {
        Files.createDirectories(serverDir.resolve("config"));
        Files.writeString(serverDir.resolve("config/normenex-server.json5"), json);
    }
}

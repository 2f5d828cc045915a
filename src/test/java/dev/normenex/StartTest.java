/*
 * Boots a server and one client with no prepared config. It checks that the default config file is
 * written and that the client is asked for a report during login, before it joins. It then checks
 * that the list and check views show that report, and that stopping the server disconnects the
 * client and both processes exit.
 */
package dev.normenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.normenex.core.ServerConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server starts with its documented config, checks a client at login, lists it, and stops. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void serverWritesTemplateChecksClientAtLoginAndStops() throws Exception {
        int port = Game.freePort();
        try (Game server = Game.server(dir.resolve("server"), port);
             Game client = Game.client(dir.resolve("alex"), port, "Alex")) {
            assertTrue(server.output().contains("NormeNex 1.0.0 ready (login check on"));
            // The written file must equal the template exactly, comments included.
            assertEquals(ServerConfig.TEMPLATE, Files.readString(dir.resolve("server/config/normenex-server.json5")));

            client.await("Server requested an NormeNex report during login");
            client.await("Joined the server");
            server.await("Report from Alex (login): 4 mods, 0 enabled resource packs, shaders none, 0 rule match(es), outcome ALLOWED");
            server.await("Alex joined the game");

            server.send("normenex list");
            server.await("online players (1)");
            // The list shows 1 mod where the login line counted 4, so the two views count mods
            // differently.
            server.await("✔ Alex  1 mods · 0 packs · no shader loader");
            server.send("normenex check Alex");
            server.await("=== NormeNex · Alex ===");
            server.await("Status: ONLINE · reported just now at login");
            server.await("Client: Minecraft 1.21.1 · Fabric Loader 0.16.9 · brand fabric");

            server.send("stop");
            server.awaitExit();
            client.await("Disconnected: Server closed");
            client.awaitExit();
        }
    }
}

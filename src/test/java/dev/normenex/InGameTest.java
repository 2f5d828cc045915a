package dev.normenex;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reports exchanged after the join: chunks, refresh, live updates, silence, and the cross-check. */
class InGameTest {
    @TempDir
    Path dir;

    @Test
    void reportLargerThanOneChunkArrivesAfterJoinAndOnRefresh() throws Exception {
        int port = Game.freePort();
        Path alex = dir.resolve("alex");
        Game.config(dir.resolve("server"), "{\"loginPhaseCheck\": false}");
        // 2000 random file names compress to about 40,000 bytes: two chunks
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("pack.mcmeta", Game.bytes("{\"pack\": {\"pack_format\": 34, \"description\": \"Big\"}}"));
        Random random = new Random(1);
        for (int i = 0; i < 2000; i++) {
            files.put("assets/big/textures/" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()) + ".png",
                    new byte[0]);
        }
        Game.zip(alex.resolve("resourcepacks/big.zip"), files);
        try (Game server = Game.server(dir.resolve("server"), port);
             Game client = Game.client(alex, port, "Alex")) {
            server.await("Report from Alex (in-game): 4 mods, 0 enabled resource packs");
            server.send("normenex packfiles Alex 40 big.zip");
            server.await("Alex · big.zip");
            server.await("page 40/100");
            server.send("normenex refresh Alex");
            server.await("Asked Alex for a fresh report.");
            server.await("Report from Alex (in-game)");
            server.send("normenex refresh");
            server.await("Asked 1 player(s) for a fresh report.");
            server.await("Report from Alex (in-game)");
        }
    }

    @Test
    void changingPacksSendsALiveUpdateAnnouncedAsMidSession() throws Exception {
        int port = Game.freePort();
        Path alex = dir.resolve("alex");
        Game.config(dir.resolve("server"), "{\"minSecondsBetweenUpdates\": 1}");
        Game.zip(alex.resolve("resourcepacks/Faithful.zip"),
                Map.of("pack.mcmeta", Game.bytes("{\"pack\": {\"pack_format\": 34, \"description\": \"32x\"}}")));
        try (Game server = Game.server(dir.resolve("server"), port);
             Game client = Game.client(alex, port, "Alex")) {
            client.await("Joined the server");
            // the answer comes after the server's request, so the client holds its session by then
            client.send("/sync");
            client.await("Unknown or incomplete command");
            client.send("packs vanilla,file/Faithful.zip");
            client.await("Resource packs or shaders changed; sending an updated NormeNex report");
            server.await("Report from Alex (in-game): 4 mods, 1 enabled resource packs");
            server.await("Alex changed mid-session: +1 pack(s)");
            server.send("normenex changes Alex");
            server.await("+ pack file/Faithful.zip");
        }
    }

    @Test
    void clientThatNeverAnswersIsFlaggedThenKickedWhenTheModIsRequired() throws Exception {
        int port = Game.freePort();
        Game.config(dir.resolve("server"), "{\"loginPhaseCheck\": false, \"responseTimeoutSeconds\": 3}");
        try (Game server = Game.server(dir.resolve("server"), port)) {
            try (Game vanilla = Game.client(dir.resolve("alex"), port, "Alex", "--vanilla")) {
                server.await("Alex sent no report (client brand: vanilla, mod not installed?)");
                server.send("normenex check Alex");
                server.await("Status: ONLINE · NO REPORT");
            }
            server.send("normenex requiremod on");
            server.await("requireClientMod is now true");
            try (Game vanilla = Game.client(dir.resolve("alex"), port, "Alex", "--vanilla")) {
                vanilla.await("Disconnected: This server requires the NormeNex client mod.");
                server.await("Alex was kicked: no NormeNex report (brand: vanilla)");
            }
        }
    }

    @Test
    void crossCheckReportsHiddenChannelsAndKicksAForgedBrand() throws Exception {
        int port = Game.freePort();
        Game.config(dir.resolve("server"), "{\"crossCheck\": {\"enabled\": true, \"delaySeconds\": 1}}");
        try (Game server = Game.server(dir.resolve("server"), port)) {
            try (Game client = Game.client(dir.resolve("alex"), port, "Alex", "--announceChannels", "hackmod:sync,fabric:x")) {
                server.await("≠ Alex report does not match what the server saw: channels");
                server.send("normenex check Alex");
                server.await("≠ consistency channels – network channels from mods missing in the report: hackmod");
            }
            server.send("normenex config crossCheck.action DENY");
            server.await("crossCheck.action is now DENY");
            try (Game client = Game.client(dir.resolve("bob"), port, "Bob", "--announceBrand", "vanilla")) {
                client.await("Disconnected: Your client's report does not match what the server sees:");
                client.await("consistency: brand");
                server.await("⛔ Bob was kicked: brand");
            }
        }
    }
}

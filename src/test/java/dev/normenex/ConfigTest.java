package dev.normenex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings changed in game and by hand, the audit log of it, and Discord alerts. */
class ConfigTest {
    @TempDir
    Path dir;

    @Test
    void settingsChangeInPlaceTakeEffectAndReload() throws Exception {
        Path file = dir.resolve("server/config/normenex-server.json5");
        try (Game server = Game.server(dir.resolve("server"), Game.freePort())) {
            server.send("normenex config whitelist.action DENY");
            server.await("whitelist.action is now DENY (saved to the config file)");
            server.send("normenex config pageSize 20");
            server.await("pageSize is now 20");
            server.send("normenex requiremod on");
            server.await("requireClientMod is now true");
            server.send("normenex config pageSize lots");
            server.await("Could not change pageSize: pageSize must be a whole number");
            String text = Files.readString(file);
            assertTrue(text.contains("\"pageSize\": 20,\n\n  \"notifications\"") && text.contains("\"requireClientMod\": true,")
                    && text.contains("\"action\": \"DENY\",\n    \"kickMessage\": \"Your setup")
                    && text.contains("// Lines per page in /normenex list views."), text);

            Files.writeString(file, text.replace("\"onJoinSummary\": false", "\"onJoinSummary\": true"));
            server.send("normenex reload");
            server.await("Reloaded config and approvals.");
            server.send("normenex config");
            server.await("notifications.onJoinSummary = true");

            server.send("normenex audit filter pagesize");
            server.await("audit log · 'pagesize' (1)");
            server.await("Server config pageSize");
            server.send("normenex audit");
            server.await("audit log (4)");
            server.await("Server reload config and approvals");
        }
        // a file without the key: it is added to its section
        Files.writeString(file, "{\n  // mine\n  \"crossCheck\": {\n    \"enabled\": false\n  }\n}\n");
        try (Game server = Game.server(dir.resolve("server"), Game.freePort())) {
            server.send("normenex config crossCheck.action DENY");
            server.await("crossCheck.action is now DENY");
            server.send("normenex config pageSize 7");
            server.await("pageSize is now 7");
            assertTrue(Files.readString(file).startsWith("{\n  // mine\n"), Files.readString(file));
        }
    }

    @Test
    void discordGetsTheEventsItIsSwitchedOnFor() throws Exception {
        int port = Game.freePort();
        int webhook = Game.freePort();
        Game.config(dir.resolve("server"), "{\"blacklist\": {\"enabled\": true}, \"discord\": {\"enabled\": true,"
                + " \"webhookUrl\": \"http://127.0.0.1:" + webhook + "/hook\", \"events\": {\"staffActions\": false}}}");
        Game.mod(dir.resolve("alex"), "freecam", "1.0");
        try (Game discord = Game.discord(dir.resolve("discord"), webhook);
             Game server = Game.server(dir.resolve("server"), port);
             Game client = Game.client(dir.resolve("alex"), port, "Alex")) {
            String post = discord.await("Discord webhook /hook:");
            assertTrue(post.contains("\"title\":\"⚠ Alex: 1 rule match(es)\"") && post.contains("✘ mod freecam"), post);
            server.send("normenex approve mod sodium");
            server.await("Approved mod sodium");
            server.send("normenex discord test");
            server.await("Test message queued for Discord.");
            assertTrue(discord.await("Discord webhook /hook:").contains("Server"));
            assertFalse(discord.output().contains("approve"), discord.output());
            server.send("normenex config discord.enabled false");
            server.await("discord.enabled is now false");
            server.send("normenex discord test");
            server.await("Discord test not sent:");
        }
    }
}

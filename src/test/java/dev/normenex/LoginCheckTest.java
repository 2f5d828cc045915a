package dev.normenex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The login-phase check: allowed, denied by the blacklist or whitelist, staff decisions, bypass. */
class LoginCheckTest {
    @TempDir
    Path dir;

    @Test
    void blacklistDeniesAtLoginAndAlertsDiscord() throws Exception {
        int port = Game.freePort();
        int webhook = Game.freePort();
        Game.config(dir.resolve("server"), "{\"blacklist\": {\"enabled\": true, \"action\": \"DENY\"},"
                + " \"discord\": {\"enabled\": true, \"webhookUrl\": \"http://127.0.0.1:" + webhook + "/api/webhooks/1/x\"}}");
        Game.mod(dir.resolve("alex"), "meteor-client", "0.5.8");
        try (Game discord = Game.discord(dir.resolve("discord"), webhook);
             Game server = Game.server(dir.resolve("server"), port);
             Game client = Game.client(dir.resolve("alex"), port, "Alex")) {
            client.await("Disconnected: You are using a mod or pack that is not allowed on this server:");
            client.await("mod: meteor-client");
            client.awaitExit();
            server.await("⛔ Alex was denied at login: meteor-client");
            String post = discord.await("Discord webhook /api/webhooks/1/x:");
            assertTrue(post.contains("\"title\":\"⛔ Alex was denied at login\"")
                    && post.contains("mod meteor-client – mod id matches 'meteor-client'"), post);
            assertTrue(!server.output().contains("Alex joined the game"));
            server.send("normenex bypass add Alex");
            assertTrue(discord.await("Discord webhook").contains("\"title\":\"Server → bypass-add Alex\""));
        }
    }

    @Test
    void whitelistQueuesUnknownModsForReviewAndApprovalPinsTheJar() throws Exception {
        int port = Game.freePort();
        Path alex = dir.resolve("alex");
        Game.config(dir.resolve("server"), "{\"whitelist\": {\"enabled\": true, \"action\": \"DENY\"}}");
        Game.mod(alex, "coolmod", "1.0");
        try (Game server = Game.server(dir.resolve("server"), port)) {
            try (Game client = Game.client(alex, port, "Alex")) {
                client.await("Disconnected: Your setup contains things staff have not approved yet.");
                client.await("mod: coolmod");
            }
            server.send("normenex review");
            server.await("review queue (1)");
            server.await("? mod coolmod  1 player(s) [✔][✘][Inspect]");
            server.send("normenex approve mod coolmod");
            server.await("Approved mod coolmod for everyone and trusted 1 jar hash(es).");
            server.send("stop");
            server.awaitExit();
        }
        // the decision, its pin and the audit history survive a restart
        try (Game server = Game.server(dir.resolve("server"), port)) {
            try (Game client = Game.client(alex, port, "Alex")) {
                client.await("Joined the server");
                client.send("disconnect");
                client.awaitExit();
            }
            server.await("Alex left the game");

            // another jar under the approved id is not the pinned copy
            Game.mod(alex, "coolmod", "1.1");
            try (Game client = Game.client(alex, port, "Alex")) {
                client.await("mod: coolmod");
            }
            server.await("⛔ Alex was denied at login: coolmod");
            server.send("normenex review");
            server.await("? mod coolmod  1 player(s)");
            server.send("normenex deny mod coolmod");
            server.await("Denied mod coolmod for everyone.");
            server.send("normenex review");
            server.await("Nothing waiting.");
            server.send("normenex audit");
            server.await("Server deny mod coolmod");
            server.await("Server approve mod coolmod");
        }
    }

    @Test
    void bypassLetsADeniedPlayerJoinWhileStillReported() throws Exception {
        int port = Game.freePort();
        Path alex = dir.resolve("alex");
        Game.config(dir.resolve("server"), "{\"blacklist\": {\"enabled\": true, \"action\": \"DENY\"}}");
        Game.mod(alex, "wurst", "7.0");
        try (Game server = Game.server(dir.resolve("server"), port)) {
            server.send("normenex bypass add Alex testing the client");
            server.await("Alex now bypasses NormeNex rules (still reported to staff): testing the client");
            try (Game client = Game.client(alex, port, "Alex")) {
                client.await("Joined the server");
                server.await("⚠ Alex 2 rule match(es): wurst, mods/wurst.jar (bypassed)");
                server.send("normenex bypass list");
                server.await("● Alex  by Server");
                client.send("disconnect");
                client.awaitExit();
            }
            server.send("normenex bypass remove Alex");
            server.await("Removed the bypass of Alex");
            try (Game client = Game.client(alex, port, "Alex")) {
                client.await("Disconnected: You are using a mod or pack");
            }
        }
    }

    @Test
    void requireClientModDeniesAClientWithoutTheMod() throws Exception {
        int port = Game.freePort();
        Game.config(dir.resolve("server"), "{\"requireClientMod\": true}");
        try (Game server = Game.server(dir.resolve("server"), port);
             Game vanilla = Game.client(dir.resolve("alex"), port, "Alex", "--vanilla")) {
            vanilla.await("Disconnected: This server requires the NormeNex client mod. Install it and reconnect.");
            server.await("Alex was denied: NormeNex client mod not installed");
        }
    }
}

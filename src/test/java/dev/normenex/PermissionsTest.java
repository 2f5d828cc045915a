/*
 * Starts a server and two clients to show how op levels split access. Bob at level 2 gets the help
 * text, the rule-match alert and the check view, but not approval. Alex, with no level, gets
 * neither the command nor the alert, and raising Bob to level 3 unlocks approval. The blacklist is
 * enabled and Alex carries a freecam mod, so there is a match to alert on.
 */
package dev.normenex;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Op levels gate /normenex (alias /ib), its manage commands and the staff alerts. */
class PermissionsTest {
    @TempDir
    Path dir;

    @Test
    void viewLevelSeesAndIsAlertedButCannotManageAndOthersCannotUseIt() throws Exception {
        int port = Game.freePort();
        Game.config(dir.resolve("server"), "{\"blacklist\": {\"enabled\": true}}");
        Game.mod(dir.resolve("alex"), "freecam", "1.0");
        try (Game server = Game.server(dir.resolve("server"), port)) {
            server.send("op Bob 2");
            server.await("Made Bob a server operator (level 2)");
            try (Game bob = Game.client(dir.resolve("bob"), port, "Bob")) {
                bob.await("Joined the server");
                Game alex = Game.client(dir.resolve("alex"), port, "Alex");
                alex.await("Joined the server");
                bob.await("⚠ Alex 1 rule match(es): freecam");

                bob.send("/ib help");
                bob.await("/ib list  online players and their report status");
                bob.await("/ib audit [page]");
                bob.send("/normenex approve mod freecam");
                // At level 2 the approve branch is absent, so the argument is rejected rather than
                // run.
                bob.await("Incorrect argument for command");
                bob.send("/ib check Alex");
                bob.await("✘ mod freecam – mod id matches 'freecam'");

                alex.send("/normenex list");
                alex.await("Unknown or incomplete command");
                alex.send("/normenex \t");
                alex.await("Completions: ");
                // Awaiting the completion reply first means Alex's output has been read past that
                // point when these checks run.
                assertFalse(alex.output().contains("rule match"));
                assertFalse(bob.output().contains("/ib approve"));

                server.send("op Bob 3");
                server.await("(level 3)");
                bob.send("/normenex approve mod freecam");
                bob.await("Approved mod freecam for everyone");
                alex.close();
            }
        }
    }
}

/*
 * Builds a client folder holding a mod with a nested jar, a shader loader, a disabled jar, a
 * selected shader pack and an enabled resource pack with a core shader, then walks every staff
 * view while the client is online. A second server run on the same folder, with no client, shows
 * that the report was stored: check, mods, changes, search and export all work offline.
 */
package dev.normenex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a client reports of its mods, packs and shaders, as staff see it online and offline. */
class ViewsTest {
    @TempDir
    Path dir;

    @Test
    void clientReportShowsInEveryViewOnlineAndAfterARestart() throws Exception {
        int port = Game.freePort();
        Path alex = dir.resolve("alex");
        Path server = dir.resolve("server");
        // The outer jar's metadata lists META-INF/jars/lib.jar, and that entry holds a real
        // fastlib jar, so fastlib must be reported as nested inside sodium.
        Game.zip(alex.resolve("mods/sodium.jar"), Map.of(
                "fabric.mod.json", Game.bytes("{\"id\":\"sodium\",\"name\":\"Sodium\",\"version\":\"0.6.0\","
                        + "\"jars\":[{\"file\":\"META-INF/jars/lib.jar\"}]}"),
                "META-INF/jars/lib.jar", Files.readAllBytes(Game.mod(dir, "fastlib", "2.1"))));
        Game.mod(alex, "iris", "1.8.0");
        // The .disabled suffix keeps this file out of the mod list; it appears only in the files
        // view, marked ✖.
        Files.writeString(Files.createDirectories(alex.resolve("mods")).resolve("old.jar.disabled"), "x");
        Game.zip(alex.resolve("shaderpacks/Complementary.zip"), Map.of("shaders/composite.fsh", Game.bytes("void main() {}")));
        Files.createDirectories(alex.resolve("config"));
        Files.writeString(alex.resolve("config/iris.properties"), "enableShaders=true\nshaderPack=Complementary.zip\n");
        Game.zip(alex.resolve("resourcepacks/XRay.zip"), Map.of(
                "pack.mcmeta", Game.bytes("{\"pack\": {\"pack_format\": 34, \"description\": \"see ores\"}}"),
                "assets/minecraft/shaders/core/terrain.vsh", Game.bytes("x")));
        // options.txt enables two packs, but the login line counts 1 enabled pack, so the vanilla
        // entry is not counted there while the pack view still ranks XRay among 2.
        Files.writeString(alex.resolve("options.txt"), "resourcePacks:[\"vanilla\",\"file/XRay.zip\"]\n");

        Game.config(server, "{\"blacklist\": {\"enabled\": true}}");
        try (Game host = Game.server(server, port); Game client = Game.client(alex, port, "Alex")) {
            // The one rule match is the XRay pack against the blacklist enabled in the server
            // config above.
            host.await("Report from Alex (login): 7 mods, 1 enabled resource packs, shaders iris: Complementary.zip, 1 rule match(es)");
            host.send("normenex mods Alex all");
            host.await("Alex · all mods (7)");
            host.await("● fastlib 2.1 fastlib ← sodium");
            host.send("normenex files Alex");
            host.await("✖ old.jar.disabled");
            host.send("normenex packs Alex");
            host.await("● XRay.zip (file) ⚠1");
            host.send("normenex pack Alex XRay.zip");
            host.await("State: ENABLED (priority 1 of 2)");
            host.await("⚠ replaces 1 core shader(s), which can hide terrain or light up caves: terrain.vsh");
            host.send("normenex shaders Alex");
            host.await("Loader: iris 1.8.0");
            host.await("Selected pack: Complementary.zip");
            host.send("normenex shaderfiles Alex");
            host.await("shaders/composite.fsh");
            host.send("normenex env Alex");
            host.await("Minecraft: 1.21.1 (release)");
            host.await("Java agents: none");
            client.send("disconnect");
            host.await("Alex left the game");
            host.send("stop");
            host.awaitExit();
        }

        try (Game host = Game.server(server, port)) {
            host.send("normenex check Alex");
            host.await("Status: OFFLINE · reported");
            host.await("Rules: ✘ 1 match(es)");
            host.await("✘ resourcepack XRay.zip – ENABLED, matches /x-?ray/");
            host.send("normenex mods Alex");
            // Without 'all' the mod view lists 3 of the 7 mods counted earlier.
            host.await("Alex · mods (3)");
            host.send("normenex changes Alex");
            host.await("This is the first report on file for Alex.");
            host.send("normenex search complementary");
            host.await("Searching 1 stored report(s) for 'complementary'");
            host.await("● Alex  shaderpack Complementary.zip");
            host.send("normenex search nothing-like-this");
            host.await("no matches");
            host.send("normenex export Alex");
            String export = host.await("Full report of Alex: ");
            // The search for ': ' starts at 'Full report', so an earlier ': ' in the captured line
            // cannot be taken for the separator and only the path remains.
            Path file = Path.of(export.substring(export.indexOf(": ", export.indexOf("Full report")) + 2));
            assertTrue(Files.readString(file).contains("\"activePack\": \"Complementary.zip\""), file.toString());
        }
    }
}

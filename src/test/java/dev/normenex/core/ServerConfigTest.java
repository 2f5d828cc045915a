/*
 * Tests ServerConfig loading and normalize(). The template, empty text and a comment-only document
 * all come out equal to a normalized default. loadOrCreate writes the template only when the file
 * is missing. Numbers are clamped into range, nulls and blank list entries are repaired, action
 * names are mapped, and malformed input is wrapped in an IOException. Configs are compared through
 * their Gson JSON, so every serialized field counts and no equals method is needed.
 */
package dev.normenex.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.normenex.core.ServerConfig.Action;
import java.io.IOException;
import java.nio.file.*;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigTest {

    private static String json(Object c) {
        return ReportCodec.GSON.toJson(c);
    }

    @Test
    void templateAndEmptyDocumentsGiveTheDefaults(@TempDir Path dir) throws IOException {
        var defaults = new ServerConfig();
        defaults.normalize();
        assertEquals(json(defaults), json(ServerConfig.parse(ServerConfig.TEMPLATE)));
        assertEquals(json(defaults), json(ServerConfig.parse("")));
        assertEquals(json(defaults), json(ServerConfig.parse("// nothing but a comment\n")));

        Path file = dir.resolve("sub/config.json");
        // The missing sub directory is created along with the file, and the template text is
        // written verbatim.
        assertEquals(json(defaults), json(ServerConfig.loadOrCreate(file)));
        assertEquals(ServerConfig.TEMPLATE, Files.readString(file));
        Files.writeString(file, "");
        // An empty existing file is read like the empty document and left untouched.
        assertEquals(json(defaults), json(ServerConfig.loadOrCreate(file)));
        assertEquals("", Files.readString(file), "an existing file, even empty, is never overwritten");
    }

    @Test
    void normalizeClampsNumbersAndRepairsNullsAndLists() throws IOException {
        // The document is read leniently, taking comments, unquoted names and single quotes.
        var high = ServerConfig.parse("""
                { // lenient: comments and unquoted names
                  permissionLevel: 7, managePermissionLevel: 9, responseTimeoutSeconds: 1000,
                  minSecondsBetweenUpdates: 100000, pageSize: 200, missingModKickMessage: null,
                  notifications: null, crossCheck: {delaySeconds: 90, action: null, ignoredChannelNamespaces: null},
                  blacklist: {action: 'KICK', kickMessage: null, modIds: [' wurst ', '', null, '  ', 'x']},
                  whitelist: {action: 'BOGUS', modIds: null},
                  discord: {webhookUrl: ' https://h ', username: '  ', mentionRoleId: null, events: null}
                }""");
        // Upper clamps: 7 and 9 become 4, 1000 becomes 300, 200 becomes 50, and 90 becomes 60.
        // minSecondsBetweenUpdates keeps 100000.
        assertEquals(List.of(4, 4, 300, 100000, 50, 60),
                List.of(high.permissionLevel, high.managePermissionLevel, high.responseTimeoutSeconds,
                        high.minSecondsBetweenUpdates, high.pageSize, high.crossCheck.delaySeconds));
        // Null strings become empty, the webhook URL is trimmed, and a blank username falls back
        // to NormeNex.
        assertEquals(List.of("", "", "https://h", "NormeNex", ""), List.of(high.missingModKickMessage,
                high.blacklist.kickMessage, high.discord.webhookUrl, high.discord.username, high.discord.mentionRoleId));
        // Null sections are rebuilt with their defaults, where these two flags are on.
        assertTrue(high.notifications.onRuleViolation && high.discord.events.denials);
        assertEquals(List.of(Action.NOTIFY, Action.DENY, Action.NOTIFY),
                List.of(high.crossCheck.action, high.blacklist.action, high.whitelist.action), "KICK is DENY, unknown NOTIFY");
        // List entries are trimmed, blank and null ones are dropped, and null lists become empty.
        assertEquals(List.of(List.of(), List.of("wurst", "x"), List.of()),
                List.of(high.crossCheck.ignoredChannelNamespaces, high.blacklist.modIds, high.whitelist.modIds));
        assertFalse(json(high).contains("KICK"), "written as DENY");

        var low = ServerConfig.parse("{permissionLevel: -1, managePermissionLevel: -5, responseTimeoutSeconds: 1,"
                + " minSecondsBetweenUpdates: 0, pageSize: 0,"
                + " blacklist: null, whitelist: null, crossCheck: null, discord: null}");
        // Lower clamps: -1 and -5 become 0, 1 becomes 3, 0 becomes 1, and 0 becomes 3.
        assertEquals(List.of(0, 0, 3, 1, 3),
                List.of(low.permissionLevel, low.managePermissionLevel, low.responseTimeoutSeconds,
                        low.minSecondsBetweenUpdates, low.pageSize));
        var d = new ServerConfig();
        d.normalize();
        // Null sections normalize to exactly the default sections.
        assertEquals(json(List.of(d.blacklist, d.whitelist, d.crossCheck, d.discord)),
                json(List.of(low.blacklist, low.whitelist, low.crossCheck, low.discord)));
        var other = ServerConfig.parse("{crossCheck: {delaySeconds: 0}, blacklist: {action: 'nope'}}");
        // A delay of 0 is raised to 1, and an unknown action falls back to NOTIFY.
        assertEquals(1, other.crossCheck.delaySeconds);
        assertEquals(Action.NOTIFY, other.blacklist.action);
    }

    @Test
    void invalidDocumentsBecomeIOException() {
        // A wrong value type, truncated input and a number where an object belongs all fail this
        // way, each with a cause and the message prefix.
        for (String bad : new String[]{"{pageSize: 'abc'}", "{", "{blacklist: 5}"}) {
            var e = assertThrows(IOException.class, () -> ServerConfig.parse(bad), bad);
            assertTrue(e.getMessage().startsWith("Invalid config: "), e.getMessage());
            assertNotNull(e.getCause());
        }
    }
}

package dev.normenex.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.normenex.core.ServerConfig.Action;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
        assertEquals(json(defaults), json(ServerConfig.loadOrCreate(file)));
        assertEquals(ServerConfig.TEMPLATE, Files.readString(file));
        Files.writeString(file, "{pageSize: 20}");
        assertEquals(20, ServerConfig.loadOrCreate(file).pageSize);
        assertEquals("{pageSize: 20}", Files.readString(file), "an existing file is never overwritten");
    }

    @Test
    void normalizeClampsNumbersAndRepairsNullsAndLists() throws IOException {
        var high = ServerConfig.parse("""
                { // lenient: comments and unquoted names
                  permissionLevel: 7, managePermissionLevel: 9, responseTimeoutSeconds: 1000,
                  minSecondsBetweenUpdates: 100000, pageSize: 200, missingModKickMessage: null,
                  notifications: null, crossCheck: {delaySeconds: 90, action: null, ignoredChannelNamespaces: null},
                  blacklist: {action: 'KICK', kickMessage: null, modIds: [' wurst ', '', null, '  ', 'x']},
                  whitelist: {action: 'BOGUS', modIds: null},
                  discord: {webhookUrl: ' https://h ', username: '  ', mentionRoleId: null, events: null}
                }""");
        assertEquals(List.of(4, 4, 300, 100000, 50, 60),
                List.of(high.permissionLevel, high.managePermissionLevel, high.responseTimeoutSeconds,
                        high.minSecondsBetweenUpdates, high.pageSize, high.crossCheck.delaySeconds));
        assertEquals("", high.missingModKickMessage);
        assertTrue(high.notifications.onRuleViolation);
        assertEquals(Action.NOTIFY, high.crossCheck.action);
        assertEquals(List.of(), high.crossCheck.ignoredChannelNamespaces);
        assertEquals(Action.DENY, high.blacklist.action);
        assertEquals("", high.blacklist.kickMessage);
        assertEquals(List.of("wurst", "x"), high.blacklist.modIds);
        assertEquals(Action.NOTIFY, high.whitelist.action, "an unknown action never denies");
        assertEquals(List.of(), high.whitelist.modIds);
        assertEquals("https://h", high.discord.webhookUrl);
        assertEquals("NormeNex", high.discord.username);
        assertEquals("", high.discord.mentionRoleId);
        assertTrue(high.discord.events.denials);
        assertTrue(json(high).contains("\"action\":\"DENY\""));
        assertFalse(json(high).contains("KICK"));

        var low = ServerConfig.parse("{permissionLevel: -1, managePermissionLevel: -5, responseTimeoutSeconds: 1,"
                + " minSecondsBetweenUpdates: 0, pageSize: 0,"
                + " blacklist: null, whitelist: null, crossCheck: null, discord: null}");
        assertEquals(List.of(0, 0, 3, 1, 3),
                List.of(low.permissionLevel, low.managePermissionLevel, low.responseTimeoutSeconds,
                        low.minSecondsBetweenUpdates, low.pageSize));
        var defaults = new ServerConfig();
        defaults.normalize();
        assertEquals(json(defaults.blacklist), json(low.blacklist));
        assertEquals(json(defaults.whitelist), json(low.whitelist));
        assertEquals(json(defaults.crossCheck), json(low.crossCheck));
        assertEquals(json(defaults.discord), json(low.discord));
        assertEquals(1, ServerConfig.parse("{crossCheck: {delaySeconds: 0}}").crossCheck.delaySeconds);
    }

    @Test
    void invalidDocumentsBecomeIOException() {
        for (String bad : new String[]{"{\"pageSize\": \"abc\"}", "{", "[1, 2]", "{\"blacklist\": 5}"}) {
            var e = assertThrows(IOException.class, () -> ServerConfig.parse(bad), bad);
            assertTrue(e.getMessage().startsWith("Invalid config: "), e.getMessage());
            assertNotNull(e.getCause());
        }
    }
}

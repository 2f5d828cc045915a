/*
 * Checks that the config editor rewrites one value by dotted path inside the commented template
 * text, leaving all other bytes alone. A missing key or section is added with matching indentation
 * and commas, and text it cannot treat as an editable object makes it throw
 * IllegalArgumentException.
 */
package dev.normenex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigEditorTest {

    private static final String T = ServerConfig.TEMPLATE;

    @Test
    void replacesValuesAndKeepsEveryOtherByte() throws Exception {
        String top = ConfigEditor.set(T, "pageSize", "20");
        assertEquals(T.replace("\"pageSize\": 10,", "\"pageSize\": 20,"), top);
        assertEquals(20, ServerConfig.parse(top).pageSize);

        // Both lists have "action"; only the whitelist's may change.
        String nested = ConfigEditor.set(T, "whitelist.action", "\"DENY\"");
        ServerConfig c = ServerConfig.parse(nested);
        assertEquals(ServerConfig.Action.DENY, c.whitelist.action);
        assertEquals(ServerConfig.Action.NOTIFY, c.blacklist.action);
        int at = T.indexOf("\"action\"", T.indexOf("\"whitelist\""));
        // 18 characters span the original key and its quoted value, so everything before and after
        // that span must be unchanged.
        assertEquals(T.substring(0, at) + "\"action\": \"DENY\"" + T.substring(at + 18), nested);

        String deep = ConfigEditor.set(T, "discord.events.changes", "true");
        assertEquals(T.replace("\"changes\": false,", "\"changes\": true,"), deep);
        assertTrue(ServerConfig.parse(deep).discord.events.changes);
    }

    @Test
    void addsMissingKeyAfterTrailingComment() throws Exception {
        // With onJoinSummary gone, onChanges is the last key of notifications, and its line ends
        // in a comment.
        String text = T.replace("    \"onJoinSummary\": false,   // one line per join with mod/pack counts\n", "");
        String out = ConfigEditor.set(text, "notifications.onJoinSummary", "true");
        // The new key goes on its own line after that comment, indented like its neighbours and
        // with no trailing comma before the closing brace.
        assertTrue(out.contains("\"onChanges\": true,         // mods, packs or shaders differ from the previous report\n"
                + "    \"onJoinSummary\": true\n  },"), out);
        assertTrue(ServerConfig.parse(out).notifications.onJoinSummary);
    }

    @Test
    void addsMissingSection() throws Exception {
        String out = ConfigEditor.set("{\n  \"pageSize\": 5 // short\n}\n", "discord.events.changes", "true");
        // The comma lands before the // comment, not after it, and each new level is indented two
        // spaces more.
        assertEquals("{\n  \"pageSize\": 5, // short\n  \"discord\": {\n    \"events\": {\n"
                + "      \"changes\": true\n    }\n  }\n}\n", out);
        assertTrue(ServerConfig.parse(out).discord.events.changes);
    }

    @Test
    void refusesTextItCannotEdit() {
        assertThrows(IllegalArgumentException.class, () -> ConfigEditor.set("[1]", "pageSize", "3"));
        assertThrows(IllegalArgumentException.class, () -> ConfigEditor.set("{\"notifications\": 1}",
                "notifications.onChanges", "true"));
        assertThrows(IllegalArgumentException.class, () -> ConfigEditor.set("{\"a\": \"open}", "pageSize", "3"));
        assertThrows(IllegalArgumentException.class, () -> ConfigEditor.set("{\"a\": [1, 2}", "pageSize", "3"));
    }
}

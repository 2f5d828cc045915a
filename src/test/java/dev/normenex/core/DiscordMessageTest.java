package dev.normenex.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class DiscordMessageTest {

    private static JsonObject build(DiscordMessage m, String user, String role) {
        return JsonParser.parseString(m.toJson(user, role, 0)).getAsJsonObject();
    }

    private static JsonObject embed(JsonObject root) {
        return root.getAsJsonArray("embeds").get(0).getAsJsonObject();
    }

    @Test
    void escapeAndTruncateNeverLeaveActiveMarkdown() {
        assertEquals("a\\*b\\_c\\`\\[x\\]\\|\\>\\~\\\\", DiscordMessage.escape("a*b_c`[x]|>~\\"));
        assertEquals("\\# head\n  \\- item\nx-y #z", DiscordMessage.escape("# head\n  - item\nx-y #z"));
        assertEquals("", DiscordMessage.escape(null));

        assertEquals("abc", DiscordMessage.truncate("abc", 3));
        assertEquals("ab\u2026", DiscordMessage.truncate("abcd", 3));
        assertEquals("ab\u2026", DiscordMessage.truncate("ab\\*d", 4), "a lone backslash is dropped at the cut");
        assertEquals("a\\\\\u2026", DiscordMessage.truncate("a\\\\bc", 4), "a whole escape stays");
        assertEquals("", DiscordMessage.truncate("abc", 0));
    }

    @Test
    void onlyAValidRoleIdIsPingedAndNothingElseCanMention() {
        var withRole = build(DiscordMessage.of("t", 1).mentionRole(), null, "12345");
        assertEquals("<@&12345>", withRole.get("content").getAsString());
        assertEquals("[]", withRole.getAsJsonObject("allowed_mentions").get("parse").toString());
        assertEquals("[\"12345\"]", withRole.getAsJsonObject("allowed_mentions").get("roles").toString());
        assertEquals("NormeNex", withRole.get("username").getAsString());

        for (String bad : new String[]{"1234", "12345x", "1".repeat(26), "<@&12345>", null}) {
            var root = build(DiscordMessage.of("t", 1).mentionRole(), " ", bad);
            assertNull(root.get("content"), bad);
            assertNull(root.getAsJsonObject("allowed_mentions").get("roles"), bad);
            assertEquals("[]", root.getAsJsonObject("allowed_mentions").get("parse").toString());
        }
        assertNull(build(DiscordMessage.of("t", 1), "u", "12345").get("content"), "no ping unless asked");
        assertEquals(80, build(DiscordMessage.of("t", 1), "u".repeat(100), null).get("username").getAsString().length());
    }

    @Test
    void fieldsAreEscapedCappedAndKeptWithinTheTotalBudget() {
        var m = DiscordMessage.of("T".repeat(300), DiscordMessage.COLOR_RED).description("*bold*");
        m.field("blank", " ").field("null", null).field("short", "a_b").field("long", "v".repeat(2000));
        for (int i = 0; i < 30; i++) {
            m.field("f" + i, "w".repeat(900));
        }
        var e = embed(build(m, "u", null));
        assertEquals(DiscordMessage.MAX_TITLE, e.get("title").getAsString().length());
        assertEquals("\\*bold\\*", e.get("description").getAsString());
        var fields = e.getAsJsonArray("fields");
        var first = fields.get(0).getAsJsonObject();
        assertEquals("short", first.get("name").getAsString());
        assertEquals("a\\_b", first.get("value").getAsString());
        assertTrue(first.get("inline").getAsBoolean());
        var second = fields.get(1).getAsJsonObject();
        assertEquals(DiscordMessage.MAX_FIELD_VALUE, second.get("value").getAsString().length());
        assertFalse(second.get("inline").getAsBoolean());

        int total = e.get("title").getAsString().length() + e.get("description").getAsString().length();
        for (var f : fields) {
            total += f.getAsJsonObject().get("name").getAsString().length()
                    + f.getAsJsonObject().get("value").getAsString().length();
        }
        assertTrue(total <= DiscordMessage.MAX_TOTAL, "total " + total);
        for (int i = 2; i < fields.size(); i++) {
            assertEquals("f" + (i - 2), fields.get(i).getAsJsonObject().get("name").getAsString(), "order without gaps");
        }

        var many = DiscordMessage.of("t", 1).description("d".repeat(5000));
        for (int i = 0; i < 30; i++) {
            many.field("n", "x");
        }
        var e2 = embed(build(many, "u", null));
        assertEquals(DiscordMessage.MAX_FIELDS, e2.getAsJsonArray("fields").size());
        assertEquals(DiscordMessage.MAX_DESCRIPTION, e2.get("description").getAsString().length());
    }
}

/*
 * Checks how DiscordMessage turns a message into webhook JSON: markdown escaping and truncation,
 * role pings fenced in by allowed_mentions, and embed fields that are escaped, capped and cut to
 * fit one size budget. The helpers render a message with toJson and parse the result back with
 * Gson, so each assertion reads single JSON members rather than raw text.
 */
package dev.normenex.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.*;
import org.junit.jupiter.api.Test;

class DiscordMessageTest {

    private static JsonObject build(DiscordMessage m, String user, String role) {
        // Every test passes 0 as the last toJson argument.
        return JsonParser.parseString(m.toJson(user, role, 0)).getAsJsonObject();
    }

    private static JsonObject embed(DiscordMessage m) {
        return build(m, "u", null).getAsJsonArray("embeds").get(0).getAsJsonObject();
    }

    private static String get(JsonArray fields, int i, String key) {
        return fields.get(i).getAsJsonObject().get(key).getAsString();
    }

    @Test
    void escapeAndTruncateNeverLeaveActiveMarkdown() {
        // Each markdown-active character gets a backslash in front, and so does the backslash
        // itself.
        assertEquals("a\\*b\\_c\\`\\[x\\]\\|\\>\\~\\\\", DiscordMessage.escape("a*b_c`[x]|>~\\"));
        // A # or - is escaped only at the start of a line, even after leading spaces; the mid-line
        // x-y and #z stay as they are.
        assertEquals("\\# head\n  \\- item\nx-y #z", DiscordMessage.escape("# head\n  - item\nx-y #z"));
        assertEquals("", DiscordMessage.escape(null));

        assertEquals("abc", DiscordMessage.truncate("abc", 3));
        // The limit includes the ellipsis, so a limit of 3 keeps two characters plus it.
        assertEquals("ab\u2026", DiscordMessage.truncate("abcd", 3));
        // The cut to 3 characters would end in the lone backslash of \*, so that backslash is
        // dropped as well.
        assertEquals("ab\u2026", DiscordMessage.truncate("ab\\*d", 4), "a lone backslash is dropped at the cut");
        // The input is a, two backslashes, b, c; the first three characters end on a complete
        // escaped backslash, so both backslashes are kept.
        assertEquals("a\\\\\u2026", DiscordMessage.truncate("a\\\\bc", 4), "a whole escape stays");
        assertEquals("", DiscordMessage.truncate("abc", 0));
    }

    @Test
    void onlyAValidRoleIdIsPingedAndNothingElseCanMention() {
        // With a null username the default name is used, and the valid id appears both in content
        // and as the only entry in allowed_mentions.roles.
        var root = build(DiscordMessage.of("t", 1).mentionRole(), null, "12345");
        assertEquals("<@&12345>", root.get("content").getAsString());
        assertEquals("{\"parse\":[],\"roles\":[\"12345\"]}", root.get("allowed_mentions").toString());
        assertEquals("NormeNex", root.get("username").getAsString());
        // Five digits are accepted, while four digits, 26 digits, trailing letters, a preformatted
        // mention and null are all refused. In each refused case parse stays empty, so no mention
        // can fire.
        for (String bad : new String[]{"1234", "12345x", "1".repeat(26), "<@&12345>", null}) {
            root = build(DiscordMessage.of("t", 1).mentionRole(), " ", bad);
            assertNull(root.get("content"), bad);
            assertEquals("{\"parse\":[]}", root.get("allowed_mentions").toString());
        }
        assertNull(build(DiscordMessage.of("t", 1), "u", "12345").get("content"), "no ping unless asked");
        // The username is cut to 80 characters.
        assertEquals(80, build(DiscordMessage.of("t", 1), "u".repeat(99), null).get("username").getAsString().length());
    }

    @Test
    void fieldsAreEscapedCappedAndKeptWithinTheTotalBudget() {
        // The title of 300 characters is cut to MAX_TITLE, and *bold* escapes to 8 characters;
        // both come out of the 5800 budget, leaving 5536 for fields.
        var m = DiscordMessage.of("T".repeat(300), 1).description("*bold*"); // budget 5800 - 256 - 8
        // The blank and null values produce no field, which is why sh*rt is at index 0.
        m.field("blank", " ").field("null", null).field("sh*rt", "a_b" + "c".repeat(37)).field("long", "v".repeat(2000));
        for (int i = 0; i < 30; i++) {
            m.field("f" + i, "w".repeat(900));
        }
        var e = embed(m);
        assertEquals(DiscordMessage.MAX_TITLE, e.get("title").getAsString().length());
        assertEquals("\\*bold\\*", e.get("description").getAsString());
        var f = e.getAsJsonArray("fields");
        assertEquals("sh\\*rt", get(f, 0, "name"));
        assertEquals("a\\_b" + "c".repeat(37), get(f, 0, "value"));
        // The raw value is 3 plus 37, so 40 characters, and it stays inline although it is 41
        // characters once escaped.
        assertEquals("true", get(f, 0, "inline"), "judged on the raw 40 characters");
        assertEquals(DiscordMessage.MAX_FIELD_VALUE, get(f, 1, "value").length());
        assertEquals("false", get(f, 1, "inline"));
        // The fields use escaped name plus value: sh*rt 6+41, long 4+1024, f0 to f3 each 2+900,
        // for 4683 in all. That leaves 5536-4683 = 853, so f4 gets 853-2 = 851 characters.
        assertEquals(7, f.size(), "f4 is cut to the remaining budget, f5 no longer fits");
        assertEquals("f4", get(f, 6, "name"));
        assertEquals(851, get(f, 6, "value").length(), "exactly the remaining budget");

        // Five fields of 1+1024 plus n at 1+671 use 5797 of 5799. The remaining 2 cannot hold
        // nnn+x (4); m+y would fit, but filling has already stopped.
        var tight = DiscordMessage.of("t", 1); // budget 5799
        for (int i = 0; i < 5; i++) {
            tight.field("a", "v".repeat(1024));
        }
        tight.field("n", "v".repeat(671)).field("nnn", "x").field("m", "y"); // 2 left, "nnn" alone overflows
        assertEquals(6, embed(tight).getAsJsonArray("fields").size(), "stops at the first misfit");

        // The 5000-character description is cut to MAX_DESCRIPTION, and the 30 tiny fields to
        // MAX_FIELDS.
        var many = DiscordMessage.of("t", 1).description("d".repeat(5000));
        for (int i = 0; i < 30; i++) {
            many.field("n", "x");
        }
        assertEquals(DiscordMessage.MAX_FIELDS, embed(many).getAsJsonArray("fields").size());
        assertEquals(DiscordMessage.MAX_DESCRIPTION, embed(many).get("description").getAsString().length());
    }
}

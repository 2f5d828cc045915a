/*
 * Builds one webhook post. `of` sets the title and color, `description`, `field` and `mentionRole`
 * accumulate content, and `toJson` assembles the payload. The payload holds the username, an
 * `allowed_mentions` block that lets only a validated role ping, and a single embed. The embed's
 * description and field text is escaped with `escape` and shortened with `truncate` against a
 * shared character budget that starts at `MAX_TOTAL`.
 */
package dev.normenex.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The outgoing webhook message with already-truncated fields and the exact JSON payload.
 */
public final class DiscordMessage {

    /**
     * These are passed to `of` and written as the embed's integer "color".
     */
    public static final int COLOR_RED = 0xE74C3C;
    public static final int COLOR_ORANGE = 0xE67E22;
    public static final int COLOR_YELLOW = 0xF1C40F;
    public static final int COLOR_BLUE = 0x3498DB;
    public static final int COLOR_GREY = 0x95A5A6;

    // Official Discord limits that matter here.
    static final int MAX_TITLE = 256;
    static final int MAX_DESCRIPTION = 4096;
    static final int MAX_FIELD_NAME = 256;
    static final int MAX_FIELD_VALUE = 1024;
    static final int MAX_FIELDS = 25;
    static final int MAX_TOTAL = 5800; // embed total is 6000; keep headroom

    /**
     * Matches backslash, `*`, `_`, `~`, `` ` ``, `|`, `>`, `[` and `]`. Existing backslashes are
     * escaped in the same pass, so they cannot cancel the backslashes added before other
     * characters.
     */
    private static final Pattern MARKDOWN = Pattern.compile("([\\\\*_~`|>\\[\\]])");
    /**
     * The multiline mode matches `#` or `-` at the start of any line, after optional whitespace.
     */
    private static final Pattern LINE_START = Pattern.compile("(?m)^(\\s*)([#-])");
    /**
     * The role id must be 5 to 25 digits; anything else turns the ping off.
     */
    private static final Pattern ROLE_ID = Pattern.compile("\\d{5,25}");

    private String title = "";
    private String description = "";
    private int color = COLOR_GREY;
    /**
     * Each element holds a name and a value, and at most `MAX_FIELDS` entries are kept.
     */
    private final List<String[]> fields = new ArrayList<>(); // name, value
    private boolean mentionRole;

    public static DiscordMessage of(String title, int color) {
        DiscordMessage m = new DiscordMessage();
        m.title = title;
        m.color = color;
        return m;
    }

    /** Free text; escaped at build time. */
    public DiscordMessage description(String text) {
        this.description = text == null ? "" : text;
        return this;
    }

    /** Untrusted value (names, reasons, paths); escaped at build time. */
    public DiscordMessage field(String name, String value) {
        // Null or blank values, and any field after the 25th, are dropped silently.
        if (fields.size() < MAX_FIELDS && value != null && !value.isBlank()) {
            fields.add(new String[]{name, value});
        }
        return this;
    }

    public DiscordMessage mentionRole() {
        this.mentionRole = true;
        return this;
    }

    public String title() {
        return title;
    }

    /**
     * Build the webhook JSON body. The role id is re-validated against a Discord id
     * pattern here too, and allowed_mentions restricts pings to that one role.
     */
    public String toJson(String username, String roleId, long timeMillis) {
        JsonObject root = new JsonObject();
        // A null or blank username falls back to the default, and the result is cut to 80
        // characters.
        root.addProperty("username", truncate(username == null || username.isBlank()
            ? "NormeNex" : username, 80));

        JsonObject allowed = new JsonObject();
        // The empty "parse" array stops mentions in the text from resolving, so only the role
        // listed below can ping.
        allowed.add("parse", new JsonArray());
        boolean ping = mentionRole && roleId != null && ROLE_ID.matcher(roleId).matches();
        if (ping) {
            JsonArray roles = new JsonArray();
            roles.add(roleId);
            allowed.add("roles", roles);
            root.addProperty("content", "<@&" + roleId + ">");
        }
        root.add("allowed_mentions", allowed);

        JsonObject embed = new JsonObject();
        // The budget is charged for the title, description, field names and field values, but not
        // for the footer.
        int budget = MAX_TOTAL;
        String t = truncate(title, MAX_TITLE);
        budget -= t.length();
        embed.addProperty("title", t);

        // The description leaves about 40 characters per field for the fields. For example, a
        // 20-character title with 3 fields gives min(4096, 5780 - 120) = 4096.
        String d = truncate(escape(description), Math.min(MAX_DESCRIPTION,
            Math.max(0, budget - fields.size() * 40)));
        budget -= d.length();
        // An empty description is left out of the embed.
        if (!d.isEmpty()) embed.addProperty("description", d);

        embed.addProperty("color", color);
        embed.addProperty("timestamp", Instant.ofEpochMilli(timeMillis).toString());

        JsonObject footer = new JsonObject();
        footer.addProperty("text", "NormeNex");
        embed.add("footer", footer);

        JsonArray fieldArray = new JsonArray();
        for (String[] f : fields) {
            String name = truncate(escape(f[0]), MAX_FIELD_NAME);
            // A value may use at most the budget left after its name, so it shrinks to "" once the
            // budget is spent.
            String value = truncate(escape(f[1]), Math.min(MAX_FIELD_VALUE, budget - name.length()));
            // The loop stops at the first field that does not fit, so every later field is dropped
            // too.
            if (value.isEmpty() || budget - name.length() - value.length() < 0) break;
            budget -= name.length() + value.length();
            JsonObject field = new JsonObject();
            field.addProperty("name", name);
            field.addProperty("value", value);
            // The inline choice uses the raw value length before escaping: 40 characters is
            // inline, 41 is not.
            field.addProperty("inline", f[1].length() <= 40);
            fieldArray.add(field);
        }
        if (fieldArray.size() > 0) embed.add("fields", fieldArray);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        root.add("embeds", embeds);
        return ReportCodec.GSON.toJson(root);
    }

    /** Escape Discord markdown so user-controlled text cannot render as formatting. */
    public static String escape(String text) {
        if (text == null) return "";
        // Escaping can make the text longer, which is why `toJson` truncates only after escaping.
        String out = MARKDOWN.matcher(text).replaceAll("\\\\$1");
        // For example, "- item" becomes "\- item".
        return LINE_START.matcher(out).replaceAll("$1\\\\$2");
    }

    /** Shorten to at most {@code max} characters, ending with an ellipsis when cut. */
    static String truncate(String text, int max) {
        // A max of zero or less yields "", which `toJson` relies on when the budget runs out.
        if (max <= 0) return "";
        if (text.length() <= max) return text;
        // avoid leaving a lone escape backslash at the cut
        String cut = text.substring(0, Math.max(0, max - 1));
        // For example, "ab\*" with max 4 cuts to "ab\". The lone backslash is removed, giving
        // "ab…".
        if (cut.endsWith("\\") && !cut.endsWith("\\\\")) cut = cut.substring(0, cut.length() - 1);
        return cut + "\u2026";
    }
}

package dev.normenex.core;

import java.util.Arrays;

/**
 * Changes one value in the commented config text without touching anything else.
 *
 * <p>Parsing into a tree and writing it back would drop the comments that document the file, so
 * this walks the text with a small tokenizer (strings with escapes, line and block comments,
 * nesting) and splices the new literal in at the right offsets.
 */
public final class ConfigEditor {

    private final String text;
    private int pos;

    private ConfigEditor(String text) {
        this.text = text;
    }

    /** Where one object was found and what it holds, as offsets into the text. */
    private record Scan(int open, int lastKey, int lastEnd, int commaEnd, int matchStart, int matchEnd) {
    }

    /**
     * Returns {@code text} with the value at {@code dottedPath} replaced by {@code jsonLiteral}, or
     * added to its section (created too if missing) when the file does not have it yet.
     *
     * @throws IllegalArgumentException when the text cannot be edited; the message is shown to staff
     */
    public static String set(String text, String dottedPath, String jsonLiteral) {
        // The limit of -1 keeps trailing empty parts, so "a." and "a..b" are rejected here:
        // "a.".split("\\.") alone would give just ["a"].
        String[] keys = dottedPath.split("\\.", -1);
        for (String key : keys) {
            if (key.isEmpty()) {
                throw new IllegalArgumentException("bad setting path " + dottedPath);
            }
        }
        ConfigEditor ed = new ConfigEditor(text);
        // Comments and blank lines before the root object are allowed.
        ed.skipBlank();
        if (!ed.at('{')) {
            throw new IllegalArgumentException("the config file does not hold a JSON object");
        }
        int open = ed.pos;
        // One level per key; every pass returns, throws or descends into the matched section.
        for (int i = 0; ; i++) {
            Scan s = ed.scanObject(open, keys[i]);
            // The key is missing at this level, so it and all deeper keys are added as new
            // sections.
            if (s.matchStart < 0) {
                return ed.insert(s, keys, i, jsonLiteral);
            }
            if (i == keys.length - 1) {
                // Only the value's span is replaced, so the key, comments and commas around it
                // keep their text.
                return text.substring(0, s.matchStart) + jsonLiteral + text.substring(s.matchEnd);
            }
            // matchStart is the value's first character; an array, string or number cannot hold a
            // member.
            if (text.charAt(s.matchStart) != '{') {
                throw new IllegalArgumentException(String.join(".", Arrays.copyOf(keys, i + 1))
                        + " is not a section in the config file");
            }
            open = s.matchStart;
        }
    }

    /** Reads the object whose '{' is at {@code open}, noting the last member named {@code key}. */
    private Scan scanObject(int open, String key) {
        // Gson keeps the last of duplicate keys, so the last match is the one that counts.
        int lastKey = -1;
        int lastEnd = -1;
        int commaEnd = -1;
        int matchStart = -1;
        int matchEnd = -1;
        // Each scan starts from the object's own '{', so the editor's position from the level
        // above does not matter.
        pos = open + 1;
        skipBlank();
        while (!at('}')) {
            lastKey = pos;
            String name = readKey();
            skipBlank();
            expect(':');
            skipBlank();
            int start = pos;
            skipValue();
            if (name.equals(key)) {
                matchStart = start;
                matchEnd = pos;
            }
            lastEnd = pos;
            // Reset for every member, so only a comma after the last member counts as a trailing
            // comma.
            commaEnd = -1;
            skipBlank();
            if (at(',')) {
                pos++;
                commaEnd = pos;
                skipBlank();
            } else if (!at('}')) {
                throw error(pos < text.length() ? "expected ',' or '}'" : "unexpected end of file");
            }
        }
        // Steps over the closing '}'.
        pos++;
        return new Scan(open, lastKey, lastEnd, commaEnd, matchStart, matchEnd);
    }

    /** Adds {@code keys[i..]} with the literal as a new last member of the scanned object. */
    private String insert(Scan s, String[] keys, int i, String literal) {
        boolean empty = s.lastEnd < 0;
        // The insert point is right after '{' for an empty object, else after a trailing comma,
        // else after the last value.
        int anchor = empty ? s.open + 1 : s.commaEnd >= 0 ? s.commaEnd : s.lastEnd;
        String parentIndent = indent(s.open, false);
        // The last member's indent is copied only when its key starts the line; otherwise the
        // parent indent plus two spaces is used.
        String indent = empty ? null : indent(s.lastKey, true);
        if (indent == null) {
            indent = parentIndent + "  ";
        }
        // The per-level step is inferred. For example, parent "  " and member "      " give a step
        // of "    ", which is used for new nested sections.
        String step = indent.startsWith(parentIndent) && indent.length() > parentIndent.length()
                ? indent.substring(parentIndent.length()) : "  ";
        // A comma is needed only when a previous member exists without a trailing comma.
        String comma = empty || s.commaEnd >= 0 ? "" : ",";
        StringBuilder out = new StringBuilder(text);
        // The result is -1 when more code follows on the anchor's line.
        int lineEnd = lineEndAfter(anchor);
        if (lineEnd < 0) {
            // The object closes on this line (e.g. "{}" or a one-line object), so the entry goes inline.
            out.insert(anchor, comma + (empty ? "" : " ") + entry(keys, i, literal, null, null, null));
        } else {
            // A new line after the anchor's line keeps a trailing comment with the value it
            // describes; the comma still goes right after the value.
            String nl = text.contains("\r\n") ? "\r\n" : "\n";
            out.insert(lineEnd, nl + indent + entry(keys, i, literal, indent, step, nl));
            if (!comma.isEmpty()) {
                // This offset lies before lineEnd, so it stays valid after the insert above.
                // Swapping the two inserts would shift it.
                out.insert(s.lastEnd, comma);
            }
        }
        return out.toString();
    }

    /** {@code "key": value}, nesting new sections for the remaining keys; inline when nl is null. */
    private static String entry(String[] keys, int i, String literal, String indent, String step, String nl) {
        String value = literal;
        if (i < keys.length - 1) {
            // Each deeper section is indented one more step.
            String inner = entry(keys, i + 1, literal, nl == null ? null : indent + step, step, nl);
            value = nl == null ? "{" + inner + "}" : "{" + nl + indent + step + inner + nl + indent + "}";
        }
        // Gson quotes and escapes the key.
        return ReportCodec.GSON.toJson(keys[i]) + ": " + value;
    }

    /**
     * The leading whitespace of the line holding {@code at}; with {@code onlyIfFirst}, null when
     * something else comes before {@code at} on that line.
     */
    private String indent(int at, boolean onlyIfFirst) {
        // When there is no earlier '\n', -1 + 1 gives 0, the start of the text.
        int start = text.lastIndexOf('\n', at - 1) + 1;
        int end = start;
        while (end < at && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) {
            end++;
        }
        return onlyIfFirst && end != at ? null : text.substring(start, end);
    }

    /** The line break after {@code from} when only blanks and comments lie between, else -1. */
    private int lineEndAfter(int from) {
        int p = from;
        while (p < text.length()) {
            char c = text.charAt(p);
            if (c == ' ' || c == '\t') {
                p++;
            } else if (text.startsWith("//", p)) {
                // The scan stops at '\r' too, so on CRLF files the insert goes before the whole
                // "\r\n".
                while (p < text.length() && text.charAt(p) != '\n' && text.charAt(p) != '\r') {
                    p++;
                }
            } else if (text.startsWith("/*", p)) {
                p = text.indexOf("*/", p + 2) + 2;
            } else {
                // Returns the break itself, so new text goes before it and the trailing comment
                // stays on its line.
                return c == '\n' || c == '\r' ? p : -1;
            }
        }
        return -1;
    }

    private void skipBlank() {
        while (pos < text.length()) {
            if (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            } else if (text.startsWith("//", pos)) {
                int nl = text.indexOf('\n', pos);
                pos = nl < 0 ? text.length() : nl + 1;
            } else if (text.startsWith("/*", pos)) {
                int end = text.indexOf("*/", pos + 2);
                if (end < 0) {
                    throw error("unterminated /* comment");
                }
                pos = end + 2;
            } else {
                return;
            }
        }
    }

    /** A quoted key, or a bare word as lenient JSON allows. */
    private String readKey() {
        int start = pos;
        if (at('"') || at('\'')) {
            skipString();
            // Escapes are not decoded, so a key matches only as spelled in the file.
            return text.substring(start + 1, pos - 1);
        }
        skipWord();
        return text.substring(start, pos);
    }

    /** Skips one value; containers are only matched bracket by bracket, the caller parses the result. */
    private void skipValue() {
        if (!at('{') && !at('[')) {
            if (at('"') || at('\'')) {
                skipString();
            } else {
                skipWord();
            }
            return;
        }
        // A stack of expected closers. For example, "{[" expects "]}", and a mismatched closer
        // throws.
        StringBuilder closers = new StringBuilder();
        do {
            char c = text.charAt(pos);
            if (c == '"' || c == '\'') {
                skipString();
            } else {
                if (c == '{' || c == '[') {
                    closers.append(c == '{' ? '}' : ']');
                } else if (c == '}' || c == ']') {
                    if (c != closers.charAt(closers.length() - 1)) {
                        throw error("unexpected '" + c + "'");
                    }
                    closers.setLength(closers.length() - 1);
                }
                pos++;
            }
            if (!closers.isEmpty()) {
                // Comments inside containers are skipped too, so brackets or quotes in them are
                // not counted.
                skipBlank();
                if (pos >= text.length()) {
                    throw error("unexpected end of file");
                }
            }
        } while (!closers.isEmpty());
    }

    private void skipString() {
        char quote = text.charAt(pos++);
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\\') {
                // Skips the escaped character, so \" does not end the string.
                pos++;
            } else if (c == quote) {
                return;
            } else if (c == '\n') {
                // Stepping back makes the error report the string's own line.
                pos--;
                break;
            }
        }
        throw error("unterminated string");
    }

    /** A number, true/false/null or a bare word: everything up to the next delimiter. */
    private void skipWord() {
        int start = pos;
        // '/' is a delimiter, so a comment directly after a word ends it.
        while (pos < text.length() && "{}[],:\"'/ \t\r\n".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        if (pos == start) {
            throw error(pos < text.length() ? "unexpected '" + text.charAt(pos) + "'" : "unexpected end of file");
        }
    }

    private void expect(char c) {
        if (!at(c)) {
            throw error("expected '" + c + "'");
        }
        pos++;
    }

    private boolean at(char c) {
        return pos < text.length() && text.charAt(pos) == c;
    }

    private IllegalArgumentException error(String problem) {
        int line = 1;
        for (int i = 0; i < Math.min(pos, text.length()); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return new IllegalArgumentException("cannot edit the config file: " + problem + " at line " + line);
    }
}

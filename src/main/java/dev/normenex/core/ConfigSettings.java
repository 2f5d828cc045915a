/*
 * Defines the config keys that can be changed at runtime, each a dotted path into the serialized
 * `ServerConfig` with a value type and a help text. `Setting.toJson` checks raw user text against
 * the type and returns a JSON literal. `suggestions` supplies completion values, and `find`
 * resolves a typed path against `ALL`. `current` reads a key's live value by serializing the
 * config with `ReportCodec.GSON` and walking the path segments, so the paths in `ALL` must match
 * the serialized field names exactly.
 */
package dev.normenex.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Live-editable config values: path, value type, and a description. */
public final class ConfigSettings {

    /**
     * `ACTION` values become quoted JSON strings, while `BOOLEAN` and `INTEGER` values become bare
     * literals.
     */
    public enum Type { BOOLEAN, INTEGER, ACTION }

    public record Setting(String path, Type type, String description) {

        /** Normalize user input to its JSON literal; throws with a readable message if invalid. */
        public String toJson(String input) {
            // `input` must be non-null, since `trim` is called on it directly. Surrounding spaces
            // are dropped, so " on " is accepted.
            String v = input.trim();
            return switch (type) {
                // Matching is case-insensitive against a fixed synonym list, so "Yes" gives "true"
                // and "maybe" throws with the key's path in the message.
                case BOOLEAN -> switch (v.toLowerCase(Locale.ROOT)) {
                    case "true", "on", "yes", "enable", "enabled" -> "true";
                    case "false", "off", "no", "disable", "disabled" -> "false";
                    default -> throw new IllegalArgumentException(path + " must be true or false");
                };
                case INTEGER -> {
                    try {
                        // Parsing and then printing again normalizes the text, so "+007" yields
                        // "7". Values outside int range, such as "3000000000", fail parsing and
                        // get the same readable message. Negative numbers pass, because there is
                        // no range check here.
                        yield String.valueOf(Integer.parseInt(v));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException(path + " must be a whole number");
                    }
                }
                // "kick" is accepted as an alias and stored as "DENY". The result carries its own
                // quotes, so it is a JSON string literal.
                case ACTION -> switch (v.toUpperCase(Locale.ROOT)) {
                    case "NOTIFY" -> "\"NOTIFY\"";
                    case "DENY", "KICK" -> "\"DENY\"";
                    default -> throw new IllegalArgumentException(path + " must be NOTIFY or DENY");
                };
            };
        }

        /**
         * `INTEGER` has no fixed set of candidates, so it offers an empty list.
         */
        public List<String> suggestions() {
            return switch (type) {
                case BOOLEAN -> List.of("true", "false");
                case INTEGER -> List.of();
                case ACTION -> List.of("NOTIFY", "DENY");
            };
        }
    }

    /** Keys that can be changed by command. */
    public static final List<Setting> ALL = List.of(
        new Setting("requireClientMod", Type.BOOLEAN, "Deny players whose client does not have NormeNex"),
        new Setting("loginPhaseCheck", Type.BOOLEAN, "Check during login (turn off behind Velocity/BungeeCord)"),
        new Setting("liveUpdates", Type.BOOLEAN, "Clients re-report when packs or shaders change"),
        new Setting("responseTimeoutSeconds", Type.INTEGER, "Seconds to wait for an in-game report"),
        new Setting("minSecondsBetweenUpdates", Type.INTEGER, "Minimum seconds between live updates"),
        new Setting("pageSize", Type.INTEGER, "Lines per page in list views"),
        new Setting("permissionLevel", Type.INTEGER, "Op level for viewing commands and notifications"),
        new Setting("managePermissionLevel", Type.INTEGER, "Op level for approve/deny/bypass/config/reload"),
        new Setting("notifications.onJoinSummary", Type.BOOLEAN, "Summary line for every join"),
        new Setting("notifications.onRuleViolation", Type.BOOLEAN, "Alert on blacklist/whitelist matches"),
        new Setting("notifications.onNoResponse", Type.BOOLEAN, "Alert when a client sends no report"),
        new Setting("notifications.onChanges", Type.BOOLEAN, "Alert when a setup changed"),
        new Setting("blacklist.enabled", Type.BOOLEAN, "Use the blacklist"),
        new Setting("blacklist.action", Type.ACTION, "NOTIFY staff or DENY the player"),
        new Setting("whitelist.enabled", Type.BOOLEAN, "Use the whitelist / approval queue"),
        new Setting("whitelist.action", Type.ACTION, "NOTIFY staff or DENY until approved"),
        new Setting("whitelist.checkNestedMods", Type.BOOLEAN, "Also require approval for bundled libraries"),
        new Setting("whitelist.checkResourcePacks", Type.BOOLEAN, "Also require approval for resource packs"),
        new Setting("whitelist.checkShaderPacks", Type.BOOLEAN, "Also require approval for shader packs"),
        new Setting("whitelist.pinModHashes", Type.BOOLEAN, "Flag a different jar under an approved mod id"),
        new Setting("crossCheck.enabled", Type.BOOLEAN, "Compare reports with what the server observes"),
        new Setting("crossCheck.action", Type.ACTION, "NOTIFY staff or DENY (kick) on a mismatch"),
        new Setting("crossCheck.checkBrand", Type.BOOLEAN, "Compare the announced client brand"),
        new Setting("crossCheck.checkMinecraftVersion", Type.BOOLEAN, "Compare the Minecraft version"),
        new Setting("crossCheck.checkChannels", Type.BOOLEAN, "Look for channels of mods missing in the report"),
        new Setting("discord.enabled", Type.BOOLEAN, "Post alerts to the Discord webhook (URL is set in the file)")
    );

    /**
     * The class has only static members and is never instantiated.
     */
    private ConfigSettings() {}

    /**
     * The lookup ignores case and returns the first match in `ALL` order, or an empty `Optional`
     * for an unknown key.
     */
    public static Optional<Setting> find(String path) {
        return ALL.stream().filter(s -> s.path.equalsIgnoreCase(path)).findFirst();
    }

    /** Current value by walking the serialized config tree. */
    public static String current(ServerConfig config, Setting setting) {
        // The whole config is serialized on every call. For example, "whitelist.action" is split
        // into "whitelist" and then "action".
        JsonElement e = ReportCodec.GSON.toJsonTree(config);
        for (String part : setting.path.split("\\.")) {
            // Returns "?" when a segment is missing from the tree or a parent value is not an
            // object.
            if (!(e instanceof JsonObject o) || !o.has(part)) return "?";
            e = o.get(part);
        }
        // For primitives, booleans come back as "true" or "false" and numbers as their text; a
        // string leaf comes back without quotes.
        return e.getAsString();
    }
}

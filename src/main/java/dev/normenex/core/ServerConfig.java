package dev.normenex.core;

import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The server configuration, parsed leniently ({@code //} comments are allowed). A documented template
 * is written when the file is missing. {@code /normenex reload} re-reads it.
 */
public final class ServerConfig {

    /**
     * DENY also reads the legacy spelling "KICK" through the alternate name. When serialized, it
     * is always written as "DENY".
     */
    public enum Action {
        /** Notify staff only. */
        NOTIFY,
        /** Refuse the login, or kick when the rule shows up mid-session. */
        @SerializedName(value = "DENY", alternate = "KICK")
        DENY
    }

    /** Server-side permission level required for the {@code /normenex} viewing commands and notifications. */
    public int permissionLevel = 2;

    /** Level required for {@code approve}, {@code deny}, {@code bypass} and {@code reload}. */
    public int managePermissionLevel = 3;

    /**
     * Exchange the report during login (before the player enters the world). Set this to {@code false}
     * behind a proxy that does not forward login query plugin messages; checks then run right after
     * join instead.
     */
    public boolean loginPhaseCheck = true;

    /** How long to wait for a client report after the player joined before flagging "no response". */
    public int responseTimeoutSeconds = 15;

    /** Deny players whose client never answers the handshake ({@code false} = vanilla, Forge, etc. allowed). */
    public boolean requireClientMod = false;

    /**
     * Used when requireClientMod denies a client that never answered. A null value is normalized
     * to an empty string.
     */
    public String missingModKickMessage = "This server requires the NormeNex client mod. Install it and reconnect.";

    /** Let clients re-send a report after mid-session changes (resource packs, shaders). */
    public boolean liveUpdates = true;

    /** Per-player rate limit for live-update reports. */
    public int minSecondsBetweenUpdates = 5;

    /** Results per page in {@code /normenex list} and friends. */
    public int pageSize = 10;

    /**
     * These nested sections may be set to null by an explicit JSON null. normalize replaces a null
     * section with a default instance.
     */
    public Notifications notifications = new Notifications();
    public Blacklist blacklist = new Blacklist();
    public Whitelist whitelist = new Whitelist();
    public CrossCheck crossCheck = new CrossCheck();
    public Discord discord = new Discord();

    public static final class Notifications {
        /** One line per join summarizing the mod and pack counts. */
        public boolean onJoinSummary = false;
        /** Blacklist or whitelist match is reported to staff. */
        public boolean onRuleViolation = true;
        /** A client that never answers is reported to staff. */
        public boolean onNoResponse = true;
        /** A mod/pack/shader change since the last report is announced to staff. */
        public boolean onChanges = true;
    }

    public static final class Blacklist {
        public boolean enabled = false;
        public Action action = Action.NOTIFY;
        public String kickMessage = "You are using a mod or pack that is not allowed on this server:";
        /** Forbidden mod ids; {@code *} wildcards are supported. */
        public List<String> modIds = new ArrayList<>(List.of(
                "meteor-client", "wurst", "aristois", "liquidbounce", "bleachhack", "inertia",
                "thunderhack", "rusherhack", "baritone*", "freecam", "*xray*"));
        /** Case-insensitive regular expressions matched against mod names. */
        public List<String> modNamePatterns = new ArrayList<>(List.of("x-?ray", "kill ?aura"));
        /** Case-insensitive regular expressions matched against file names. */
        public List<String> fileNamePatterns = new ArrayList<>(List.of("x-?ray", "meteor-client", "wurst"));
        /** SHA-256 hashes of forbidden mod jars or resource pack zips. */
        public List<String> fileHashes = new ArrayList<>();
        /**
         * Like the other pattern lists, this holds case-insensitive regular expressions. Entries
         * are trimmed and blanks are dropped on load.
         */
        public List<String> resourcePackPatterns = new ArrayList<>(List.of("x-?ray", "ore ?(finder|highlight)"));
        public List<String> shaderPackPatterns = new ArrayList<>(List.of("x-?ray"));
    }

    public static final class Whitelist {
        public boolean enabled = false;
        public Action action = Action.NOTIFY;
        public String kickMessage = "Your setup contains things staff have not approved yet. "
                + "They have been notified and will review it:";
        /**
         * Always-allowed mod ids. Minecraft, Java, Fabric Loader and NormeNex itself are always allowed.
         */
        public List<String> modIds = new ArrayList<>(List.of(
                "fabric-api", "sodium", "lithium", "iris", "indium", "modmenu", "ferritecore",
                "entityculling", "immediatelyfast", "moreculling", "krypton"));
        /** Also require jar-in-jar libraries bundled inside mods to be listed. */
        public boolean checkNestedMods = false;
        /** Match resource packs against {@link #resourcePacks} by file name. */
        public boolean checkResourcePacks = false;
        /**
         * File names matched when checkResourcePacks is true. Entries are trimmed and blanks are
         * dropped on load.
         */
        public List<String> resourcePacks = new ArrayList<>();
        /** Match shader packs against {@link #shaderPacks} by file name. */
        public boolean checkShaderPacks = false;
        /**
         * File names matched when checkShaderPacks is true. Entries are trimmed and blanks are
         * dropped on load.
         */
        public List<String> shaderPacks = new ArrayList<>();
        /**
         * Pin approved mods to the exact jar (SHA-256). A whitelisted id running from a different
         * file is "unknown" and goes to the review queue like any stranger. The pin is taken when
         * staff decide - {@code approve} with a mod id, or {@code approve all} approving everything
         * currently on a player.
         */
        public boolean pinModHashes = true;
    }

    public static final class CrossCheck {
        public boolean enabled = false;
        public Action action = Action.NOTIFY;
        /**
         * Clamped to 1-60 seconds by normalize.
         */
        public int delaySeconds = 5;
        public boolean checkBrand = true;
        public boolean checkMinecraftVersion = true;
        public boolean checkChannels = true;
        /** Channel namespaces that are never flagged as "mod missing" (vanilla and common libraries). */
        public List<String> ignoredChannelNamespaces =
                new ArrayList<>(List.of("minecraft", "c", "fabric", "common", "forge", "neoforge"));
    }

    public static final class Discord {
        public boolean enabled = false;
        /** Discord webhook URL (channel settings > Integrations > Webhooks). Keep it secret. */
        public String webhookUrl = "";
        /**
         * A blank or missing username is reset to "NormeNex" by normalize.
         */
        public String username = "NormeNex";
        /** Optional role ID to mention on denials; blank disables mentions. */
        public String mentionRoleId = "";
        /**
         * If "events" is given as null, normalize restores the defaults, so every event toggle is
         * readable.
         */
        public DiscordEvents events = new DiscordEvents();
    }

    public static final class DiscordEvents {
        /** A player was kicked or refused entry. */
        public boolean denials = true;
        /** Blacklist or whitelist matched without a denial. */
        public boolean ruleMatches = true;
        /** Cross-check found a report/observation conflict. */
        public boolean crossCheck = true;
        /** A client never answered the handshake. */
        public boolean noResponse = false;
        /** A setup change since the last report. */
        public boolean changes = false;
        /** Staff actions: approve, deny, revoke, bypass and config changes. */
        public boolean staffActions = true;
    }

    /** Documented template written to the config file when it is missing. */
    public static final String TEMPLATE = """
            // NormeNex server configuration. Comments are allowed. Run /normenex reload after editing.
            {
              // Operator level required for the viewing commands and for staff notifications (0-4).
              // With LuckPerms (fabric-permissions-api) installed the nodes normenex.command.<subcommand>
              // and normenex.notify are checked instead, with these levels as their defaults.
              "permissionLevel": 2,

              // Operator level for approve / deny / bypass / reload.
              "managePermissionLevel": 3,

              // Exchange the report during login, so blocked players never enter the world.
              // Set to false behind a proxy (Velocity/BungeeCord) that does not forward login queries;
              // checks then happen right after joining and enforcement kicks instead.
              "loginPhaseCheck": true,

              // Seconds to wait for a client report after a player joins before marking them as "no response".
              "responseTimeoutSeconds": 15,

              // Deny players whose client does not answer (vanilla, Forge, or a client without NormeNex).
              // Applies to operators too; see the bypass note below.
              "requireClientMod": false,
              "missingModKickMessage": "This server requires the NormeNex client mod. Install it and reconnect.",

              // Let clients send a fresh report when they change resource packs or shaders mid-session.
              "liveUpdates": true,
              "minSecondsBetweenUpdates": 5,

              // Lines per page in /normenex list views.
              "pageSize": 10,

              "notifications": {
                "onJoinSummary": false,   // one line per join with mod/pack counts
                "onRuleViolation": true,  // blacklist / whitelist matches
                "onNoResponse": true,     // client never answered
                "onChanges": true         // mods, packs or shaders differ from the previous report
              },

              // Actions: "NOTIFY" only tells staff; "DENY" refuses the login (or kicks when it shows up mid-session).
              // Nobody is exempt by default, operators included. Exempt a player with /normenex bypass add <player>,
              // or by granting the LuckPerms node normenex.bypass explicitly.

              // BLACKLIST: anything matching is reported or denied.
              // modIds use * wildcards. All *Patterns are case-insensitive regular expressions.
              // fileHashes are SHA-256 hashes of jars in the mods folder or zips in the resourcepacks folder.
              "blacklist": {
                "enabled": false,
                "action": "NOTIFY",
                "kickMessage": "You are using a mod or pack that is not allowed on this server:",
                "modIds": ["meteor-client", "wurst", "aristois", "liquidbounce", "bleachhack", "inertia",
                           "thunderhack", "rusherhack", "baritone*", "freecam", "*xray*"],
                "modNamePatterns": ["x-?ray", "kill ?aura"],
                "fileNamePatterns": ["x-?ray", "meteor-client", "wurst"],
                "fileHashes": [],
                "resourcePackPatterns": ["x-?ray", "ore ?(finder|highlight)"],
                "shaderPackPatterns": ["x-?ray"]
              },

              // WHITELIST (approval mode): only listed mods are allowed (plus Minecraft, Java, Fabric Loader and
              // NormeNex). Anything else is "unknown": it goes into the review queue (/normenex review) where
              // staff can approve or deny it for everyone or approve it for one player. With action DENY, players
              // with unknown items cannot join until that happens.
              // Jar-in-jar libraries bundled inside mods are ignored unless checkNestedMods is true.
              // Resource packs / shader packs are matched by file name with * wildcards, e.g. "Faithful*.zip".
              "whitelist": {
                "enabled": false,
                "action": "NOTIFY",
                "kickMessage": "Your setup contains things staff have not approved yet. They have been notified and will review it:",
                "modIds": ["fabric-api", "sodium", "lithium", "iris", "indium", "modmenu", "ferritecore",
                           "entityculling", "immediatelyfast", "moreculling", "krypton"],
                "checkNestedMods": false,
                "checkResourcePacks": false,
                "resourcePacks": [],
                "checkShaderPacks": false,
                "shaderPacks": [],

                // Remember the exact jar (SHA-256) of approved mods. A different file under the same mod id, such as a
                // cheat that names itself "sodium" or simply an update, is flagged and goes to the review queue, where
                // approving it trusts the new jar. Jars are pinned when staff approve a mod or run /normenex approve all.
                "pinModHashes": true
              },

              // CROSS-CHECK: a few seconds after joining, compare the report with what the server observed itself.
              //   checkBrand: the client brand the game announced vs. the brand in the report
              //   checkMinecraftVersion: the Minecraft version in the report vs. the server's own
              //   checkChannels: network channels registered by the client's mods vs. the mods in the report
              //     (a channel from a mod missing in the report suggests a hidden mod). Some mods use channel names
              //     that differ from their mod id; add those namespaces to ignoredChannelNamespaces.
              // ViaVersion/ViaFabric setups legitimately report a different Minecraft version.
              "crossCheck": {
                "enabled": false,
                "action": "NOTIFY",
                "delaySeconds": 5,
                "checkBrand": true,
                "checkMinecraftVersion": true,
                "checkChannels": true,
                "ignoredChannelNamespaces": ["minecraft", "c", "fabric", "common", "forge", "neoforge"]
              },

              // DISCORD: post alerts to a channel through a webhook
              // (channel settings > Integrations > Webhooks > New Webhook > Copy Webhook URL). Keep the URL secret.
              // Text from players (names, mod names) can never ping anyone. mentionRoleId optionally pings one role
              // on denials; it is the role's numeric id (Developer Mode > right-click the role > Copy Role ID).
              "discord": {
                "enabled": false,
                "webhookUrl": "",
                "username": "NormeNex",
                "mentionRoleId": "",
                "events": {
                  "denials": true,       // denied at login or kicked
                  "ruleMatches": true,   // blacklist / whitelist matches that did not deny
                  "crossCheck": true,    // report disagrees with what the server saw
                  "noResponse": false,   // client sent no report
                  "changes": false,      // setup changed
                  "staffActions": true   // approve, deny, revoke, bypass and config changes (see /normenex audit)
                }
              }
            }
            """;

    /**
     * Reads the config file, creating it from the documented template when missing.
     *
     * @throws IOException on unreadable or invalid files
     */
    public static ServerConfig loadOrCreate(Path file) throws IOException {
        // The template is only written when the file is missing. An existing file, even an empty
        // one, is never overwritten.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, TEMPLATE, StandardCharsets.UTF_8);
        }
        // The template written above is read back through the same path as a user's file. A fresh
        // install therefore takes its values from TEMPLATE, not from the field initializers, and
        // the two must be kept in sync.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return parse(reader);
        }
    }

    /**
     * Parses config text held in memory, with the same lenient parsing and normalization as a
     * file.
     */
    public static ServerConfig parse(String json) throws IOException {
        return parse(new StringReader(json));
    }

    static ServerConfig parse(Reader reader) throws IOException {
        JsonReader json = new JsonReader(reader);
        // Lenient mode is what lets the template's // comments parse at all. It also accepts other
        // non-standard JSON, such as unquoted names and single-quoted strings, so a hand-edited
        // file can be looser than strict JSON.
        json.setLenient(true);
        ServerConfig config;
        try {
            // Gson reports malformed or mistyped input as unchecked exceptions. They are rethrown
            // as IOException so callers such as loadOrCreate and reload only need to handle one
            // failure type, and the message keeps Gson's description of the problem.
            config = ReportCodec.GSON.fromJson(json, ServerConfig.class);
        } catch (RuntimeException e) {
            throw new IOException("Invalid config: " + e.getMessage(), e);
        }
        // Gson yields null for a document with no value, such as an empty file or one holding only
        // comments. That case falls back to all defaults instead of failing.
        if (config == null) {
            config = new ServerConfig();
        }
        // Gson keeps a field's initializer only when its key is absent. An explicit JSON null, or
        // an enum name Gson does not recognise, leaves the field null. normalize runs after every
        // parse so later code can rely on non-null objects and in-range numbers.
        config.normalize();
        return config;
    }

    void normalize() {
        // Both permission levels are clamped to the operator range 0-4. For example, 7 becomes 4
        // and -1 becomes 0.
        permissionLevel = Math.max(0, Math.min(4, permissionLevel));
        managePermissionLevel = Math.max(0, Math.min(4, managePermissionLevel));
        // The response timeout is clamped to 3-300 seconds. For example, 1 becomes 3 and 1000
        // becomes 300.
        responseTimeoutSeconds = Math.max(3, Math.min(300, responseTimeoutSeconds));
        // This value has only a lower bound. 0 or a negative value becomes 1, and large values are
        // kept as they are.
        minSecondsBetweenUpdates = Math.max(1, minSecondsBetweenUpdates);
        // The page size is clamped to 3-50. For example, 0 becomes 3 and 200 becomes 50.
        pageSize = Math.max(3, Math.min(50, pageSize));
        // A null kick message becomes empty rather than null, so message building never sees null.
        if (missingModKickMessage == null) missingModKickMessage = "";
        if (notifications == null) notifications = new Notifications();
        if (blacklist == null) blacklist = new Blacklist();
        if (whitelist == null) whitelist = new Whitelist();
        // An action given as null or as an unknown name falls back to NOTIFY. A typo therefore
        // never turns into denials.
        if (blacklist.action == null) blacklist.action = Action.NOTIFY;
        if (whitelist.action == null) whitelist.action = Action.NOTIFY;
        if (blacklist.kickMessage == null) blacklist.kickMessage = "";
        if (whitelist.kickMessage == null) whitelist.kickMessage = "";
        // Every string list is replaced by a fresh mutable list without null or blank entries, and
        // with each entry trimmed. Order and duplicates are kept as written.
        blacklist.modIds = clean(blacklist.modIds);
        blacklist.modNamePatterns = clean(blacklist.modNamePatterns);
        blacklist.fileNamePatterns = clean(blacklist.fileNamePatterns);
        blacklist.fileHashes = clean(blacklist.fileHashes);
        blacklist.resourcePackPatterns = clean(blacklist.resourcePackPatterns);
        blacklist.shaderPackPatterns = clean(blacklist.shaderPackPatterns);
        whitelist.modIds = clean(whitelist.modIds);
        whitelist.resourcePacks = clean(whitelist.resourcePacks);
        whitelist.shaderPacks = clean(whitelist.shaderPacks);
        if (crossCheck == null) crossCheck = new CrossCheck();
        if (crossCheck.action == null) crossCheck.action = Action.NOTIFY;
        // The cross-check delay is clamped to 1-60 seconds. For example, 0 becomes 1 and 90
        // becomes 60.
        crossCheck.delaySeconds = Math.max(1, Math.min(60, crossCheck.delaySeconds));
        crossCheck.ignoredChannelNamespaces = clean(crossCheck.ignoredChannelNamespaces);
        if (discord == null) discord = new Discord();
        // The webhook URL is never null after this step, and surrounding whitespace from copy and
        // paste is removed. An empty URL stays empty.
        if (discord.webhookUrl == null) discord.webhookUrl = "";
        discord.webhookUrl = discord.webhookUrl.trim();
        // A blank username is treated like a missing one and reset to the default, not sent as
        // empty.
        if (discord.username == null || discord.username.isBlank()) discord.username = "NormeNex";
        if (discord.mentionRoleId == null) discord.mentionRoleId = "";
        if (discord.events == null) discord.events = new DiscordEvents();
    }

    /**
     * This always returns a new list, never null; a null input gives an empty list. Example: ["
     * wurst ", "", null, "sodium"] becomes ["wurst", "sodium"].
     */
    private static List<String> clean(List<String> list) {
        List<String> out = new ArrayList<>();
        if (list != null) {
            for (String s : list) {
                if (s == null || s.isBlank()) continue;
                out.add(s.trim());
            }
        }
        return out;
    }
}

/*
 * Builds the /normenex command tree with its /ib redirect, and implements each subcommand as a
 * static handler that fetches the running NormeNexServer and reads or changes its sessions, store,
 * approvals, config and audit log. Replies are chat components with click and hover actions that
 * lead to follow-up commands. Permissions all go through NODES: allowed maps a subcommand to VIEW
 * or MANAGE, picks the configured level and asks Perms.check with a per-node name; perm turns that
 * into requires predicates, and help hides its rows the same way. Per-player commands go through
 * resolve, which prefers an online session and falls back to the stored report, and withTarget
 * turns a missing target or report into a failure reply. Changes go through updateApprovals or
 * setConfigValue and are then written to the audit log.
 */
package dev.normenex.server;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.normenex.core.Approvals;
import dev.normenex.core.ConfigSettings;
import dev.normenex.core.Policy;
import dev.normenex.core.SetupApproval;
import dev.normenex.core.model.AuditEntry;
import dev.normenex.core.model.ClientReport;
import dev.normenex.core.model.Finding;
import dev.normenex.core.model.StoredReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * The {@code /normenex} command (alias {@code /ib}).
 * <p>
 * View-only subcommands use one permission level, subcommands that change state
 * a stricter one (both configurable, and overridable per command node).
 * <p>
 * Output lines are clickable where they lead to a follow-up command, with hover
 * tooltips for the details.
 */
public final class NormeNexCommands {

    /**
     * Holds only static members; the private constructor stops instances from being made.
     */
    private NormeNexCommands() {
    }

    /** Prefix of the click and suggest commands put into chat. */
    private static final String CMD = "/normenex ";

    /**
     * Which of the two configured permission levels applies.
     */
    enum Access { VIEW, MANAGE }

    /**
     * Every subcommand node and its permission class. Help only shows what
     * {@link #allowed} permits, and each node's gate ({@link #perm}) is derived
     * from the same entry; nodes not listed here count as {@link Access#MANAGE}.
     */
    static final Map<String, Access> NODES = new LinkedHashMap<>();

    static {
        // VIEW nodes are the read-only lookups. The LinkedHashMap keeps insertion order, which is
        // also the order canUseAny probes them in. The pack and packfiles literals are gated by
        // the packs key and shaderfiles by shaders, so those share permissions with these entries
        // rather than having their own.
        for (String n : List.of("help", "list", "check", "mods", "files", "packs", "shaders", "env", "changes",
                "export", "refresh", "search", "audit"))
            NODES.put(n, Access.VIEW);
        // MANAGE nodes change stored decisions or config. The discord and requiremod literals
        // reuse the config key, and the approve sub-nodes player and all reuse approve, so those
        // names need no entries of their own; any name missing from the map still falls back to
        // MANAGE in allowed.
        for (String n : List.of("review", "approve", "deny", "revoke", "bypass", "config", "reload"))
            NODES.put(n, Access.MANAGE);
    }

    /** Tab completion from online players and the stored database (so offline players can be targeted too). */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS = (ctx, b) -> {
        // The LinkedHashSet puts online names first and drops a stored name only when it equals an
        // online one exactly; two names that differ only in case are both offered.
        Set<String> names = new LinkedHashSet<>(List.of(ctx.getSource().getServer().getPlayerNames()));
        // When get() returns null, only the names of online players are suggested.
        NormeNexServer ib = NormeNexServer.get();
        if (ib != null)
            names.addAll(ib.store().knownNames());
        return SharedSuggestionProvider.suggest(names, b);
    };

    /** Tab completion for `bypass remove`: only players who currently have a bypass. */
    private static final SuggestionProvider<CommandSourceStack> BYPASSED = (ctx, b) -> {
        NormeNexServer ib = NormeNexServer.get();
        List<String> names = new ArrayList<>();
        // Entries without a stored name could not be typed back as an argument, so they are
        // filtered out; with no server instance the list stays empty.
        if (ib != null)
            ib.approvals().players.values().stream().filter(p -> p.bypass && p.name != null)
                    .forEach(p -> names.add(p.name));
        return SharedSuggestionProvider.suggest(names, b);
    };

    /** Tab completion for `pack <player> <file>`: the file names from THAT player's report. */
    private static final SuggestionProvider<CommandSourceStack> PACKS = (ctx, b) -> {
        List<String> files = new ArrayList<>();
        try {
            // Resolving goes through the same resolve the commands use, so an online player's
            // session report is preferred over the stored file when listing pack names.
            var t = resolve(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
            // A player without any report gives a null record, which leaves the suggestion list
            // empty.
            if (t != null && t.record != null)
                for (var p : t.record.report.resourcePacks.available) {
                    // Packs for which packFileName returns null are skipped; packFiles later finds
                    // a pack by exact equality with this same name, so only these strings can
                    // match there.
                    String f = Policy.packFileName(p);
                    if (f != null)
                        files.add(f);
                }
        } catch (IllegalArgumentException ignored) {
            // argument not parsed yet or invalid name — no suggestions
        }
        return SharedSuggestionProvider.suggest(files, b);
    };

    /** Setting names as tab completion for {@code config}. */
    private static final SuggestionProvider<CommandSourceStack> SETTINGS = (ctx, b) -> SharedSuggestionProvider.suggest(
            ConfigSettings.ALL.stream().map(ConfigSettings.Setting::path), b);

    /** The plausible values of the chosen setting, as tab completion after {@code config <setting>}. */
    private static final SuggestionProvider<CommandSourceStack> SETTING_VALUES = (ctx, b) -> SharedSuggestionProvider.suggest(
            ConfigSettings.find(StringArgumentType.getString(ctx, "setting")).map(ConfigSettings.Setting::suggestions)
                    .orElse(List.of()), b);

    // ---------------------------------------------------------------- permissions

    /**
     * Whether {@code src} may run the subcommand {@code sub}: its {@link #NODES}
     * class at the configured permission level, overridable per command node.
     */
    static boolean allowed(CommandSourceStack src, String sub) {
        NormeNexServer ib = NormeNexServer.get();
        // Unknown names, such as a mistyped node, count as MANAGE, the stricter of the two
        // classes.
        Access access = NODES.getOrDefault(sub, Access.MANAGE);
        // With no server instance, VIEW falls back to level 2 and MANAGE to level 3, so the gates
        // still give an answer while no config is available.
        int level = ib == null ? (access == Access.VIEW ? 2 : 3)
                : (access == Access.VIEW ? ib.config().permissionLevel : ib.config().managePermissionLevel);
        // The node string is "normenex.command." plus the NODES key, for example
        // "normenex.command.mods". Help tooltips show this same name.
        return Perms.check(src, "normenex.command." + sub, level);
    }

    /**
     * A {@code .requires(...)} predicate gating one subcommand on its node and class.
     */
    private static Predicate<CommandSourceStack> perm(String node) {
        // The predicate calls allowed each time Brigadier tests the node, and allowed reads the
        // config on every call, so changed levels apply without registering the commands again.
        return src -> allowed(src, node);
    }

    /**
     * Whether {@code src} may see the command at all: at least one
     * subcommand is {@link #allowed}.
     */
    private static boolean canUseAny(CommandSourceStack src) {
        // Stops at the first allowed node. A source with no allowed node cannot see /normenex or
        // /ib at all, because both root literals use this predicate.
        for (String node : NODES.keySet())
            if (allowed(src, node))
                return true;
        return false;
    }

    /** Whether the source may make approval decisions (passed on to the views). */
    static boolean canManage(CommandSourceStack src) {
        // Manage rights are tested through the approve node, so a permission override on that node
        // also decides the manage flag that views receive.
        return allowed(src, "approve");
    }

    /** The shared player-name argument used by every per-player subcommand (suggests online + stored names). */
    private static RequiredArgumentBuilder<CommandSourceStack, String> player() {
        // word() accepts a single unquoted token without spaces, which suits player names;
        // handlers read it back under the name player, as do the PACKS suggestions.
        return argument("player", StringArgumentType.word()).suggests(PLAYERS);
    }

    /** A 1-based page argument for the paged subcommands. */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> page() {
        // integer(1) rejects zero and negative pages at parse time; review and audit lower a page
        // beyond the last to the last page with Math.min.
        return argument("page", IntegerArgumentType.integer(1));
    }

    // ---------------------------------------------------------------- registration

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root literal also runs help, so a bare /normenex prints the index. The returned
        // node is kept as the redirect target for /ib.
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
                literal("normenex")
                        .requires(NormeNexCommands::canUseAny)
                        .executes(NormeNexCommands::help)
                        .then(literal("help").executes(NormeNexCommands::help))

                        .then(literal("list").requires(perm("list")).executes(NormeNexCommands::list))

                        .then(literal("check").requires(perm("check"))
                                .then(player().executes(c -> withTarget(c,
                                        t -> Views.summary(t.name, t.online, t.session, t.record, t.brand), false))))

                        // mods <player> [all] [page]
                        .then(literal("mods").requires(perm("mods"))
                                .then(player()
                                        .executes(c -> mods(c, false, 1))
                                        .then(page().executes(c -> mods(c, false, getInteger(c, "page"))))
                                        .then(literal("all")
                                                .executes(c -> mods(c, true, 1))
                                                .then(page().executes(c -> mods(c, true, getInteger(c, "page")))))))

                        // files <player> [page] – raw mods folder, including what was not loaded as a mod
                        .then(literal("files").requires(perm("files"))
                                .then(player()
                                        .executes(c -> files(c, 1))
                                        .then(page().executes(c -> files(c, getInteger(c, "page"))))))

                        .then(literal("packs").requires(perm("packs"))
                                .then(player().executes(c -> withTarget(c, t -> Views.packs(t.name, t.record), true))))
                        // pack <player> <file> – look inside one pack
                        .then(literal("pack").requires(perm("packs"))
                                .then(player().then(argument("pack", StringArgumentType.greedyString())
                                        .suggests(PACKS)
                                        .executes(c -> withTarget(c,
                                                t -> Views.pack(t.name, t.record,
                                                        StringArgumentType.getString(c, "pack"), canManage(c.getSource())),
                                                true)))))
                        // packfiles <player> <page> <file> – raw folder contents of one resource pack
                        .then(literal("packfiles").requires(perm("packs"))
                                .then(player().then(page().then(argument("pack", StringArgumentType.greedyString())
                                        .suggests(PACKS)
                                        .executes(NormeNexCommands::packFiles)))))

                        .then(literal("shaders").requires(perm("shaders"))
                                .then(player().executes(c -> withTarget(c,
                                        t -> Views.shaders(t.name, t.record, canManage(c.getSource())), true))))
                        // shaderfiles <player> [page] – raw folder contents of the active shaderpack
                        .then(literal("shaderfiles").requires(perm("shaders"))
                                .then(player()
                                        .executes(c -> shaderFiles(c, 1))
                                        .then(page().executes(c -> shaderFiles(c, getInteger(c, "page"))))))
                        .then(literal("env").requires(perm("env"))
                                .then(player().executes(c -> withTarget(c, t -> Views.env(t.name, t.record), true))))
                        .then(literal("changes").requires(perm("changes"))
                                .then(player().executes(c -> withTarget(c, t -> Views.changes(t.name, t.record), true))))
                        .then(literal("export").requires(perm("export"))
                                .then(player().executes(NormeNexCommands::export)))

                        .then(literal("refresh").requires(perm("refresh"))
                                .executes(NormeNexCommands::refreshAll)
                                .then(player().executes(NormeNexCommands::refresh)))

                        .then(literal("search").requires(perm("search"))
                                .then(argument("query", StringArgumentType.greedyString())
                                        .executes(NormeNexCommands::search)))

                        // review & decisions – mutating, so the stricter permission of this group
                        .then(literal("review").requires(perm("review"))
                                .executes(c -> review(c, 1))
                                .then(page().executes(c -> review(c, getInteger(c, "page")))))

                        .then(decision("approve"))
                        .then(decision("deny"))
                        .then(decision("revoke"))

                        // bypass
                        .then(literal("bypass").requires(perm("bypass"))
                                .then(literal("add")
                                        .then(player().executes(c -> bypassAdd(c, null))
                                                .then(argument("reason", StringArgumentType.greedyString())
                                                        .executes(c -> bypassAdd(c, StringArgumentType.getString(c, "reason"))))))
                                .then(literal("remove")
                                        .then(player().suggests(BYPASSED).executes(NormeNexCommands::bypassRemove)))
                                .then(literal("list").executes(NormeNexCommands::bypassList)))

                        .then(literal("reload").requires(perm("reload"))
                                .executes(NormeNexCommands::reload))

                        .then(literal("audit").requires(perm("audit")).executes(c -> audit(c, null, 1))
                                .then(page().executes(c -> audit(c, null, getInteger(c, "page"))))
                                .then(literal("filter")
                                        .then(argument("text", StringArgumentType.word())
                                                .executes(c -> audit(c, getString(c, "text"), 1))
                                                .then(page().executes(c -> audit(c, getString(c, "text"), getInteger(c, "page")))))))

                        .then(literal("discord").requires(perm("config"))
                                .then(literal("test").executes(NormeNexCommands::discordTest)))

                        // config: no args = interactive settings list, `<setting>` = info,
                        // `<setting> <value>` = change it
                        .then(literal("config").requires(perm("config"))
                                .executes(NormeNexCommands::configList)
                                .then(argument("setting", StringArgumentType.word()).suggests(SETTINGS)
                                        .executes(NormeNexCommands::configShow)
                                        .then(argument("value", StringArgumentType.word()).suggests(SETTING_VALUES)
                                                .executes(c -> configSet(c, getString(c, "setting"), getString(c, "value"))))))

                        // shortcut: requiremod [on|off]; without a value it shows the current setting
                        .then(literal("requiremod").requires(perm("config"))
                                .executes(c -> configShowPath(c.getSource(), "requireClientMod"))
                                .then(argument("value", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("on", "off"), b))
                                        .executes(c -> configSet(c, "requireClientMod", StringArgumentType.getString(c, "value"))))));

        // short alias redirecting to the main node
        dispatcher.register(literal("ib").requires(NormeNexCommands::canUseAny).executes(NormeNexCommands::help)
                .redirect(root));
    }

    /**
     * One approve / deny / revoke literal with {@code mod|pack|shader <name>}
     * sub-nodes; approve also gets {@code player} and {@code all}.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> decision(String verb) {
        // Each verb's literal is gated by the node named after the verb itself, so approve, deny
        // and revoke can be permitted separately.
        LiteralArgumentBuilder<CommandSourceStack> node = literal(verb).requires(perm(verb));
        for (String kind : List.of("mod", "pack", "shader")) {
            // The typed kind word stays short while the normalized kind is computed once per
            // literal here; decide and the suggestions compare against the normalized form, and
            // review maps the stored kinds resourcepack and shaderpack back to the short words.
            String normalized = Approvals.normalizeKind(kind);
            // Built inside the loop so each lambda captures its own kind and the verb; the names
            // are gathered from the current approvals every time suggestions are requested.
            SuggestionProvider<CommandSourceStack> suggest = (ctx, b) -> {
                NormeNexServer ib = NormeNexServer.get();
                Set<String> names = new LinkedHashSet<>();
                if (ib != null) {
                    Approvals a = ib.approvals();
                    // Revoke offers subjects that already have a decision, approved or denied;
                    // approve and deny offer the subjects still waiting in the pending queue for
                    // this kind.
                    if (verb.equals("revoke")) {
                        names.addAll(a.approved(normalized));
                        names.addAll(a.denied(normalized));
                    } else {
                        a.pending.values().stream().filter(p -> p.kind.equals(normalized))
                                .forEach(p -> names.add(p.subject));
                    }
                }
                return SharedSuggestionProvider.suggest(names, b);
            };
            // greedyString consumes the rest of the input, so subject names with spaces work and
            // nothing can follow the name.
            node.then(literal(kind).then(argument("name", StringArgumentType.greedyString()).suggests(suggest)
                    .executes(c -> decide(c, verb, normalized, getString(c, "name")))));
        }
        // Only approve gets the per-player and whole-setup forms; deny and revoke stop at the mod,
        // pack and shader sub-nodes.
        if (verb.equals("approve")) {
            // approve player <target>: this player's unapproved mods/packs/shaders, for them only
            node.then(literal("player").then(player().executes(NormeNexCommands::approvePlayer)));
            // approve all <player> [mods|packs|shaders|everything]: the player's setup for
            // everybody; without a scope, mods only
            var target = player().executes(c -> approveAll(c, SetupApproval.Scope.MODS));
            // One literal per Scope constant, lower-cased with Locale.ROOT so EVERYTHING becomes
            // everything on any server locale; a new Scope value adds a sub-node here without
            // further changes.
            for (SetupApproval.Scope scope : SetupApproval.Scope.values())
                target.then(literal(scope.name().toLowerCase(Locale.ROOT)).executes(c -> approveAll(c, scope)));
            node.then(literal("all").then(target));
        }
        return node;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A resolved reply target: online with a session, or only a stored report.
     */
    record Target(UUID uuid, String name, boolean online, NormeNexServer.Session session, StoredReport record,
            String brand) {
    }

    /**
     * Resolve a name to an online player or, failing that, a stored report;
     * {@code null} if neither exists.
     */
    static Target resolve(CommandSourceStack src, String name) {
        NormeNexServer ib = NormeNexServer.get();
        // Without a server instance there are no sessions or store to look in, so no target
        // exists.
        if (ib == null)
            return null;
        ServerPlayer online = src.getServer().getPlayerList().getPlayerByName(name);
        if (online != null) {
            NormeNexServer.Session session = ib.session(online.getUUID());
            // An online player's session report is preferred over the stored file.
            StoredReport rec = session != null ? session.latest() : null;
            // fall back to the stored report unless a new one is on its way
            if (rec == null && (session == null || session.status() != NormeNexServer.Status.WAITING))
                rec = ib.store().load(online.getUUID());
            // The name comes from the live player rather than the typed argument, so replies show
            // the server's spelling; only online targets carry a session and a client brand.
            return new Target(online.getUUID(), online.getScoreboardName(), true, session, rec, ib.brand(online.getUUID()));
        }
        // For players who are not online the lookup goes through the store's name index, and no
        // session or brand is attached.
        Optional<UUID> stored = ib.store().findByName(name);
        return stored.map(uuid -> {
            StoredReport rec = ib.store().load(uuid);
            // The target name prefers the name saved in the report and falls back to the typed
            // name when the report file cannot be loaded.
            return new Target(uuid, rec != null ? rec.name : name, false, null, rec, null);
        }).orElse(null);
    }

    /**
     * A player profile for bypass: online/stored first, on offline-mode servers
     * the offline UUID of the name, otherwise the server's profile cache.
     */
    private static Optional<Profiles.Known> profile(CommandSourceStack src, String name) {
        // Order matters: a player found online or in the store keeps the UUID recorded for them,
        // even on an offline-mode server where the name-derived UUID could differ.
        Target t = resolve(src, name);
        if (t != null)
            return Optional.of(new Profiles.Known(t.uuid, t.name));
        // Without authentication the server derives UUIDs from names, so any name yields a profile
        // here even if that player never joined; with authentication only the profile cache can
        // supply one, and it may come back empty.
        if (!src.getServer().usesAuthentication())
            return Optional.of(new Profiles.Known(UUIDUtil.createOfflinePlayerUUID(name), name));
        return Profiles.cached(src.getServer(), name);
    }

    /**
     * Build a view for the resolved player, printing a "not found" / "no report"
     * failure instead when there is nothing to show. With {@code needsReport}
     * the view is only built when a report is on file.
     */
    private static int withTarget(CommandContext<CommandSourceStack> c, Function<Target, List<Component>> view, boolean needsReport) {
        // The argument name is the one fixed by player(), so every command routed here must have
        // been registered with that argument.
        String name = getString(c, "player");
        Target t = resolve(c.getSource(), name);
        if (t == null) {
            c.getSource().sendFailure(Component.literal("No online player or stored report named " + name));
            return 0;
        }
        // check passes false so an online player without a report still gets a summary; the other
        // views pass true. The yet suffix marks an online player whose report may still arrive.
        if (needsReport && t.record == null) {
            c.getSource().sendFailure(Component.literal("No report on file for " + t.name + (t.online ? " yet" : "")));
            return 0;
        }
        // The view is built only after both checks, so a view called with needsReport true can
        // rely on a non-null record.
        send(c.getSource(), view.apply(t));
        // Brigadier uses the returned int as the command result; 1 means one view was sent, 0
        // means a failure was shown instead.
        return 1;
    }

    /**
     * Send the view lines as one message.
     */
    private static void send(CommandSourceStack src, List<Component> lines) {
        // All lines travel as one joined component, and false for the second argument keeps the
        // reply from being broadcast to other operators.
        src.sendSuccess(() -> Ui.joinLines(lines), false);
    }

    /**
     * Send an action confirmation with the NormeNex prefix.
     */
    private static void ok(CommandSourceStack src, MutableComponent msg) {
        // Same delivery as send, with the prefix component first and the message appended after
        // it.
        src.sendSuccess(() -> Ui.prefix().append(msg), false);
    }

    /** Page size from the config (falls back to 10 when the server is not up). */
    private static int pageSize() {
        NormeNexServer ib = NormeNexServer.get();
        // Read on every call, so a changed page size applies to the next page request without a
        // reload of this class.
        return ib == null ? 10 : ib.config().pageSize;
    }

    // ---------------------------------------------------------------- subcommands

    /**
     * {@code /ib} help: a clickable command index, limited to what the source may run.
     */
    private static int help(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        List<Component> out = new ArrayList<>();
        out.add(Ui.header("commands (alias /ib)"));
        // Rows are added in this fixed order, and helpLine drops each row whose node the source
        // may not run, so a view-only moderator sees no manage rows.
        helpLine(out, src, "list", "list", "online players and their report status");
        helpLine(out, src, "check", "check <player>", "summary: client, rules, mods, packs, shaders");
        helpLine(out, src, "mods", "mods <player> [all] [page]", "installed mods (all = with bundled libraries)");
        helpLine(out, src, "files", "files <player> [page]", "raw mods folder, incl. files that were not loaded");
        helpLine(out, src, "packs", "packs <player>", "resource packs; pack <player> < file> looks inside one");
        helpLine(out, src, "shaders", "shaders <player>", "shader loader, active pack and its contents");
        helpLine(out, src, "env", "env <player>", "Java, launcher, JVM args and Java agents");
        helpLine(out, src, "changes", "changes <player>", "what changed since the previous report");
        helpLine(out, src, "refresh", "refresh [player]", "ask for a fresh report (everyone if no player)");
        helpLine(out, src, "search", "search <text>", "find players whose setup contains text");
        helpLine(out, src, "export", "export <player>", "path of the full JSON report");
        helpLine(out, src, "review", "review", "queue of unknown items waiting for a decision");
        helpLine(out, src, "approve", "approve mod|pack|shader <name>", "allow for everyone");
        // The three approve rows share the approve node, so they appear or disappear together.
        helpLine(out, src, "approve", "approve player <player>", "allow one player's unknown items for them only");
        helpLine(out, src, "approve", "approve all <player> [mods|packs|shaders|everything]", "allow a player's whole setup for everyone");
        helpLine(out, src, "deny", "deny mod|pack|shader <name>", "block for everyone");
        helpLine(out, src, "revoke", "revoke mod|pack|shader <name>", "undo an approve/deny");
        helpLine(out, src, "bypass", "bypass add|remove|list [player] [reason]", "players who are never denied");
        // The requiremod row is gated by the config node, matching the requires on that literal in
        // register.
        helpLine(out, src, "config", "requiremod on|off", "deny players who do not have the client mod");
        helpLine(out, src, "config", "config [setting] [value]", "view or change settings in-game");
        helpLine(out, src, "reload", "reload", "reload config and approvals from disk");
        helpLine(out, src, "audit", "audit [page] | audit filter <text> [page]", "who approved, denied, bypassed or changed what");
        // The discord row also uses the config node, as the discord literal does in register.
        helpLine(out, src, "config", "discord test", "send a test message to the Discord webhook");
        send(src, out);
        // Returns 1 even when every row was filtered out and only the header was sent.
        return 1;
    }

    /** One help row: a suggest-on-click command plus its description. Invisible when the node is not permitted. */
    private static void helpLine(List<Component> out, CommandSourceStack src, String node, String usage, String what) {
        // Uses the same allowed check as the command gates, so help never advertises a command the
        // source cannot run.
        if (!allowed(src, node))
            return;
        // The click fills in only the command word. For example, "mods <player> [all] [page]"
        // becomes "/normenex mods ". The rest of the usage text is meant to be read, not typed.
        String base = CMD + usage.split(" ")[0] + " "; // command up to the first argument
        // The visible text shows the /ib alias while the click fills in the /normenex prefix from
        // CMD; both reach the same nodes through the redirect, and the hover names the permission
        // node.
        out.add(Ui.hover(Ui.suggest(Ui.text(" /ib " + usage, ChatFormatting.AQUA), base),
                        Ui.text("Click to type it\nPermission: normenex.command." + node, ChatFormatting.GRAY))
                .append(Ui.text("  " + what, ChatFormatting.GRAY)));
    }

    /**
     * {@code list}: every online player with status; click a name for their {@code check}.
     */
    private static int list(CommandContext<CommandSourceStack> c) {
        NormeNexServer ib = NormeNexServer.get();
        // Returns 0 with no message when there is no server instance.
        if (ib == null)
            return 0;
        List<Component> out = new ArrayList<>();
        // Copied into a new list so sorting does not reorder the server's own player list.
        List<ServerPlayer> players = new ArrayList<>(c.getSource().getServer().getPlayerList().getPlayers());
        // Sorted by the lower-cased name, so Alice, bob and Carol come out in that order rather
        // than by character code, where Carol would precede bob.
        players.sort(Comparator.comparing(p -> p.getScoreboardName().toLowerCase(Locale.ROOT)));
        out.add(Ui.header("online players (" + players.size() + ")"));
        for (ServerPlayer p : players) {
            NormeNexServer.Session s = ib.session(p.getUUID());
            String name = p.getScoreboardName();
            String brand = ib.brand(p.getUUID());
            MutableComponent line;
            // A missing session, or a waiting one with no report yet, shows the ellipsis state; a
            // session that is not waiting but has no report shows the question-mark state with the
            // client brand; every other session shows its latest report.
            if (s == null || (s.status() == NormeNexServer.Status.WAITING && s.latest() == null)) {
                line = Ui.text(" … ", ChatFormatting.GRAY)
                        .append(Ui.text(name, ChatFormatting.WHITE))
                        .append(Ui.text("  waiting for report", ChatFormatting.GRAY));
            } else if (s.latest() == null) {
                line = Ui.text(" ? ", ChatFormatting.GOLD)
                        .append(Ui.text(name, ChatFormatting.WHITE))
                        .append(Ui.text("  no report · brand " + (brand == null ? "unknown" : brand), ChatFormatting.GOLD));
            } else {
                StoredReport r = s.latest();
                // Only mod entries for which isTopLevel is true are counted in the line.
                long mods = r.report.mods.stream().filter(ClientReport.ModEntry::isTopLevel).count();
                // Any finding turns the mark red and appends the match count; a BYPASSED outcome
                // adds a note, because a bypassed player can have matches and still be admitted.
                boolean flagged = !r.findings.isEmpty();
                line = Ui.text(flagged ? " ✘ " : " ✔ ", flagged ? ChatFormatting.RED : ChatFormatting.GREEN)
                        .append(Ui.text(name, ChatFormatting.WHITE))
                        .append(Ui.text("  " + mods + " mods · "
                                + Views.userPacks(r.report.resourcePacks.enabled) + " packs · "
                                + Views.shaderLine(r.report.shaders), ChatFormatting.GRAY));
                if (flagged)
                    line.append(Ui.text("  " + r.findings.size() + " rule match(es)", ChatFormatting.RED));
                if ("BYPASSED".equals(r.outcome))
                    line.append(Ui.text(" (bypassed)", ChatFormatting.GOLD));
            }
            // The whole line runs check for that player when clicked, whichever of the three
            // states it shows.
            out.add(Ui.hover(Ui.run(line, CMD + "check " + name), "Click to open " + name + "'s report"));
        }
        if (players.isEmpty())
            out.add(Ui.text("  nobody online", ChatFormatting.GRAY));
        send(c.getSource(), out);
        // Returns the number of online players, so an empty server gives 0 although the
        // nobody-online message is still sent.
        return players.size();
    }

    /**
     * {@code mods}, paged from the config.
     */
    private static int mods(CommandContext<CommandSourceStack> c, boolean all, int page) {
        // pageSize is called inside the lambda, so it is only read once the target has been
        // resolved.
        return withTarget(c, t -> Views.mods(t.name, t.record, all, page, pageSize()), true);
    }

    /**
     * {@code files}, paged from the config. Listed from the stored raw folder.
     */
    private static int files(CommandContext<CommandSourceStack> c, int page) {
        // A report is required, since the raw folder listing is read from the report record rather
        // than from the live session.
        return withTarget(c, t -> Views.files(t.name, t.record, page, pageSize()), true);
    }

    /**
     * {@code packfiles <player> <page> <file>}: the contents of one resource pack, twice the usual page size.
     */
    private static int packFiles(CommandContext<CommandSourceStack> c) {
        // The file comes from a greedy argument, which is why packfiles registers the page before
        // the name: nothing could follow a greedy argument.
        String file = StringArgumentType.getString(c, "pack");
        int page = IntegerArgumentType.getInteger(c, "page");
        return withTarget(c, t -> {
            // Takes the first available pack whose file name equals the argument exactly; with no
            // match, contents is null and that null is what contentFiles receives.
            var contents = t.record.report.resourcePacks.available.stream()
                    .filter(p -> file.equals(Policy.packFileName(p)))
                    .map(p -> p.contents).findFirst().orElse(null);
            // The page size is doubled, so a configured 10 gives 20 rows per page; the packfiles
            // command prefix and the file suffix are passed along with the page for the paged
            // listing.
            return Views.contentFiles(t.name + " · " + file, contents,
                    CMD + "packfiles " + t.name, " " + file, page, pageSize() * 2);
        }, true);
    }

    /**
     * {@code shaderfiles <player> [page]}, the active shaderpack's contents, twice the usual page size.
     */
    private static int shaderFiles(CommandContext<CommandSourceStack> c, int page) {
        // The suffix is empty because shaderfiles takes nothing after its page argument.
        return withTarget(c, t -> Views.contentFiles(t.name + " · shader " + t.record.report.shaders.activePack,
                t.record.report.shaders.activePackContents, CMD + "shaderfiles " + t.name, "", page, pageSize() * 2), true);
    }

    /**
     * {@code export <player>}: the path of the stored report JSON file, click to copy.
     */
    private static int export(CommandContext<CommandSourceStack> c) {
        NormeNexServer ib = NormeNexServer.get();
        return withTarget(c, t -> {
            // toAbsolutePath makes the copied path independent of the server's working directory;
            // the report file itself is not read here.
            String path = ib.store().reportFile(t.uuid).toAbsolutePath().toString();
            return List.of(Ui.prefix().append(Ui.text("Full report of " + t.name + ": ", ChatFormatting.GRAY))
                    .append(Ui.hover(Ui.copy(Ui.text(path, ChatFormatting.AQUA, ChatFormatting.UNDERLINE), path),
                            "Click to copy the path")));
        }, true);
    }

    /**
     * {@code refresh <player>}: request a fresh report from one online player.
     */
    private static int refresh(CommandContext<CommandSourceStack> c) {
        NormeNexServer ib = NormeNexServer.get();
        String name = StringArgumentType.getString(c, "player");
        ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayerByName(name);
        // Three cases share one message: no server instance, nobody online by that name, or
        // requestReport returning false for that player.
        if (ib == null || p == null || !ib.requestReport(p)) {
            c.getSource().sendFailure(Component.literal(name + " is not online"));
            return 0;
        }
        // The reply uses the player's live name, and its Check button opens their report view.
        ok(c.getSource(), Ui.text("Asked " + p.getScoreboardName() + " for a fresh report. ", ChatFormatting.GRAY)
                .append(Ui.button("Check", CMD + "check " + p.getScoreboardName(), "Open the report")));
        return 1;
    }

    /**
     * {@code refresh}: request a fresh report from all online players.
     */
    private static int refreshAll(CommandContext<CommandSourceStack> c) {
        NormeNexServer ib = NormeNexServer.get();
        if (ib == null)
            return 0;
        // Counts only players for which requestReport returned true, so the message and the result
        // can be lower than the online count.
        int n = 0;
        for (ServerPlayer p : c.getSource().getServer().getPlayerList().getPlayers())
            if (ib.requestReport(p))
                n++;
        ok(c.getSource(), Ui.text("Asked " + n + " player(s) for a fresh report. ", ChatFormatting.GRAY)
                .append(Ui.button("List", CMD + "list", "Show everyone's status")));
        // Returns the number of requests made, which is 0 on an empty server.
        return n;
    }

    /**
     * {@code search <text>}: substring search across loaded mods, the raw mods folder,
     * packs, shader packs and Java agents of all stored reports. Runs off-thread
     * (loads every stored report file) and messages the source back on the server thread.
     */
    private static int search(CommandContext<CommandSourceStack> c) {
        NormeNexServer ib = NormeNexServer.get();
        if (ib == null)
            return 0;
        // The query is lowered once here with Locale.ROOT; contains lowers each value the same
        // way, giving a case-insensitive substring match.
        String query = StringArgumentType.getString(c, "query").toLowerCase(Locale.ROOT);
        CommandSourceStack src = c.getSource();
        // The UUIDs are copied on the calling thread before the task starts, so the background
        // loop works on a fixed list.
        List<UUID> uuids = new ArrayList<>(ib.store().index().keySet());
        // The acknowledgment goes out at once because the results arrive later from the io
        // executor.
        ok(src, Ui.text("Searching " + uuids.size() + " stored report(s) for '" + query + "'…", ChatFormatting.GRAY));
        // Loading every stored report reads from disk, so the loop runs on the io executor instead
        // of the server thread.
        ib.io().execute(() -> {
            List<Component> out = new ArrayList<>();
            out.add(Ui.header("search '" + query + "'"));
            int hits = 0;
            for (UUID uuid : uuids) {
                var r = ib.store().load(uuid);
                // Reports that fail to load or carry no client report are skipped without a
                // message.
                if (r == null || r.report == null)
                    continue;
                var matches = matches(r.report, query);
                if (matches.isEmpty())
                    continue;
                hits++;
                MutableComponent tip = Ui.text(r.name + " (" + Ui.ago(r.receivedAt) + ")", ChatFormatting.YELLOW);
                // The hover lists at most 15 matches, while the line shows the first match and a
                // count of the rest; four matches give the first one followed by +3 more.
                matches.stream().limit(15).forEach(m -> tip.append(Ui.text("\n" + m, ChatFormatting.WHITE)));
                out.add(Ui.hover(Ui.run(Ui.text(" ● " + r.name, ChatFormatting.WHITE)
                        .append(Ui.text("  " + matches.get(0) + (matches.size() > 1 ? " +" + (matches.size() - 1) + " more" : ""),
                                ChatFormatting.GRAY)), CMD + "check " + r.name), tip));
            }
            if (hits == 0)
                out.add(Ui.text("  no matches", ChatFormatting.GRAY));
            // The reply is handed back through server().execute so the chat message is sent on the
            // server thread.
            ib.server().execute(() -> send(src, out));
        });
        // Returns 1 right away; the number of hits is only known later and is not part of the
        // command result.
        return 1;
    }

    /**
     * A short description of every entry of the report that contains {@code q}.
     */
    private static List<String> matches(ClientReport r, String q) {
        // Matches are collected per category in a fixed order: loaded mods, raw mods folder,
        // available packs, shader folder, Java agents. A mod matches on id, name or file but is
        // always described by its id and version.
        List<String> out = new ArrayList<>();
        for (var m : r.mods) {
            if (!contains(m.id, q) && !contains(m.name, q) && !contains(m.file, q))
                continue;
            out.add("mod " + m.id + " " + m.version);
        }
        for (var f : r.modsFolder)
            if (contains(f.name, q))
                out.add("mods/" + f.name);
        // Packs match on id or title and are described by id only, so a title hit shows the id in
        // the result.
        for (var p : r.resourcePacks.available) {
            if (!contains(p.id, q) && !contains(p.title, q))
                continue;
            out.add("pack " + p.id);
        }
        for (var f : r.shaders.folder)
            if (contains(f.name, q))
                out.add("shaderpack " + f.name);
        for (String a : r.environment.javaAgents)
            if (contains(a, q))
                out.add("java agent " + a);
        return out;
    }

    /**
     * Case-insensitive containment; {@code lowerQuery} is already lowered.
     */
    private static boolean contains(String value, String lowerQuery) {
        // A null value never matches, so report fields left empty do not throw during the search.
        return value != null && value.toLowerCase(Locale.ROOT).contains(lowerQuery);
    }

    /**
     * Review queue: the pending items, most recently seen first, paged.
     */
    private static int review(CommandContext<CommandSourceStack> c, int page) {
        NormeNexServer ib = NormeNexServer.get();
        if (ib == null)
            return 0;
        // Copied so the sort does not touch the approvals' own map of pending items.
        List<Approvals.PendingItem> items = new ArrayList<>(ib.approvals().pending.values());
        items.sort(Comparator.<Approvals.PendingItem>comparingLong(p -> p.lastSeen).reversed()); // stable: ties keep key order
        int size = pageSize();
        // Views.pages gives the page count for this item count and page size; a requested page
        // beyond it is lowered to the last page.
        int pages = Views.pages(items.size(), size);
        page = Math.min(page, pages);
        List<Component> out = new ArrayList<>();
        out.add(Ui.header("review queue (" + items.size() + ")"));
        if (items.isEmpty())
            out.add(Ui.text("  Nothing waiting. Unknown items show up here when the whitelist is enabled.", ChatFormatting.GRAY));
        for (Approvals.PendingItem item : Views.slice(items, page, size)) {
            // The short kind word is the one the decision literals accept, so the buttons below
            // build commands that parse; any unrecognised kind is shown as mod.
            String kind = switch (item.kind) {
                case "resourcepack" -> "pack";
                case "shaderpack" -> "shader";
                default -> "mod";
            };
            // Inspect uses the last name in the item's players list; with no players, no Inspect
            // button is added.
            String someone = item.players.isEmpty() ? null : item.players.get(item.players.size() - 1);
            MutableComponent tip = Ui.tooltip(item.subject,
                    "Kind", kind, "Detail", item.detail,
                    "First seen", Ui.date(item.firstSeen), "Last seen", Ui.date(item.lastSeen),
                    "Players", String.join(", ", item.players));
            MutableComponent line = Ui.hover(Ui.text(" ? ", ChatFormatting.YELLOW)
                    .append(Ui.text(kind + " ", ChatFormatting.GRAY))
                    .append(Ui.text(item.subject, ChatFormatting.WHITE))
                    .append(Ui.text("  " + item.players.size() + " player(s)", ChatFormatting.DARK_GRAY)), tip);
            // approve/deny buttons
            line.append(" ").append(Ui.hover(
                    Ui.run(Ui.text("[✔]", ChatFormatting.GREEN), CMD + "approve " + kind + " " + item.subject),
                    "Approve for everyone"));
            // Both buttons run their command on click instead of suggesting it, so one click
            // decides the subject for everyone.
            line.append(Ui.hover(
                    Ui.run(Ui.text("[✘]", ChatFormatting.RED), CMD + "deny " + kind + " " + item.subject),
                    "Deny for everyone"));
            if (someone != null) {
                // Inspect opens the matching view: the pack view for that subject, the shaders
                // view, or the mods list of that player.
                String inspect = switch (kind) {
                    case "pack" -> CMD + "pack " + someone + " " + item.subject;
                    case "shader" -> CMD + "shaders " + someone;
                    default -> CMD + "mods " + someone;
                };
                line.append(Ui.hover(Ui.run(Ui.text("[Inspect]", ChatFormatting.AQUA), inspect),
                        "Look at it in " + someone + "'s report"));
            }
            out.add(line);
        }
        // The pager line is appended even for an empty queue.
        out.add(Ui.pager(CMD + "review", page, pages));
        send(c.getSource(), out);
        // Returns the size of the whole queue, not just the entries shown on this page.
        return items.size();
    }

    /**
     * Shared body of {@code approve}, {@code deny} and {@code revoke} for one
     * kind and subject, for everyone.
     */
    private static int decide(CommandContext<CommandSourceStack> c, String verb, String kind, String subject) {
        NormeNexServer ib = NormeNexServer.get();
        if (ib == null)
            return 0;
        // kind is the normalized value from decision; anything that is neither mod nor
        // resourcepack is shown as shader pack.
        String kindName = kind.equals("mod") ? "mod" : kind.equals("resourcepack") ? "resource pack" : "shader pack";
        switch (verb) {
            case "approve" -> {
                // approving a mod also trusts the jar hashes recorded on its pending entry
                var pending = ib.approvals().pending.get(Approvals.key(kind, subject));
                // Only mods count hashes; for packs and shaders newJars stays 0 and no hash text
                // appears in the audit detail or the reply.
                int newJars = pending != null && kind.equals("mod") ? pending.hashes.size() : 0;
                // The change runs as a lambda inside updateApprovals, and the audit entry and
                // reply follow it.
                ib.updateApprovals(a -> a.approve(kind, subject), false);
                audit(c, "approve", kindName + " " + subject, newJars > 0 ? "trusted " + newJars + " jar hash(es)" : null);
                ok(c.getSource(), Ui.text("Approved " + kindName + " ", ChatFormatting.GREEN)
                        .append(Ui.text(subject, ChatFormatting.WHITE))
                        .append(Ui.text(" for everyone"
                                + (newJars > 0 ? " and trusted " + newJars + " jar hash(es)" : "")
                                + ". Players who were denied for it can rejoin.", ChatFormatting.GRAY)));
            }
            case "deny" -> {
                // Deny passes true as the second argument where approve and revoke pass false,
                // matching the reply that anyone online using it was kicked.
                ib.updateApprovals(a -> a.deny(kind, subject), true);
                audit(c, "deny", kindName + " " + subject, null);
                ok(c.getSource(), Ui.text("Denied " + kindName + " ", ChatFormatting.RED)
                        .append(Ui.text(subject, ChatFormatting.WHITE))
                        .append(Ui.text(" for everyone. Anyone online using it was kicked.", ChatFormatting.GRAY)));
            }
            default -> {
                // A one-element array lets the lambda pass revoke's result out, since a lambda can
                // only capture effectively final locals.
                boolean[] existed = new boolean[1];
                // revoking also drops pinned jars, so the config rules apply again
                ib.updateApprovals(a -> existed[0] = a.revoke(kind, subject), false);
                // When there was no decision, the source gets a failure, the result is 0 and no
                // audit entry is written.
                if (!existed[0]) {
                    c.getSource().sendFailure(Component.literal("There was no decision about " + kindName + " " + subject));
                    return 0;
                }
                audit(c, "revoke", kindName + " " + subject, null);
                ok(c.getSource(), Ui.text("Removed the decisions and pinned jars for " + kindName + " " + subject
                        + "; the config rules apply again.", ChatFormatting.GRAY));
            }
        }
        return 1;
    }

    /**
     * {@code approve player <target>}: the whitelist findings of this player's last report, approved for them only.
     */
    private static int approvePlayer(CommandContext<CommandSourceStack> c) {
        NormeNexServer ib = NormeNexServer.get();
        String name = StringArgumentType.getString(c, "player");
        Target t = resolve(c.getSource(), name);
        // One message covers a missing server instance, an unknown name and a player with no
        // report on file.
        if (ib == null || t == null || t.record == null) {
            c.getSource().sendFailure(Component.literal("No report on file for " + name));
            return 0;
        }
        // Only findings from the whitelist rule are collected, as kind and subject pairs; matches
        // of other rules are left as they are.
        List<String[]> items = new ArrayList<>();
        for (Finding f : t.record.findings)
            if (f.rule == Finding.Rule.WHITELIST)
                items.add(new String[]{f.kind, f.subject});
        if (items.isEmpty()) {
            c.getSource().sendFailure(Component.literal(t.name + " has no unapproved items in their last report"));
            return 0;
        }
        // The approval is stored under the player's UUID string together with their current name.
        String uuid = t.uuid.toString();
        ib.updateApprovals(a -> a.approveFor(uuid, t.name, items), false);
        // The audit detail lists the approved pairs as kind and subject joined by commas.
        audit(c, "approve-player", t.name, items.stream().map(pair -> pair[0] + " " + pair[1]).collect(Collectors.joining(", ")));
        MutableComponent list = Ui.text("Approved for " + t.name + ":", ChatFormatting.GREEN);
        for (String[] i : items)
            list.append(Ui.text("\n" + i[0] + " " + i[1], ChatFormatting.WHITE));
        // The count goes in the line and the full list in its hover; an offline player's reply
        // adds that they can rejoin.
        ok(c.getSource(), Ui.hover(Ui.text("Approved " + items.size() + " item(s) for " + t.name + " only", ChatFormatting.GREEN), list)
                .append(Ui.text(t.online ? "." : "; they can rejoin now.", ChatFormatting.GRAY)));
        // Returns the number of items approved for this player.
        return items.size();
    }

    /**
     * {@code approve all <player> [mods|packs|shaders|everything]}: approves the selected part of the player's setup for everybody and pins their jars; skipped items are listed.
     */
    private static int approveAll(CommandContext<CommandSourceStack> c, SetupApproval.Scope scope) {
        NormeNexServer ib = NormeNexServer.get();
        String name = StringArgumentType.getString(c, "player");
        Target t = resolve(c.getSource(), name);
        // Also fails when the stored record has no client report, since select needs one.
        if (ib == null || t == null || t.record == null || t.record.report == null) {
            c.getSource().sendFailure(Component.literal("No report on file for " + name));
            return 0;
        }
        // select sorts the report's items in the chosen scope, against the current config and
        // approvals, into items to approve, pins with a hash as detail, and skipped items with a
        // reason.
        SetupApproval.Selection selection = SetupApproval.select(t.record.report, ib.config(), ib.approvals(), scope);
        // approvals and pins in one update
        if (!selection.approve().isEmpty() || !selection.pins().isEmpty())
            ib.updateApprovals(a -> {
                // Approvals and pins are applied in a single updateApprovals call; when both lists
                // are empty the update is skipped.
                selection.approve().forEach(item -> a.approve(item.kind(), item.subject()));
                selection.pins().forEach(pin -> a.pin(pin.subject(), pin.detail()));
            }, false);
        // The audit entry is written even when nothing changed, with counts such as mods: 3
        // approved, 2 jar(s) pinned, 1 skipped.
        audit(c, "approve-all", t.name, scope.name().toLowerCase(Locale.ROOT) + ": " + selection.approve().size()
                + " approved, " + selection.pins().size() + " jar(s) pinned, " + selection.skipped().size() + " skipped");
        // tooltip listing everything approved, pinned and skipped
        String what = scope == SetupApproval.Scope.EVERYTHING ? "mods, packs and shaders" : scope.name().toLowerCase(Locale.ROOT);
        // The tooltip always starts with the approved section, noting when it is empty; the pins
        // and skipped sections only appear when they have entries.
        MutableComponent tip = Ui.text("Approved for everyone (" + what + "):", ChatFormatting.GREEN);
        if (selection.approve().isEmpty())
            tip.append(Ui.text("\n  nothing new to approve", ChatFormatting.GRAY));
        for (SetupApproval.Item i : selection.approve())
            tip.append(Ui.text("\n  " + i.kind() + " " + i.subject(), ChatFormatting.WHITE))
                    .append(Ui.text(i.detail() == null ? "" : "  " + i.detail(), ChatFormatting.DARK_GRAY));
        if (!selection.pins().isEmpty()) {
            tip.append(Ui.text("\nJars trusted (a different file under these ids will be flagged):", ChatFormatting.AQUA));
            for (SetupApproval.Item p : selection.pins())
                tip.append(Ui.text("\n  " + p.subject(), ChatFormatting.WHITE))
                        .append(Ui.text("  " + Ui.shortHash(p.detail()), ChatFormatting.DARK_GRAY));
        }
        if (!selection.skipped().isEmpty()) {
            tip.append(Ui.text("\nSkipped (never approved):", ChatFormatting.RED));
            for (SetupApproval.Item i : selection.skipped())
                tip.append(Ui.text("\n  " + i.kind() + " " + i.subject(), ChatFormatting.WHITE))
                        .append(Ui.text("  " + i.reason(), ChatFormatting.GRAY));
        }
        // The same tooltip is attached to each part of the message, so hovering anywhere on it
        // shows all three lists.
        MutableComponent msg = Ui.hover(Ui.text("Approved " + selection.approve().size() + " item(s) from " + t.name,
                ChatFormatting.GREEN), tip);
        if (!selection.pins().isEmpty())
            msg.append(Ui.hover(Ui.text(" · pinned " + selection.pins().size() + " jar hash(es)", ChatFormatting.AQUA), tip));
        if (!selection.skipped().isEmpty())
            msg.append(Ui.hover(Ui.text(" (" + selection.skipped().size() + " blacklisted item(s) skipped)", ChatFormatting.RED), tip));
        ok(c.getSource(), msg);
        // Returns the approved count; pins and skipped items do not add to it.
        return selection.approve().size();
    }

    /**
     * {@code bypass add <player> [reason]}: persistent bypass stored by UUID; the player is looked up via {@link #profile}, so offline players work too.
     */
    private static int bypassAdd(CommandContext<CommandSourceStack> c, String reason) {
        NormeNexServer ib = NormeNexServer.get();
        String name = StringArgumentType.getString(c, "player");
        var profile = profile(c.getSource(), name);
        // A missing server instance is also reported as an unknown player.
        if (ib == null || profile.isEmpty()) {
            c.getSource().sendFailure(Component.literal(
                    "Unknown player " + name + " (they need to have joined once, or be in the user cache)"));
            return 0;
        }
        Profiles.Known p = profile.get();
        // The source's name is read before the update so the entry records who granted the bypass.
        String by = c.getSource().getTextName();
        ib.updateApprovals(a -> {
            // The entry is keyed by UUID string with the current name passed along; a repeated add
            // on the same player overwrites reason, granter and time.
            Approvals.PlayerEntry e = a.player(p.id().toString(), p.name());
            e.bypass = true;
            e.bypassReason = reason;
            e.bypassBy = by;
            // Milliseconds since the epoch, later shown through Ui.date in bypass list.
            e.bypassSince = System.currentTimeMillis();
        }, false);
        // reason is null when none was typed; the reply then omits the reason text.
        audit(c, "bypass-add", p.name(), reason);
        ok(c.getSource(), Ui.text(p.name() + " now bypasses NormeNex rules", ChatFormatting.GREEN)
                .append(Ui.text(" (still reported to staff)" + (reason != null ? ": " + reason : ""), ChatFormatting.GRAY)));
        return 1;
    }

    /**
     * bypass remove <player>: finds the first bypassed entry whose stored name equals the argument
     * ignoring case, and clears only its bypass flag, leaving reason, granter and time on the
     * entry.
     */
    private static int bypassRemove(CommandContext<CommandSourceStack> c) {
        NormeNexServer ib = NormeNexServer.get();
        String name = StringArgumentType.getString(c, "player");
        if (ib == null)
            return 0;
        var entry = ib.approvals().players.entrySet().stream()
                .filter(e -> e.getValue().bypass && name.equalsIgnoreCase(e.getValue().name))
                .findFirst().orElse(null);
        if (entry == null) {
            c.getSource().sendFailure(Component.literal(name + " has no bypass"));
            return 0;
        }
        // The entry is fetched again by key inside the update, so the change is made on the
        // approvals instance that updateApprovals passes in.
        ib.updateApprovals(a -> a.players.get(entry.getKey()).bypass = false, false);
        // The audit entry and reply use the stored name rather than the typed one.
        audit(c, "bypass-remove", entry.getValue().name, null);
        ok(c.getSource(), Ui.text("Removed the bypass of " + entry.getValue().name
                + "; rules apply from their next report.", ChatFormatting.GRAY));
        return 1;
    }

    /**
     * bypass list: each player entry with the bypass flag set, showing granter, date, optional
     * reason and a Remove button that runs bypass remove.
     */
    private static int bypassList(CommandContext<CommandSourceStack> c) {
        NormeNexServer ib = NormeNexServer.get();
        if (ib == null)
            return 0;
        List<Component> out = new ArrayList<>();
        out.add(Ui.header("bypass list"));
        int n = 0;
        for (Approvals.PlayerEntry e : ib.approvals().players.values()) {
            if (!e.bypass)
                continue;
            n++;
            out.add(Ui.text(" ● " + e.name, ChatFormatting.WHITE)
                    .append(Ui.text("  by " + e.bypassBy + ", " + Ui.date(e.bypassSince)
                            + (e.bypassReason != null ? " – " + e.bypassReason : ""), ChatFormatting.GRAY))
                    .append(" ").append(Ui.button("Remove", CMD + "bypass remove " + e.name, "Remove the bypass")));
        }
        if (n == 0)
            out.add(Ui.text("  nobody", ChatFormatting.GRAY));
        send(c.getSource(), out);
        // Returns the number of bypassed players, 0 when the list is empty.
        return n;
    }

    // ---------------------------------------------------------------- config (settings)

    private static int configList(CommandContext<CommandSourceStack> c) {
        // config with no arguments: one settingLine per entry of ConfigSettings.ALL, in that
        // order, followed by a note on list-valued options.
        NormeNexServer ib = NormeNexServer.get();
        if (ib == null)
            return 0;
        List<Component> out = new ArrayList<>();
        out.add(Ui.header("settings"));
        for (ConfigSettings.Setting s : ConfigSettings.ALL)
            out.add(settingLine(ib, s));
        out.add(Ui.text(" Lists (mod ids, patterns) are edited in config/normenex-server.json5, then /ib reload.",
                ChatFormatting.DARK_GRAY));
        send(c.getSource(), out);
        return 1;
    }

    /**
     * One setting for {@code config} (list) and {@code config <setting>} (info): the name with its description as tooltip, the current value, and a button to toggle it or type a new value.
     */
    private static MutableComponent settingLine(NormeNexServer ib, ConfigSettings.Setting s) {
        // The current value is read as a string from the live config, so it reflects any earlier
        // set or reload.
        String value = ConfigSettings.current(ib.config(), s);
        // Green marks true or DENY; any other value, including numbers, is shown in white.
        boolean on = "true".equals(value) || "DENY".equals(value);
        MutableComponent line = Ui.hover(Ui.text(" " + s.path(), ChatFormatting.GRAY), s.description())
                .append(Ui.text(" = ", ChatFormatting.DARK_GRAY))
                .append(Ui.text(value, on ? ChatFormatting.GREEN : ChatFormatting.WHITE));
        // The button offers the other state: a boolean flips, an action switches between DENY and
        // NOTIFY, so NOTIFY offers → DENY; integers have no fixed next value.
        String next = switch (s.type()) {
            case BOOLEAN -> "true".equals(value) ? "false" : "true";
            case ACTION -> "DENY".equals(value) ? "NOTIFY" : "DENY";
            case INTEGER -> null;
        };
        line.append(" ");
        // Toggles run directly on click, while integers only pre-fill config <path> in the chat
        // box so a number can be typed.
        if (next != null)
            line.append(Ui.button("→ " + next, CMD + "config " + s.path() + " " + next, "Set " + s.path() + " to " + next));
        else
            line.append(Ui.hover(Ui.suggest(Ui.text("[edit]", ChatFormatting.AQUA), CMD + "config " + s.path() + " "),
                    "Type a new value"));
        return line;
    }

    /**
     * config <setting>: shows one setting through the same path the requiremod shortcut uses.
     */
    private static int configShow(CommandContext<CommandSourceStack> c) {
        return configShowPath(c.getSource(), StringArgumentType.getString(c, "setting"));
    }

    /**
     * Sends the setting line and its description as two lines; an unknown path and a missing
     * server instance both produce the unknown-setting failure.
     */
    private static int configShowPath(CommandSourceStack src, String path) {
        NormeNexServer ib = NormeNexServer.get();
        var setting = ConfigSettings.find(path);
        if (ib == null || setting.isEmpty()) {
            src.sendFailure(Component.literal("Unknown setting " + path + ". Use /ib config to list them."));
            return 0;
        }
        send(src, List.of(Ui.prefix().append(settingLine(ib, setting.get())),
                Ui.text("   " + setting.get().description(), ChatFormatting.DARK_GRAY)));
        return 1;
    }

    /**
     * Changes one setting: toJson converts the typed text, setConfigValue applies it, and the
     * value is then read back, confirmed, announced to staff and audited, in that order.
     */
    private static int configSet(CommandContext<CommandSourceStack> c, String path, String input) {
        NormeNexServer ib = NormeNexServer.get();
        var setting = ConfigSettings.find(path);
        if (ib == null || setting.isEmpty()) {
            c.getSource().sendFailure(Component.literal("Unknown setting " + path + ". Use /ib config to list them."));
            return 0;
        }
        List<String> problems;
        try {
            // Conversion errors and write errors both end in the catch, which sends the message
            // and returns 0 before any confirmation, announcement or audit.
            problems = ib.setConfigValue(setting.get(), setting.get().toJson(input));
        } catch (IllegalArgumentException | IOException e) {
            c.getSource().sendFailure(Component.literal("Could not change " + path + ": " + e.getMessage()));
            return 0;
        }
        // Problems returned by setConfigValue are shown as failures, yet the change is still
        // confirmed and audited below.
        problems.forEach(p -> c.getSource().sendFailure(Component.literal(p)));
        // The value is read back from the config instead of echoing the input, so the reply shows
        // the stored form rather than the typed text.
        String value = ConfigSettings.current(ib.config(), setting.get());
        MutableComponent msg = Ui.text(setting.get().path() + " is now ", ChatFormatting.GRAY)
                .append(Ui.text(value, ChatFormatting.GREEN))
                .append(Ui.text(" (saved to the config file)", ChatFormatting.DARK_GRAY));
        // Turning requireClientMod on also counts online sessions in NO_RESPONSE status and
        // reports that those players stay until they reconnect.
        if (setting.get().path().equals("requireClientMod") && "true".equals(value)) {
            long without = ib.sessions().stream().filter(s -> s.status() == NormeNexServer.Status.NO_RESPONSE).count();
            msg.append(Ui.text(". Applies to new logins" + (without > 0
                    ? "; " + without + " online player(s) without the mod stay until they reconnect" : ""), ChatFormatting.GRAY));
        }
        ok(c.getSource(), msg);
        // let the other staff see who changed what
        ib.notifyStaff(Ui.prefix().append(Ui.text(c.getSource().getTextName() + " set " + setting.get().path()
                + " = " + value, ChatFormatting.GRAY)));
        // The audit detail carries the value read back, prefixed with an equals sign.
        audit(c, "config", setting.get().path(), "= " + value);
        return 1;
    }

    /**
     * Append one entry to the audit log, attributed to the source.
     */
    private static void audit(CommandContext<CommandSourceStack> c, String action, String target, String detail) {
        NormeNexServer ib = NormeNexServer.get();
        // Without a server instance the entry is dropped with no message.
        if (ib != null)
            ib.audit().record(c.getSource().getTextName(), action, target, detail);
    }

    /**
     * {@code audit [filter] [page]}: the audit log, same pager as the other lists.
     */
    private static int audit(CommandContext<CommandSourceStack> c, String filter, int page) {
        NormeNexServer ib = NormeNexServer.get();
        if (ib == null)
            return 0;
        // The filter word is passed on as typed; the unfiltered forms of the command pass null.
        List<AuditEntry> entries = ib.audit().entries(filter);
        // Twice the configured page size, so a page size of 10 shows 20 entries.
        int size = pageSize() * 2; // one line per entry, twice as many fit per page
        int pages = Views.pages(entries.size(), size);
        // A page beyond the last is lowered to the last page.
        page = Math.min(page, pages);
        List<Component> out = new ArrayList<>();
        out.add(Ui.header("audit log" + (filter == null ? "" : " · '" + filter + "'") + " (" + entries.size() + ")"));
        for (AuditEntry e : Views.slice(entries, page, size)) {
            // A null action becomes the empty string before the switch, because switching on a
            // null String throws; actions not listed fall through to aqua.
            ChatFormatting color = switch (e.action == null ? "" : e.action) {
                case "deny", "kicked", "denied-login" -> ChatFormatting.RED;
                case "approve", "approve-player", "approve-all" -> ChatFormatting.GREEN;
                case "bypass-add", "bypass-remove" -> ChatFormatting.GOLD;
                default -> ChatFormatting.AQUA;
            };
            // Entries whose actor is NormeNex are grey and staff names white, so automatic events
            // stand apart from manual ones.
            MutableComponent line = Ui.text(" " + Ui.date(e.time) + "  ", ChatFormatting.DARK_GRAY)
                    .append(Ui.text(e.actor + " ", "NormeNex".equals(e.actor) ? ChatFormatting.GRAY : ChatFormatting.WHITE))
                    .append(Ui.text(e.action + " ", color))
                    .append(Ui.text(e.target == null ? "" : e.target, ChatFormatting.WHITE));
            // Only entries with a non-empty detail get a hover.
            out.add(e.detail == null || e.detail.isEmpty() ? line
                    : Ui.hover(line, Ui.text(e.detail, ChatFormatting.GRAY)));
        }
        if (entries.isEmpty())
            out.add(Ui.text("  nothing recorded yet", ChatFormatting.GRAY));
        // The pager base keeps the filter, so the page links stay within the filtered results.
        out.add(Ui.pager(CMD + "audit" + (filter == null ? "" : " filter " + filter), page, pages)
                .append(Ui.text("   full history: normenex/audit.log", ChatFormatting.DARK_GRAY)));
        send(c.getSource(), out);
        // Returns the number of matching entries, not the number on this page.
        return entries.size();
    }

    /**
     * {@code discord test}: queues a test message; an error from the check is shown right away.
     */
    private static int discordTest(CommandContext<CommandSourceStack> c) {
        NormeNexServer ib = NormeNexServer.get();
        if (ib == null)
            return 0;
        // test returns an error text when the check fails, or null once the message is queued;
        // delivery happens afterwards.
        String error = ib.discord().test(c.getSource().getTextName());
        if (error != null) {
            c.getSource().sendFailure(Component.literal("Discord test not sent: " + error));
            return 0;
        }
        // Success only means the message was queued, which is why the reply points to the server
        // log.
        ok(c.getSource(), Ui.text("Test message queued for Discord. If it does not arrive within a few seconds, check the server log.",
                ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Reload config + approvals from disk and re-evaluate everyone online.
     */
    private static int reload(CommandContext<CommandSourceStack> c) {
        NormeNexServer ib = NormeNexServer.get();
        if (ib == null)
            return 0;
        // reload returns a list of problems; an empty list counts as success.
        List<String> problems = ib.reload();
        // The reload is audited whether or not problems occurred, with only their count as detail.
        audit(c, "reload", "config and approvals", problems.isEmpty() ? null : problems.size() + " problem(s)");
        // Online players are re-evaluated even when problems were found; the flagged count only
        // appears in the success reply.
        int flagged = ib.reevaluateOnline(false);
        if (problems.isEmpty())
            ok(c.getSource(), Ui.text("Reloaded config and approvals. " + flagged + " online player(s) have rule matches.",
                    ChatFormatting.GREEN));
        else
            problems.forEach(p -> c.getSource().sendFailure(Component.literal(p)));
        // Returns 0 when any problem was reported, although the re-evaluation has already run.
        return problems.isEmpty() ? 1 : 0;
    }
}

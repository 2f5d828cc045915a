package dev.normenex.core;

import dev.normenex.core.model.ClientReport;
import dev.normenex.core.model.Finding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Turns a {@link ClientReport} into {@link Finding}s.
 *
 * <p>Blacklist: case-insensitive globs over mod ids and, when the configured rules apply,
 * regexes (find semantics) over mod names, mods-folder file names, installed resource packs
 * (id, title and description) and shader pack file names, plus SHA-256 hash checks.
 * Staff-denied mods, packs and shaders are matched as exact, case-insensitive values and
 * apply even when the {@code config.json} blacklist is off.
 *
 * <p>Findings caused by staff entries carry {@link Finding#staff}.
 *
 * <p>Whitelist: mods in scope (see {@link #whitelistChecks}) that are not approved are
 * findings; with {@code whitelist.checkResourcePacks}, enabled folder packs that are not
 * approved are findings; with {@code whitelist.checkShaderPacks}, the active shader pack is
 * a finding unless approved. With {@code whitelist.pinModHashes}, an approved mod whose jar
 * hash is not among its pins is its own finding.
 */
public final class Policy {
    /**
     * Mod ids the whitelist never checks, so a client's own loader and runtime are never reported
     * as unapproved.
     */
    static final Set<String> IMPLICITLY_ALLOWED =
            Set.of("minecraft", "java", "fabricloader", "normenex", "mixinextras");
    /** Prefix of pack ids that come from the resource pack folder ({@code file/name.zip}). */
    static final String FILE_PACK_PREFIX = "file/";
    /**
     * Source tag that marks a rule as a staff denial; isStaff compares against this exact string,
     * so a configured glob or regex whose text equals it would be treated as staff.
     */
    static final String DENIED_BY_STAFF = "denied by staff";

    /**
     * A compiled pattern plus its source: the config text for configured rules, or a fixed tag for
     * staff entries.
     */
    record Rule(Pattern pattern, String source) {
    }

    private final ServerConfig config;
    private final Approvals approvals;
    private final List<Rule> blackModIds;
    private final List<Rule> blackModNames;
    private final List<Rule> blackFileNames;
    private final List<Rule> blackPacks;
    private final List<Rule> blackShaders;
    private final Set<String> blackHashes = new HashSet<>();
    /** Effective whitelist = config items + all staff approvals. */
    private final List<Rule> whiteModIds;
    private final List<Rule> whitePacks;
    private final List<Rule> whiteShaders;
    /** Config-only slices, without staff approvals. */
    private final List<Rule> configWhiteModIds;
    private final List<Rule> configWhitePacks;
    private final List<String> errors = new ArrayList<>();

    /**
     * Invalid configured regexes are skipped and listed in errors() instead of failing
     * construction.
     */
    public Policy(ServerConfig config, Approvals approvals) {
        this.config = config;
        /* Snapshot so later changes to the caller's store don't affect this policy. */
        this.approvals = approvals.copy();
        ServerConfig.Blacklist b = config.blacklist;
        this.blackModIds = globs(b.modIds);
        // staff denials apply even when the config.json blacklist is off
        this.blackModIds.addAll(exact(this.approvals.denied("mod"), DENIED_BY_STAFF));
        this.blackModNames = regexes(b.modNamePatterns, "blacklist.modNamePatterns");
        this.blackFileNames = regexes(b.fileNamePatterns, "blacklist.fileNamePatterns");
        this.blackPacks = regexes(b.resourcePackPatterns, "blacklist.resourcePackPatterns");
        // staff denials are matched as exact values
        this.blackPacks.addAll(exact(this.approvals.denied("resourcepack"), DENIED_BY_STAFF));
        this.blackShaders = regexes(b.shaderPackPatterns, "blacklist.shaderPackPatterns");
        this.blackShaders.addAll(exact(this.approvals.denied("shaderpack"), DENIED_BY_STAFF));
        for (String h : b.fileHashes) {
            blackHashes.add(h.toLowerCase(Locale.ROOT));
        }

        ServerConfig.Whitelist w = config.whitelist;
        // Built separately from whiteModIds so configAllowsMod can tell config approval apart from
        // staff approval.
        this.configWhiteModIds = globs(w.modIds);
        this.configWhitePacks = globs(w.resourcePacks);
        this.whiteModIds = globs(w.modIds);
        this.whiteModIds.addAll(exact(this.approvals.approved("mod"), "approved by staff"));
        this.whitePacks = globs(w.resourcePacks);
        this.whitePacks.addAll(exact(this.approvals.approved("resourcepack"), "approved by staff"));
        this.whiteShaders = globs(w.shaderPacks);
        this.whiteShaders.addAll(exact(this.approvals.approved("shaderpack"), "approved by staff"));
    }

    public List<String> errors() {
        return errors;
    }

    public boolean isBypassed(String uuid) {
        return approvals.isBypassed(uuid);
    }

    /**
     * Full evaluation: blacklist (configured rules only when the config blacklist is
     * enabled, staff denials always) plus whitelist when enabled.
     */
    public List<Finding> evaluate(ClientReport report, String playerUuid) {
        List<Finding> out = new ArrayList<>();
        // Staff denials still run here because blacklist() lets staff rules through when
        // configured is false.
        blacklist(report, out, config.blacklist.enabled);
        if (config.whitelist.enabled) {
            whitelist(report, playerUuid, out);
        }
        return out;
    }

    /**
     * Blacklist findings only. With {@code evenIfDisabled}, the configured rules apply
     * even when the {@code config.json} blacklist is off; staff denials always apply.
     */
    public List<Finding> blacklistFindings(ClientReport report, boolean evenIfDisabled) {
        List<Finding> out = new ArrayList<>();
        blacklist(report, out, evenIfDisabled || config.blacklist.enabled);
        return out;
    }

    /**
     * Whether a client mod entry is subject to the whitelist: implicitly allowed ids and
     * builtins never are, nested mods only when {@code checkNestedMods} is on.
     */
    public boolean whitelistChecks(ClientReport.ModEntry m) {
        // A null id is never in scope, so such a mod can neither fail nor pass the whitelist.
        if (m.id == null || IMPLICITLY_ALLOWED.contains(m.id)) {
            return false;
        }
        if ("BUILTIN".equals(m.location) || "builtin".equals(m.type)) {
            return false;
        }
        // Nested mods count only when checkNestedMods is on; every other location is always
        // checked.
        return config.whitelist.checkNestedMods || !"NESTED".equals(m.location);
    }

    /**
     * True when the config whitelist alone, without staff approvals, allows this mod id.
     */
    public boolean configAllowsMod(String id) {
        return firstMatch(configWhiteModIds, id, true) != null;
    }

    public boolean configAllowsPack(String file) {
        return firstMatch(configWhitePacks, file, true) != null;
    }

    /**
     * The file name of a pack from the resource pack folder (id prefixed with
     * {@code file/}), or null for any other pack.
     */
    public static String packFileName(ClientReport.PackEntry pack) {
        // For example "file/Faithful.zip" gives "Faithful.zip"; built-in or server packs give
        // null.
        return pack.id != null && pack.id.startsWith(FILE_PACK_PREFIX)
                ? pack.id.substring(FILE_PACK_PREFIX.length()) : null;
    }

    /**
     * The name of the active shader pack, or null when none is set or shaders are
     * reported as disabled.
     */
    public static String activeShader(ClientReport.Shaders s) {
        // A null enabled flag counts as active; only an explicit false hides the pack.
        if (s == null || s.activePack == null || s.activePack.isEmpty()
                || Boolean.FALSE.equals(s.enabled)) {
            return null;
        }
        return s.activePack;
    }

    // ---- blacklist --------------------------------------------------------------------

    /** Configured rules (mod names, file names, file hashes, pack/shader regexes) need {@code configured}. */
    private void blacklist(ClientReport r, List<Finding> out, boolean configured) {
        for (ClientReport.ModEntry m : r.mods) {
            if (m.id == null) {
                continue;
            }
            // With configured false only staff denials can match here, so a mod that staff denied
            // is still reported while the configured blacklist is off.
            Rule rule = firstMatch(blackModIds, m.id, configured);
            if (rule != null) {
                out.add(staff(new Finding(Finding.Rule.BLACKLIST, "mod", m.id,
                        isStaff(rule) ? rule.source : "mod id matches '" + rule.source + "'"), rule));
                // The name and hash checks are skipped so each mod yields at most one blacklist
                // finding.
                continue; // one hit per mod is enough
            }
            if (!configured) {
                continue;
            }
            rule = m.name == null ? null : firstFind(blackModNames, m.name);
            if (rule != null) {
                out.add(new Finding(Finding.Rule.BLACKLIST, "mod", m.id,
                        "mod name '" + m.name + "' matches /" + rule.source + "/"));
                continue;
            }
            // Hashes are compared in lower case because the config set was lowercased at
            // construction.
            if (m.sha256 != null && blackHashes.contains(m.sha256.toLowerCase(Locale.ROOT))) {
                out.add(new Finding(Finding.Rule.BLACKLIST, "mod", m.id, "jar hash is blacklisted"));
            }
        }
        if (configured) for (ClientReport.FileEntry f : r.modsFolder) {
            if (f.name == null) {
                continue;
            }
            Rule rule = firstFind(blackFileNames, f.name);
            if (rule != null) {
                out.add(new Finding(Finding.Rule.BLACKLIST, "file", "mods/" + f.name,
                        "file name matches /" + rule.source + "/"));
                continue;
            }
            if (f.sha256 != null && blackHashes.contains(f.sha256.toLowerCase(Locale.ROOT))) {
                out.add(new Finding(Finding.Rule.BLACKLIST, "file", "mods/" + f.name, "file hash is blacklisted"));
            }
        }
        // Only hashes are checked for folder packs; name matching happens through the available
        // list below.
        if (configured) for (ClientReport.FileEntry f : r.resourcePacks.folder) {
            if (f.name != null && f.sha256 != null
                    && blackHashes.contains(f.sha256.toLowerCase(Locale.ROOT))) {
                out.add(new Finding(Finding.Rule.BLACKLIST, "file", "resourcepacks/" + f.name,
                        "file hash is blacklisted"));
            }
        }
        // each available pack is checked once per id: staff denials match the pack's
        // file name exactly, configured regexes search its id, title and description
        Set<String> seenPacks = new HashSet<>();
        for (ClientReport.PackEntry pack : r.resourcePacks.available) {
            // Set.add returns false for a repeated id, so duplicate entries in the report yield
            // one finding.
            if (pack.id == null || !seenPacks.add(pack.id)) {
                continue;
            }
            String file = packFileName(pack);
            // For example id "file/x.zip", title "X" and no description give "file/x.zip X " as
            // the text the regexes search.
            String text = pack.id + " " + (pack.title == null ? "" : pack.title) + " "
                    + (pack.description == null ? "" : pack.description);
            Rule rule = null;
            for (Rule candidate : blackPacks) {
                boolean staff = isStaff(candidate);
                // Staff entries need a folder file name and a whole-name match; packs that are not
                // folder files can only be hit by configured regexes.
                boolean hit = staff ? file != null && candidate.pattern.matcher(file).matches()
                        : configured && candidate.pattern.matcher(text).find();
                if (hit) {
                    rule = candidate;
                    break;
                }
            }
            if (rule != null) {
                // Blacklisted packs are reported whether or not they are enabled; the state is
                // only part of the message.
                boolean enabled = r.resourcePacks.enabled.stream().anyMatch(e -> pack.id.equals(e.id));
                out.add(staff(new Finding(Finding.Rule.BLACKLIST, "resourcepack", file != null ? file : pack.id,
                        (enabled ? "ENABLED" : "installed") + ", " + describe(rule)), rule));
            }
        }

        ClientReport.Shaders s = r.shaders;
        // configured regexes search the file name only when configured; staff denials
        // match the whole name
        for (ClientReport.FileEntry f : s.folder) {
            if (f.name == null) {
                continue;
            }
            Rule rule = null;
            for (Rule candidate : blackShaders) {
                boolean staff = isStaff(candidate);
                boolean hit = staff ? candidate.pattern.matcher(f.name).matches()
                        : configured && candidate.pattern.matcher(f.name).find();
                if (hit) {
                    rule = candidate;
                    break;
                }
            }
            if (rule != null) {
                // A shader is ACTIVE only when its name equals activeShader, which is null when
                // shaders are reported disabled.
                String state = f.name.equals(activeShader(s)) ? "ACTIVE" : "installed";
                out.add(staff(new Finding(Finding.Rule.BLACKLIST, "shaderpack", f.name,
                        state + ", " + describe(rule)), rule));
            }
        }
    }

    // ---- whitelist --------------------------------------------------------------------

    private void whitelist(ClientReport r, String uuid, List<Finding> out) {
        ServerConfig.Whitelist w = config.whitelist;
        for (ClientReport.ModEntry m : r.mods) {
            if (!whitelistChecks(m)) {
                continue;
            }
            // Either the effective whitelist or a per-player approval is enough; only approved
            // mods reach the pin check.
            if (firstMatch(whiteModIds, m.id, true) == null && !approvals.isApprovedFor(uuid, "mod", m.id)) {
                out.add(withHash(new Finding(Finding.Rule.WHITELIST, "mod", m.id,
                        "not approved (" + m.name + " " + m.version + ")"), m));
            } else if (!pinMatches(m)) {
                Finding f = new Finding(Finding.Rule.WHITELIST, "mod", m.id,
                        "jar differs from the approved copies (" + m.version + ", sha256 "
                                + shortHash(m.sha256) + ")");
                // Marked apart from plain unapproved findings so a hash mismatch can be handled on
                // its own.
                f.hashMismatch = true;
                out.add(withHash(f, m));
            }
        }
        if (w.checkResourcePacks) {
            for (ClientReport.PackEntry pack : r.resourcePacks.enabled) {
                String file = packFileName(pack);
                // Only folder packs are checked; built-in and server-supplied packs never give a
                // whitelist finding.
                if (file == null) {
                    continue;
                }
                if (firstMatch(whitePacks, file, true) != null
                        || approvals.isApprovedFor(uuid, "resourcepack", file)) {
                    continue;
                }
                out.add(new Finding(Finding.Rule.WHITELIST, "resourcepack", file, "enabled but not approved"));
            }
        }
        String shader = activeShader(r.shaders);
        if (w.checkShaderPacks && shader != null
                && firstMatch(whiteShaders, shader, true) == null
                && !approvals.isApprovedFor(uuid, "shaderpack", shader)) {
            out.add(new Finding(Finding.Rule.WHITELIST, "shaderpack", shader,
                    "active but not approved"));
        }
    }

    /**
     * With {@code whitelist.pinModHashes}, a mod that has pins must report one of the
     * pinned jar hashes. Mods without pins or without a reported hash pass.
     */
    public boolean pinMatches(ClientReport.ModEntry m) {
        // Every skip case returns true, so a mod with no pins, no reported hash or no id never
        // fails this check.
        if (!config.whitelist.pinModHashes || m.id == null || m.sha256 == null
                || !approvals.hasPins(m.id)) {
            return true;
        }
        return approvals.pins(m.id).contains(m.sha256.toLowerCase(Locale.ROOT));
    }

    private static Finding withHash(Finding f, ClientReport.ModEntry m) {
        f.sha256 = m.sha256;
        return f;
    }

    public static String shortHash(String sha256) {
        // For example a 64-character hash gives its first 12 characters; a null hash gives "?".
        return sha256 == null ? "?" : sha256.substring(0, Math.min(12, sha256.length()));
    }

    private static String describe(Rule rule) {
        return isStaff(rule) ? rule.source : "matches /" + rule.source + "/";
    }

    private static boolean isStaff(Rule rule) {
        return rule.source.equals(DENIED_BY_STAFF);
    }

    private static Finding staff(Finding f, Rule rule) {
        f.staff = isStaff(rule);
        return f;
    }

    // ---- pattern helpers --------------------------------------------------------------

    /**
     * First rule that matches the whole {@code value}. With {@code includeConfigured} false
     * only staff entries ({@link #DENIED_BY_STAFF}) are eligible.
     */
    private static Rule firstMatch(List<Rule> rules, String value, boolean includeConfigured) {
        for (Rule r : rules) {
            // matches() requires the whole value to match, unlike firstFind, which accepts a match
            // anywhere.
            if ((includeConfigured || isStaff(r)) && r.pattern.matcher(value).matches()) {
                return r;
            }
        }
        return null;
    }

    private static Rule firstFind(List<Rule> rules, String value) {
        for (Rule r : rules) {
            if (r.pattern.matcher(value).find()) {
                return r;
            }
        }
        return null;
    }

    /** Glob ({@code *}), case-insensitive, whole-value match. */
    static List<Rule> globs(List<String> globs) {
        List<Rule> out = new ArrayList<>();
        for (String g : globs) {
            StringBuilder re = new StringBuilder();
            // A limit of -1 keeps trailing empty parts, so "foo*" splits to ["foo", ""] and
            // becomes quote(foo).* rather than losing its wildcard.
            String[] parts = g.split("\\*", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    re.append(".*");
                }
                if (!parts[i].isEmpty()) {
                    // Quoting makes every character other than * literal, so a glob like "a.b"
                    // does not match "axb".
                    re.append(Pattern.quote(parts[i]));
                }
            }
            out.add(new Rule(Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE), g));
        }
        return out;
    }

    /** Rules matching each value exactly, case-insensitive, tagged with {@code source}. */
    private static List<Rule> exact(Set<String> values, String source) {
        List<Rule> out = new ArrayList<>();
        for (String v : values) {
            // Quoted, so staff values with regex characters match literally and can never fail to
            // compile.
            out.add(new Rule(Pattern.compile(Pattern.quote(v), Pattern.CASE_INSENSITIVE), source));
        }
        return out;
    }

    private List<Rule> regexes(List<String> sources, String field) {
        List<Rule> out = new ArrayList<>();
        for (String s : sources) {
            try {
                out.add(new Rule(Pattern.compile(s, Pattern.CASE_INSENSITIVE), s));
            } catch (PatternSyntaxException e) {
                errors.add(field + ": invalid pattern '" + s + "' (" + e.getDescription() + ")");
            }
        }
        return out;
    }
}

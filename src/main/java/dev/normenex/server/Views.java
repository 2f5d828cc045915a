/*
 * Turns one player's stored client report into lists of chat lines. It builds a summary page and
 * drill-down pages for mods, mods-folder files, resource packs, a single pack with its file
 * listing, shaders, the JVM environment and changes since the last report. Each public method
 * returns its lines top to bottom, and its buttons run "/normenex" subcommands made from CMD plus
 * the player name, so the summary links to the other pages. The paged views share pages() and
 * slice() and cap the requested page at the last one. Findings on the report are matched by kind
 * and subject to colour the lines they concern.
 */
package dev.normenex.server;

import dev.normenex.core.Policy;
import dev.normenex.core.model.ClientReport;
import dev.normenex.core.model.Finding;
import dev.normenex.core.model.ReportDiff;
import dev.normenex.core.model.StoredReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import static net.minecraft.ChatFormatting.*;

/** Renders NormeNex data as interactive in-game text components. */
public final class Views {

    /**
     * Ends in a space so that a subcommand word can be appended directly, as in CMD + "mods " +
     * name.
     */
    static final String CMD = "/normenex ";

    private Views() {}

    // ----------------------------------------------------------------- summary

    public static List<Component> summary(String name, boolean online,
                                          NormeNexServer.Session session, StoredReport rec,
                                          String liveBrand) {
        // The header and Status line always come first. When there is no stored record, only the
        // brand can follow and the method returns early. Otherwise the client, system, rules,
        // mods, folder, packs, shaders, JVM, optional changes and the action row follow in that
        // order.
        List<Component> out = new ArrayList<>();
        out.add(Ui.header(name));

        // Status line
        MutableComponent status;
        // The waiting text is shown only while the session still waits and nothing is stored yet.
        // Once any record exists, the later branches describe it instead.
        if (online && session != null && session.status() == NormeNexServer.Status.WAITING && rec == null) {
            status = Ui.text("ONLINE", GREEN).append(Ui.text(" \u00b7 waiting for report\u2026", YELLOW));
        } else if (online && session != null && session.status() == NormeNexServer.Status.NO_RESPONSE) {
            status = Ui.text("ONLINE", GREEN).append(Ui.text(" \u00b7 NO REPORT", RED))
                    .append(Ui.text(" (client mod missing, or a modified client)", GRAY));
        } else if (rec == null) {
            status = Ui.text(online ? "ONLINE" : "OFFLINE", online ? GREEN : GRAY)
                    .append(Ui.text(" \u00b7 no report on file", YELLOW));
        } else {
            // This compares object references. A stored report for an online player counts as live
            // only when it is the very object the session holds as latest; otherwise it is
            // labelled OFFLINE.
            boolean live = online && session != null && session.latest() == rec;
            status = Ui.text(live ? "ONLINE" : "OFFLINE", live ? GREEN : GRAY)
                    .append(Ui.text(" \u00b7 reported " + Ui.ago(rec.receivedAt)
                            + (rec.atLogin ? " at login" : " in-game")
                            + ("CHANGE".equals(rec.report.trigger) ? " (live update)" : ""), GRAY));
            // ALLOWED adds nothing. BYPASSED is shown in gold, and any other outcome string is
            // shown in red.
            if (!"ALLOWED".equals(rec.outcome)) {
                status.append(Ui.text(" \u00b7 " + rec.outcome, "BYPASSED".equals(rec.outcome) ? GOLD : RED));
            }
        }
        out.add(Ui.field("Status", status));

        // A brand passed in for the live connection wins over the one stored with the record. Both
        // may be null.
        String brand = liveBrand != null ? liveBrand : (rec != null ? rec.brand : null);
        if (rec == null) {
            if (brand != null) out.add(Ui.field("Client brand", brand));
            return out;
        }

        ClientReport r = rec.report;
        ClientReport.Environment e = r.environment;

        // When neither the live brand nor the stored brand exists, the brand the client put in its
        // own environment block is shown.
        out.add(Ui.field("Client", Ui.text("Minecraft " + e.minecraftVersion + " \u00b7 Fabric Loader "
                + e.loaderVersion + " \u00b7 brand "
                + (brand != null ? brand : e.clientBrand), WHITE)));
        // With no launcher brand this reads "unknown" and the version is ignored. Otherwise the
        // version is appended only when present.
        String launcher = e.launcherBrand == null ? "unknown"
                : e.launcherBrand + (e.launcherVersion != null ? " " + e.launcherVersion : "");
        out.add(Ui.field("System", Ui.text(e.os + " (" + e.osArch + ") \u00b7 Java " + e.javaVersion
                + " \u00b7 launcher " + launcher, WHITE)));

        // Findings
        if (rec.findings.isEmpty()) {
            out.add(Ui.field("Rules", Ui.text("\u2714 no matches", GREEN)));
        } else {
            // At most six finding lines follow this one. With nine findings, for example, six
            // lines are listed and a seventh reads "…and 3 more".
            out.add(Ui.field("Rules", Ui.hover(Ui.text("\u2718 " + rec.findings.size() + " match(es)", RED),
                    NormeNexServer.findingsTooltip(rec))));
            for (Finding f : rec.findings.subList(0, Math.min(6, rec.findings.size()))) {
                out.add(findingLine(f));
            }
            if (rec.findings.size() > 6) out.add(Ui.text("     \u2026and " + (rec.findings.size() - 6) + " more (hover above)", GRAY));
        }

        // Mods
        long top = r.mods.stream().filter(ClientReport.ModEntry::isTopLevel).count();
        // Everything that is not top-level counts as bundled or built-in. For example, 40 entries
        // with 25 top-level read "25 installed (+15 bundled/built-in)".
        long nested = r.mods.size() - top;
        long external = r.mods.stream().filter(m -> "EXTERNAL".equals(m.location)).count();
        out.add(Ui.field("Mods", Ui.text(top + " installed", WHITE)
                .append(Ui.text(" (+" + nested + " bundled/built-in)", GRAY))
                .append(external > 0 ? Ui.text(" \u26a0 " + external + " loaded from outside the mods folder", GOLD) : Ui.empty())
                .append(" ").append(Ui.button("List", CMD + "mods " + name, "Installed mods"))
                .append(" ").append(Ui.button("All", CMD + "mods " + name + " all", "Including libraries bundled inside mods"))));

        // Mods folder
        long notLoaded = r.modsFolder.stream().filter(f -> Boolean.FALSE.equals(f.loaded) && !f.directory).count();
        // notLoaded counts only files whose loaded flag is explicitly FALSE. Directories and
        // entries with an unknown (null) flag are left out.
        out.add(Ui.field("Mods folder", Ui.text(r.modsFolder.size() + " entries", WHITE)
                .append(notLoaded > 0 ? Ui.text(" \u00b7 " + notLoaded + " not loaded", YELLOW) : Ui.empty())
                .append(" ").append(Ui.button("Files", CMD + "files " + name, "Raw listing of the mods folder"))));

        // Resource packs
        out.add(Ui.field("Resource packs", Ui.text(userPacks(r.resourcePacks.enabled) + " enabled / "
                + userPacks(r.resourcePacks.available) + " installed", WHITE)
                .append(Ui.text(" (+" + (r.resourcePacks.enabled.size() - userPacks(r.resourcePacks.enabled))
                        + " built-in/mod)", GRAY))
                .append(packWarnings(r) > 0 ? Ui.text(" \u26a0 " + packWarnings(r) + " warning(s)", GOLD) : Ui.empty())
                .append(" ").append(Ui.button("View", CMD + "packs " + name, "Enabled and installed resource packs"))));

        // Shaders
        out.add(Ui.field("Shaders", Ui.text(shaderLine(r.shaders), WHITE)
                .append(" ").append(Ui.button("View", CMD + "shaders " + name, "Shader loader, active pack and installed packs"))));

        // JVM
        MutableComponent jvm = Ui.text(e.jvmArgs.size() + " JVM args", WHITE);
        // The agent count comes from the reported javaAgents list, not from scanning jvmArgs. The
        // env page colours matching arguments separately.
        if (!e.javaAgents.isEmpty()) jvm.append(Ui.text(" \u26a0 " + e.javaAgents.size() + " Java agent(s)", RED));
        if (!e.fabricProperties.isEmpty()) jvm.append(Ui.text(" \u00b7 " + e.fabricProperties.size() + " fabric.* properties", GOLD));
        out.add(Ui.field("JVM", jvm.append(" ").append(Ui.button("View", CMD + "env " + name, "Java, launcher and JVM details"))));

        // The Changes row appears only when a diff exists and holds at least one difference. A
        // first report has no diff and shows nothing here.
        if (rec.changes != null && !rec.changes.isEmpty()) {
            out.add(Ui.field("Changes", Ui.hover(Ui.text(rec.changes.summary(), YELLOW), changesTooltip(rec.changes))
                    .append(Ui.text(" since " + Ui.date(rec.changes.previousReceivedAt), GRAY))
                    .append(" ").append(Ui.button("View", CMD + "changes " + name, "Everything that changed"))));
        }

        // Actions
        MutableComponent actions = Ui.text(" ");
        // Refresh is offered only while the player is online. Export and Bypass are always added.
        if (online) actions.append(Ui.button("Refresh", CMD + "refresh " + name, "Ask the client for a fresh report")).append(" ");
        actions.append(Ui.button("Export", CMD + "export " + name, "Show where the full JSON report is stored"));
        // WHITELIST findings are the unknown items. The per-player approve button is offered only
        // when at least one exists, using the same test as hasUnapproved.
        if (rec.findings.stream().anyMatch(f -> f.rule == Finding.Rule.WHITELIST)) {
            actions.append(" ").append(Ui.button("Approve for " + name, CMD + "approve player " + name,
                    "Approve all unknown items for this player only"));
        }
        actions.append(" ").append(Ui.button("Bypass", CMD + "bypass add " + name, "Never deny this player"));
        out.add(actions);
        return out;
    }

    /**
     * Picks a mark and colour by rule: BLACKLIST is a red cross, CROSSCHECK is a gold not-equal
     * sign, and any other rule is a yellow question mark.
     */
    static MutableComponent findingLine(Finding f) {
        boolean black = f.rule == Finding.Rule.BLACKLIST;
        boolean cross = f.rule == Finding.Rule.CROSSCHECK;
        return Ui.text("     " + (black ? "\u2718 " : cross ? "\u2260 " : "? "),
                black ? RED : cross ? GOLD : YELLOW)
                .append(Ui.text(f.kind + " ", GRAY))
                .append(Ui.text(f.subject, WHITE))
                .append(Ui.text(" \u2013 " + f.reason, GRAY));
    }

    /**
     * Sums warnings over the available list only. Packs that appear only in the enabled list are
     * not counted.
     */
    private static int packWarnings(ClientReport r) {
        int n = 0;
        for (ClientReport.PackEntry p : r.resourcePacks.available) {
            if (p.contents != null) n += p.contents.warnings.size();
        }
        return n;
    }

    /**
     * User packs are those whose source is file, server or world. The summary treats the rest of
     * the enabled list as built-in or mod packs.
     */
    static long userPacks(List<ClientReport.PackEntry> packs) {
        return packs.stream().filter(p -> "file".equals(p.source) || "server".equals(p.source)
                || "world".equals(p.source)).count();
    }

    /**
     * Packs from mod or other sources are grouped by packs() into one hover line and are left out
     * of the "not enabled" list.
     */
    static boolean isModPack(ClientReport.PackEntry p) {
        return "mod".equals(p.source) || "other".equals(p.source);
    }

    /**
     * A sample result is "iris 1.7 · pack.zip (on)". The pack counts as on only when
     * Policy.activeShader returns non-null; a selected pack without that reads "(off)".
     */
    static String shaderLine(ClientReport.Shaders s) {
        if (s.loader == null || "none".equals(s.loader)) return "no shader loader";
        String state = Policy.activeShader(s) != null ? s.activePack + " (on)"
                : s.activePack != null ? s.activePack + " (off)" : "no pack selected";
        return s.loader + (s.loaderVersion != null ? " " + s.loaderVersion : "") + " \u00b7 " + state;
    }

    // -------------------------------------------------------------------- mods

    public static List<Component> mods(String name, StoredReport rec, boolean all, int page, int pageSize) {
        // Top-level mods sort first because the key is !isTopLevel() and false orders before true.
        // Within each group mods are ordered by lowercased name, falling back to the id when the
        // name is null.
        List<ClientReport.ModEntry> mods = rec.report.mods.stream()
                .filter(m -> all || m.isTopLevel())
                .sorted(Comparator.comparing((ClientReport.ModEntry m) -> !m.isTopLevel())
                        .thenComparing(m -> (m.name == null ? m.id : m.name).toLowerCase(Locale.ROOT)))
                .toList();
        List<Component> out = new ArrayList<>();
        // The requested page is capped at the last page. pages() never returns less than 1, so an
        // empty list still gets page 1 of 1.
        int pages = pages(mods.size(), pageSize);
        page = Math.min(page, pages);
        out.add(Ui.header(name + " \u00b7 " + (all ? "all mods" : "mods") + " (" + mods.size() + ")"));
        // For an empty list, slice returns nothing, so the "(none)" line stands alone between
        // header and pager.
        for (ClientReport.ModEntry m : slice(mods, page, pageSize)) out.add(modLine(m, rec));
        if (mods.isEmpty()) out.add(Ui.text("  (none)", GRAY));
        out.add(Ui.pager(CMD + "mods " + name + (all ? " all" : ""), page, pages)
                .append(Ui.text("   hover for details, click to copy the id", DARK_GRAY)));
        return out;
    }

    private static MutableComponent modLine(ClientReport.ModEntry m, StoredReport rec) {
        // Only the first finding of kind "mod" whose subject equals this id is used. A finding
        // takes colour priority over external location, and external location over the top-level
        // versus nested shade.
        Finding finding = rec.findings.stream()
                .filter(f -> "mod".equals(f.kind) && f.subject.equals(m.id)).findFirst().orElse(null);
        ChatFormatting color = finding != null
                ? (finding.rule == Finding.Rule.BLACKLIST ? RED : YELLOW)
                : "EXTERNAL".equals(m.location) ? GOLD : m.isTopLevel() ? WHITE : GRAY;
        // Label and value arguments alternate. The size is passed as null when not positive and
        // the authors as null when the list is empty.
        MutableComponent tip = Ui.tooltip(m.name == null ? m.id : m.name,
                "Id", m.id,
                "Version", m.version,
                "Type", m.type,
                "Location", m.location,
                "File", m.file,
                "Inside", m.parent,
                "Size", m.size > 0 ? Ui.size(m.size) : null,
                "SHA-256", m.sha256,
                "Authors", m.authors.isEmpty() ? null : String.join(", ", m.authors));
        if (finding != null) tip.append(Ui.text("\n" + finding.rule + ": " + finding.reason, RED));
        // Pinning: compare the jar's hash with this mod's approved pins and show the verdict.
        NormeNexServer ib = NormeNexServer.get();
        if (ib != null && m.id != null && m.sha256 != null && ib.approvals().hasPins(m.id)) {
            boolean trusted = ib.approvals().pins(m.id).contains(m.sha256.toLowerCase(Locale.ROOT));
            tip.append(Ui.text("\nJar: " + (trusted ? "\u2714 an approved (pinned) copy" : "\u2718 NOT an approved copy"),
                    trusted ? GREEN : RED));
        }

        MutableComponent line = Ui.text(" \u25cf ", color)
                .append(Ui.text(m.name == null ? m.id : m.name, color))
                .append(Ui.text(" " + m.version, GRAY))
                .append(Ui.text(" " + m.id, DARK_GRAY));
        // The arrow naming the containing jar is added only for nested entries that report a
        // parent.
        if (!m.isTopLevel() && m.parent != null) line.append(Ui.text(" \u2190 " + m.parent, DARK_GRAY));
        if ("EXTERNAL".equals(m.location)) line.append(Ui.text(" [outside mods folder]", GOLD));
        // Hover is attached first and the copy action wraps it, so clicking the line copies the
        // mod id.
        return Ui.copy(Ui.hover(line, tip), m.id);
    }

    // -------------------------------------------------------------- mods folder

    public static List<Component> files(String name, StoredReport rec, int page, int pageSize) {
        // The key !FALSE.equals(loaded) is false only for entries explicitly not loaded, so those
        // sort to the top. Loaded, unknown and directory entries follow, each by lowercased name.
        List<ClientReport.FileEntry> files = rec.report.modsFolder.stream()
                .sorted(Comparator.comparing((ClientReport.FileEntry f) -> !Boolean.FALSE.equals(f.loaded))
                        .thenComparing(f -> f.name.toLowerCase(Locale.ROOT)))
                .toList();
        List<Component> out = new ArrayList<>();
        int pages = pages(files.size(), pageSize);
        page = Math.min(page, pages);
        out.add(Ui.header(name + " \u00b7 mods folder (" + files.size() + ")"));
        for (ClientReport.FileEntry f : slice(files, page, pageSize)) {
            // File findings carry a "mods/" prefix on their subject, so the bare file name is
            // prefixed before comparing.
            boolean flagged = rec.findings.stream().anyMatch(x -> "file".equals(x.kind) && x.subject.equals("mods/" + f.name));
            // A flagged entry is red whatever its state. Otherwise directories are aqua, files not
            // loaded are yellow, and the rest are white.
            ChatFormatting color = flagged ? RED : f.directory ? AQUA : Boolean.FALSE.equals(f.loaded) ? YELLOW : WHITE;
            // The mark is ▣ for a directory, ✔ for loaded, ? when the loaded flag is null, and ✖
            // when it is false.
            String mark = f.directory ? "\u25a3 " : Boolean.TRUE.equals(f.loaded) ? "\u2714 " : f.loaded == null ? "? " : "\u2716 ";
            MutableComponent line = Ui.text(" " + mark, color)
                    .append(Ui.text((f.name + (f.directory ? "/" : "")), color))
                    .append(Ui.text(f.directory ? "" : "  " + Ui.size(f.size), DARK_GRAY));
            // A click copies the SHA-256 when one was reported, and the file name otherwise.
            out.add(Ui.copy(Ui.hover(line, Ui.tooltip(f.name,
                    "Loaded by Fabric", f.directory ? "folder" : f.loaded == null ? "unknown" : f.loaded ? "yes" : "NO",
                    "Size", f.directory ? null : Ui.size(f.size),
                    "SHA-256", f.sha256,
                    "Click", f.sha256 != null ? "copy SHA-256" : null)), f.sha256 != null ? f.sha256 : f.name));
        }
        if (files.isEmpty()) out.add(Ui.text("  (empty)", GRAY));
        out.add(Ui.pager(CMD + "files " + name, page, pages).append(Ui.text("   \u2716 = in the folder but not loaded as a mod", DARK_GRAY)));
        return out;
    }

    // ----------------------------------------------------------- resource packs

    public static List<Component> packs(String name, StoredReport rec) {
        // Enabled packs are listed first, then one hover line for mod packs, then installed packs
        // that are not enabled, then the resourcepacks folder count.
        ClientReport.ResourcePacks rp = rec.report.resourcePacks;
        List<Component> out = new ArrayList<>();
        out.add(Ui.header(name + " \u00b7 resource packs"));
        out.add(Ui.text(" Enabled, highest priority first:", GRAY));
        // Reversing a copy shows the highest priority first without reordering the report's own
        // list. The pack page derives its priority number from the original order.
        List<ClientReport.PackEntry> enabled = new ArrayList<>(rp.enabled);
        Collections.reverse(enabled);
        List<ClientReport.PackEntry> modPacks = new ArrayList<>();
        for (ClientReport.PackEntry p : enabled) {
            // Mod-sourced packs are held back and shown as one summary line instead of one line
            // each.
            if (isModPack(p)) { modPacks.add(p); continue; }
            out.add(packLine(name, p, rec, true));
        }
        if (!modPacks.isEmpty()) {
            MutableComponent tip = Ui.text("Resources bundled inside mods:", YELLOW);
            // The tooltip lists at most 40 ids. With 55 mod packs, for example, it shows 40 and
            // then "…and 15 more".
            modPacks.stream().limit(40).forEach(p -> tip.append(Ui.text("\n" + p.id, WHITE)));
            if (modPacks.size() > 40) tip.append(Ui.text("\n\u2026and " + (modPacks.size() - 40) + " more", GRAY));
            out.add(Ui.hover(Ui.text(" \u25cf " + modPacks.size() + " mod resource pack(s)", DARK_GRAY), tip));
        }
        List<ClientReport.PackEntry> disabled = rp.available.stream()
                .filter(a -> rp.enabled.stream().noneMatch(e -> e.id.equals(a.id)) && !isModPack(a)).toList();
        if (!disabled.isEmpty()) {
            out.add(Ui.text(" Installed but not enabled:", GRAY));
            for (ClientReport.PackEntry p : disabled) out.add(packLine(name, p, rec, false));
        }
        out.add(Ui.text(" resourcepacks folder: " + rp.folder.size()
                + " entries \u00b7 click a pack to look inside", DARK_GRAY));
        return out;
    }

    private static MutableComponent packLine(String name, ClientReport.PackEntry p, StoredReport rec, boolean enabled) {
        // The file name may be null. In that case the id is displayed and the line gets no click
        // action.
        String file = Policy.packFileName(p);
        // A finding matches on either the file name or the pack id, because resource-pack findings
        // may name either.
        Finding finding = rec.findings.stream()
                .filter(f -> "resourcepack".equals(f.kind) && (f.subject.equals(file) || f.subject.equals(p.id)))
                .findFirst().orElse(null);
        ChatFormatting color = finding != null ? (finding.rule == Finding.Rule.BLACKLIST ? RED : YELLOW)
                : enabled ? WHITE : GRAY;

        MutableComponent tip = Ui.tooltip(p.title == null ? p.id : p.title,
                "Id", p.id,
                "Source", p.source,
                "Description", p.description,
                "Compatibility", p.compatibility,
                "Required", p.required ? "yes" : null);
        // Enabled entries may lack contents, so contentsOf falls back to the available entry with
        // the same id.
        ClientReport.PackContents contents = contentsOf(rec, p);
        if (contents != null) {
            tip.append(Ui.text("\n" + contents.totalFiles + " files, " + Ui.size(contents.totalSize), GRAY));
            for (String w : contents.warnings) tip.append(Ui.text("\n\u26a0 " + w, GOLD));
        }
        if (finding != null) tip.append(Ui.text("\n" + finding.rule + ": " + finding.reason, RED));

        MutableComponent line = Ui.text(enabled ? " \u25cf " : " \u25cb ", color)
                .append(Ui.text(file != null ? file : p.id, color));
        // The title is shown only when it adds something beyond the displayed file name or id.
        if (p.title != null && !p.title.equals(file) && !p.title.equals(p.id)) {
            line.append(Ui.text(" \u2013 " + p.title, DARK_GRAY));
        }
        line.append(Ui.text(" (" + p.source + ")", DARK_GRAY));
        if (contents != null && !contents.warnings.isEmpty()) {
            line.append(Ui.text(" \u26a0" + contents.warnings.size(), GOLD));
        }
        line = Ui.hover(line, tip);
        // The click runs the pack subcommand with the file name, which pack() uses to look the
        // pack up in the available list.
        return file != null ? Ui.run(line, CMD + "pack " + name + " " + file) : line;
    }

    /** Finds the content listing for a pack, falling back to the matching 'available' entry. */
    static ClientReport.PackContents contentsOf(StoredReport rec, ClientReport.PackEntry p) {
        // The entry's own listing wins. Otherwise the first available entry with the same id and a
        // non-null listing is used, or null if there is none.
        if (p.contents != null) return p.contents;
        return rec.report.resourcePacks.available.stream()
                .filter(a -> a.id.equals(p.id) && a.contents != null)
                .map(a -> a.contents).findFirst().orElse(null);
    }

    public static List<Component> pack(String name, StoredReport rec, String file, boolean manage) {
        ClientReport.ResourcePacks rp = rec.report.resourcePacks;
        // Looks the pack up by file name among available packs only, taking the first match. An
        // unknown name yields just the header and an error line.
        ClientReport.PackEntry pack = rp.available.stream()
                .filter(p -> file.equals(Policy.packFileName(p)))
                .findFirst().orElse(null);
        List<Component> out = new ArrayList<>();
        out.add(Ui.header(name + " \u00b7 pack " + file));
        if (pack == null) {
            out.add(Ui.text(" No resource pack with that file name in this report.", RED));
            return out;
        }
        int position = -1;
        // The loop keeps the last matching index. Priority counts from the end of the enabled
        // list, so with 5 enabled packs, index 4 gives "priority 1 of 5" and index 0 gives
        // "priority 5 of 5".
        for (int i = 0; i < rp.enabled.size(); i++) if (rp.enabled.get(i).id.equals(pack.id)) position = i;
        out.add(Ui.field("State", position >= 0
                ? Ui.text("ENABLED", GREEN).append(Ui.text(" (priority " + (rp.enabled.size() - position)
                        + " of " + rp.enabled.size() + ")", GRAY))
                : Ui.text("installed, not enabled", GRAY)));
        if (pack.title != null) out.add(Ui.field("Title", pack.title));
        if (pack.description != null && !pack.description.isBlank()) out.add(Ui.field("Description", pack.description));

        // The browse button starts at page 1 and puts the file name after the page number.
        contents(out, pack.contents, CMD + "packfiles " + name + " 1 " + file);
        // Decision buttons are added only when the caller allows managing. The per-player button
        // appears only when the report has unapproved items.
        if (manage) out.add(decisionButtons("resourcepack", file, hasUnapproved(rec) ? name : null));
        return out;
    }

    /** Pages through a pack's content listing. */
    public static List<Component> contentFiles(String title, ClientReport.PackContents c,
                                               String baseCommand, String suffix, int page, int pageSize) {
        // A missing listing and an empty listing both yield the header and one message line with
        // no pager.
        List<Component> out = new ArrayList<>();
        out.add(Ui.header(title));
        if (c == null || c.files.isEmpty()) {
            out.add(Ui.text(" No file listing in this report.", GRAY));
            return out;
        }
        int pages = pages(c.files.size(), pageSize);
        // The page is capped at the last page only. The caller must pass a page of at least 1 for
        // slice to work.
        page = Math.min(page, pages);
        for (String f : slice(c.files, page, pageSize)) {
            // A file is highlighted when a warning ends with its path or contains the path
            // followed by a space.
            boolean warn = c.warnings.stream().anyMatch(w -> w.endsWith(f) || w.contains(f + " "));
            out.add(Ui.copy(Ui.text("  " + f, warn ? GOLD : WHITE), f));
        }
        MutableComponent pager = Ui.text("   ");
        // The commands are baseCommand, a space, the page and then the suffix. With a base of
        // "/normenex packfiles Steve", page 2 and suffix " a.zip", next runs "/normenex packfiles
        // Steve 3 a.zip".
        pager.append(page > 1 ? Ui.run(Ui.text("\u00ab prev", AQUA),
                baseCommand + " " + (page - 1) + suffix) : Ui.text("\u00ab prev", DARK_GRAY));
        pager.append(Ui.text("   page " + page + "/" + pages + "   ", GRAY));
        pager.append(page < pages ? Ui.run(Ui.text("next \u00bb", AQUA),
                baseCommand + " " + (page + 1) + suffix) : Ui.text("next \u00bb", DARK_GRAY));
        // totalFiles can exceed the listed files when the listing was truncated, so the true total
        // is shown.
        if (c.truncated) pager.append(Ui.text("  (listing truncated, " + c.totalFiles + " files total)", DARK_GRAY));
        out.add(pager);
        return out;
    }

    private static void contents(List<Component> out, ClientReport.PackContents c, String filesCommand) {
        // A null listing means the pack was never scanned. It gets one line and skips the size,
        // checks and browse button.
        if (c == null) { out.add(Ui.field("Contents", Ui.text("not scanned", GRAY))); return; }
        // A read error is reported, but the method continues, so whatever size and warnings were
        // collected are still shown.
        if (c.error != null) {
            out.add(Ui.field("Contents", Ui.text("could not be read: " + c.error, RED)));
        }
        out.add(Ui.field("Size", Ui.text(c.totalFiles + " files, " + Ui.size(c.totalSize), WHITE)
                .append(c.namespaces.isEmpty() ? Ui.empty()
                        : Ui.text(" \u00b7 namespaces: " + String.join(", ", c.namespaces), GRAY))));

        if (!c.categories.isEmpty()) {
            // Categories are sorted by file count, largest first. The six largest appear inline,
            // with "…" when there are more, and the hover lists them all.
            List<Map.Entry<String, Integer>> cats = c.categories.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).toList();
            String top = cats.stream().limit(6)
                    .map(e -> e.getKey() + " " + e.getValue())
                    .collect(Collectors.joining(" \u00b7 "));
            MutableComponent all = Ui.text("What it changes (files per category):", YELLOW);
            for (Map.Entry<String, Integer> e : cats) all.append(Ui.text("\n" + e.getKey() + ": " + e.getValue(), WHITE));
            out.add(Ui.field("Changes", Ui.hover(Ui.text(top + (cats.size() > 6 ? " \u2026" : ""), WHITE), all)));
        }

        // Each warning gets a line of its own. The all-clear line appears only when there are no
        // warnings.
        if (c.warnings.isEmpty()) {
            out.add(Ui.field("Checks", Ui.text("\u2714 nothing suspicious found", GREEN)));
        } else {
            for (String w : c.warnings) out.add(Ui.text("   \u26a0 " + w, GOLD));
        }
        out.add(Ui.text("   ").append(Ui.button("Browse files", filesCommand, "Page through every file in the pack")));
    }

    /**
     * Any WHITELIST finding counts as an unapproved item, which enables the per-player approve
     * button.
     */
    static boolean hasUnapproved(StoredReport rec) {
        return rec.findings.stream().anyMatch(f -> f.rule == Finding.Rule.WHITELIST);
    }

    /** Approve / deny buttons for one item, plus an optional button approving all of a player's unknown items. */
    static MutableComponent decisionButtons(String kind, String subject, String player) {
        // The kind maps to the word the approve and deny subcommands use. Anything other than
        // resourcepack or shaderpack is treated as a mod.
        String k = switch (kind) { case "resourcepack" -> "pack"; case "shaderpack" -> "shader"; default -> "mod"; };
        MutableComponent c = Ui.text("   ")
                .append(Ui.hover(Ui.run(Ui.text("[\u2714 Approve for all]", GREEN),
                        CMD + "approve " + k + " " + subject),
                        "Add " + subject + " to the approved list for everyone"))
                .append(" ")
                .append(Ui.hover(Ui.run(Ui.text("[\u2718 Deny]", RED),
                        CMD + "deny " + k + " " + subject),
                        "Deny " + subject + " for everyone (online players using it are kicked)"));
        // The per-player button is added only when a player name is passed. Callers pass null when
        // the report has no unapproved items.
        if (player != null) {
            c.append(" ").append(Ui.hover(Ui.run(Ui.text("[Approve for " + player + "]", AQUA),
                    CMD + "approve player " + player),
                    "Approve all of " + player + "'s unknown items for them only"));
        }
        return c;
    }

    // ----------------------------------------------------------------- shaders

    public static List<Component> shaders(String name, StoredReport rec, boolean manage) {
        ClientReport.Shaders s = rec.report.shaders;
        List<Component> out = new ArrayList<>();
        out.add(Ui.header(name + " \u00b7 shaders"));

        // Loader details follow only when a real loader is reported, since null and "none" both
        // mean no loader.
        out.add(Ui.field("Loader", s.loader == null || "none".equals(s.loader) ? "none"
                : s.loader + (s.loaderVersion != null ? " " + s.loaderVersion : "")));
        if (s.loader != null && !"none".equals(s.loader)) {
            // Enabled is a nullable Boolean, so it reads "unknown" when absent rather than no.
            out.add(Ui.field("Shaders enabled", s.enabled == null ? "unknown" : s.enabled ? "yes" : "no"));
            out.add(Ui.field("Selected pack", s.activePack == null ? "none" : s.activePack));
            if (s.packInUse != null) out.add(Ui.field("Pack in use (live)", s.packInUse ? "yes" : "no"));
        }

        // Content details and decision buttons need both a selected pack name and its scanned
        // listing.
        if (s.activePack != null && s.activePackContents != null) {
            contents(out, s.activePackContents, CMD + "shaderfiles " + name + " 1");
            if (manage) out.add(decisionButtons("shaderpack", s.activePack, hasUnapproved(rec) ? name : null));
        }

        out.add(Ui.text(" shaderpacks folder (" + s.folder.size() + "):", GRAY));
        for (ClientReport.FileEntry f : s.folder) {
            // The active entry is found by exact name equality with the selected pack. A
            // shaderpack finding flags a file when its subject equals the file name.
            boolean active = f.name.equals(s.activePack);
            boolean flagged = rec.findings.stream().anyMatch(x -> "shaderpack".equals(x.kind) && x.subject.equals(f.name));
            // Red for a flagged file takes priority over green for the active one.
            ChatFormatting color = flagged ? RED : active ? GREEN : WHITE;
            out.add(Ui.text(active ? "  \u25cf " : "  \u25cb ", color)
                    .append(Ui.text(f.name + (f.directory ? "/" : ""), color))
                    .append(Ui.text(f.directory ? "" : "  " + Ui.size(f.size), DARK_GRAY)));
        }
        return out;
    }

    // ------------------------------------------------------------- environment

    public static List<Component> env(String name, StoredReport rec) {
        ClientReport.Environment e = rec.report.environment;
        List<Component> out = new ArrayList<>();
        out.add(Ui.header(name + " \u00b7 environment"));
        // The version type is appended in parentheses only when reported.
        out.add(Ui.field("Minecraft", e.minecraftVersion + (e.versionType != null ? " (" + e.versionType + ")" : "")));
        if (e.launchedVersion != null) out.add(Ui.field("Launched as", e.launchedVersion));
        out.add(Ui.field("Fabric Loader", e.loaderVersion));
        out.add(Ui.field("NormeNex client", rec.report.clientModVersion));
        out.add(Ui.field("Launcher", e.launcherBrand == null ? "unknown" : e.launcherBrand + " "
                + (e.launcherVersion == null ? "" : e.launcherVersion)));
        out.add(Ui.field("Java", e.javaVersion + " \u00b7 " + e.javaVendor + " \u00b7 max heap " + e.maxMemoryMb + " MB"));
        out.add(Ui.field("OS", e.os + " (" + e.osArch + ")"));
        // This row appears only when the client reported a development environment.
        if (e.developmentEnvironment) out.add(Ui.field("Dev environment", Ui.text("YES (running from an IDE)", GOLD)));
        out.add(Ui.field("Java agents", e.javaAgents.isEmpty() ? Ui.text("none", GREEN)
                : Ui.text(String.join(", ", e.javaAgents), RED)));
        if (!e.fabricProperties.isEmpty()) {
            out.add(Ui.text(" fabric.* system properties (fabric.addMods can load mods from anywhere):", GRAY));
            for (String prop : e.fabricProperties) {
                // Properties starting with fabric.addMods or fabric.loadMods are red and the
                // others gold. Each shows at most 90 characters, with the full text in the hover
                // and copy.
                boolean addMods = prop.startsWith("fabric.addMods") || prop.startsWith("fabric.loadMods");
                out.add(Ui.copy(Ui.hover(Ui.text("   " + truncate(prop, 90), addMods ? RED : GOLD), prop), prop));
            }
        }
        out.add(Ui.text(" JVM arguments:", GRAY));
        for (String arg : e.jvmArgs) {
            // Arguments starting with -javaagent, -agentlib or -agentpath are red. Each argument
            // is copyable in full.
            boolean agent = arg.startsWith("-javaagent") || arg.startsWith("-agentlib") || arg.startsWith("-agentpath");
            out.add(Ui.copy(Ui.text("   " + arg, agent ? RED : WHITE), arg));
        }
        return out;
    }

    // ----------------------------------------------------------------- changes

    public static List<Component> changes(String name, StoredReport rec) {
        List<Component> out = new ArrayList<>();
        out.add(Ui.header(name + " \u00b7 changes"));
        ReportDiff d = rec.changes;
        // With no diff on file, the report is treated as the player's first one.
        if (d == null) {
            out.add(Ui.text(" This is the first report on file for " + name + ".", GRAY));
            return out;
        }
        out.add(Ui.text(" Compared with the report from " + Ui.date(d.previousReceivedAt) + ":", GRAY));
        // When the diff has no differences, "no changes" is shown. The lists below then add
        // nothing.
        if (d.isEmpty()) out.add(Ui.text("  no changes", GREEN));
        d.modsAdded.forEach(m -> out.add(Ui.text("  + mod " + m, GREEN)));
        d.modsRemoved.forEach(m -> out.add(Ui.text("  - mod " + m, RED)));
        d.modsChanged.forEach(m -> out.add(Ui.text("  ~ mod " + m, YELLOW)));
        d.packsEnabled.forEach(p -> out.add(Ui.text("  + pack " + p, GREEN)));
        d.packsDisabled.forEach(p -> out.add(Ui.text("  - pack " + p, RED)));
        if (d.shaderChanged()) out.add(Ui.text("  ~ shaders " + d.shaderBefore + " \u2192 " + d.shaderAfter, YELLOW));
        return out;
    }

    /**
     * Builds the same lines as changes() in the same order, but plain so that they can be capped
     * and coloured by their first character.
     */
    public static MutableComponent changesTooltip(ReportDiff d) {
        MutableComponent c = Ui.text("Changes since " + Ui.date(d.previousReceivedAt), YELLOW);
        int shown = 0;
        List<String> lines = new ArrayList<>();
        d.modsAdded.forEach(m -> lines.add("+ mod " + m));
        d.modsRemoved.forEach(m -> lines.add("- mod " + m));
        d.modsChanged.forEach(m -> lines.add("~ mod " + m));
        d.packsEnabled.forEach(p -> lines.add("+ pack " + p));
        d.packsDisabled.forEach(p -> lines.add("- pack " + p));
        if (d.shaderChanged()) lines.add("~ shaders " + d.shaderBefore + " -> " + d.shaderAfter);
        for (String l : lines) {
            // The post-increment lets 20 lines through, and the 21st stops the loop. With 25
            // lines, for example, 20 appear followed by "…and 5 more".
            if (shown++ >= 20) { c.append(Ui.text("\n\u2026and " + (lines.size() - 20) + " more", GRAY)); break; }
            c.append(Ui.text("\n" + l, l.startsWith("+") ? GREEN : l.startsWith("-") ? RED : YELLOW));
        }
        return c;
    }

    // ------------------------------------------------------------------- utils

    static String truncate(String s, int max) {
        // For example, a 100-character string with max 90 becomes its first 90 characters plus one
        // ellipsis, 91 characters in all.
        return s.length() <= max ? s : s.substring(0, max) + "\u2026";
    }

    static int pages(int items, int pageSize) {
        // This is ceiling division with a floor of 1, so pageSize must be positive. For example,
        // 21 items in pages of 10 make 3 pages, and 0 items make 1 page.
        return Math.max(1, (items + pageSize - 1) / pageSize);
    }

    static <T> List<T> slice(List<T> list, int page, int pageSize) {
        // The page is 1-based. The start is capped at the list size, so a page past the end yields
        // an empty view; for example, 21 items in pages of 10 give page 3 the range 20 to 21.
        int from = Math.min(list.size(), (page - 1) * pageSize);
        return list.subList(from, Math.min(list.size(), from + pageSize));
    }
}

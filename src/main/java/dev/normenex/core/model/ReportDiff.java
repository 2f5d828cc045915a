/*
 * Computes what changed between two client reports: mods added, removed or changed, resource packs
 * enabled or disabled, and the shader in use before and after. between() indexes both mod lists by
 * id and compares version, then file hash. It compares the ordered lists of enabled pack ids by
 * membership and reduces each side's shader state to a string. isEmpty() and summary() only read
 * the lists and strings it fills.
 */
package dev.normenex.core.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** What changed between two reports of the same player – the audit-relevant summary. */
public final class ReportDiff {

    /** receivedAt of the report this diff was computed against. */
    public long previousReceivedAt;
    /**
     * Added and removed entries are "id version" labels; changed entries are free text naming the
     * id and the old and new version, or a hash change.
     */
    public List<String> modsAdded = new ArrayList<>();
    public List<String> modsRemoved = new ArrayList<>();
    public List<String> modsChanged = new ArrayList<>();
    public List<String> packsEnabled = new ArrayList<>();
    public List<String> packsDisabled = new ArrayList<>();
    /** Active shader before/after, e.g. "iris: complementary". */
    public String shaderBefore;
    public String shaderAfter;

    /**
     * Shader strings count as unchanged when equal, so two reports that both describe as "none"
     * add nothing here.
     */
    public boolean isEmpty() {
        return modsAdded.isEmpty() && modsRemoved.isEmpty() && modsChanged.isEmpty()
                && packsEnabled.isEmpty() && packsDisabled.isEmpty() && !shaderChanged();
    }

    public boolean shaderChanged() {
        return !Objects.equals(shaderBefore, shaderAfter);
    }

    /**
     * For two added mods, one changed mod and a shader going from "none" to "iris: off" this
     * yields "+2 mod(s), ~1 mod(s), shader none -> iris: off".
     */
    public String summary() {
        List<String> parts = new ArrayList<>();
        if (!modsAdded.isEmpty()) {
            parts.add("+" + modsAdded.size() + " mod(s)");
        }
        if (!modsRemoved.isEmpty()) {
            parts.add("-" + modsRemoved.size() + " mod(s)");
        }
        if (!modsChanged.isEmpty()) {
            parts.add("~" + modsChanged.size() + " mod(s)");
        }
        if (!packsEnabled.isEmpty()) {
            parts.add("+" + packsEnabled.size() + " pack(s)");
        }
        if (!packsDisabled.isEmpty()) {
            parts.add("-" + packsDisabled.size() + " pack(s)");
        }
        if (shaderChanged()) {
            parts.add("shader " + shaderBefore + " -> " + shaderAfter);
        }
        return parts.isEmpty() ? "no changes" : String.join(", ", parts);
    }

    public static ReportDiff between(ClientReport before, ClientReport after, long previousReceivedAt) {
        ReportDiff diff = new ReportDiff();
        diff.previousReceivedAt = previousReceivedAt;

        // Ids are matched exactly, with case counting, so "Sodium" and "sodium" are treated as
        // different mods.
        Map<String, ClientReport.ModEntry> oldMods = index(before.mods);
        Map<String, ClientReport.ModEntry> newMods = index(after.mods);
        for (Map.Entry<String, ClientReport.ModEntry> e : newMods.entrySet()) {
            ClientReport.ModEntry now = e.getValue();
            ClientReport.ModEntry old = oldMods.get(e.getKey());
            if (old == null) {
                diff.modsAdded.add(label(now));
            } else if (!Objects.equals(old.version, now.version)) {
                diff.modsChanged.add(e.getKey() + " " + old.version + " -> " + now.version);
            } else if (old.sha256 != null && now.sha256 != null && !old.sha256.equals(now.sha256)) {
                // Same id and version but different bytes.
                diff.modsChanged.add(e.getKey() + " " + now.version + " (same version, different file hash)");
            }
        }
        // A second pass over the old index is needed because the first loop only visits ids
        // present in the new report.
        for (Map.Entry<String, ClientReport.ModEntry> e : oldMods.entrySet()) {
            if (!newMods.containsKey(e.getKey())) {
                diff.modsRemoved.add(label(e.getValue()));
            }
        }

        // Pack ids are kept as lists, so an id listed twice in the new report and absent from the
        // old one appears twice in packsEnabled.
        List<String> oldPacks = packIds(before.resourcePacks.enabled);
        List<String> newPacks = packIds(after.resourcePacks.enabled);
        for (String p : newPacks) {
            if (!oldPacks.contains(p)) {
                diff.packsEnabled.add(p);
            }
        }
        for (String p : oldPacks) {
            if (!newPacks.contains(p)) {
                diff.packsDisabled.add(p);
            }
        }

        // Both strings are always set, at least to "none", so shaderChanged() compares
        // descriptions rather than raw fields.
        diff.shaderBefore = describeShader(before.shaders);
        diff.shaderAfter = describeShader(after.shaders);
        return diff;
    }

    /** "loader: pack" when a shader pack runs, "loader: off" when installed but idle. */
    public static String describeShader(ClientReport.Shaders s) {
        if (s == null || s.loader == null || ClientReport.Shaders.LOADER_NONE.equals(s.loader)) {
            return "none";
        }
        // Only an explicit FALSE marks the shader as off; a null enabled with a named pack yields,
        // for example, "iris: complementary".
        if (Boolean.FALSE.equals(s.enabled) || s.activePack == null || s.activePack.isEmpty()) {
            return s.loader + ": off";
        }
        return s.loader + ": " + s.activePack;
    }

    private static Map<String, ClientReport.ModEntry> index(List<ClientReport.ModEntry> mods) {
        Map<String, ClientReport.ModEntry> map = new LinkedHashMap<>();
        if (mods != null) {
            for (ClientReport.ModEntry m : mods) {
                // Mods without an id are dropped here and never show up as added, removed or
                // changed; for duplicate ids the first entry wins.
                if (m.id != null) {
                    map.putIfAbsent(m.id, m);
                }
            }
        }
        return map;
    }

    private static List<String> packIds(List<ClientReport.PackEntry> packs) {
        List<String> ids = new ArrayList<>();
        if (packs != null) {
            for (ClientReport.PackEntry p : packs) {
                if (p.id != null) {
                    ids.add(p.id);
                }
            }
        }
        return ids;
    }

    private static String label(ClientReport.ModEntry m) {
        // A null version is printed literally, giving "id null".
        return m.id + " " + m.version;
    }
}

package dev.normenex.core;

import dev.normenex.core.model.ClientReport;
import dev.normenex.core.model.Finding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Decides which parts of a player's scanned setup can be approved, which are
 * blacklisted, and which are already approved.
 */
public final class SetupApproval {

    /** What a setup approval pass may cover. */
    public enum Scope {
        MODS, PACKS, SHADERS, EVERYTHING;

        boolean covers(Scope part) {
            // EVERYTHING covers every part; any other scope covers only itself, so
            // MODS.covers(EVERYTHING) is false.
            return this == EVERYTHING || this == part;
        }
    }

    /** One candidate. {@code reason} is set only on skipped (blocked) items. */
    public record Item(String kind, String subject, String detail, String reason) {}

    /** Approvable items, blocked items, and mod hashes worth pinning. */
    public record Selection(List<Item> approve, List<Item> skipped, List<Item> pins) {}

    private SetupApproval() {
    }

    /**
     * Selects what to approve from one scan under the given scope. Only parts the
     * config does not already allow are considered; items already in the approvals
     * store drop out.
     */
    public static Selection select(ClientReport report, ServerConfig config, Approvals approvals, Scope scope) {
        // The blocked map is built once up front so every kind checks against the same blacklist
        // result.
        Policy policy = new Policy(config, approvals);
        Map<String, String> blocked = blocked(report, policy);
        List<Item> approve = new ArrayList<>();
        List<Item> skipped = new ArrayList<>();
        List<Item> pins = new ArrayList<>();
        // Shared across mods, packs and shaders so a (kind, subject) key is listed at most once
        // per pass, whichever list it lands in.
        Set<String> seen = new LinkedHashSet<>();

        if (scope.covers(Scope.MODS)) {
            for (ClientReport.ModEntry m : report.mods) {
                if (!policy.whitelistChecks(m)) {
                    continue; // not subject to the whitelist: nothing to approve
                }
                String detail = (m.name == null ? m.id : m.name)
                        + (m.version == null ? "" : " " + m.version);
                // Read before consider() runs, so a blocked mod still skips pinning even when the
                // config already allows it.
                boolean isBlocked = blocked.containsKey(Approvals.key("mod", m.id));
                // Mods the config already allows are never offered for approval, but their hashes
                // can still be pinned below.
                if (!policy.configAllowsMod(m.id)) {
                    consider("mod", m.id, detail, blocked, approvals, seen, approve, skipped);
                }
                // Pin the jar's hash unless the mod is blocked or the hash is already
                // pinned or queued.
                if (!isBlocked && m.sha256 != null
                        && !approvals.pins.getOrDefault(m.id.toLowerCase(Locale.ROOT), Set.of())
                        .contains(m.sha256.toLowerCase(Locale.ROOT))
                        && pins.stream().noneMatch(pin -> pin.subject().equalsIgnoreCase(m.id)
                                && pin.detail().equalsIgnoreCase(m.sha256))) {
                    pins.add(new Item("mod", m.id, m.sha256, null));
                }
            }
        }
        if (scope.covers(Scope.PACKS)) {
            for (ClientReport.PackEntry p : report.resourcePacks.enabled) {
                // Packs without a resolvable file name are skipped entirely.
                String file = Policy.packFileName(p);
                if (file != null && !policy.configAllowsPack(file)) {
                    consider("resourcepack", file, p.title, blocked, approvals, seen, approve, skipped);
                }
            }
        }
        if (scope.covers(Scope.SHADERS)) {
            String shader = Policy.activeShader(report.shaders);
            if (shader != null) {
                consider("shaderpack", shader, report.shaders.loader, blocked, approvals, seen, approve, skipped);
            }
        }
        return new Selection(approve, skipped, pins);
    }

    private static void consider(String kind, String subject, String detail, Map<String, String> blocked,
                                 Approvals approvals, Set<String> seen, List<Item> approve, List<Item> skipped) {
        String key = Approvals.key(kind, subject);
        // A duplicate key returns here, so the first detail seen for a subject is the one kept.
        if (!seen.add(key)) {
            return;
        }
        String reason = blocked.get(key);
        // A blacklist hit wins over an existing approval: blocked items are reported as skipped
        // even if approved before.
        if (reason != null) {
            skipped.add(new Item(kind, subject, detail, reason));
        } else if (approvals.approved(kind).stream().noneMatch(a -> a.equalsIgnoreCase(subject))) {
            approve.add(new Item(kind, subject, detail, null));
        }
    }

    /**
     * Items the current blacklist would deny for this report, keyed by (kind, subject)
     * and mapped to the reason. Derived from Policy.blacklistFindings().
     */
    private static Map<String, String> blocked(ClientReport report, Policy policy) {
        Map<String, String> blocked = new HashMap<>();
        // Staff denials are reported without the finding's own reason text.
        for (Finding f : policy.blacklistFindings(report, true)) {
            String reason = f.staff ? "denied by staff" : "blacklisted: " + f.reason;
            // File findings outside mods/ are dropped; they have no (kind, subject) key to block.
            if (Finding.KIND_FILE.equals(f.kind) && f.subject.startsWith("mods/")) {
                // File findings under mods/ name a jar; map them to the ids of the
                // mods loaded from that jar.
                String file = f.subject.substring("mods/".length());
                for (ClientReport.ModEntry m : report.mods) {
                    // A jar holding several mods blocks every id loaded from it; mods with a null
                    // id are skipped.
                    if (m.id != null && file.equalsIgnoreCase(m.file)) {
                        // putIfAbsent keeps the first reason when several findings hit the same
                        // key.
                        blocked.putIfAbsent(Approvals.key("mod", m.id), reason);
                    }
                }
            } else if (!Finding.KIND_FILE.equals(f.kind)) {
                blocked.putIfAbsent(Approvals.key(f.kind, f.subject), reason);
            }
        }
        return blocked;
    }

    /** Maps a command argument to a scope; unknown values are rejected. */
    public static Scope parseScope(String text) {
        // Matching ignores case; a null argument throws NullPointerException rather than the
        // message below.
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "mods" -> Scope.MODS;
            case "packs" -> Scope.PACKS;
            case "shaders" -> Scope.SHADERS;
            case "everything" -> Scope.EVERYTHING;
            default -> throw new IllegalArgumentException("scope must be mods, packs, shaders or everything");
        };
    }
}

package dev.normenex.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Whitelist state: approved/denied entries, per-player implicit approvals, the review queue,
 * and whitelisted mod jar hashes (pins).
 */
public final class Approvals {

    static final int MAX_PENDING_PLAYERS = 20;

    public static final String KIND_MOD = "mod";
    public static final String KIND_PACK = "resourcepack";
    public static final String KIND_SHADER = "shaderpack";

    public Map<String, Set<String>> approved = new LinkedHashMap<>();
    public Map<String, Set<String>> denied = new LinkedHashMap<>();
    public Map<String, PlayerEntry> players = new LinkedHashMap<>();
    public Map<String, PendingItem> pending = new LinkedHashMap<>();
    /** Approved jar hashes per mod id. */
    public Map<String, Set<String>> pins = new LinkedHashMap<>();

    public static final class PlayerEntry {
        public String name;
        public boolean bypass;
        /** Why the bypass was granted. */
        public String bypassReason;
        /** Who granted it. */
        public String bypassBy;
        public long bypassSince;
        /** Approved content by key (kind:subject). */
        public Set<String> approved = new LinkedHashSet<>();
    }

    public static final class PendingItem {
        public String kind;
        public String subject;
        public String detail;
        public long firstSeen;
        public long lastSeen;
        /** Capped list of player names that reported this content. */
        public List<String> players = new ArrayList<>();
        /** sha-256s seen for this subject. */
        public Set<String> hashes = new LinkedHashSet<>();
        /** Only the jar hash needs review; pinning every listed hash clears the item. */
        public boolean hashOnly;
    }

    public static String key(String kind, String subject) {
        return kind + ":" + subject.toLowerCase(Locale.ROOT);
    }

    public static String normalizeKind(String kind) {
        // Singular and plural spellings map to one constant so keys stay stable; anything else
        // throws rather than creating a new kind.
        return switch (kind.toLowerCase(Locale.ROOT)) {
            case "mod", "mods" -> KIND_MOD;
            case "pack", "packs", "resourcepack", "resourcepacks" -> KIND_PACK;
            case "shader", "shaders", "shaderpack", "shaderpacks" -> KIND_SHADER;
            default -> throw new IllegalArgumentException("unknown kind " + kind);
        };
    }

    public Set<String> approved(String kind) { return approved.computeIfAbsent(kind, k -> new LinkedHashSet<>()); }
    public Set<String> denied(String kind) { return denied.computeIfAbsent(kind, k -> new LinkedHashSet<>()); }

    public PlayerEntry player(String uuid, String name) {
        PlayerEntry e = players.computeIfAbsent(uuid, u -> new PlayerEntry());
        if (name != null) e.name = name;
        return e;
    }

    public boolean isBypassed(String uuid) {
        PlayerEntry e = players.get(uuid);
        return e != null && e.bypass;
    }

    public boolean isApprovedFor(String uuid, String kind, String subject) {
        PlayerEntry e = players.get(uuid);
        return e != null && e.approved.contains(key(kind, subject));
    }

    public void addPending(String kind, String subject, String detail, String playerName, long now) {
        addPending(kind, subject, detail, playerName, now, null, false);
    }

    /**
     * Record a review item. Approving a mod item pins every hash it collected;
     * {@code hashOnly} marks an item that pinning alone can clear.
     */
    public void addPending(String kind, String subject, String detail, String playerName,
                           long now, String sha256, boolean hashOnly) {
        // Keyed by kind and lowercased subject, so reports differing only in case merge into one
        // item; kind, subject and firstSeen come from the first report.
        PendingItem item = pending.computeIfAbsent(key(kind, subject), k -> {
            PendingItem p = new PendingItem();
            p.kind = kind;
            p.subject = subject;
            p.firstSeen = now;
            return p;
        });
        if (detail != null) item.detail = detail;
        item.lastSeen = now;
        if (sha256 != null) {
            // Hashes are stored lowercased so they compare equal to pins, which pin() also
            // lowercases.
            item.hashes.add(sha256.toLowerCase(Locale.ROOT));
        }
        // An item stays hash-only only while every report for it was hash-only; one full report
        // makes it a normal item for good. The first report decides while no player is recorded
        // yet.
        item.hashOnly = hashOnly && (item.hashOnly || item.players.isEmpty());
        if (playerName != null && !item.players.contains(playerName)) {
            item.players.add(playerName);
            // Keeps the 20 most recent reporters by dropping the oldest, so the list never exceeds
            // MAX_PENDING_PLAYERS.
            if (item.players.size() > MAX_PENDING_PLAYERS) item.players.remove(0);
        }
    }

    public void approve(String kind, String subject) {
        // Denied matching ignores case, but the approved set keeps the subject exactly as passed,
        // so the same name in two cases can sit there twice.
        denied(kind).removeIf(s -> s.equalsIgnoreCase(subject));
        approved(kind).add(subject);
        // Removing the item before pinning means only hashes collected while queued are pinned;
        // approving with no queued item pins nothing.
        PendingItem item = pending.remove(key(kind, subject));
        if (KIND_MOD.equals(kind) && item != null) {
            for (String hash : item.hashes) {
                // pins() lowercases the mod id, so the pin lands under the same key hasPins and
                // revoke look up.
                pins(subject).add(hash);
            }
        }
    }

    /** Whitelisted jar hashes for a mod id. */
    public Set<String> pins(String modId) {
        return pins.computeIfAbsent(modId.toLowerCase(Locale.ROOT), k -> new LinkedHashSet<>());
    }

    public boolean hasPins(String modId) {
        Set<String> set = pins.get(modId.toLowerCase(Locale.ROOT));
        return set != null && !set.isEmpty();
    }

    /** Trust a jar under a mod id by adding its hash to the pins. */
    public void pin(String modId, String sha256) {
        String hash = sha256.toLowerCase(Locale.ROOT);
        pins(modId).add(hash);
        // a hash-only review item is cleared once all its hashes are pinned
        String key = key(KIND_MOD, modId);
        PendingItem item = pending.get(key);
        // Only hash-only items shrink here; a normal item keeps its hashes until approve, deny or
        // approveFor resolves it.
        if (item != null && item.hashOnly) {
            item.hashes.remove(hash);
            if (item.hashes.isEmpty()) pending.remove(key);
        }
    }

    public void deny(String kind, String subject) {
        approved(kind).removeIf(s -> s.equalsIgnoreCase(subject));
        denied(kind).add(subject);
        pending.remove(key(kind, subject));
    }

    public boolean revoke(String kind, String subject) {
        boolean a = approved(kind).removeIf(s -> s.equalsIgnoreCase(subject));
        boolean d = denied(kind).removeIf(s -> s.equalsIgnoreCase(subject));
        // Pins are dropped only for mods and with the whole set for that id; the || order still
        // removes approved and denied entries first.
        boolean p = KIND_MOD.equals(kind) && pins.remove(subject.toLowerCase(Locale.ROOT)) != null;
        return a || d || p;
    }

    public void approveFor(String uuid, String name, List<String[]> kindSubjects) {
        PlayerEntry e = player(uuid, name);
        for (String[] ks : kindSubjects) {
            // Each array holds kind then subject; the kind is used as given, not normalized.
            String k = key(ks[0], ks[1]);
            e.approved.add(k);
            // resolving this player's item; drop it from the queue if they were the last reporter
            PendingItem item = pending.get(k);
            if (item != null) {
                // Matched ignoring case; with a null name no reporter is removed, and the item
                // then only goes if its list was already empty.
                item.players.removeIf(p -> p.equalsIgnoreCase(name));
                if (item.players.isEmpty()) pending.remove(k);
            }
        }
    }

    /** Independent deep copy via the persistence codec (GSON-managed fields only). */
    public Approvals copy() {
        // Round-trips through JSON and repairs the result, so the copy shares no collections with
        // this instance.
        return ReportCodec.GSON.fromJson(ReportCodec.GSON.toJson(this), Approvals.class).repair();
    }

    /** Fill defaults for collections a (possibly older) file did not contain. */
    public Approvals repair() {
        if (approved == null) approved = new LinkedHashMap<>();
        if (denied == null) denied = new LinkedHashMap<>();
        if (players == null) players = new LinkedHashMap<>();
        if (pending == null) pending = new LinkedHashMap<>();
        if (pins == null) pins = new LinkedHashMap<>();
        // A pins entry read back as null would break hasPins callers that iterate, so such entries
        // are dropped.
        pins.values().removeIf(Objects::isNull);
        for (PlayerEntry e : players.values()) {
            if (e.approved == null) e.approved = new LinkedHashSet<>();
        }
        for (PendingItem p : pending.values()) {
            if (p.players == null) p.players = new ArrayList<>();
            if (p.hashes == null) p.hashes = new LinkedHashSet<>();
        }
        return this;
    }
}

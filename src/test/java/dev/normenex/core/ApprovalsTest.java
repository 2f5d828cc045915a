/*
 * Exercises the staff approval store and the setup selection built on it. Approve, deny and revoke
 * replace each other per kind and subject, ignoring case, and pins record lower-cased mod hashes.
 * Pending items merge by kind and subject and leave the queue when approved, denied, fully pinned
 * or approved for every reporter. Setup selection sorts a report into items to approve, items
 * skipped with a reason, and hashes to pin, all filtered by scope.
 */
package dev.normenex.core;

import static dev.normenex.core.PolicyTest.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.normenex.core.SetupApproval.Item;
import dev.normenex.core.SetupApproval.Scope;
import dev.normenex.core.SetupApproval.Selection;
import dev.normenex.core.model.ClientReport;
import java.util.*;
import org.junit.jupiter.api.Test;

class ApprovalsTest {

    @Test
    void approveDenyRevokeAndPinsReplaceEachOtherIgnoringCase() {
        var a = new Approvals();
        a.deny("mod", "Foo");
        // Approving removes the earlier denial even though the case differs, and the stored name
        // takes the spelling of the latest call.
        a.approve("mod", "foo");
        assertEquals(List.of(Set.of(), Set.of("foo")), List.of(a.denied("mod"), a.approved("mod")));
        a.deny("mod", "FOO");
        assertEquals(List.of(Set.of("FOO"), Set.of()), List.of(a.denied("mod"), a.approved("mod")));
        assertTrue(a.revoke("mod", "foo"));
        assertEquals(Set.of(), a.denied("mod"));
        assertFalse(a.revoke("mod", "foo"));

        a.pin("Sodium", "ABC");
        // The mod name is matched without case and the hash is stored lower-cased.
        assertEquals(Set.of("abc"), a.pins("SODIUM"));
        assertFalse(a.revoke("resourcepack", "sodium"), "pins belong to mods only");
        assertTrue(a.hasPins("sodium"));
        // Revoking a mod also clears its pins, and it returns true even when no approval or denial
        // was left.
        assertTrue(a.revoke("mod", "SODIUM"), "a pin alone is something to revoke");
        assertFalse(a.hasPins("sodium"));

        assertEquals(List.of("resourcepack", "shaderpack", "mod"),
                List.of(Approvals.normalizeKind("Packs"), Approvals.normalizeKind("shaders"), Approvals.normalizeKind("MOD")));
        assertThrows(IllegalArgumentException.class, () -> Approvals.normalizeKind("plugin"));
    }

    @Test
    void pendingItemsMergeByKeyCapReportersAndPinTheirHashesOnApprove() {
        var a = new Approvals();
        a.addPending("mod", "Foo", "d1", "Alice", 1, "AA", false);
        a.addPending("mod", "foo", null, "Bob", 2, "bb", false);
        a.addPending("mod", "foo", null, "Bob", 3);
        assertEquals(1, a.pending.size());
        var item = a.pending.get("mod:foo");
        // The first spelling Foo and the detail d1 are kept, since a later null detail does not
        // clear it. The time range spans 1 to 3, hashes are lower-cased, and Bob is listed once
        // although he reported twice.
        assertEquals(List.of("Foo", "d1", 1L, 3L, Set.of("aa", "bb"), List.of("Alice", "Bob")),
                List.of(item.subject, item.detail, item.firstSeen, item.lastSeen, item.hashes, item.players));
        // MAX_PENDING_PLAYERS - 1 new names on top of Alice and Bob make one too many, so the
        // oldest, Alice, is dropped.
        for (int i = 0; i < Approvals.MAX_PENDING_PLAYERS - 1; i++) {
            a.addPending("mod", "foo", null, "P" + i, 4);
        }
        assertEquals(Approvals.MAX_PENDING_PLAYERS, item.players.size());
        assertEquals("Bob", item.players.get(0), "the oldest reporter is dropped first");

        a.approve("mod", "FOO");
        assertTrue(a.pending.isEmpty());
        // Approving copies the queued item's hashes into the mod's pins before removing the item.
        assertEquals(Set.of("aa", "bb"), a.pins("foo"));
        a.approve("mod", "bar");
        assertFalse(a.hasPins("bar"), "no queued item, nothing to pin");
        a.addPending("shaderpack", "S.zip", null, "Alice", 5);
        a.deny("shaderpack", "s.zip");
        assertTrue(a.pending.isEmpty());
    }

    @Test
    void hashOnlyItemsClearOncePinnedAndOneFullReportMakesThemNormal() {
        var a = new Approvals();
        a.addPending("mod", "sodium", null, "A", 1, "H1", true);
        a.addPending("mod", "sodium", null, "B", 2, "H2", true);
        a.pin("sodium", "h1");
        // Pinning one hash of a hash-only item removes just that hash; the item goes once no hash
        // is left.
        assertEquals(Set.of("h2"), a.pending.get("mod:sodium").hashes);
        a.pin("Sodium", "H2");
        assertFalse(a.pending.containsKey("mod:sodium"));

        a.addPending("mod", "lith", null, "A", 1, "H1", true);
        a.addPending("mod", "lith", null, "B", 2, "H2", false);
        a.addPending("mod", "lith", null, "C", 3, "H3", true);
        // A single report without hashOnly turns the merged item into a normal one, whose hashes
        // pinning no longer removes.
        assertFalse(a.pending.get("mod:lith").hashOnly);
        for (String h : List.of("h1", "h2", "h3")) a.pin("lith", h);
        assertEquals(Set.of("h1", "h2", "h3"), a.pending.get("mod:lith").hashes, "normal items keep their hashes");
    }

    @Test
    void approveForDropsTheItemOnlyAfterItsLastReporter() {
        var a = new Approvals();
        a.addPending("mod", "x", null, "Alice", 1);
        a.addPending("mod", "x", null, "Bob", 1);
        // approveFor records the approval for one player id and removes only that reporter from
        // the item, matching the name without case.
        a.approveFor("u1", "alice", List.<String[]>of(new String[]{"mod", "X"}));
        assertTrue(a.isApprovedFor("u1", "mod", "x"));
        assertFalse(a.isApprovedFor("u2", "mod", "x"));
        assertEquals(List.of("Bob"), a.pending.get("mod:x").players);
        a.approveFor("u2", "BOB", List.<String[]>of(new String[]{"mod", "x"}));
        assertTrue(a.pending.isEmpty());

    }

    @Test
    void setupSelectionSplitsApprovableBlockedAndPinnableByScope() {
        var cfg = new ServerConfig(); // blacklist off: setup approval still skips blacklisted items
        cfg.whitelist.resourcePacks.add("Faith*");
        var stranger = mod("stranger", "S2");
        stranger.name = "Stranger";
        stranger.version = "2";
        var hidden = mod("hidden", "S5");
        hidden.file = "XRay.jar";
        var nested = mod("jij", "S9");
        nested.location = ClientReport.ModEntry.LOCATION_NESTED;
        // The last mod repeats stranger's id in other case with no hash, yet only one stranger
        // item is expected to approve.
        var r = report(mod("sodium", "S1"), stranger, mod("wurst", "S3"), hidden, mod("known", "S4"),
                mod("minecraft", "S6"), mod("staffdenied", "S7"), mod("freecam", "S8"), nested,
                mod("Stranger", null));
        r.modsFolder.add(file("xray.jar", null));
        var nice = pack("file/Pack.zip");
        nice.title = "Nice";
        r.resourcePacks.enabled.addAll(List.of(nice, pack("file/xray.zip"), pack("vanilla"), pack("file/Faithful.zip")));
        r.resourcePacks.available.addAll(r.resourcePacks.enabled);
        r.shaders.loader = "iris";
        r.shaders.activePack = "Sildur.zip";
        var a = new Approvals();
        a.approve("mod", "KNOWN");
        a.pin("known", "s4");
        a.deny("mod", "staffdenied");
        a.approve("mod", "freecam");

        var all = SetupApproval.select(r, cfg, a, Scope.EVERYTHING);
        // The label is the mod name and version, the pack title or its raw id when there is none,
        // or the shader loader; pack subjects lose the file/ prefix.
        assertEquals(List.of(new Item("mod", "stranger", "Stranger 2", null),
                new Item("resourcepack", "Pack.zip", "Nice", null),
                new Item("shaderpack", "Sildur.zip", "iris", null)), all.approve());
        // freecam is skipped though staff approved it, because the blacklist still matches.
        // vanilla, Faithful.zip under the whitelist pattern, known, minecraft and the nested jij
        // mod appear in no list.
        assertEquals(List.of(new Item("mod", "wurst", "wurst 1", "blacklisted: mod id matches 'wurst'"),
                new Item("mod", "hidden", "hidden 1", "blacklisted: file name matches /x-?ray/"),
                new Item("mod", "staffdenied", "staffdenied 1", "denied by staff"),
                new Item("mod", "freecam", "freecam 1", "blacklisted: mod id matches 'freecam'"),
                new Item("resourcepack", "xray.zip", "file/xray.zip", "blacklisted: ENABLED, matches /x-?ray/")),
                all.skipped());
        // Only sodium and stranger are offered: known's S4 is already pinned, and the hashless
        // Stranger entry gives nothing.
        assertEquals(List.of(new Item("mod", "sodium", "S1", null), new Item("mod", "stranger", "S2", null)),
                all.pins());

        // The packs scope keeps only the pack items from each list and offers no pins.
        assertEquals(new Selection(all.approve().subList(1, 2), all.skipped().subList(4, 5), List.of()),
                SetupApproval.select(r, cfg, a, Scope.PACKS));
        assertEquals(all.pins(), SetupApproval.select(r, cfg, a, Scope.MODS).pins());

        assertEquals(Scope.EVERYTHING, SetupApproval.parseScope("Everything"));
        var e = assertThrows(IllegalArgumentException.class, () -> SetupApproval.parseScope("all"));
        assertEquals("scope must be mods, packs, shaders or everything", e.getMessage());
    }
}

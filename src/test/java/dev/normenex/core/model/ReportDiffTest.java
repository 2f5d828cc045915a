/*
 * Tests ReportDiff.between, which compares an earlier and a later ClientReport into mods added,
 * removed and changed, resource packs enabled and disabled, and a shader description before and
 * after, then summarizes the result. It also checks describeShader for the loader, pack and
 * enabled combinations, including null input.
 */
package dev.normenex.core.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class ReportDiffTest {

    /**
     * Unlike PolicyTest's builder, this one sets no name or location, so only id, version and hash
     * vary.
     */
    private static ClientReport.ModEntry mod(String id, String version, String sha) {
        var m = new ClientReport.ModEntry();
        m.id = id;
        m.version = version;
        m.sha256 = sha;
        return m;
    }

    private static ClientReport report(List<ClientReport.ModEntry> mods, String... packs) {
        var r = new ClientReport();
        r.mods.addAll(mods);
        for (String id : packs) {
            var p = new ClientReport.PackEntry();
            p.id = id;
            r.resourcePacks.enabled.add(p);
        }
        return r;
    }

    @Test
    void diffReportsModPackAndShaderChangesAndDescribesShaders() {
        // Mod ids compare case-sensitively, so Keep counts as added. Of the two new entries only
        // the first, with a null version, is listed. The null-id mod is not reported as removed,
        // and a hash that becomes null is no change.
        var before = report(List.of(mod("keep", "1", "a"), mod("bump", "1", "a"), mod("rehash", "2", "a"),
                mod("nohash", "1", "a"), mod("gone", "3", null), mod(null, "9", null)), "vanilla", "file/A.zip", "file/B.zip");
        var after = report(List.of(mod("keep", "1", "a"), mod("bump", "2", "a"), mod("rehash", "2", "b"),
                mod("nohash", "1", null), mod("new", null, null), mod("new", "5", null), mod("Keep", "1", "a")),
                "file/B.zip", "vanilla", "file/C.zip");
        after.shaders.loader = "iris";
        after.shaders.activePack = "BSL.zip";

        // The third argument is carried into previousReceivedAt.
        var d = ReportDiff.between(before, after, 42);
        assertEquals(List.of(List.of("new null", "Keep 1"), List.of("gone 3"),
                List.of("bump 1 -> 2", "rehash 2 (same version, different file hash)"), List.of("file/C.zip"),
                List.of("file/A.zip"), "none", "iris: BSL.zip", 42L), List.of(d.modsAdded, d.modsRemoved, d.modsChanged,
                d.packsEnabled, d.packsDisabled, d.shaderBefore, d.shaderAfter, d.previousReceivedAt));
        assertFalse(d.isEmpty());
        // The summary counts each list and appends the shader change.
        assertEquals("+2 mod(s), -1 mod(s), ~2 mod(s), +1 pack(s), -1 pack(s), shader none -> iris: BSL.zip",
                d.summary());

        var reordered = report(before.mods, "file/B.zip", "file/A.zip", "vanilla");
        reordered.shaders.loader = null;
        var same = ReportDiff.between(before, reordered, 0);
        // Pack order does not matter, and a null loader reads the same as none.
        assertTrue(same.isEmpty(), "reordered packs and a null loader are no change");
        assertEquals("no changes", same.summary());
        reordered.shaders.loader = "iris";
        reordered.shaders.activePack = "BSL.zip";
        reordered.shaders.enabled = false;
        var shaderOnly = ReportDiff.between(before, reordered, 0);
        assertFalse(shaderOnly.isEmpty());
        // With enabled false, the active pack is shown as off.
        assertEquals("shader none -> iris: off", shaderOnly.summary());

        reordered.shaders.enabled = true;
        reordered.shaders.activePack = "";
        // An empty active pack also reads as off, a loader of none hides the pack name, and null
        // shaders read as none.
        assertEquals("iris: off", ReportDiff.describeShader(reordered.shaders));
        reordered.shaders.loader = "none";
        reordered.shaders.activePack = "x";
        assertEquals("none", ReportDiff.describeShader(reordered.shaders));
        assertEquals("none", ReportDiff.describeShader(null));
    }
}

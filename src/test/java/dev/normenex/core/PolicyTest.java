/*
 * Exercises Policy, which turns a ClientReport into a list of Finding objects from the configured
 * blacklist and whitelist, staff approvals and denials, and pinned jar hashes. Each test builds a
 * minimal report with the static builders, constructs a fresh Policy from a ServerConfig and an
 * Approvals, and compares whole finding lists, in order, through their toString text. Several
 * cases show which defaults apply when nothing is configured, and where matching is literal, glob
 * or regex, and case-insensitive.
 */
package dev.normenex.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.normenex.core.model.ClientReport;
import dev.normenex.core.model.Finding;
import java.util.List;
import org.junit.jupiter.api.Test;

class PolicyTest {

    // shared report builder, also used by the other core tests
    static ClientReport.ModEntry mod(String id, String sha) {
        var m = new ClientReport.ModEntry();
        m.id = m.name = id;
        m.version = "1";
        m.sha256 = sha;
        // The mods-folder location keeps a mod in whitelist scope; whitelistChecksOnlyModsInScope
        // overrides the location or type to take mods out of scope.
        m.location = ClientReport.ModEntry.LOCATION_MODS_FOLDER;
        return m;
    }

    static ClientReport.PackEntry pack(String id) {
        var p = new ClientReport.PackEntry();
        p.id = p.title = id;
        return p;
    }

    static ClientReport.FileEntry file(String name, String sha) {
        var f = new ClientReport.FileEntry();
        f.name = name;
        f.sha256 = sha;
        return f;
    }

    static ClientReport report(ClientReport.ModEntry... mods) {
        var r = new ClientReport();
        r.mods.addAll(List.of(mods));
        return r;
    }

    static List<String> texts(List<Finding> findings) {
        return findings.stream().map(Finding::toString).toList();
    }

    @Test
    void configuredBlacklistMatchesModsFilesAndHashesOnlyWhenEnabled() {
        var cfg = new ServerConfig();
        cfg.blacklist.modIds.add("a.b");
        cfg.blacklist.fileHashes.add("ABCDEF");
        // This invalid regex is reported through errors() instead of throwing, and the other
        // patterns keep working.
        cfg.blacklist.modNamePatterns.add("([");
        // Only a.b and ABCDEF are configured, yet the expected findings quote 'baritone*',
        // '*xray*', 'wurst' and two regexes, which come from the default lists. In modIds, a.b
        // matches literally, so axb passes; meteor-clientx and the mod with a null id produce no
        // finding.
        var r = report(mod("Baritone-Fork", null), mod("superXRAYmod", null), mod("meteor-clientx", null),
                mod("axb", null), mod("fine", null), mod("hashed", "AbCdEf"), mod("wurst", "abcdef"), mod(null, "abcdef"));
        r.mods.get(4).name = "Kill Aura Plus";
        // wurst matches by id, by name and by hash, but it yields a single finding, the id match.
        r.mods.get(6).name = "X-Ray";
        // A file with a null name gives no finding even though its hash is listed; mods-folder
        // files are reported under mods/.
        r.modsFolder.addAll(List.of(file("XRay-1.0.jar", null), file("ok.jar", "abcdef"), file(null, "abcdef")));
        // Hashes match case-insensitively, whether written AbCdEf or ABCDEF.
        r.resourcePacks.folder.add(file("p.zip", "ABCDEF"));

        var policy = new Policy(cfg, new Approvals());
        assertEquals(List.of("blacklist.modNamePatterns: invalid pattern '([' (Unclosed character class)"), policy.errors());
        // The blacklist is off by default, so evaluate finds nothing here, while
        // blacklistFindings(r, true) below forces the same checks.
        assertEquals(List.of(), policy.evaluate(r, "u"), "blacklist is off by default");

        var expected = List.of(
                "BLACKLIST mod 'Baritone-Fork': mod id matches 'baritone*'",
                "BLACKLIST mod 'superXRAYmod': mod id matches '*xray*'",
                "BLACKLIST mod 'fine': mod name 'Kill Aura Plus' matches /kill ?aura/",
                "BLACKLIST mod 'hashed': jar hash is blacklisted",
                "BLACKLIST mod 'wurst': mod id matches 'wurst'",
                "BLACKLIST file 'mods/XRay-1.0.jar': file name matches /x-?ray/",
                "BLACKLIST file 'mods/ok.jar': file hash is blacklisted",
                "BLACKLIST file 'resourcepacks/p.zip': file hash is blacklisted");
        List<Finding> forced = policy.blacklistFindings(r, true);
        assertEquals(expected, texts(forced));
        // Findings from configured rules are not marked as staff findings.
        assertTrue(forced.stream().noneMatch(f -> f.staff));

        cfg.blacklist.enabled = true;
        assertEquals(expected, texts(new Policy(cfg, new Approvals()).evaluate(r, "u")));
    }

    @Test
    void packAndShaderBlacklistSearchTextOncePerIdAndReportState() {
        var cfg = new ServerConfig();
        cfg.blacklist.enabled = true;
        var finder = pack("file/OreFinder.zip");
        var described = pack("file/clean.zip");
        described.description = "best XRAY pack";
        var r = report();
        // finder is listed twice but reported once. described is caught only through its
        // description text, and the file/ prefix is dropped from the shown name while server/xray
        // keeps its full id.
        r.resourcePacks.available.addAll(List.of(finder, finder, described, pack("server/xray"), pack("file/fine.zip")));
        r.resourcePacks.enabled.add(finder);
        r.shaders.folder.addAll(List.of(file("XRayShader.zip", null), file("xray2.zip", null), file("BSL.zip", null)));
        // The enabled pack is reported as ENABLED and the active shader as ACTIVE; the others are
        // reported as installed.
        r.shaders.activePack = "XRayShader.zip";

        assertEquals(List.of(
                "BLACKLIST resourcepack 'OreFinder.zip': ENABLED, matches /ore ?(finder|highlight)/",
                "BLACKLIST resourcepack 'clean.zip': installed, matches /x-?ray/",
                "BLACKLIST resourcepack 'server/xray': installed, matches /x-?ray/",
                "BLACKLIST shaderpack 'XRayShader.zip': ACTIVE, matches /x-?ray/",
                "BLACKLIST shaderpack 'xray2.zip': installed, matches /x-?ray/"),
                texts(new Policy(cfg, new Approvals()).evaluate(r, "u")));

        r.shaders.enabled = false; // an explicit false hides the active pack; null counts as on
        assertEquals("BLACKLIST shaderpack 'XRayShader.zip': installed, matches /x-?ray/",
                new Policy(cfg, new Approvals()).evaluate(r, "u").get(3).toString());
        r.shaders.enabled = true;
        // With enabled true, an empty active pack name still counts as no active shader.
        r.shaders.activePack = "";
        assertNull(Policy.activeShader(r.shaders));
    }

    @Test
    void staffDenialsApplyWithBlacklistOffAndMatchWholeValuesLiterally() {
        var a = new Approvals();
        // Denials match whole values case-insensitively, so Cheat hits cheat but not cheats, and
        // a.b does not match axb.
        a.deny("mod", "Cheat");
        a.deny("mod", "a.b");
        a.deny("resourcepack", "Bad.zip");
        a.deny("shaderpack", "Dark.zip");
        // wurst and file/xray.zip are not flagged because the blacklist is off; only staff denials
        // apply.
        var r = report(mod("cheat", null), mod("cheats", null), mod("axb", null), mod("wurst", null));
        // file/bad.zip matches the denial once its prefix is stripped, bad.zip.old does not match,
        // and the bare Bad.zip adds no second finding.
        r.resourcePacks.available.addAll(List.of(pack("file/bad.zip"), pack("file/bad.zip.old"), pack("Bad.zip"),
                pack("file/xray.zip")));
        r.shaders.folder.addAll(List.of(file("dark.zip", null), file("dark.zip2", null), file("xray.zip", null)));

        List<Finding> out = new Policy(new ServerConfig(), a).evaluate(r, "u");
        assertEquals(List.of(
                "BLACKLIST mod 'cheat': denied by staff",
                "BLACKLIST resourcepack 'bad.zip': installed, denied by staff",
                "BLACKLIST shaderpack 'dark.zip': installed, denied by staff"), texts(out));
        assertTrue(out.stream().allMatch(f -> f.staff));
    }

    @Test
    void whitelistChecksOnlyModsInScope() {
        var cfg = new ServerConfig();
        cfg.whitelist.enabled = true;
        cfg.whitelist.modIds.add("fabric-*");
        // Only stranger is expected: the platform mods, fabric-api-base (matched by fabric-*), the
        // out-of-scope mods, the null id, the case-insensitively approved mod, the per-player
        // approval and Sodium all give nothing.
        var r = report(mod("minecraft", null), mod("java", null), mod("fabricloader", null), mod("builtin-x", null),
                mod("typed", null), mod("jij", null), mod("Sodium", null), mod("fabric-api-base", null),
                mod("stranger", "ff00"), mod(null, null), mod("approvedmod", null), mod("perplayer", null));
        // Out of scope by location BUILTIN, by type builtin, or by location NESTED.
        r.mods.get(3).location = "BUILTIN";
        r.mods.get(4).type = "builtin";
        r.mods.get(5).location = "NESTED";
        r.mods.get(8).name = "Stranger";
        var a = new Approvals();
        a.approve("mod", "ApprovedMod");
        a.approveFor("u1", "Alice", List.<String[]>of(new String[]{"mod", "perplayer"}));

        List<Finding> out = new Policy(cfg, a).evaluate(r, "u1");
        // The reason quotes the display name and the version, and the finding carries the jar
        // hash.
        assertEquals(List.of("WHITELIST mod 'stranger': not approved (Stranger 1)"), texts(out));
        assertEquals("ff00", out.get(0).sha256);
        // For u2 the per-player approval does not apply, so perplayer is added to stranger.
        assertEquals(2, new Policy(cfg, a).evaluate(r, "u2").size(), "approved for u1 only");
        cfg.whitelist.checkNestedMods = true;
        // With nested checks on, jij comes into scope and, being earlier in the report, becomes
        // the first finding.
        assertEquals("jij", new Policy(cfg, a).evaluate(r, "u1").get(0).subject);
    }

    @Test
    void whitelistPacksAndShadersFollowTheirSwitches() {
        var cfg = new ServerConfig();
        cfg.whitelist.enabled = true;
        cfg.whitelist.resourcePacks.add("Faithful*.zip");
        cfg.whitelist.shaderPacks.add("BSL*");
        var r = report();
        // file/faithful 32x.zip matches Faithful*.zip regardless of case; vanilla is not flagged,
        // and Mine.zip is approved for u1 only.
        r.resourcePacks.enabled.addAll(List.of(pack("file/faithful 32x.zip"), pack("file/Other.zip"), pack("vanilla"),
                pack("file/Mine.zip")));
        r.shaders.activePack = "Complementary.zip";
        var a = new Approvals();
        a.approveFor("u1", "Alice", List.<String[]>of(new String[]{"resourcepack", "mine.zip"}));

        // Pack and shader checks each need their own switch in addition to whitelist.enabled.
        assertEquals(List.of(), new Policy(cfg, a).evaluate(r, "u1"), "both switches are off by default");
        cfg.whitelist.checkResourcePacks = true;
        cfg.whitelist.checkShaderPacks = true;
        assertEquals(List.of(
                "WHITELIST resourcepack 'Other.zip': enabled but not approved",
                "WHITELIST shaderpack 'Complementary.zip': active but not approved"),
                texts(new Policy(cfg, a).evaluate(r, "u1")));

        // Approvals match regardless of case, just as the configured globs do.
        a.approve("shaderpack", "complementary.ZIP");
        a.approve("resourcepack", "other.zip");
        assertEquals(List.of(), new Policy(cfg, a).evaluate(r, "u1"));
        // BSL_v8.zip passes through the BSL* glob.
        r.shaders.activePack = "BSL_v8.zip";
        assertEquals(List.of(), new Policy(cfg, a).evaluate(r, "u1"));
    }

    @Test
    void pinsFlagOnlyApprovedModsWhoseJarIsNotPinned() {
        var cfg = new ServerConfig();
        cfg.whitelist.enabled = true;
        var a = new Approvals();
        // stranger is pinned but not approved, so it is still reported as not approved, with
        // hashMismatch false. lithium gives no finding in this setup.
        a.pin("sodium", "AAA111");
        a.pin("stranger", "ccc");
        var r = report(mod("sodium", "ddd2220000000000"), mod("stranger", "eee"), mod("lithium", "zzz"));

        List<Finding> out = new Policy(cfg, a).evaluate(r, "u");
        // The mismatch reason gives the number of pinned copies (1) and the first 12 hex
        // characters of the jar hash.
        assertEquals(List.of(
                "WHITELIST mod 'sodium': jar differs from the approved copies (1, sha256 ddd222000000)",
                "WHITELIST mod 'stranger': not approved (stranger 1)"), texts(out));
        assertEquals(List.of(true, "ddd2220000000000", false), List.of(out.get(0).hashMismatch, out.get(0).sha256,
                out.get(1).hashMismatch));

        var policy = new Policy(cfg, a);
        a.pin("sodium", "aaa112"); // the policy works on a snapshot
        // The mod id and the hash both compare case-insensitively, and a jar with no hash passes
        // the pin check.
        assertTrue(policy.pinMatches(mod("Sodium", "AAA111")));
        assertTrue(policy.pinMatches(mod("sodium", null)));
        assertFalse(policy.pinMatches(mod("sodium", "aaa112")));
        cfg.whitelist.pinModHashes = false;
        // Turning off pinModHashes makes every jar match.
        assertTrue(new Policy(cfg, a).pinMatches(mod("sodium", "aaa112")));
    }
}

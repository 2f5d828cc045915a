/*
 * Checks the cross-check that compares a client report with what the server observed. It covers
 * brand and Minecraft version contradictions, and network channel namespaces with no reported mod
 * behind them. Each check can be switched off, and the whole cross-check is off by default.
 */
package dev.normenex.core;

import static dev.normenex.core.PolicyTest.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.normenex.core.CrossCheck.Observed;
import java.util.*;
import org.junit.jupiter.api.Test;

class CrossCheckTest {

    private static List<String> subjects(ServerConfig.CrossCheck cfg, Observed seen, String brand, String mc) {
        // lib providing Extra means an 'extra' channel counts as reported.
        var r = report(mod("my-mod", null), mod("lib", null));
        r.mods.get(1).provides.add("Extra");
        r.environment.clientBrand = brand;
        r.environment.minecraftVersion = mc;
        return CrossCheck.evaluate(r, seen, cfg).stream().map(f -> f.kind + " " + f.subject + ": " + f.reason).toList();
    }

    @Test
    void brandAndVersionContradictionsNeedBothSidesKnown() {
        var cfg = new ServerConfig().crossCheck;
        var seen = new Observed("fabric", null, "1.21");
        assertEquals(List.of(), subjects(cfg, new Observed("x", Set.of("y"), "1"), "z", "2"), "disabled by default");
        cfg.enabled = true;
        // Brands compare without case, so Fabric and fabric agree.
        assertEquals(List.of(), subjects(cfg, seen, "Fabric", "1.21"));
        // A null on the report side, or on the observed side in the next line, gives no finding.
        assertEquals(List.of(), subjects(cfg, seen, null, null));
        assertEquals(List.of(), subjects(cfg, new Observed(null, null, null), "vanilla", "1.20"));
        assertEquals(List.of(
                "consistency brand: the game announced brand 'fabric' but the report says 'vanilla'",
                "consistency minecraft: the report says Minecraft 1.21.1 but the server runs 1.21 (ViaVersion, or a forged report)"),
                subjects(cfg, seen, "vanilla", "1.21.1"));
        cfg.checkBrand = false;
        cfg.checkMinecraftVersion = false;
        assertEquals(List.of(), subjects(cfg, seen, "vanilla", "1.21.1"));
    }

    @Test
    void channelsFromUnreportedModsAreListedSortedAfterNormalization() {
        var cfg = new ServerConfig().crossCheck;
        cfg.enabled = true;
        var channels = new HashSet<>(Arrays.asList("zeta", "my_mod", "MY-MOD", "extra", "minecraft", "c",
                "Fabric", "hidden", "ign_ored", null));
        cfg.ignoredChannelNamespaces.add("Ign-Ored");
        // my_mod and MY-MOD match my-mod once case and _ versus - are normalized, and Ign-Ored
        // matches ign_ored the same way. null is skipped and minecraft, c and Fabric are not
        // flagged; the two remaining names are sorted.
        assertEquals(List.of("consistency channels: network channels from mods missing in the report: hidden, zeta"),
                subjects(cfg, new Observed("fabric", channels, "1.21"), "fabric", "1.21"));
        assertEquals(List.of(), subjects(cfg, new Observed("fabric", null, "1.21"), "fabric", "1.21"),
                "channels not observed");
        cfg.checkChannels = false;
        assertEquals(List.of(), subjects(cfg, new Observed("fabric", Set.of("x"), "1.21"), "fabric", "1.21"));
    }
}

/*
 * Compares a client's self-reported environment and mod list with the brand, channel namespaces
 * and Minecraft version the server saw. `evaluate` runs up to three independent checks, each gated
 * by its config flag and skipped when either side is null. Each failing check adds one CROSSCHECK
 * `Finding` with category "consistency". All unmatched channel namespaces are combined into a
 * single finding.
 */
package dev.normenex.core;

import dev.normenex.core.model.ClientReport;
import dev.normenex.core.model.Finding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/** Compares a client report with what the server itself observed. */
public final class CrossCheck {

    /** What the server observed about the connection, independent of the client's report. */
    public record Observed(String brand, Set<String> channelNamespaces, String serverMinecraftVersion) {
    }

    private CrossCheck() {}

    /** Findings for every contradiction between report and observation. */
    public static List<Finding> evaluate(ClientReport report, Observed observed, ServerConfig.CrossCheck config) {
        List<Finding> out = new ArrayList<>();
        // When disabled, no checks run and an empty list is returned.
        if (!config.enabled) return out;
        ClientReport.Environment env = report.environment;

        // The brand comparison ignores case, and a missing brand on either side counts as no
        // contradiction.
        if (config.checkBrand && observed.brand() != null && env.clientBrand != null
            && !observed.brand().equalsIgnoreCase(env.clientBrand)) {
            out.add(finding("brand", "the game announced brand '" + observed.brand()
                + "' but the report says '" + env.clientBrand + "'"));
        }

        // The version comparison is exact and case-sensitive.
        if (config.checkMinecraftVersion && observed.serverMinecraftVersion() != null
            && env.minecraftVersion != null
            && !observed.serverMinecraftVersion().equals(env.minecraftVersion)) {
            out.add(finding("minecraft", "the report says Minecraft " + env.minecraftVersion
                + " but the server runs " + observed.serverMinecraftVersion()
                + " (ViaVersion, or a forged report)"));
        }

        if (config.checkChannels && observed.channelNamespaces() != null) {
            Set<String> unknown = unreportedNamespaces(report, observed.channelNamespaces(),
                config.ignoredChannelNamespaces);
            if (!unknown.isEmpty()) {
                out.add(finding("channels", "network channels from mods missing in the report: "
                    + String.join(", ", unknown)));
            }
        }
        return out;
    }

    /** Namespaces the server observed that match no reported mod (id or provides, ignored ones exempt). */
    static Set<String> unreportedNamespaces(ClientReport report, Set<String> namespaces, List<String> ignored) {
        // Reported mod ids and their `provides` entries form the set of namespaces that are
        // accounted for.
        Set<String> known = new HashSet<>();
        for (ClientReport.ModEntry m : report.mods) {
            if (m.id != null) known.add(normalize(m.id));
            if (m.provides != null) for (String p : m.provides) if (p != null) known.add(normalize(p));
        }
        // Ignored namespaces are added to the known set, which exempts them. The ignored list must
        // be non-null.
        for (String i : ignored) known.add(normalize(i));

        // The set is sorted alphabetically and keeps the observed spelling, so the finding text
        // lists namespaces in a stable order.
        Set<String> unknown = new TreeSet<>();
        for (String ns : namespaces) {
            // The observed "My-Mod" matches the reported id "my_mod", because both normalize to
            // "my_mod".
            if (ns != null && !known.contains(normalize(ns))) unknown.add(ns);
        }
        return unknown;
    }

    private static String normalize(String id) {
        return id.toLowerCase(Locale.ROOT).replace('-', '_');
    }

    private static Finding finding(String subject, String reason) {
        // The subject names the check that failed, such as "brand", "minecraft" or "channels".
        return new Finding(Finding.Rule.CROSSCHECK, "consistency", subject, reason);
    }
}

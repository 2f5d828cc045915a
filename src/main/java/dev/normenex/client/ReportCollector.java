/*
 * Builds a diagnostic report of the running client. `collect` reads pack lists and shader state on
 * the client thread, then joins that snapshot with a shared mod-scan future. It builds the report
 * on the single background worker. That build adds environment details, sanitized JVM arguments,
 * Fabric properties and content scans of file-based resource packs and the active shader pack. The
 * mod scan is started lazily, once, and every later report reuses its result. `fingerprint` gives
 * a cheap string for spotting changes between reports.
 */
package dev.normenex.client;

import dev.normenex.NormeNex;
import dev.normenex.core.Protocol;
import dev.normenex.core.model.ClientReport;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.ClientBrandRetriever;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;

/**
 * Builds a ClientReport from the running client. Pack lists and shader state are
 * captured on the client thread; the mod scan, environment and folder/pack scans
 * run on a single background worker. The mod scan is started once and reused.
 */
public final class ReportCollector {

    /** Single low-priority daemon worker for all scans. */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NormeNex-Scanner");
        // As a daemon thread, a scan still running never keeps the JVM from exiting.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** Arguments containing these substrings have their values redacted. */
    private static final Pattern SECRET =
            Pattern.compile("(?i)(token|password|passwd|secret|session|auth)");

    /**
     * Never reset once set, so every report, including after a failed scan, reuses the first
     * scan's outcome.
     */
    private static volatile CompletableFuture<ModScanner.Result> mods;

    private ReportCollector() {}

    /** Starts the mod scan early so later reports can reuse it. */
    public static void warmUp() {
        mods();
    }

    /**
     * Synchronized so that `warmUp` and `collect` racing on the first call still start only one
     * scan.
     */
    private static synchronized CompletableFuture<ModScanner.Result> mods() {
        if (mods == null) mods = CompletableFuture.supplyAsync(ModScanner::scan, WORKER);
        return mods;
    }

    record Snapshot(
            List<ClientReport.PackEntry> enabled,
            List<ClientReport.PackEntry> available,
            ShaderState.State shader,
            String versionType,
            String launchedVersion) {}

    /**
     * Captures pack and shader state on the client thread, then builds the report on
     * the worker once the mod scan is done.
     */
    public static CompletableFuture<ClientReport> collect(Minecraft mc, String trigger) {
        // `capture` runs on the client thread via `submit`. `build` runs only when both the
        // snapshot and the mod scan are done, and it runs on `WORKER`, so it queues behind any
        // scan in progress. If either stage fails, the returned future fails too.
        return mc.submit(() -> capture(mc)).thenCombineAsync(mods(),
                (snapshot, modResult) -> build(snapshot, modResult, trigger), WORKER);
    }

    /**
     * Order-sensitive fingerprint of the enabled packs and the shader state, used to
     * detect changes.
     */
    static String fingerprint(Minecraft mc) {
        // Selected ids keep their order, so reordering packs changes the result. For example,
        // "vanilla,file/a.zip" with Iris on gives "vanilla,file/a.zip|iris|true|b.zip".
        return String.join(",", mc.getResourcePackRepository().getSelectedIds())
                + "|" + ShaderState.read().fingerprint();
    }

    private static Snapshot capture(Minecraft mc) {
        var enabled = new ArrayList<ClientReport.PackEntry>();
        // Selected and available packs become separate `PackEntry` objects, so contents filled in
        // later by `build` appear only on the available entries.
        for (Pack p : mc.getResourcePackRepository().getSelectedPacks()) enabled.add(pack(p));
        var available = new ArrayList<ClientReport.PackEntry>();
        for (Pack p : mc.getResourcePackRepository().getAvailablePacks()) available.add(pack(p));

        return new Snapshot(enabled, available, ShaderState.read(), mc.getVersionType(),
                mc.getLaunchedVersion());
    }

    private static ClientReport.PackEntry pack(Pack p) {
        var e = new ClientReport.PackEntry();
        e.id = p.getId();
        e.title = p.getTitle().getString();
        e.description = p.getDescription().getString();
        e.required = p.isRequired();
        e.compatibility = p.getCompatibility().name();
        PackSource source = p.getPackSource();
        // The "file/" prefix is tested first, so such packs are labelled "file" whatever their
        // `PackSource` says. The remaining tests run in order and the first match wins. A pack
        // matching none of them is "mod" if its id is a loaded mod, otherwise "other".
        e.source = p.getId().startsWith("file/") ? "file"
                : source == PackSource.BUILT_IN ? "builtin"
                : source == PackSource.SERVER ? "server"
                : source == PackSource.WORLD ? "world"
                : source == PackSource.FEATURE ? "feature"
                : source == PackSource.DEFAULT ? "default"
                : isModResources(p.getId()) ? "mod" : "other";
        return e;
    }

    /** "fabric" is the built-in pseudo-pack backing every mod's own resources. */
    private static boolean isModResources(String packId) {
        return packId.equals("fabric") || FabricLoader.getInstance().isModLoaded(packId);
    }

    private static ClientReport build(
            Snapshot snapshot, ModScanner.Result modResult, String trigger) {
        FabricLoader loader = FabricLoader.getInstance();
        Path gameDir = loader.getGameDir();

        var r = new ClientReport();
        r.protocol = Protocol.VERSION;
        r.clientModVersion = NormeNex.version();
        r.trigger = trigger;
        r.generatedAt = System.currentTimeMillis();

        r.environment = environment(snapshot.versionType);
        r.environment.launchedVersion = snapshot.launchedVersion;
        r.mods = modResult.mods();
        r.modsFolder = modResult.modsFolder();

        Path packDir = gameDir.resolve("resourcepacks");
        r.resourcePacks.enabled = snapshot.enabled;
        r.resourcePacks.available = snapshot.available;
        // Only .zip names are listed here, while the inspection below also covers folder packs.
        r.resourcePacks.folder = FileScanner.list(packDir, ".zip");
        for (var p : snapshot.available) {
            if (!"file".equals(p.source)) continue;
            // Only entries with source "file" reach this line, and those ids always start with
            // "file/", so the substring is in range. For example, "file/Faithful.zip" resolves to
            // resourcepacks/Faithful.zip.
            Path file = packDir.resolve(p.id.substring("file/".length()));
            // A pack whose file has disappeared since the snapshot keeps null contents.
            if (Files.exists(file))
                p.contents = PackInspector.inspect(file, PackInspector.Kind.RESOURCE_PACK);
        }

        ShaderState.State s = snapshot.shader;
        r.shaders.loader = s.loader();
        r.shaders.loaderVersion = s.loaderVersion();
        r.shaders.enabled = s.enabled();
        r.shaders.activePack = s.pack();
        r.shaders.packInUse = s.inUse();
        Path shaderDir = gameDir.resolve("shaderpacks");
        // No extension filter, since shader packs may be folders or archives.
        r.shaders.folder = FileScanner.list(shaderDir);
        if (s.pack() != null) {
            // The selected pack name is taken relative to shaderpacks. If nothing exists there,
            // `activePackContents` stays null.
            Path active = shaderDir.resolve(s.pack());
            if (Files.exists(active))
                r.shaders.activePackContents = PackInspector.inspect(
                        active, PackInspector.Kind.SHADER_PACK);
        }

        return r;
    }

    private static ClientReport.Environment environment(String versionType) {
        FabricLoader loader = FabricLoader.getInstance();
        var e = new ClientReport.Environment();
        e.minecraftVersion = version(loader, "minecraft");
        e.loaderVersion = version(loader, "fabricloader");
        e.clientBrand = ClientBrandRetriever.getClientModName();
        e.launcherBrand = System.getProperty("minecraft.launcher.brand");
        e.launcherVersion = System.getProperty("minecraft.launcher.version");
        e.versionType = versionType;
        e.javaVersion = System.getProperty("java.version");
        e.javaVendor = System.getProperty("java.vendor");
        e.os = System.getProperty("os.name") + " " + System.getProperty("os.version");
        e.osArch = System.getProperty("os.arch");
        // Whole MiB, truncated. For example, 4294967296 bytes gives 4096.
        e.maxMemoryMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        e.developmentEnvironment = loader.isDevelopmentEnvironment();
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // The report gets the sanitized copy, while the agent parsing below reads the raw
            // argument.
            String clean = sanitize(arg);
            e.jvmArgs.add(clean);
            if (arg.startsWith("-javaagent:") || arg.startsWith("-agentpath:")
                    || arg.startsWith("-agentlib:")) {
                // Only the agent's file name is kept, not its full path or options.
                String value = arg.substring(arg.indexOf(':') + 1);
                int eq = value.indexOf('=');
                String target = eq >= 0 ? value.substring(0, eq) : value;
                // The file name is cut after the last slash of either kind. For example,
                // "-javaagent:/opt/x/agent.jar=debug" gives target "/opt/x/agent.jar" and the
                // entry "javaagent agent.jar".
                String file = target.substring(
                        Math.max(target.lastIndexOf('/'), target.lastIndexOf('\\')) + 1);
                e.javaAgents.add(arg.substring(1, arg.indexOf(':')) + " " + file);
            }
        }
        for (var p : System.getProperties().entrySet()) {
            String key = String.valueOf(p.getKey());
            if (key.startsWith("fabric."))
                e.fabricProperties.add(sanitize(key + "=" + p.getValue()));
        }
        // Sorted because the iteration order of system properties is not defined, which keeps
        // reports comparable.
        e.fabricProperties.sort(null);
        return e;
    }

    /** Secret-looking values are redacted; the user's home directory becomes ~. */
    static String sanitize(String arg) {
        // The pattern may match the key or the value, ignoring case. Everything up to the first
        // '=' is kept, so "--accessToken=abc" becomes "--accessToken=<redacted>". A matching
        // argument without '=' is not redacted and only gets the home replacement.
        if (SECRET.matcher(arg).find() && arg.contains("="))
            return arg.substring(0, arg.indexOf('=') + 1) + "<redacted>";
        String home = System.getProperty("user.home");
        if (home != null && !home.isEmpty()) {
            // The home path is quoted so it is matched literally, ignoring case. The second pass
            // also catches the forward-slash form, so "C:\Users\me" and "C:/Users/me" both become
            // "~".
            String out = Pattern.compile(Pattern.quote(home), Pattern.CASE_INSENSITIVE)
                    .matcher(arg).replaceAll("~");
            return Pattern.compile(Pattern.quote(home.replace('\\', '/')), Pattern.CASE_INSENSITIVE)
                    .matcher(out).replaceAll("~");
        }
        return arg;
    }

    private static String version(FabricLoader loader, String id) {
        // Gives "?" when no mod with that id is loaded.
        return loader.getModContainer(id)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }
}

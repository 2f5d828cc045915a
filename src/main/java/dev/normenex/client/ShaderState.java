package dev.normenex.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Best-effort read of the active shader-mod state via reflection and config files.
 * Anything that cannot be determined is left null rather than reported as an error.
 */
public final class ShaderState {

    public record State(
            String loader,        // "iris" | "optifine" | "none"
            String loaderVersion, // mod version, null if unknown
            Boolean enabled,      // null = could not determine
            String pack,          // selected shader pack, null if none
            Boolean inUse         // Iris isShaderPackInUse, null if unavailable
    ) {
        /** Shader state as compared for change detection. */
        String fingerprint() {
            // loaderVersion and inUse are left out, so only a change of loader, toggle or pack
            // counts as a change.
            return loader + "|" + enabled + "|" + pack;
        }
    }

    private ShaderState() {}

    public static State read() {
        FabricLoader loader = FabricLoader.getInstance();
        // Iris is checked before OptiFabric, so if both are loaded Iris is reported.
        if (loader.isModLoaded("iris")) return iris(loader);
        if (loader.isModLoaded("optifabric")) return optifine(loader);
        return new State("none", null, null, null, null);
    }

    private static final String[] IRIS_CLASSES = {
            "net.irisshaders.iris.Iris",
            "net.coderbot.iris.Iris"
    };

    private static State iris(FabricLoader loader) {
        String version = loader.getModContainer("iris")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse(null);
        Boolean enabled = null;
        String pack = null;
        // Two class names are tried in turn; the first that answers every call wins.
        for (String name : IRIS_CLASSES) {
            try {
                Class<?> iris = Class.forName(name);
                Object config = iris.getMethod("getIrisConfig").invoke(null);
                enabled = (Boolean) config.getClass().getMethod("areShadersEnabled").invoke(config);
                Object packName = config.getClass().getMethod("getShaderPackName").invoke(config);
                // getShaderPackName may return an Optional or a plain String, and both forms are
                // accepted.
                pack = packName instanceof Optional<?> o ? (String) o.orElse(null) : (String) packName;
                break;
            } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
                // try next class name
            }
        }
        // The file fallback runs only when reflection gave no enabled flag, and a missing
        // enableShaders key counts as off.
        if (enabled == null) {
            // Fall back to iris.properties so the report still says something useful.
            Properties props = properties(loader.getConfigDir().resolve("iris.properties"));
            if (props != null) {
                enabled = Boolean.parseBoolean(props.getProperty("enableShaders", "false"));
                pack = props.getProperty("shaderPack");
            }
        }
        Boolean inUse = null;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            inUse = (Boolean) api.getMethod("isShaderPackInUse").invoke(instance);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            // API not available; inUse stays null.
        }
        // A blank pack name is reported as no pack.
        if (pack != null && pack.isBlank()) pack = null;
        return new State("iris", version, enabled, pack, inUse);
    }

    /** Reads the selected shader pack from OptiFine's optionsshaders.txt. */
    private static State optifine(FabricLoader loader) {
        Properties props = properties(loader.getGameDir().resolve("optionsshaders.txt"));
        String pack = props == null ? null : props.getProperty("shaderPack");
        // "OFF" and "(internal)" count as disabled, and the pack is then reported as null.
        boolean enabled = pack != null && !pack.isBlank()
                && !pack.equals("OFF") && !pack.equals("(internal)");
        String version = loader.getModContainer("optifabric")
                .map(c -> "OptiFabric " + c.getMetadata().getVersion().getFriendlyString())
                .orElse(null);
        return new State("optifine", version, enabled, enabled ? pack : null, null);
    }

    /**
     * Returns null for a missing, non-regular or unreadable file, so callers treat those cases all
     * the same.
     */
    private static Properties properties(Path file) {
        if (!Files.isRegularFile(file)) return null;
        var p = new Properties();
        try (var r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
            return p;
        } catch (IOException e) {
            return null;
        }
    }
}

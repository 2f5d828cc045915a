package dev.normenex.core.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the client-side NormeNex mod sends back to the server.
 */
public final class ClientReport {

    public static final String TRIGGER_REQUEST = "REQUEST";
    public static final String TRIGGER_CHANGE = "CHANGE";

    public int protocol;
    public String clientModVersion;
    /**
     * Defaults to REQUEST when the sender leaves it out.
     */
    public String trigger = TRIGGER_REQUEST;
    public long generatedAt;
    /**
     * Nested objects and lists start non-null, so an absent section reads as empty rather than
     * null.
     */
    public Environment environment = new Environment();
    public List<ModEntry> mods = new ArrayList<>();
    public List<FileEntry> modsFolder = new ArrayList<>();
    public ResourcePacks resourcePacks = new ResourcePacks();
    public Shaders shaders = new Shaders();

    public static final class Environment {
        public String minecraftVersion;
        public String loaderVersion;
        public String clientBrand;
        public String launcherBrand;
        public String launcherVersion;
        public String versionType;
        public String launchedVersion;
        public String javaVersion;
        public String javaVendor;
        public String os;
        public String osArch;
        public long maxMemoryMb;
        public boolean developmentEnvironment;
        public List<String> jvmArgs = new ArrayList<>();
        /** Java agents attached via -javaagent. */
        public List<String> javaAgents = new ArrayList<>();
        /** fabric.* system properties the player set (-D). */
        public List<String> fabricProperties = new ArrayList<>();
    }

    public static final class ModEntry {
        public static final String LOCATION_MODS_FOLDER = "MODS_FOLDER";
        public static final String LOCATION_NESTED = "NESTED";
        public static final String LOCATION_EXTERNAL = "EXTERNAL";
        public static final String LOCATION_BUILTIN = "BUILTIN";
        public static final String LOCATION_UNKNOWN = "UNKNOWN";

        /**
         * May be null; diffs and blacklist mapping skip entries without an id.
         */
        public String id;
        public String name;
        public String version;
        public String type;
        public String location;
        /**
         * Jar file name, compared ignoring case against mods/ file findings.
         */
        public String file;
        public String parent;
        /**
         * May be null; pinning and hash-change detection then skip the mod.
         */
        public String sha256;
        public long size;
        public List<String> authors = new ArrayList<>();
        /** Additional mod IDs this mod provides. */
        public List<String> provides = new ArrayList<>();

        /** True unless the mod is nested in another jar or built in. */
        public boolean isTopLevel() {
            // A null or unknown location counts as top level.
            return !LOCATION_NESTED.equals(location) && !LOCATION_BUILTIN.equals(location);
        }
    }

    public static final class FileEntry {
        public String name;
        public boolean directory;
        public long size;
        public String sha256;
        /**
         * For files in the mods folder: whether it was loaded as a mod;
         * null when unknown.
         */
        public Boolean loaded;
    }

    public static final class PackEntry {
        public String id;
        public String title;
        public String description;
        public String source;
        public boolean required;
        public String compatibility;
        /** Inspected contents of the pack; may be null. */
        public PackContents contents;
    }

    /** What a pack ships, namespace by namespace. */
    public static final class PackContents {
        /** Number of files counted. */
        public int totalFiles;
        /** Sum of the included file sizes. */
        public long totalSize;
        /** Asset namespaces found. */
        public List<String> namespaces = new ArrayList<>();
        /** File counts per category. */
        public Map<String, Integer> categories = new LinkedHashMap<>();
        /** Warnings raised while inspecting the pack. */
        public List<String> warnings = new ArrayList<>();
        /** Listed file paths. */
        public List<String> files = new ArrayList<>();
        /** The listing was cut short; files is partial. */
        public boolean truncated;
        /**
         * Set when the contents could not be inspected fully.
         */
        public String error;
    }

    public static final class ResourcePacks {
        public List<PackEntry> enabled = new ArrayList<>();
        public List<PackEntry> available = new ArrayList<>();
        public List<FileEntry> folder = new ArrayList<>();
    }

    public static final class Shaders {
        public static final String LOADER_IRIS = "iris";
        public static final String LOADER_OPTIFINE = "optifine";
        public static final String LOADER_NONE = "none";
        public String loader = LOADER_NONE;
        public String loaderVersion;
        /**
         * Boxed so null can mean unknown; only an explicit FALSE makes the shader read as off.
         */
        public Boolean enabled;
        public String activePack;
        public Boolean packInUse;
        public List<FileEntry> folder = new ArrayList<>();
        /** Inspected contents of the active shader pack. */
        public PackContents activePackContents;
    }
}

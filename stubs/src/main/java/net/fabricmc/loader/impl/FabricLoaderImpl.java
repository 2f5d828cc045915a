// Stand-in for Fabric Loader's implementation: finds the mods (the builtins, every fabric.mod.json
// on the classpath, the jars in mods/ and the jars nested in them) and runs their entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.Person;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FabricLoaderImpl implements FabricLoader {
    /**
     * A fixed game version; Fabric Loader reads the real one from the game it launches.
     */
    public static final String MINECRAFT_VERSION = "1.21.1";
    private static final Logger LOG = LoggerFactory.getLogger("FabricLoader");
    /**
     * This stays null until init runs, so FabricLoader.getInstance() gives null before that,
     * unlike Fabric Loader, whose instance exists before any mod code.
     */
    public static FabricLoaderImpl INSTANCE;

    private final Path gameDir;
    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private FabricLoaderImpl(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    /** Discovers the mods of the game in {@code gameDir}; runs once per JVM, like the real loader. */
    public static FabricLoaderImpl init(Path gameDir) throws IOException {
        FabricLoaderImpl loader = new FabricLoaderImpl(gameDir);
        loader.builtin("minecraft", "Minecraft", MINECRAFT_VERSION);
        loader.builtin("java", "Java " + System.getProperty("java.specification.version"),
                System.getProperty("java.specification.version"));
        loader.builtin("fabricloader", "Fabric Loader", "0.16.9");
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            // file:/x/classes/fabric.mod.json is the folder x/classes, jar:file:/x.jar!/fabric.mod.json the jar
            String root = url.toString().substring(0, url.toString().length() - "fabric.mod.json".length());
            Path path = Path.of(URI.create(root.startsWith("jar:") ? root.substring(4, root.length() - 2) : root));
            try (InputStream in = url.openStream()) {
                loader.add(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject(), new Origin(ModOrigin.Kind.PATH, List.of(path), null), null);
            }
        }
        Path modsDir = loader.gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    try (InputStream in = Files.newInputStream(jar)) {
                        loader.loadJar(in, new Origin(ModOrigin.Kind.PATH, List.of(jar), null), null);
                    }
                }
            }
        }
        LOG.info("Loading {} mods: {}", loader.mods.size(), String.join(", ", loader.mods.keySet()));
        INSTANCE = loader;
        return loader;
    }

    /** Creates every entrypoint of that name, in mod order, and hands it to the invoker. */
    public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker) {
        for (Mod mod : mods.values()) {
            for (JsonElement e : array(mod.json, "entrypoints", key)) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                try {
                    // Only a no-argument constructor is used, and a failure is only logged; Fabric
                    // Loader also accepts Class::member references and stops the launch when an
                    // entrypoint fails.
                    invoker.accept(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    LOG.warn("Cannot load the {} entrypoint {} of {}: {}", key, name, mod.meta.getId(), ex.toString());
                }
            }
        }
    }

    private void builtin(String id, String name, String version) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("version", version);
        add(json, new Origin(ModOrigin.Kind.UNKNOWN, null, null), null).meta.type = "builtin";
    }

    private void loadJar(InputStream in, ModOrigin origin, Mod parent) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("fabric.mod.json") || e.getName().endsWith(".jar")) {
                    files.put(e.getName(), zip.readAllBytes());
                }
            }
        }
        byte[] json = files.get("fabric.mod.json");
        if (json == null) return; // not a Fabric mod
        Mod mod = add(JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject(), origin, parent);
        for (JsonElement nested : array(mod.json, "jars")) {
            byte[] jar = files.get(nested.getAsJsonObject().get("file").getAsString());
            if (jar != null) {
                loadJar(new ByteArrayInputStream(jar), new Origin(ModOrigin.Kind.NESTED, null, mod.meta.getId()), mod);
            }
        }
    }

    private Mod add(JsonObject json, ModOrigin origin, Mod parent) {
        // Depends, breaks and environment are never read, so every mod loads on both sides and
        // unmet dependencies pass; Fabric Loader checks them and skips mods meant for the other
        // side.
        Meta meta = new Meta();
        meta.id = json.get("id").getAsString();
        meta.name = json.has("name") ? json.get("name").getAsString() : meta.id;
        meta.version = json.get("version").getAsString();
        for (JsonElement a : array(json, "authors")) {
            String author = a.isJsonObject() ? a.getAsJsonObject().get("name").getAsString() : a.getAsString();
            meta.authors.add(() -> author);
        }
        // Provided ids are only listed; lookups by id find the mod under its own id alone, while
        // Fabric Loader also finds a mod under the ids it provides.
        for (JsonElement p : array(json, "provides")) meta.provides.add(p.getAsString());
        Mod mod = new Mod(meta, origin, Optional.ofNullable(parent), json);
        // the first mod found under an id wins
        return mods.computeIfAbsent(meta.id, id -> mod);
    }

    private static JsonArray array(JsonObject json, String... path) {
        JsonElement e = json;
        for (String key : path) {
            e = e != null && e.isJsonObject() ? e.getAsJsonObject().get(key) : null;
        }
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        // Nothing is created here; Fabric Loader creates the config folder when it is missing.
        return gameDir.resolve("config");
    }

    private record Mod(Meta meta, ModOrigin origin, Optional<ModContainer> parent, JsonObject json)
            implements ModContainer {
        @Override
        public ModMetadata getMetadata() {
            return meta;
        }

        @Override
        public ModOrigin getOrigin() {
            return origin;
        }

        @Override
        public Optional<ModContainer> getContainingMod() {
            return parent;
        }
    }

    private static final class Meta implements ModMetadata {
        String type = "fabric";
        String id;
        String name;
        String version;
        final List<Person> authors = new ArrayList<>();
        final List<String> provides = new ArrayList<>();

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Collection<String> getProvides() {
            return provides;
        }

        @Override
        public Version getVersion() {
            return () -> version;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Collection<Person> getAuthors() {
            return authors;
        }
    }

    private record Origin(ModOrigin.Kind kind, List<Path> paths, String parentModId) implements ModOrigin {
        @Override
        public ModOrigin.Kind getKind() {
            return kind;
        }

        @Override
        public List<Path> getPaths() {
            if (kind != Kind.PATH) throw new UnsupportedOperationException("not a path origin");
            return paths;
        }

        @Override
        public String getParentModId() {
            if (kind != Kind.NESTED) throw new UnsupportedOperationException("not a nested origin");
            return parentModId;
        }
    }
}

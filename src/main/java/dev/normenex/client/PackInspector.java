package dev.normenex.client;

import dev.normenex.NormeNex;
import dev.normenex.core.model.ClientReport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * Structure and warning scan of a resource or shader pack, for folders and archives
 * alike. Archive results are cached per path, size and modification time; folders are scanned
 * each time, since editing a file inside one leaves the folder's own size and time unchanged.
 */
public final class PackInspector {

    public enum Kind { RESOURCE_PACK, SHADER_PACK }

    static final int MAX_LISTED_FILES = 2000;
    static final int MAX_SCANNED_ENTRIES = 200000;
    /** Terrain textures above this are not decoded; their models are still parsed. */
    static final int MAX_IMAGE_BYTES = 4 * 1024 * 1024;
    /** Share of transparent pixels from which a terrain texture is called see-through. */
    static final double TRANSPARENT_THRESHOLD = 0.25;

    private PackInspector() {}

    /** Read access to a pack, so folder packs and archives scan identically. */
    private interface Source extends AutoCloseable {
        List<String> files() throws IOException;
        long size(String file) throws IOException;
        InputStream open(String file) throws IOException;
        @Override
        void close() throws IOException;
    }

    private static final Map<String, ClientReport.PackContents> CACHE = new ConcurrentHashMap<>();

    /** Vanilla blocks that are always opaque; see-through or empty overrides of them are flagged. */
    static final List<String> OPAQUE_TERRAIN = List.of(
            "stone", "deepslate", "deepslate_top", "cobbled_deepslate", "tuff", "andesite",
            "diorite", "granite", "dirt", "grass_block_side", "gravel", "sand", "sandstone",
            "netherrack", "basalt_side", "blackstone", "end_stone", "calcite", "cobblestone",
            "bedrock", "soul_sand", "soul_soil");

    private static final Pattern EMPTY_ELEMENTS =
            Pattern.compile("\"elements\"\\s*:\\s*\\[\\s*]");

    public static ClientReport.PackContents inspect(Path path, Kind kind) {
        try {
            var attrs = Files.readAttributes(path, BasicFileAttributes.class);
            if (attrs.isDirectory()) return scan(path, kind, true);
            // The cache key has kind, absolute path, size and modification time, so an archive
            // replaced in place gets rescanned. Entries are never evicted, so each changed version
            // of a pack adds one.
            String key = kind + "|" + path.toAbsolutePath() + "|" + attrs.size() + "|"
                    + attrs.lastModifiedTime().toMillis();
            // computeIfAbsent runs the scan while holding the map entry, so concurrent calls for
            // one key scan once. A failed scan is cached too, as a result with error set.
            return CACHE.computeIfAbsent(key, k -> scan(path, kind, false));
        } catch (IOException e) {
            var c = new ClientReport.PackContents();
            c.error = e.getClass().getSimpleName();
            return c;
        }
    }

    private static ClientReport.PackContents scan(Path path, Kind kind, boolean directory) {
        var c = new ClientReport.PackContents();
        // Folders and archives share one Source, so the steps below never depend on where the
        // bytes come from.
        try (var src = directory ? folder(path) : zip(path)) {
            var files = src.files();
            // Sorting makes the counts, the listing and the truncation point the same whatever
            // order the filesystem or archive gives.
            var sorted = new TreeSet<>(files);

            var categories = new TreeMap<String, Integer>();
            var namespaces = new TreeSet<String>();
            for (String f : sorted) {
                c.totalFiles++;
                // Zip entries of unknown size count as 0, so totalSize can be less than the real
                // size.
                c.totalSize += src.size(f);
                String cat = kind == Kind.RESOURCE_PACK
                        ? resourceCategory(f, namespaces) : shaderCategory(f);
                categories.merge(cat, 1, Integer::sum);
            }
            c.categories.putAll(categories);
            c.namespaces.addAll(namespaces);

            // Only the first MAX_LISTED_FILES names are listed.
            for (String f : sorted) {
                // With exactly MAX_LISTED_FILES files, truncated stays false because the loop ends
                // before it is checked again.
                if (c.files.size() >= MAX_LISTED_FILES) {
                    c.truncated = true;
                    break;
                }
                c.files.add(f);
            }

            if (kind == Kind.RESOURCE_PACK) resourceChecks(src, sorted, c.warnings);
        } catch (Exception e) {
            NormeNex.LOG.debug("Could not inspect pack {}", path, e);
            c.error = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
        }
        return c;
    }

    /** assets/&lt;ns&gt;/&lt;type&gt; groups; other files are grouped by top-level folder. */
    static String resourceCategory(String file, TreeSet<String> namespaces) {
        // With "assets/minecraft/textures/block/stone.png" this is five parts, giving
        // "textures/block". "assets/minecraft/lang/en_us.json" gives "lang", and
        // "assets/minecraft/pack.mcmeta" gives "assets/minecraft".
        String[] parts = file.split("/");
        if (parts.length >= 3 && parts[0].equals("assets")) {
            namespaces.add(parts[1]);
            String type = parts[2];
            // Fine-grained view for texture/model work.
            if (parts.length >= 5 && (type.equals("textures") || type.equals("models")
                    || type.equals("shaders") || type.equals("optifine"))) {
                return type + "/" + parts[3];
            }
            return parts.length >= 4 ? type : "assets/" + parts[1];
        }
        // "pack.png" goes to "(root files)"; "data/x/y.json" goes to "data".
        return parts.length == 1 ? "(root files)" : parts[0];
    }

    /** Groups by the first two folders; files directly inside one folder by extension. */
    static String shaderCategory(String file) {
        String[] parts = file.split("/");
        if (parts.length >= 3) return parts[0] + "/" + parts[1];
        if (parts.length == 2) {
            int dot = parts[1].lastIndexOf('.');
            return parts[0] + "/*" + (dot >= 0 ? parts[1].substring(dot) : "");
        }
        return "(root files)";
    }

    private static void resourceChecks(Source src, TreeSet<String> files, List<String> warnings)
            throws IOException {
        var coreShaders = new ArrayList<String>();
        var postShaders = new ArrayList<String>();
        var glowingOres = new ArrayList<String>();
        for (String f : files) {
            if (f.startsWith("assets/minecraft/shaders/core/"))
                coreShaders.add(f.substring(f.lastIndexOf('/') + 1));
            else if (f.startsWith("assets/minecraft/shaders/post/")
                    || f.startsWith("assets/minecraft/shaders/program/"))
                postShaders.add(f.substring(f.lastIndexOf('/') + 1));
            String lower = f.toLowerCase(Locale.ROOT);
            // The check ignores case but only on the name pattern, so any path with "_ore" ending
            // in "_e.png" matches, whatever its folder.
            if (lower.contains("_ore") && lower.endsWith("_e.png"))
                glowingOres.add(f.substring(f.lastIndexOf('/') + 1));
        }
        // At most five names are listed, and a trailing ellipsis marks that more were left out.
        if (!coreShaders.isEmpty()) warnings.add("replaces " + coreShaders.size()
                + " core shader(s), which can hide terrain or light up caves: "
                + String.join(", ", coreShaders.subList(0, Math.min(5, coreShaders.size())))
                + (coreShaders.size() > 5 ? ", …" : ""));
        if (!postShaders.isEmpty()) warnings.add("replaces " + postShaders.size()
                + " post-processing shader file(s)");
        // Unlike the core shader warning, this list gets no ellipsis when cut at five.
        if (!glowingOres.isEmpty()) warnings.add("emissive (glowing) ore textures: "
                + String.join(", ", glowingOres.subList(0, Math.min(5, glowingOres.size()))));

        // Flag always-opaque terrain blocks whose texture is see-through or whose model is empty.
        for (String block : OPAQUE_TERRAIN) {
            String texture = "assets/minecraft/textures/block/" + block + ".png";
            // An oversized texture is skipped only for decoding. The model check below still runs
            // for that block.
            if (files.contains(texture) && src.size(texture) <= MAX_IMAGE_BYTES) {
                double clear = transparentShare(src, texture);
                if (clear >= TRANSPARENT_THRESHOLD) warnings.add("see-through texture: block/" + block
                        + " (" + Math.round(clear * 100) + "% transparent) " + texture);
            }
            String model = "assets/minecraft/models/block/" + block + ".json";
            // Models over 64 KiB are not read, which bounds the memory used per block.
            if (!files.contains(model) || src.size(model) > 64 * 1024L) continue;
            String json;
            try (InputStream in = src.open(model)) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // A model with an empty elements array, or with neither parent nor elements, draws
            // nothing. The match is textual, so these keys inside strings count too.
            if (EMPTY_ELEMENTS.matcher(json).find()
                    || (!json.contains("\"parent\"") && !json.contains("\"elements\"")))
                warnings.add("block model with no geometry: block/" + block + " " + model);
        }
    }

    /**
     * Share of pixels with alpha below 128, counted over the top square of the texture
     * (width by width). Returns 0 for images without alpha or that cannot be read.
     */
    static double transparentShare(Source src, String file) {
        try (InputStream in = src.open(file)) {
            var img = ImageIO.read(in);
            if (img == null || !img.getColorModel().hasAlpha()) return 0;
            int w = img.getWidth();
            // Only the top width-by-width square is sampled. For a 16x64 animated strip that is
            // the first 16x16 frame.
            int h = Math.min(img.getHeight(), w);
            long clear = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) if (img.getRGB(x, y) >>> 24 < 128) clear++;
            }
            // A zero-width image would divide by zero, so it gives 0.
            return w * h == 0 ? 0 : (double) clear / (w * h);
        } catch (IOException | RuntimeException e) {
            return 0; // a texture we cannot decode is not our warning to manufacture
        }
    }

    private static Source zip(Path path) throws IOException {
        var zip = new ZipFile(path.toFile());
        return new Source() {
            @Override public List<String> files() {
                var out = new ArrayList<String>();
                var entries = zip.entries();
                // The cap stops the listing early; with over MAX_SCANNED_ENTRIES entries the
                // counts in the result are partial, and truncated is not set for this.
                while (entries.hasMoreElements() && out.size() < MAX_SCANNED_ENTRIES) {
                    var e = entries.nextElement();
                    if (!e.isDirectory()) out.add(e.getName());
                }
                return out;
            }
            @Override public long size(String file) {
                var e = zip.getEntry(file);
                return e == null ? 0 : Math.max(0, e.getSize()); // size is -1 when unknown
            }
            @Override public InputStream open(String file) throws IOException {
                var e = zip.getEntry(file);
                if (e == null) throw new IOException("missing " + file);
                return zip.getInputStream(e);
            }
            @Override public void close() throws IOException { zip.close(); }
        };
    }

    private static Source folder(Path root) {
        return new Source() {
            @Override public List<String> files() throws IOException {
                try (var walk = Files.walk(root)) {
                    return walk.filter(Files::isRegularFile)
                            .limit(MAX_SCANNED_ENTRIES)
                            .map(p -> root.relativize(p).toString().replace('\\', '/'))
                            .toList();
                }
            }
            @Override public long size(String file) {
                return FileScanner.size(root.resolve(file));
            }
            @Override public InputStream open(String file) throws IOException {
                return Files.newInputStream(root.resolve(file));
            }
            // Files.walk is closed inside files(), so there is nothing left open here.
            @Override public void close() {}
        };
    }
}

/*
 * Checks the pack inspector on folders and zips built on the fly. It covers listed files, size,
 * namespaces, per-folder categories and warnings for replaced shaders, glowing ores, see-through
 * textures and empty block models. It also covers how shader packs are grouped, how read errors
 * and the listing cap are reported, and when cached results are rescanned. The last test covers
 * the file scanner's sorted listing and its hashing of chosen suffixes.
 */
package dev.normenex.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.normenex.client.PackInspector.Kind;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackInspectorTest {
    static final String MC = "assets/minecraft/";
    @TempDir
    Path dir;

    private static void write(Path root, String file, String text) throws IOException {
        Files.createDirectories(root.resolve(file).getParent());
        Files.writeString(root.resolve(file), text);
    }

    /** 16 wide; the last clearRows rows are clear, the rest 75% opaque (counts as solid). */
    private static void png(Path root, String file, int h, int clearRows) throws IOException {
        var img = new BufferedImage(16, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < 16; x++) img.setRGB(x, y, y >= h - clearRows ? 0x00FFFFFF : 0xC0808080);
        }
        Files.createDirectories(root.resolve(file).getParent());
        ImageIO.write(img, "png", root.resolve(file).toFile());
    }

    /** Zips {@code files} (read from folder, or empty when null) after a directory entry. */
    private static Path zip(Path folder, Path target, List<String> files) throws IOException {
        try (var out = new ZipOutputStream(Files.newOutputStream(target))) {
            // The leading directory entry must not be counted, since the zip result is compared
            // with the folder result, which has no such entry.
            out.putNextEntry(new ZipEntry("assets/"));
            for (String f : files) {
                out.putNextEntry(new ZipEntry(f));
                // With a null folder every entry is empty, which is enough for name-only checks
                // such as truncation.
                if (folder != null) out.write(Files.readAllBytes(folder.resolve(f)));
            }
        }
        return target;
    }

    @Test
    void folderAndZipPacksGiveTheSameStructureAndWarnings() throws IOException {
        Path pack = dir.resolve("Pack");
        write(pack, "pack.mcmeta", "{}");
        write(pack, MC + "lang/en_us.json", "{}");
        write(pack, "assets/other/pack.txt", "x");
        png(pack, MC + "textures/block/stone.png", 16, 8); // 50% see-through
        png(pack, MC + "textures/block/tuff.png", 16, 3); // 19%, under the threshold
        png(pack, MC + "textures/block/sand.png", 64, 48); // only the top 16x16 frame counts
        png(pack, MC + "textures/block/diamond_ore_e.png", 16, 0);
        write(pack, MC + "textures/block/iron_ore.png", "");
        write(pack, MC + "textures/misc.png", "");
        // dirt has a parent but an empty elements array and gravel has neither, and both are
        // flagged; sand has only a parent and passes until it is rewritten as {} at the end.
        write(pack, MC + "models/block/dirt.json", "{\"parent\":\"block/cube_all\",\"elements\": [ ]}");
        write(pack, MC + "models/block/gravel.json", "{\"textures\":{}}");
        write(pack, MC + "models/block/sand.json", "{\"parent\":\"block/cube_all\"}");
        // Six core shaders make the warning name five of them and end with an ellipsis.
        for (String s : List.of("a", "b", "c", "d", "e", "f")) write(pack, MC + "shaders/core/" + s + ".fsh", "");
        write(pack, MC + "shaders/post/p.json", "{}");
        write(pack, MC + "shaders/program/q.fsh", "");
        List<String> files;
        try (var walk = Files.walk(pack)) {
            files = walk.filter(Files::isRegularFile).map(p -> pack.relativize(p).toString()).sorted().toList();
        }
        long size = 0;
        for (String f : files) size += Files.size(pack.resolve(f));

        var c = PackInspector.inspect(pack, Kind.RESOURCE_PACK);
        assertNull(c.error);
        assertEquals(List.of(files, files.size(), size, false, List.of("minecraft", "other")),
                List.of(c.files, c.totalFiles, c.totalSize, c.truncated, c.namespaces));
        // textures/block counts 5 files (stone, tuff, sand, diamond_ore_e, iron_ore), while
        // misc.png directly under textures gets its own category; the file outside
        // assets/minecraft keeps its assets/other path.
        assertEquals(Map.of("(root files)", 1, "assets/other", 1, "lang", 1, "models/block", 3, "shaders/core", 6,
                "shaders/post", 1, "shaders/program", 1, "textures/block", 5, "textures", 1), c.categories);
        // tuff stays under the threshold with 3 of 16 rows clear, and sand's 48 clear rows all lie
        // below its first 16, so only stone, with 8 of 16 rows clear, is reported.
        assertEquals(List.of(
                "replaces 6 core shader(s), which can hide terrain or light up caves: a.fsh, b.fsh, c.fsh, d.fsh, e.fsh, …",
                "replaces 2 post-processing shader file(s)",
                "emissive (glowing) ore textures: diamond_ore_e.png",
                "see-through texture: block/stone (50% transparent) " + MC + "textures/block/stone.png",
                "block model with no geometry: block/dirt " + MC + "models/block/dirt.json",
                "block model with no geometry: block/gravel " + MC + "models/block/gravel.json"), c.warnings);

        var z = PackInspector.inspect(zip(pack, dir.resolve("Pack.zip"), files), Kind.RESOURCE_PACK);
        assertEquals(List.of(c.files, c.totalSize, c.categories, c.warnings),
                List.of(z.files, z.totalSize, z.categories, z.warnings));

        write(pack, MC + "models/block/sand.json", "{}");
        assertTrue(PackInspector.inspect(pack, Kind.RESOURCE_PACK).warnings.contains("block model with no geometry: "
                + "block/sand " + MC + "models/block/sand.json"), "a file edited inside a folder is seen");
    }

    @Test
    void shaderPacksErrorsTruncationAndCacheInvalidation() throws IOException {
        Path shader = dir.resolve("Shader");
        for (String f : List.of("shaders/world0/gbuffers.fsh", "shaders/final.fsh", "shaders/lang",
                MC + "shaders/core/x.fsh", "readme.txt")) write(shader, f, "");
        var s = PackInspector.inspect(shader, Kind.SHADER_PACK);
        // Shader packs are grouped differently: a subfolder of shaders keeps its own name, .fsh
        // files directly in shaders share one bucket, other direct files share another, and
        // assets/minecraft is not split further.
        assertEquals(Map.of("shaders/world0", 1, "shaders/*.fsh", 1, "shaders/*", 1, "assets/minecraft", 1,
                "(root files)", 1), s.categories);
        assertEquals(List.of(), s.warnings, "resource checks do not run on shader packs");

        // The error holds only the exception's simple class name.
        assertEquals("NoSuchFileException", PackInspector.inspect(dir.resolve("no.zip"), Kind.RESOURCE_PACK).error);
        Path junk = dir.resolve("junk.zip");
        Files.writeString(junk, "not a zip");
        assertTrue(PackInspector.inspect(junk, Kind.RESOURCE_PACK).error.startsWith("ZipException"));

        var names = new ArrayList<String>();
        // One more name than the cap, zero-padded so that the sorted order is the creation order.
        for (int i = 0; i <= PackInspector.MAX_LISTED_FILES; i++) names.add(String.format("f%05d", i));
        Path big = zip(null, dir.resolve("big.zip"), names);
        var c = PackInspector.inspect(big, Kind.RESOURCE_PACK);
        assertTrue(c.truncated);
        assertEquals(names.subList(0, PackInspector.MAX_LISTED_FILES), c.files);
        assertEquals(names.size(), c.totalFiles);
        var time = Files.getLastModifiedTime(big);
        // The zip is rewritten with exactly the cap and its old mtime restored, so only the
        // changed size can trigger a rescan.
        zip(null, big, names.subList(0, PackInspector.MAX_LISTED_FILES));
        Files.setLastModifiedTime(big, time);
        c = PackInspector.inspect(big, Kind.RESOURCE_PACK);
        assertFalse(c.truncated, "same mtime, new size: rescanned; exactly the cap is not truncated");
        assertEquals(PackInspector.MAX_LISTED_FILES, c.files.size());
    }

    @Test
    void fileScannerListsSortedAndHashesChosenTypes() throws IOException {
        write(dir, "b.JAR", "abc");
        write(dir, "A.jar", "abcd");
        write(dir, "c.txt", "abc");
        Files.createDirectories(dir.resolve("Sub.jar"));
        var out = FileScanner.list(dir, ".zip", ".jar");
        // The order is case-insensitive; a case-sensitive sort would put Sub.jar before b.JAR.
        assertEquals(List.of("A.jar", "b.JAR", "c.txt", "Sub.jar"), out.stream().map(e -> e.name).toList());
        assertEquals(4, out.get(0).size);
        // Index 1 is b.JAR, whose upper-case suffix still counts as .jar, so its three bytes are
        // hashed.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", out.get(1).sha256);
        assertNull(out.get(2).sha256, "not a hashed type");
        assertTrue(out.get(3).directory);
        assertNull(out.get(3).sha256);

        Path b = dir.resolve("b.JAR");
        var time = Files.getLastModifiedTime(b);
        Files.writeString(b, "");
        // Restoring the mtime leaves only the size changed, which must be enough to recompute the
        // digest.
        Files.setLastModifiedTime(b, time);
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", FileScanner.sha256(b),
                "same mtime, new size: hashed again");
    }
}

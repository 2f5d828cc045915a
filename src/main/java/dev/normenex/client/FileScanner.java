/*
 * Lists the direct children of one directory as report entries, sorted by name without regard to
 * case and capped at 2000. Each entry records the name, whether it is a directory and its size,
 * plus a SHA-256 hex digest when the lowercased name ends with one of the given suffixes. Digests
 * are cached in a process-wide concurrent map keyed by absolute path, size and modification time,
 * so a file that changes in size or time is hashed again. Nothing is ever removed from the cache.
 * Errors do not propagate: an unreadable directory yields an empty list, a failed size gives 0 and
 * a failed hash gives null.
 */
package dev.normenex.client;

import dev.normenex.NormeNex;
import dev.normenex.core.model.ClientReport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/** Lists files in a folder along with SHA-256 hashes for files of chosen types. */
public final class FileScanner {
    /** Skip hashing files larger than this. */
    static final long MAX_HASH_BYTES = 256L * 1024 * 1024;
    static final int MAX_FOLDER_ENTRIES = 2000;

    /** Process-wide hash cache keyed by path, size and modification time. */
    private static final Map<String, String> HASHES = new ConcurrentHashMap<>();

    private FileScanner() {
    }

    /** Lists the contents of {@code dir}, hashing files whose names end with any of {@code hashExtensions}. */
    public static List<ClientReport.FileEntry> list(Path dir, String... hashExtensions) {
        List<ClientReport.FileEntry> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> entries = Files.list(dir)) {
            // All names are sorted before the cap, so a folder with 2500 entries keeps the 2000
            // that come first alphabetically, ignoring case.
            List<Path> children = entries
                    .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .limit(MAX_FOLDER_ENTRIES)
                    .toList();
            for (Path p : children) {
                ClientReport.FileEntry e = new ClientReport.FileEntry();
                e.name = p.getFileName().toString();
                e.directory = Files.isDirectory(p);
                if (!e.directory) {
                    e.size = size(p);
                    // The lowercased name is compared, so suffixes must be given in lowercase:
                    // "Mod.JAR" matches ".jar", but nothing would ever match ".JAR".
                    String lower = e.name.toLowerCase(Locale.ROOT);
                    for (String ext : hashExtensions) {
                        if (lower.endsWith(ext)) {
                            e.sha256 = sha256(p);
                            // One matching suffix is enough, so the file is hashed at most once.
                            break;
                        }
                    }
                }
                out.add(e);
            }
        } catch (IOException e) {
            NormeNex.LOG.debug("Could not list {}", dir, e);
        }
        return out;
    }

    public static long size(Path p) {
        try {
            return Files.size(p);
        } catch (IOException e) {
            // A size of 0 also stands for an unreadable file, so it cannot be told apart from an
            // empty one.
            return 0;
        }
    }

    /** SHA-256 of a regular file, or {@code null} for big files, non-files, or any failure. */
    public static String sha256(Path p) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
            // Directories and files over 256 MiB return null before any byte is read; a file of
            // exactly 256 MiB is still hashed.
            if (!attrs.isRegularFile() || attrs.size() > MAX_HASH_BYTES) return null;
            // The key has the form "/abs/path/a.jar|1024|1700000000000", so either a new size or a
            // new modification time misses the cache.
            String key = p.toAbsolutePath() + "|" + attrs.size() + "|" + attrs.lastModifiedTime().toMillis();
            String cached = HASHES.get(key);
            if (cached != null) return cached;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(p)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
            }
            // HexFormat.of() produces lowercase hex, 64 characters for the 32 digest bytes.
            String hex = HexFormat.of().formatHex(digest.digest());
            HASHES.put(key, hex);
            return hex;
        } catch (IOException | NoSuchAlgorithmException | UnsupportedOperationException e) {
            return null;
        }
    }
}

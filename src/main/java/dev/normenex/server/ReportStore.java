package dev.normenex.server;

import com.google.gson.stream.JsonReader;

import dev.normenex.NormeNex;
import dev.normenex.core.ReportCodec;
import dev.normenex.core.model.StoredReport;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The latest report of every player, one pretty-printed JSON file each under
 * {@code normenex/reports/}, plus an in-memory index of who is stored under which name.
 *
 * <p>The index is rebuilt from the files at start, so the files stay the only record.
 */
public final class ReportStore {

    private static final long FLUSH_TIMEOUT_SECONDS = 5;

    private final Path dir;
    private final ExecutorService io;
    /** uuid to last known name; read from the server thread and the IO thread. */
    private final Map<UUID, String> index = new ConcurrentHashMap<>();

    /**
     * @param dataDir the server's {@code normenex/} folder
     * @param io      single-threaded executor the files are written on
     */
    public ReportStore(Path dataDir, ExecutorService io) {
        this.dir = dataDir.resolve("reports");
        this.io = io;
        buildIndex();
    }

    /** The file holding a player's full report (it may not exist yet). */
    public Path reportFile(UUID uuid) {
        return dir.resolve(uuid + ".json");
    }

    /** The stored report of a player, or null when there is none or it cannot be read. */
    public StoredReport load(UUID uuid) {
        Path file = reportFile(uuid);
        if (!Files.exists(file)) {
            NormeNex.debug("No stored report for {}", uuid);
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return ReportCodec.GSON.fromJson(reader, StoredReport.class);
        } catch (IOException | RuntimeException e) {
            NormeNex.LOG.warn("Could not read stored report {}: {}", file.getFileName(), e.toString());
            return null;
        }
    }

    /** Writes the report on the IO thread, replacing the player's previous one. */
    public void saveAsync(StoredReport record) {
        UUID uuid = UUID.fromString(record.uuid);
        String name = record.name;
        // Serialized here: the server thread may change the record (findings, brand) after this call.
        String json = ReportCodec.PRETTY_GSON.toJson(record);
        io.execute(() -> {
            try {
                writeAtomically(reportFile(uuid), json);
                index.put(uuid, name != null ? name : uuid.toString());
            } catch (IOException e) {
                NormeNex.LOG.warn("Could not save the report of {}: {}", name, e.toString());
            }
        });
    }

    /** Waits a few seconds at most for queued saves; called at server stop before the IO executor shuts down. */
    public void flush() {
        try {
            // The executor runs one task at a time, so this no-op finishes after every earlier save.
            io.submit(() -> { }).get(FLUSH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException | RejectedExecutionException e) {
            NormeNex.LOG.warn("Pending report saves may be lost: {}", e.toString());
        }
    }

    /** Every stored player, uuid to last known name (read-only view). */
    public Map<UUID, String> index() {
        return Collections.unmodifiableMap(index);
    }

    /** The names of all stored players, for tab completion. */
    public Collection<String> knownNames() {
        return Collections.unmodifiableCollection(index.values());
    }

    /** The stored player last seen under this name, ignoring case. */
    public Optional<UUID> findByName(String name) {
        return index.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(name))
                .map(Map.Entry::getKey).findFirst();
    }

    /** Writes to a temporary file first, so a concurrent reader never sees half a file. */
    static void writeAtomically(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void buildIndex() {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : files) {
                String base = file.getFileName().toString();
                try {
                    UUID uuid = UUID.fromString(base.substring(0, base.length() - ".json".length()));
                    String name = readName(file);
                    index.put(uuid, name != null ? name : uuid.toString());
                } catch (IOException | RuntimeException e) {
                    NormeNex.LOG.warn("Skipping stored report {}: {}", base, e.toString());
                }
            }
        } catch (IOException e) {
            NormeNex.LOG.warn("Could not list stored reports: {}", e.toString());
        }
        NormeNex.debug("Indexed {} stored report(s)", index.size());
    }

    /** Reads only the top-level "name", which comes before the large report body. */
    private static String readName(Path file) throws IOException {
        try (JsonReader json = new JsonReader(Files.newBufferedReader(file, StandardCharsets.UTF_8))) {
            json.beginObject();
            while (json.hasNext()) {
                if (json.nextName().equals("name")) {
                    return json.nextString();
                }
                json.skipValue();
            }
            return null;
        }
    }
}

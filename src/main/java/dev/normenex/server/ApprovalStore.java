package dev.normenex.server;

import dev.normenex.NormeNex;
import dev.normenex.core.Approvals;
import dev.normenex.core.ReportCodec;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

/** The approval state (whitelist decisions, review queue, pins, bypasses) in {@code normenex/approvals.json}. */
public final class ApprovalStore {

    private final Path file;
    private final ExecutorService io;
    /**
     * Volatile, so threads other than the one running reload see the swapped state.
     */
    private volatile Approvals approvals;

    /**
     * @param dataDir the server's {@code normenex/} folder
     * @param io      single-threaded executor the file is written on
     */
    public ApprovalStore(Path dataDir, ExecutorService io) {
        this.file = dataDir.resolve("approvals.json");
        this.io = io;
        Approvals loaded = read();
        // Null means the file exists but could not be read; empty defaults are used until it is
        // fixed.
        if (loaded == null) {
            NormeNex.LOG.warn("Starting with no approvals; {} will be overwritten at the next change",
                    file.getFileName());
            loaded = new Approvals();
        }
        this.approvals = loaded;
    }

    /** The live state; changes to it are kept by {@link #saveAsync()}. */
    public Approvals get() {
        return approvals;
    }

    /** Re-reads the file; an unreadable file keeps the current state. */
    public void reload() {
        // Keeping the state avoids replacing a hand-edited file that has a typo with an empty one
        // at the next save.
        Approvals loaded = read();
        if (loaded != null) {
            approvals = loaded;
        }
    }

    /** Writes the current state on the IO thread. */
    public void saveAsync() {
        // Serialized here: the server thread keeps changing the state after this call.
        String json = ReportCodec.PRETTY_GSON.toJson(approvals);
        // The executor is single-threaded, so saves land in call order and the last one wins.
        io.execute(() -> {
            try {
                // Writing atomically means a crash mid-write leaves the old file whole.
                ReportStore.writeAtomically(file, json);
            } catch (IOException e) {
                NormeNex.LOG.warn("Could not save {}: {}", file.getFileName(), e.toString());
            }
        });
    }

    /** The repaired file content, a new state when there is no file, or null when it cannot be read. */
    private Approvals read() {
        // A missing file is a normal first start, not an error.
        if (!Files.exists(file)) {
            return new Approvals();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Approvals loaded = ReportCodec.GSON.fromJson(reader, Approvals.class);
            // Gson returns null for an empty file or a literal null, so a fresh state is repaired
            // instead.
            return (loaded != null ? loaded : new Approvals()).repair();
        } catch (IOException | RuntimeException e) {
            NormeNex.LOG.warn("Could not read {}: {}", file.getFileName(), e.toString());
            return null;
        }
    }
}

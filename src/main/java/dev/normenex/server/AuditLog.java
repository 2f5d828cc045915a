package dev.normenex.server;

import dev.normenex.NormeNex;
import dev.normenex.core.ReportCodec;
import dev.normenex.core.model.AuditEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * Who did what: the full history is appended to {@code normenex/audit.log}, one JSON object per
 * line, and the most recent entries are kept in memory for {@code /normenex audit}.
 */
public final class AuditLog {

    /**
     * Caps memory only; the file keeps the full history.
     */
    private static final int MAX_IN_MEMORY = 1000;

    private final Path file;
    private final ExecutorService io;
    /** Newest first; guarded by {@code this}, since entries come from the server thread and futures. */
    private final Deque<AuditEntry> recent = new ArrayDeque<>();
    /**
     * Copy-on-write lets listeners be added while record iterates them without a lock.
     */
    private final List<Consumer<AuditEntry>> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param dataDir the server's {@code normenex/} folder
     * @param io      single-threaded executor the file is appended on
     */
    public AuditLog(Path dataDir, ExecutorService io) {
        this.file = dataDir.resolve("audit.log");
        this.io = io;
        // Runs in the constructor before other threads can reach the log, so no lock is taken.
        readBack();
    }

    /** Records an action now, appends it to the file and hands it to the listeners on this thread. */
    public void record(String actor, String action, String target, String detail) {
        AuditEntry entry = new AuditEntry(System.currentTimeMillis(), actor, action, target, detail);
        // Compact JSON escapes line breaks inside values, so each entry stays on one line.
        String line = ReportCodec.GSON.toJson(entry) + "\n";
        synchronized (this) {
            add(entry);
            // Queued under the lock so the file keeps the same order as the memory.
            io.execute(() -> append(line));
        }
        // Listeners run outside the lock, so a slow listener does not hold up other threads
        // recording.
        for (Consumer<AuditEntry> listener : listeners) {
            listener.accept(entry);
        }
    }

    /** Adds a listener that is called with every new entry, on the recording thread. */
    public void addListener(Consumer<AuditEntry> listener) {
        listeners.add(listener);
    }

    /** The entries in memory, newest first; with a filter only those matching it, ignoring case. */
    public List<AuditEntry> entries(String filterOrNull) {
        List<AuditEntry> all;
        synchronized (this) {
            // Copied under the lock; filtering then runs on the copy without holding it.
            all = new ArrayList<>(recent);
        }
        if (filterOrNull == null) {
            return all;
        }
        String filter = filterOrNull.toLowerCase(Locale.ROOT);
        return all.stream().filter(e -> e.matches(filter)).toList();
    }

    private void add(AuditEntry entry) {
        recent.addFirst(entry);
        // Drops the oldest entry once there are more than 1000.
        if (recent.size() > MAX_IN_MEMORY) {
            recent.removeLast();
        }
    }

    private void append(String line) {
        try {
            // Recreated on each append in case the folder was removed while the server runs.
            Files.createDirectories(file.getParent());
            Files.writeString(file, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            NormeNex.LOG.warn("Could not append to {}: {}", file.getFileName(), e.toString());
        }
    }

    /** Loads the end of the history so {@code /normenex audit} survives restarts. */
    private void readBack() {
        if (!Files.exists(file)) {
            return;
        }
        int skipped = 0;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            // The file runs oldest first; addFirst turns it newest first, and the cap keeps only
            // the last 1000 readable lines.
            while ((line = reader.readLine()) != null) {
                try {
                    AuditEntry entry = ReportCodec.GSON.fromJson(line, AuditEntry.class);
                    // A blank line parses to null and is skipped without being counted.
                    if (entry != null) {
                        add(entry);
                    }
                } catch (RuntimeException e) {
                    skipped++;
                }
            }
        } catch (IOException e) {
            NormeNex.LOG.warn("Could not read {}: {}", file.getFileName(), e.toString());
        }
        if (skipped > 0) {
            NormeNex.LOG.warn("Skipped {} unreadable line(s) in {}", skipped, file.getFileName());
        }
    }
}

/*
 * Converts a ClientReport to gzip-compressed UTF-8 JSON and back, and splits the compressed bytes
 * into wire chunks of at most Protocol.CHUNK_SIZE bytes. A sender calls compress and then split. A
 * receiver creates one Assembler per nonce with the chunk count, feeds each chunk to accept until
 * it returns true, then calls join and passes the result to decompress. decompress caps the
 * inflated size and rejects input that yields no report.
 */
package dev.normenex.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.normenex.core.model.ClientReport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * ClientReport &lt;-&gt; gzip-compressed JSON, plus splitting into wire-size chunks.
 */
public final class ReportCodec {
    /**
     * GSON writes compact JSON for the wire, and PRETTY_GSON writes indented JSON; with HTML
     * escaping disabled, characters such as < and & stay literal in strings.
     */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    public static final Gson PRETTY_GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private ReportCodec() {
    }

    public static byte[] compress(ClientReport report) {
        byte[] json = GSON.toJson(report).getBytes(StandardCharsets.UTF_8);
        // initial capacity sized for the expected compressed output
        ByteArrayOutputStream out = new ByteArrayOutputStream(json.length / 4 + 64);
        try (OutputStream gz = new GZIPOutputStream(out)) {
            gz.write(json);
        } catch (IOException e) {
            throw new IllegalStateException("gzip to memory failed", e); // cannot happen
        }
        return out.toByteArray();
    }

    /**
     * For example, 65,000 bytes become chunks of 30,000, 30,000 and 5,000 bytes. Empty input still
     * yields one empty chunk, so the chunk count is never 0, which Assembler's constructor would
     * reject.
     */
    public static List<byte[]> split(byte[] data) {
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < data.length; i += Protocol.CHUNK_SIZE) {
            chunks.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + Protocol.CHUNK_SIZE)));
        }
        if (chunks.isEmpty()) {
            chunks.add(new byte[0]); // always at least one chunk
        }
        return chunks;
    }

    /**
     * @throws IOException when the data is not valid gzip, exceeds
     *         {@link Protocol#MAX_DECOMPRESSED_BYTES} once decompressed, or holds no report
     */
    public static ClientReport decompress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                // The running total is checked before each write, so out never grows past
                // MAX_DECOMPRESSED_BYTES.
                total += n;
                if (total > Protocol.MAX_DECOMPRESSED_BYTES) {
                    throw new IOException("report exceeds decompressed size limit");
                }
                out.write(buf, 0, n);
            }
        }
        // Gson returns null for empty JSON text or the literal null, which is turned into an
        // IOException below.
        ClientReport report = GSON.fromJson(out.toString(StandardCharsets.UTF_8), ClientReport.class);
        if (report == null) {
            throw new IOException("empty report");
        }
        return report;
    }

    /** Reassembles the chunks of one nonce; indexes are bounds-checked, duplicates ignored. */
    public static final class Assembler {
        private final long nonce;
        private final byte[][] parts;
        private int received;
        private int bytes;

        public Assembler(long nonce, int total) {
            // Capping the count at MAX_CHUNKS bounds a reassembled report at 64 × 30,000 =
            // 1,920,000 compressed bytes.
            if (total <= 0 || total > Protocol.MAX_CHUNKS) {
                throw new IllegalArgumentException("bad chunk count " + total);
            }
            this.nonce = nonce;
            this.parts = new byte[total][];
        }

        public long nonce() {
            return nonce;
        }

        public int total() {
            return parts.length;
        }

        /** @return true once all chunks have arrived */
        public boolean accept(int index, byte[] chunk) {
            if (index < 0 || index >= parts.length) {
                throw new IllegalArgumentException("chunk index out of range");
            }
            if (chunk.length > Protocol.CHUNK_SIZE) {
                throw new IllegalArgumentException("chunk too large");
            }
            // A repeated index keeps the first copy, so received counts distinct chunks and bytes
            // sums exactly the lengths that join copies.
            if (parts[index] == null) {
                parts[index] = chunk;
                received++;
                bytes += chunk.length;
            }
            return received == parts.length;
        }

        /**
         * Call this only after accept has returned true, because every slot of parts must be
         * filled.
         */
        public byte[] join() {
            byte[] all = new byte[bytes];
            int pos = 0;
            for (byte[] p : parts) {
                System.arraycopy(p, 0, all, pos, p.length);
                pos += p.length;
            }
            return all;
        }
    }
}

package dev.normenex.core;

/**
 * Channel names and limits of the NormeNex protocol, shared by client and server.
 *
 * <p>Three custom payload channels under the namespace {@value #NAMESPACE}. Reports are
 * sent gzip-compressed and split into chunks of at most {@link #CHUNK_SIZE} bytes.
 */
public final class Protocol {
    public static final String NAMESPACE = "normenex";

    public static final String HELLO_PATH = "hello";
    public static final String REQUEST_PATH = "request";
    public static final String REPORT_PATH = "report";

    public static final int VERSION = 1;
    /**
     * Chunk size limit; Assembler rejects any single chunk larger than this.
     */
    public static final int CHUNK_SIZE = 30_000;
    /**
     * Most chunks in one report, so at most 64 × 30,000 = 1,920,000 compressed bytes.
     */
    public static final int MAX_CHUNKS = 64;
    /**
     * Ceiling on inflated size, checked while reading so an oversized gzip stream is stopped
     * early.
     */
    public static final int MAX_DECOMPRESSED_BYTES = 16 * 1024 * 1024;
    public static final int FLAG_LIVE_UPDATES = 0x1;
    public static final int FLAG_SESSION_ONLY = 0x2;

    public static final int MAX_LOGIN_REPORT_BYTES = 1_000_000;

    private Protocol() {
    }
}

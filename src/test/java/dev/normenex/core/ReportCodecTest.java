package dev.normenex.core;

import static dev.normenex.core.PolicyTest.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.normenex.core.model.ClientReport;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;

class ReportCodecTest {
    static final int CHUNK = Protocol.CHUNK_SIZE;

    private static byte[] gzip(byte[] raw) throws IOException {
        var out = new ByteArrayOutputStream();
        try (var gz = new GZIPOutputStream(out)) {
            gz.write(raw);
        }
        return out.toByteArray();
    }

    private static List<Integer> sizes(int length) {
        return ReportCodec.split(new byte[length]).stream().map(c -> c.length).toList();
    }

    @Test
    void reportSurvivesCompressSplitAssembleDecompress() throws IOException {
        var r = report(mod("sodium", "abc"));
        r.environment.clientBrand = "fabric ünïcode <&>";
        byte[] noise = new byte[2 * CHUNK + 5];
        new Random(1).nextBytes(noise);
        r.environment.jvmArgs.add(new String(noise, StandardCharsets.ISO_8859_1)); // barely compressible
        byte[] data = ReportCodec.compress(r);

        List<byte[]> chunks = ReportCodec.split(data);
        assertTrue(chunks.size() >= 3);
        var asm = new ReportCodec.Assembler(7, chunks.size());
        for (int i = chunks.size() - 1; i > 0; i--) {
            assertFalse(asm.accept(i, chunks.get(i)));
            assertFalse(asm.accept(i, new byte[1]), "a duplicate neither replaces nor completes");
        }
        assertTrue(asm.accept(0, chunks.get(0)));
        assertArrayEquals(data, asm.join());
        assertEquals(ReportCodec.GSON.toJson(r), ReportCodec.GSON.toJson(ReportCodec.decompress(asm.join())));
        assertEquals(List.of(List.of(0), List.of(CHUNK), List.of(CHUNK, 1), List.of(CHUNK, CHUNK, 5)),
                List.of(sizes(0), sizes(CHUNK), sizes(CHUNK + 1), sizes(2 * CHUNK + 5)));
    }

    @Test
    void assemblerRejectsBadCountsIndexesAndOversizedChunks() {
        for (int bad : new int[]{0, -1, Protocol.MAX_CHUNKS + 1}) {
            assertThrows(IllegalArgumentException.class, () -> new ReportCodec.Assembler(1, bad));
        }
        var asm = new ReportCodec.Assembler(1, Protocol.MAX_CHUNKS);
        assertThrows(IllegalArgumentException.class, () -> asm.accept(-1, new byte[1]));
        assertThrows(IllegalArgumentException.class, () -> asm.accept(Protocol.MAX_CHUNKS, new byte[1]));
        assertThrows(IllegalArgumentException.class, () -> asm.accept(0, new byte[CHUNK + 1]));
        assertFalse(asm.accept(Protocol.MAX_CHUNKS - 1, new byte[CHUNK]));
    }

    @Test
    void decompressRejectsBadGzipEmptyReportsAndOversizedOutput() throws IOException {
        assertThrows(IOException.class, () -> ReportCodec.decompress("not gzip".getBytes()));
        for (String empty : new String[]{"", "  ", "null"}) {
            var e = assertThrows(IOException.class, () -> ReportCodec.decompress(gzip(empty.getBytes())));
            assertEquals("empty report", e.getMessage());
        }
        String atLimit = "{}" + " ".repeat(Protocol.MAX_DECOMPRESSED_BYTES - 2);
        assertEquals("REQUEST", ReportCodec.decompress(gzip(atLimit.getBytes())).trigger);
        var e = assertThrows(IOException.class, () -> ReportCodec.decompress(gzip((atLimit + " ").getBytes())));
        assertEquals("report exceeds decompressed size limit", e.getMessage());
    }

    @Test
    void cleanStripsControlFormattingAndBidiAndTruncatesWithEllipsis() {
        assertNull(Sanitizer.clean(null, 10));
        assertEquals("ab cdx", Sanitizer.clean("a\nb\t \u0000c\u202ed\u202d§ax§!", 10));
        assertEquals("abc", Sanitizer.clean("abc§", 10));
        assertEquals("abcdefghij", Sanitizer.clean("abcdefghij", 10));
        assertEquals("abcdefghij…", Sanitizer.clean("abcdefghijk", 10));
        assertEquals("abcde", Sanitizer.clean("§1§2§3abcde", 10), "removed characters are no cut");
    }

    @Test
    void sanitizeFillsNullSectionsDropsNullEntriesAndCapsLists() {
        var r = ReportCodec.GSON.fromJson("{'trigger':'change','environment':null,'resourcePacks':null,"
                + "'shaders':{'loader':null},'mods':[null,{'id':'a\\nb','authors':null}]}", ClientReport.class);
        Sanitizer.sanitize(r);
        assertEquals(List.of("REQUEST", "none", "ab", 1), List.of(r.trigger, r.shaders.loader, r.mods.get(0).id, r.mods.size()));
        assertEquals(List.of(List.of(), List.of(), List.of()),
                List.of(r.environment.jvmArgs, r.resourcePacks.enabled, r.mods.get(0).authors));

        var big = new ClientReport();
        big.trigger = "CHANGE";
        var args = new ArrayList<String>(Collections.nCopies(Sanitizer.MAX_LIST + 5, "x".repeat(2000)));
        args.add(0, null);
        big.environment.jvmArgs = args;
        var p = pack("x".repeat(300));
        p.description = "d".repeat(2000);
        p.contents = new ClientReport.PackContents();
        var cats = new LinkedHashMap<String, Integer>();
        cats.put("a", 1);
        cats.put("a\n", 2); // cleans to "a": the last count wins
        cats.put(null, 3);
        cats.put("b", null);
        for (int i = 0; i < 300; i++) {
            cats.put("c" + i, i);
        }
        p.contents.categories = cats;
        big.resourcePacks.available.add(p);
        Sanitizer.sanitize(big);
        assertEquals("CHANGE", big.trigger);
        assertEquals(Sanitizer.MAX_LIST, big.environment.jvmArgs.size());
        assertEquals(Sanitizer.MAX_LIST + 6, args.size(), "the caller's list is left alone");
        assertEquals(List.of(Sanitizer.MAX_LONG_STRING + 1, Sanitizer.MAX_STRING + 1, Sanitizer.MAX_LONG_STRING + 1),
                List.of(big.environment.jvmArgs.get(0).length(), p.id.length(), p.description.length()));
        assertEquals(Sanitizer.MAX_STRING, p.contents.categories.size());
        assertEquals(2, p.contents.categories.get("a"));
    }
}

package dev.normenex.core;

import static dev.normenex.core.PolicyTest.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.normenex.core.model.ClientReport;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;

class ReportCodecTest {

    private static byte[] gzip(byte[] raw) throws IOException {
        var out = new ByteArrayOutputStream();
        try (var gz = new GZIPOutputStream(out)) {
            gz.write(raw);
        }
        return out.toByteArray();
    }

    @Test
    void reportSurvivesCompressSplitAssembleDecompress() throws IOException {
        var r = report(mod("sodium", "abc"));
        r.environment.clientBrand = "fabric ünïcode <&>";
        r.shaders.enabled = false;
        byte[] noise = new byte[2 * Protocol.CHUNK_SIZE + 5];
        new Random(1).nextBytes(noise);
        r.environment.jvmArgs.add(new String(noise, StandardCharsets.ISO_8859_1)); // barely compressible
        byte[] data = ReportCodec.compress(r);

        List<byte[]> chunks = ReportCodec.split(data);
        assertTrue(chunks.size() >= 3);
        assertTrue(chunks.subList(0, chunks.size() - 1).stream().allMatch(c -> c.length == Protocol.CHUNK_SIZE));
        var asm = new ReportCodec.Assembler(7, chunks.size());
        for (int i = chunks.size() - 1; i > 0; i--) {
            assertFalse(asm.accept(i, chunks.get(i)));
            assertFalse(asm.accept(i, new byte[1]), "a duplicate neither replaces nor completes");
        }
        assertTrue(asm.accept(0, chunks.get(0)));
        assertArrayEquals(data, asm.join());
        assertEquals(ReportCodec.GSON.toJson(r), ReportCodec.GSON.toJson(ReportCodec.decompress(asm.join())));

        assertEquals(List.of(0), ReportCodec.split(new byte[0]).stream().map(c -> c.length).toList());
        assertEquals(List.of(Protocol.CHUNK_SIZE),
                ReportCodec.split(new byte[Protocol.CHUNK_SIZE]).stream().map(c -> c.length).toList());
        assertEquals(List.of(Protocol.CHUNK_SIZE, 1),
                ReportCodec.split(new byte[Protocol.CHUNK_SIZE + 1]).stream().map(c -> c.length).toList());
    }

    @Test
    void assemblerRejectsBadCountsIndexesAndOversizedChunks() {
        for (int bad : new int[]{0, -1, Protocol.MAX_CHUNKS + 1}) {
            assertThrows(IllegalArgumentException.class, () -> new ReportCodec.Assembler(1, bad));
        }
        var asm = new ReportCodec.Assembler(1, Protocol.MAX_CHUNKS);
        assertThrows(IllegalArgumentException.class, () -> asm.accept(-1, new byte[1]));
        assertThrows(IllegalArgumentException.class, () -> asm.accept(Protocol.MAX_CHUNKS, new byte[1]));
        assertThrows(IllegalArgumentException.class, () -> asm.accept(0, new byte[Protocol.CHUNK_SIZE + 1]));
        assertFalse(asm.accept(Protocol.MAX_CHUNKS - 1, new byte[Protocol.CHUNK_SIZE]));
    }

    @Test
    void decompressRejectsBadGzipEmptyReportsAndOversizedOutput() throws IOException {
        assertThrows(IOException.class, () -> ReportCodec.decompress("not gzip".getBytes()));
        for (String empty : new String[]{"", "  ", "null"}) {
            var e = assertThrows(IOException.class, () -> ReportCodec.decompress(gzip(empty.getBytes())));
            assertEquals("empty report", e.getMessage());
        }
        byte[] atLimit = new byte[Protocol.MAX_DECOMPRESSED_BYTES];
        Arrays.fill(atLimit, (byte) ' ');
        atLimit[0] = '{';
        atLimit[1] = '}';
        assertEquals("REQUEST", ReportCodec.decompress(gzip(atLimit)).trigger);
        byte[] over = Arrays.copyOf(atLimit, atLimit.length + 1);
        over[over.length - 1] = ' ';
        var e = assertThrows(IOException.class, () -> ReportCodec.decompress(gzip(over)));
        assertEquals("report exceeds decompressed size limit", e.getMessage());
    }

    @Test
    void cleanStripsControlFormattingAndBidiAndTruncatesWithEllipsis() {
        assertNull(Sanitizer.clean(null, 10));
        assertEquals("ab cdx", Sanitizer.clean("a\nb\t \u0000c\u202ed\u202d§ax§!", 10));
        assertEquals("abc", Sanitizer.clean("abc§", 10));
        assertEquals("abcdefghij", Sanitizer.clean("abcdefghij", 10));
        assertEquals("abcdefghij…", Sanitizer.clean("abcdefghijk", 10));
        assertEquals("abcde", Sanitizer.clean("§1§2§3abcde", 10), "removed characters do not count as a cut");
    }

    @Test
    void sanitizeFillsNullSectionsDropsNullEntriesAndCapsLists() {
        var r = ReportCodec.GSON.fromJson("{\"trigger\":\"change\",\"environment\":null,\"resourcePacks\":null,"
                + "\"shaders\":{\"loader\":null,\"folder\":null},\"mods\":[null,{\"id\":\"a\\nb\",\"authors\":null}],"
                + "\"modsFolder\":null}", ClientReport.class);
        Sanitizer.sanitize(r);
        assertEquals("REQUEST", r.trigger);
        assertNotNull(r.environment.jvmArgs);
        assertEquals(List.of(), r.resourcePacks.enabled);
        assertEquals("none", r.shaders.loader);
        assertEquals(List.of(), r.shaders.folder);
        assertEquals(List.of(), r.modsFolder);
        assertEquals(1, r.mods.size());
        assertEquals("ab", r.mods.get(0).id);
        assertEquals(List.of(), r.mods.get(0).authors);

        var big = new ClientReport();
        big.trigger = "CHANGE";
        var args = new ArrayList<String>(Collections.nCopies(Sanitizer.MAX_LIST + 5, "x".repeat(2000)));
        args.add(0, null);
        big.environment.jvmArgs = args;
        var p = pack("x".repeat(300));
        p.description = "d".repeat(2000);
        p.contents = new ClientReport.PackContents();
        var cats = new LinkedHashMap<String, Integer>();
        cats.put("a\n", 1);
        cats.put("a", 2);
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
        assertEquals(Sanitizer.MAX_LONG_STRING + 1, big.environment.jvmArgs.get(0).length());
        assertEquals(Sanitizer.MAX_STRING + 1, p.id.length());
        assertEquals(Sanitizer.MAX_LONG_STRING + 1, p.description.length());
        assertEquals(Sanitizer.MAX_STRING, p.contents.categories.size());
        assertEquals(2, p.contents.categories.get("a"));
        assertEquals(Sanitizer.MAX_LIST + 6, args.size(), "the caller's list is left alone");
    }
}

package dev.normenex.core;

import dev.normenex.core.model.ClientReport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cleans a report received from a client, which is untrusted input: strips control
 * characters and formatting codes, truncates identifiers and paths to {@link #MAX_STRING}
 * and longer texts to {@link #MAX_LONG_STRING}, and caps lists at {@link #MAX_LIST}
 * entries.
 */
public final class Sanitizer {
    static final int MAX_STRING = 256;
    /** Descriptions, JVM arguments, agent/property entries — fuller strings than an id. */
    static final int MAX_LONG_STRING = 1024;
    static final int MAX_LIST = 4096;

    private Sanitizer() {
    }

    /** Sanitizes the whole report in place and returns it. */
    public static ClientReport sanitize(ClientReport r) {
        r.clientModVersion = s(r.clientModVersion);
        // Any value other than "CHANGE", including null, becomes "REQUEST".
        r.trigger = "CHANGE".equals(r.trigger) ? "CHANGE" : "REQUEST";

        if (r.environment == null) {
            r.environment = new ClientReport.Environment();
        }
        ClientReport.Environment e = r.environment;
        e.minecraftVersion = s(e.minecraftVersion);
        e.loaderVersion = s(e.loaderVersion);
        e.clientBrand = s(e.clientBrand);
        e.launcherBrand = s(e.launcherBrand);
        e.launcherVersion = s(e.launcherVersion);
        e.versionType = s(e.versionType);
        e.launchedVersion = s(e.launchedVersion);
        e.javaVersion = s(e.javaVersion);
        e.javaVendor = s(e.javaVendor);
        e.os = s(e.os);
        e.osArch = s(e.osArch);
        e.jvmArgs = strings(e.jvmArgs, MAX_LONG_STRING);
        e.javaAgents = strings(e.javaAgents, MAX_LONG_STRING);
        e.fabricProperties = strings(e.fabricProperties, MAX_LONG_STRING);

        // Nulls are dropped first, so the loop never receives a null entry.
        r.mods = cap(r.mods);
        for (ClientReport.ModEntry m : r.mods) {
            m.id = s(m.id);
            m.name = s(m.name);
            m.version = s(m.version);
            m.type = s(m.type);
            m.location = s(m.location);
            m.file = s(m.file);
            m.parent = s(m.parent);
            m.sha256 = s(m.sha256);
            m.authors = strings(m.authors, MAX_STRING);
            m.provides = strings(m.provides, MAX_STRING);
        }

        r.modsFolder = files(r.modsFolder);

        if (r.resourcePacks == null) {
            r.resourcePacks = new ClientReport.ResourcePacks();
        }
        r.resourcePacks.enabled = packs(r.resourcePacks.enabled);
        r.resourcePacks.available = packs(r.resourcePacks.available);
        r.resourcePacks.folder = files(r.resourcePacks.folder);

        if (r.shaders == null) {
            r.shaders = new ClientReport.Shaders();
        }
        // the loader is never null after sanitizing
        r.shaders.loader = r.shaders.loader == null ? "none" : s(r.shaders.loader);
        r.shaders.loaderVersion = s(r.shaders.loaderVersion);
        r.shaders.activePack = s(r.shaders.activePack);
        r.shaders.folder = files(r.shaders.folder);
        r.shaders.activePackContents = contents(r.shaders.activePackContents);

        return r;
    }

    /** Deep-sanitizes pack-contents metadata in place; category entries with null keys or counts are dropped. */
    private static ClientReport.PackContents contents(ClientReport.PackContents c) {
        if (c == null) {
            return null;
        }
        c.namespaces = strings(c.namespaces, MAX_STRING);
        c.warnings = strings(c.warnings, MAX_LONG_STRING);
        c.files = strings(c.files, MAX_LONG_STRING);
        c.error = s(c.error);
        // rebuild instead of mutating in place: the map may be immutable, and its keys
        // need cleaning too
        Map<String, Integer> categories = new LinkedHashMap<>();
        if (c.categories != null) {
            for (Map.Entry<String, Integer> e : c.categories.entrySet()) {
                // Keys are cleaned before insertion, so two keys that clean to the same text merge
                // and the last count wins; at most 256 entries are kept.
                if (e.getKey() != null && e.getValue() != null && categories.size() < MAX_STRING) {
                    categories.put(s(e.getKey()), e.getValue());
                }
            }
        }
        c.categories = categories;
        return c;
    }

    /**
     * Strips control characters (the console prints plain text, so an embedded "\n" or
     * a section sign could fake console lines) and truncates.
     */
    public static String clean(String in, int max) {
        if (in == null) {
            return null;
        }
        // The section sign is dropped together with the character after it, so "§ax" becomes "x".
        StringBuilder sb = new StringBuilder(Math.min(in.length(), max));
        for (int i = 0; i < in.length() && sb.length() < max; i++) {
            char c = in.charAt(i);
            if (c == '§') {
                i++; // also drop the would-be formatting code
                continue;
            }
            if (Character.isISOControl(c) || c == '\u202e' || c == '\u202d') {
                continue; // also drop bidi overrides
            }
            sb.append(c);
        }
        // For example a 300-character id keeps 256 characters and then gains "…", giving 257.
        if (sb.length() >= max && in.length() > max) {
            sb.append('…');
        }
        return sb.toString();
    }

    private static String s(String in) {
        return clean(in, MAX_STRING);
    }

    private static <T> List<T> cap(List<T> list) {
        if (list == null) {
            return new ArrayList<>();
        }
        List<T> out = new ArrayList<>(Math.min(list.size(), MAX_LIST));
        for (T t : list) {
            if (t == null) {
                continue; // JSON "null" elements
            }
            // Checked after the null skip, so the cap counts only real entries and later entries
            // are dropped.
            if (out.size() >= MAX_LIST) {
                break;
            }
            out.add(t);
        }
        return out;
    }

    private static List<String> strings(List<String> list, int max) {
        List<String> out = cap(list);
        // Runs on the new list from cap, so the caller's list is never changed.
        out.replaceAll(v -> clean(v, max));
        return out;
    }

    private static List<ClientReport.FileEntry> files(List<ClientReport.FileEntry> list) {
        List<ClientReport.FileEntry> out = cap(list);
        for (ClientReport.FileEntry f : out) {
            f.name = s(f.name);
            f.sha256 = s(f.sha256);
        }
        return out;
    }

    private static List<ClientReport.PackEntry> packs(List<ClientReport.PackEntry> list) {
        List<ClientReport.PackEntry> out = cap(list);
        for (ClientReport.PackEntry p : out) {
            p.id = s(p.id);
            p.title = s(p.title);
            p.description = clean(p.description, MAX_LONG_STRING);
            p.source = s(p.source);
            p.compatibility = s(p.compatibility);
            p.contents = contents(p.contents);
        }
        return out;
    }
}

// Stand-in for Minecraft's PackRepository on the client: the built-in "vanilla" pack plus every zip
// or folder with a pack.mcmeta in resourcepacks/ (as "file/<name>"), and the selected ones, lowest
// priority first.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.network.chat.Component;

public class PackRepository {
    /** The resource pack format of Minecraft 1.21.1. */
    private static final int PACK_FORMAT = 34;

    private final Path folder;
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private List<Pack> selected = new ArrayList<>();

    public PackRepository(Path folder) {
        this.folder = folder;
    }

    /** Rescans the folder; selected packs that are gone drop out. */
    public void reload() {
        available.clear();
        available.put("vanilla", new Pack("vanilla", Component.literal("Default"),
                Component.literal("The default look and feel of Minecraft"), true, PackCompatibility.COMPATIBLE, PackSource.BUILT_IN));
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                for (Path path : files.sorted().toList()) {
                    JsonObject meta = readMeta(path);
                    if (meta == null) continue; // not a pack
                    String name = path.getFileName().toString();
                    JsonElement description = meta.get("description");
                    // A description that is a text component rather than a string shows here as
                    // raw JSON; Minecraft renders it.
                    available.put("file/" + name, new Pack("file/" + name, Component.literal(name),
                            Component.literal(description == null ? "" : description.isJsonPrimitive()
                                    ? description.getAsString() : description.toString()),
                            false, PackCompatibility.forFormat(meta.get("pack_format").getAsInt(), PACK_FORMAT), PackSource.DEFAULT));
                }
            } catch (IOException e) {
                // an unreadable folder lists no packs
            }
        }
        setSelected(getSelectedIds());
    }

    /** The "pack" section of a pack's pack.mcmeta, or null when there is none. */
    private static JsonObject readMeta(Path pack) {
        try {
            String text;
            if (Files.isDirectory(pack)) {
                Path meta = pack.resolve("pack.mcmeta");
                if (!Files.isRegularFile(meta)) return null;
                text = Files.readString(meta);
            } else {
                try (ZipFile zip = new ZipFile(pack.toFile())) {
                    ZipEntry meta = zip.getEntry("pack.mcmeta");
                    if (meta == null) return null;
                    text = new String(zip.getInputStream(meta).readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("pack");
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Selects the known ids in the given order; required packs stay selected. */
    public void setSelected(Collection<String> ids) {
        List<Pack> packs = new ArrayList<>();
        for (Pack p : available.values()) {
            if (p.isRequired()) packs.add(p);
        }
        for (String id : ids) {
            Pack p = available.get(id);
            if (p != null && !packs.contains(p)) packs.add(p);
        }
        selected = packs;
    }

    public Collection<String> getSelectedIds() {
        return selected.stream().map(Pack::getId).toList();
    }

    public Collection<Pack> getSelectedPacks() {
        return List.copyOf(selected);
    }

    public Collection<Pack> getAvailablePacks() {
        return List.copyOf(available.values());
    }
}

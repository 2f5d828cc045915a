/*
 * Builds a report of every mod the Fabric loader has loaded, plus a listing of the game's mods
 * folder, and marks which folder files back a loaded mod. scan reads each container's id, name,
 * version, type, authors and provided ids, then classifies its origin as builtin, nested, a path
 * inside or outside the mods folder, or unknown. Paths of directly loaded mods are stored as
 * absolute, normalized paths. The folder listing can then match them by resolving each file name
 * against the same normalized folder. When the origin API throws, the fallback is the
 * containing-mod lookup.
 */
package dev.normenex.client;

import dev.normenex.core.model.ClientReport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.Person;

/**
 * Lists loaded mods and the contents of the mods folder, marking which files are loaded.
 */
public final class ModScanner {

    /**
     * The folder entries carry the loaded flag that scan sets from the collected mod paths.
     */
    public record Result(List<ClientReport.ModEntry> mods, List<ClientReport.FileEntry> modsFolder) {
    }

    private ModScanner() {
    }

    public static Result scan() {
        FabricLoader loader = FabricLoader.getInstance();
        // Normalizing here and in fromPaths keeps startsWith and the set lookups comparing the
        // same form, e.g. "game/./mods/a.jar" and "game/mods/a.jar" become equal.
        Path modsDir = loader.getGameDir().resolve("mods").toAbsolutePath().normalize();
        Set<Path> loadedFiles = new HashSet<>();
        List<ClientReport.ModEntry> mods = new ArrayList<>();

        for (ModContainer container : loader.getAllMods()) {
            ModMetadata meta = container.getMetadata();
            ClientReport.ModEntry e = new ClientReport.ModEntry();
            e.id = meta.getId();
            e.name = meta.getName();
            e.version = meta.getVersion().getFriendlyString();
            e.type = meta.getType();
            for (Person p : meta.getAuthors()) e.authors.add(p.getName());
            e.provides.addAll(meta.getProvides());

            // Builtin mods skip the origin lookup and get no file, size or hash.
            if ("builtin".equals(meta.getType())) {
                e.location = "BUILTIN";
            } else {
                describeOrigin(container, e, modsDir, loadedFiles);
            }
            mods.add(e);
        }

        List<ClientReport.FileEntry> folder = FileScanner.list(modsDir, ".jar", ".zip", ".disabled", ".litemod");
        for (ClientReport.FileEntry f : folder) {
            // Directory entries keep their default loaded value even if a mod was loaded from that
            // folder path.
            if (f.directory) continue;
            // A file counts as loaded only if some mod's first origin path is exactly
            // modsDir/name; nested mods never add to the set.
            f.loaded = loadedFiles.contains(modsDir.resolve(f.name).normalize());
        }
        return new Result(mods, folder);
    }

    private static void describeOrigin(ModContainer container, ClientReport.ModEntry e, Path modsDir, Set<Path> loadedFiles) {
        // The try also catches LinkageError, for when a loader method is missing at runtime.
        try {
            ModOrigin origin = container.getOrigin();
            // A nested mod records the id of its direct parent and the file name of its outermost
            // containing jar, and adds nothing to loadedFiles.
            if (origin.getKind() == ModOrigin.Kind.NESTED) {
                e.location = "NESTED";
                e.parent = origin.getParentModId();
                e.file = outermostFile(container);
                return;
            }
            if (origin.getKind() == ModOrigin.Kind.PATH) {
                fromPaths(origin.getPaths(), e, modsDir, loadedFiles);
                return;
            }
        } catch (LinkageError | UnsupportedOperationException ignored) {
            // fall back to getContainingMod below
        }

        // Reached when the origin is neither nested nor a path, or when the origin calls threw; a
        // containing mod still marks the entry as nested, but without a file.
        Optional<ModContainer> parent = containingMod(container);
        if (parent.isPresent()) {
            e.location = "NESTED";
            e.parent = parent.get().getMetadata().getId();
        } else {
            e.location = "UNKNOWN";
        }
    }

    private static void fromPaths(List<Path> paths, ClientReport.ModEntry e, Path modsDir, Set<Path> loadedFiles) {
        Path path = null;
        // Only the first path is taken, so a mod loaded from several paths records just one of
        // them.
        for (Path p : paths) {
            path = p.toAbsolutePath().normalize();
            break;
        }
        if (path == null) {
            e.location = "UNKNOWN";
            return;
        }
        loadedFiles.add(path);
        e.file = path.getFileName().toString();
        // startsWith compares whole path components, so "mods2/x.jar" does not count as inside
        // "mods".
        e.location = path.startsWith(modsDir) ? "MODS_FOLDER" : "EXTERNAL";
        // Only regular files are sized and hashed; a directory path has no single file.
        if (Files.isRegularFile(path)) {
            e.size = FileScanner.size(path);
            e.sha256 = FileScanner.sha256(path);
        }
    }

    private static String outermostFile(ModContainer container) {
        ModContainer current = container;
        // The climb is capped at 16 steps, so the loop ends even if containing mods repeat; it
        // stops earlier at the first mod without a parent.
        for (int depth = 0; depth < 16; depth++) {
            Optional<ModContainer> parent = containingMod(current);
            if (parent.isEmpty()) break;
            current = parent.get();
        }
        try {
            ModOrigin origin = current.getOrigin();
            // Only a path origin yields a name; a mod nested two levels deep gets the first path
            // file name of the top jar, e.g. "pack.jar".
            if (origin.getKind() != ModOrigin.Kind.PATH || origin.getPaths().isEmpty()) return null;
            return origin.getPaths().get(0).getFileName().toString();
        } catch (LinkageError | UnsupportedOperationException e) {
            return null;
        }
    }

    private static Optional<ModContainer> containingMod(ModContainer container) {
        try {
            return container.getContainingMod();
        } catch (LinkageError e) {
            return Optional.empty();
        }
    }
}

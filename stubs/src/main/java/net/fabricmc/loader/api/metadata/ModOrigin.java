// Stand-in for Fabric Loader's ModOrigin: where a mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    /** For PATH origins; other kinds throw UnsupportedOperationException. */
    List<Path> getPaths();

    /** For NESTED origins; other kinds throw UnsupportedOperationException. */
    String getParentModId();

    enum Kind { PATH, NESTED, UNKNOWN }
}

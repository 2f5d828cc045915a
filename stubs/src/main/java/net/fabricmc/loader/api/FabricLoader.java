// Stand-in for Fabric Loader's FabricLoader: the loaded mods and the game's folders.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {

    static FabricLoader getInstance() {
        // Gives null before FabricLoaderImpl.init has run, while Fabric Loader throws when
        // accessed that early.
        return FabricLoaderImpl.INSTANCE;
    }

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    boolean isModLoaded(String id);

    boolean isDevelopmentEnvironment();

    Path getGameDir();

    Path getConfigDir();
}

// Stand-in for Minecraft's dedicated server launcher: the game dir is the working dir; the port
// comes from --port (default 25565). Loads the mods through the Fabric Loader stand-in, runs their
// "main" entrypoints, then runs the server until "stop".
package net.minecraft.server;

import java.nio.file.Path;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        // Unlike Minecraft, this stub reads no server.properties; only --port changes the port.
        int port = 25565;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        FabricLoaderImpl.init(Path.of("")).invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        new MinecraftServer(port).runServer();
        System.exit(0);
    }
}

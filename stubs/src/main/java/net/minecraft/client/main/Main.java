// Stand-in for Minecraft's client launcher: takes the launcher's arguments (--username, --gameDir,
// --version, --versionType, --quickPlayMultiplayer host:port), loads the mods from the game dir
// through the Fabric Loader stand-in, runs their "main" and "client" entrypoints and joins the
// server. --vanilla plays a client without Fabric (no mods, brand "vanilla"); to play a modified
// client, --announceBrand and --announceChannels (comma-separated ids) change what it announces.
// Console: "/<command>" runs a command on the server (a trailing Tab asks for completions),
// "packs <id>,<id>" selects resource packs (the Resource Packs screen's work), "disconnect" leaves.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.ClientBrandRetriever;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            // Each option here takes the next argument as its value unless that argument starts
            // with "--", in which case the option gets "true". Minecraft's launcher parser knows
            // which options take values, so here a value beginning with "--" cannot be given.
            boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
            options.put(args[i], hasValue ? args[++i] : "true");
        }
        boolean vanilla = options.containsKey("--vanilla");
        Path gameDir = Path.of(options.getOrDefault("--gameDir", "."));
        // A host given without ":port" is not accepted here, while Minecraft falls back to port
        // 25565. Without --quickPlayMultiplayer this stub joins localhost:25565, whereas Minecraft
        // opens its title screen.
        String[] server = options.getOrDefault("--quickPlayMultiplayer", "localhost:25565").split(":");
        Set<ResourceLocation> extraChannels = new LinkedHashSet<>();
        for (String id : options.getOrDefault("--announceChannels", "").split(",")) {
            if (!id.isBlank()) extraChannels.add(ResourceLocation.parse(id.trim()));
        }

        Minecraft minecraft = new Minecraft(gameDir, options.getOrDefault("--version", FabricLoaderImpl.MINECRAFT_VERSION),
                options.getOrDefault("--versionType", "release"));
        if (!vanilla) {
            FabricLoaderImpl loader = FabricLoaderImpl.init(gameDir);
            loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
            loader.invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        }

        Connection connection = new Connection(new Socket(server[0], Integer.parseInt(server[1])));
        connection.setHandler(new ClientHandshakePacketListenerImpl(minecraft, connection,
                options.getOrDefault("--announceBrand", vanilla ? "vanilla" : ClientBrandRetriever.getClientModName()),
                extraChannels));
        connection.start("Netty Client IO", minecraft);
        String name = options.getOrDefault("--username", "Player");
        connection.send(Connection.HELLO, buf -> buf.writeUtf(name));

        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String input = line;
                    minecraft.execute(() -> handleConsoleInput(minecraft, input));
                }
            } catch (java.io.IOException ignored) {
                // console closed
            }
        }, "Client console");
        console.setDaemon(true);
        console.start();
        minecraft.run();
        System.exit(0);
    }

    private static void handleConsoleInput(Minecraft minecraft, String line) {
        ClientPacketListener connection = minecraft.getConnection();
        if (line.startsWith("packs ")) {
            minecraft.getResourcePackRepository().reload();
            minecraft.getResourcePackRepository().setSelected(List.of(line.substring(6).trim().split("\\s*,\\s*")));
            System.out.println("Resource packs: " + minecraft.getResourcePackRepository().getSelectedIds());
        } else if (connection == null) {
            System.out.println("Not connected yet");
        } else if (line.startsWith("/") && line.endsWith("\t")) {
            connection.sendCommandSuggestionsRequest(line.substring(1, line.length() - 1));
        } else if (line.startsWith("/")) {
            connection.sendCommand(line.substring(1));
        } else if (line.trim().equals("disconnect")) {
            connection.getConnection().close();
        }
    }
}

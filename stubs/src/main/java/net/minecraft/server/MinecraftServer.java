// Stand-in for Minecraft's MinecraftServer (a dedicated server without a world): accepts players on
// loopback, runs queued tasks and fires the tick event 20 times a second on the server thread, runs
// console input as commands, and fires Fabric's lifecycle events.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements Executor, CommandSource {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");

    private final int port;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<ServerLoginPacketListenerImpl> logins = new CopyOnWriteArrayList<>();
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final PlayerList playerList;
    private volatile Thread serverThread;
    private volatile boolean running = true;

    public MinecraftServer(int port) throws IOException {
        this.port = port;
        this.playerList = new PlayerList(this);
    }

    /** Starts the server and runs it on this thread until {@code stop}. */
    public void runServer() throws IOException {
        serverThread = Thread.currentThread();
        // Command registration gets an empty anonymous build context here, unlike Minecraft, which
        // passes one backed by the game's registries.
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext() { },
                Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        // Listens on loopback only, with a backlog of 50, unlike Minecraft, which binds the
        // server-ip setting, or every interface when that is empty.
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon("Server connection", () -> {
            while (running) {
                Socket client = socket.accept();
                Connection connection = new Connection(client);
                ServerLoginPacketListenerImpl login = new ServerLoginPacketListenerImpl(this, connection);
                connection.setHandler(login);
                logins.add(login);
                connection.start("Netty Server IO", this);
            }
        });
        daemon("Server console handler", () -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String command = line;
                execute(() -> handleConsoleInput(command));
            }
        });
        LOG.info("Done! Listening on {}:{}. For help, type \"normenex help\"", socket.getInetAddress().getHostAddress(), port);
        long next = System.nanoTime();
        while (running) {
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            logins.removeIf(ServerLoginPacketListenerImpl::tick);
            // Only the end-of-tick event fires; Fabric API on Minecraft also fires
            // START_SERVER_TICK before each tick.
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) java.util.concurrent.locks.LockSupport.parkNanos(wait);
        }
        LOG.info("Stopping server");
        socket.close();
        for (ServerPlayer player : playerList.getPlayers()) {
            player.connection.disconnect(Component.literal("Server closed"));
            player.connection.onDisconnect();
        }
        // Fabric API on Minecraft also fires SERVER_STARTED once startup ends and SERVER_STOPPING
        // before players are kicked; this stub fires neither.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** A console line: {@code stop}, {@code op <player> [level]}, or a command; a trailing Tab asks for completions. */
    private void handleConsoleInput(String line) {
        CommandSourceStack console = createCommandSourceStack();
        if (line.endsWith("\t")) {
            LOG.info("Completions: {}", String.join(" ", commands.complete(console, line.substring(0, line.length() - 1))));
            return;
        }
        String[] words = line.trim().split(" ");
        // stop and op are handled here before dispatch, whereas in Minecraft both are ordinary
        // commands.
        if (words[0].equals("stop")) {
            running = false;
        } else if (words[0].equals("op") && words.length >= 2) {
            GameProfile profile = new GameProfile(UUIDUtil.createOfflinePlayerUUID(words[1]), words[1]);
            try {
                int level = words.length > 2 ? Integer.parseInt(words[2]) : 4;
                playerList.op(profile, level);
                LOG.info("Made {} a server operator (level {})", words[1], level);
            } catch (IOException | NumberFormatException e) {
                LOG.warn("op failed: {}", e.toString());
            }
        } else if (!line.isBlank()) {
            commands.performPrefixedCommand(console, line.trim());
        }
    }

    private static void daemon(String name, IoTask task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // closed at shutdown
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private interface IoTask {
        void run() throws IOException;
    }

    /** Runs the task on the server thread: now when called there, else at the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, "Server", 4, this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOG.info(message.getString());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public String[] getPlayerNames() {
        return playerList.getPlayers().stream().map(ServerPlayer::getScoreboardName).toArray(String[]::new);
    }

    public Commands getCommands() {
        return commands;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    /** Offline mode: no sign-in service. */
    public boolean usesAuthentication() {
        // Always false, unlike Minecraft, where this returns the online-mode setting, true by
        // default on a dedicated server.
        return false;
    }
}

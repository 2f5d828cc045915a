// Stand-in for Minecraft's client (no rendering): a client thread that runs queued tasks and fires
// the tick event 20 times a second, the resource pack repository (selection from options.txt), the
// launch's version and version type, and the connection to a server.
package net.minecraft.client;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.packs.repository.PackRepository;

public class Minecraft implements Executor {
    private static Minecraft instance;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final String launchedVersion;
    private final String versionType;
    private final PackRepository resourcePackRepository;
    private volatile ClientPacketListener connection;
    private volatile Thread gameThread;
    private volatile boolean running = true;

    public Minecraft(Path gameDir, String launchedVersion, String versionType) throws IOException {
        this.launchedVersion = launchedVersion;
        this.versionType = versionType;
        this.resourcePackRepository = new PackRepository(gameDir.resolve("resourcepacks"));
        List<String> selected = new ArrayList<>();
        Path options = gameDir.resolve("options.txt");
        if (Files.exists(options)) {
            for (String line : Files.readAllLines(options)) {
                if (line.startsWith("resourcePacks:")) {
                    JsonParser.parseString(line.substring("resourcePacks:".length()))
                            .getAsJsonArray().forEach(e -> selected.add(e.getAsString()));
                }
            }
        }
        resourcePackRepository.reload();
        resourcePackRepository.setSelected(selected);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs the client thread until the game stops. */
    public void run() {
        gameThread = Thread.currentThread();
        long next = System.nanoTime();
        while (running) {
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
            // Ticks follow a fixed 50 ms schedule with no frames between them; after a stall the
            // missed ticks run back to back with no limit, whereas Minecraft runs at most ten
            // ticks per frame.
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
        }
    }

    public void stop() {
        running = false;
    }

    /** Runs the task on the client thread: now when called there, else at the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, this);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public String getLaunchedVersion() {
        return launchedVersion;
    }

    public String getVersionType() {
        return versionType;
    }
}

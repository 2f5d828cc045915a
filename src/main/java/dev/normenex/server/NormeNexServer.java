/*
 * Enforces a client-report policy on a Fabric Minecraft server. A singleton created by start holds
 * the config, the compiled policy, the report and approval stores, the audit log and the Discord
 * notifier, and hands its disk tasks to one single-thread IO executor. Reports arrive either as
 * the answer to a login query, with the login held by a gate until evaluation ends, or as numbered
 * chunks during play. They are decompressed and sanitized on the IO thread, then evaluated on the
 * server thread through buildRecord, blocking and commit. Per-player Sessions, keyed by UUID, hold
 * exchange state guarded by synchronizing on the session object, and tick drives response timeouts
 * and delayed cross-checks.
 */
package dev.normenex.server;

import static net.minecraft.ChatFormatting.GOLD;
import static net.minecraft.ChatFormatting.GRAY;
import static net.minecraft.ChatFormatting.GREEN;
import static net.minecraft.ChatFormatting.RED;
import static net.minecraft.ChatFormatting.WHITE;
import static net.minecraft.ChatFormatting.YELLOW;

import com.mojang.authlib.GameProfile;

import dev.normenex.NormeNex;
import dev.normenex.core.Approvals;
import dev.normenex.core.ConfigEditor;
import dev.normenex.core.ConfigSettings;
import dev.normenex.core.CrossCheck;
import dev.normenex.core.DiscordMessage;
import dev.normenex.core.Policy;
import dev.normenex.core.Protocol;
import dev.normenex.core.ReportCodec;
import dev.normenex.core.Sanitizer;
import dev.normenex.core.ServerConfig;
import dev.normenex.core.model.ClientReport;
import dev.normenex.core.model.Finding;
import dev.normenex.core.model.ReportDiff;
import dev.normenex.core.model.StoredReport;
import dev.normenex.mixin.ServerLoginPacketListenerImplAccessor;
import dev.normenex.net.Packets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

/**
 * Runtime state of the NormeNex server mod: configuration, stores, and enforcement.
 *
 * <p>Two check points exist:
 * <ul>
 *   <li><b>Login phase</b> (whenever {@code loginPhaseCheck} is on): the report is exchanged before
 *       the player enters the world. Blocked players never join.</li>
 *   <li><b>In-game</b>: after joining, the client is asked again. With live updates on, the client may
 *       send fresh reports mid-session (resource/shader pack changes).</li>
 * </ul>
 *
 * <p>Reports are decompressed off the server thread.
 */
public final class NormeNexServer {

    /**
     * A login-phase result is handed to onJoin only if the join comes within 60 seconds of the
     * evaluation. tick also purges older entries, so a login that never reaches the world does not
     * leave one behind.
     */
    private static final long LOGIN_RESULT_TTL_MS = 60000L;

    /**
     * Set by start and cleared by stop. It is volatile so that callers on networking threads see
     * either the fully built instance or null.
     */
    private static volatile NormeNexServer instance;

    public enum Status {
        /** Waiting for the client's first report this session. */
        WAITING,
        /**
         * At least one report was evaluated this session, either carried over from the login phase
         * or decoded in game.
         */
        REPORTED,
        /** The client did not answer within the configured time. */
        NO_RESPONSE
    }

    /**
     * Created in onJoin and removed in onDisconnect. crossCheckAt and crossCheckSignature are
     * written by onJoin, tick, onPlayReport and runCrossCheck.
     */
    public static final class Session {
        public final UUID uuid;
        public final String name;
        public final long joinedAt = System.currentTimeMillis();
        /**
         * Set to REPORTED when a report is evaluated and to NO_RESPONSE on timeout. It is volatile
         * so readers on other threads see the latest value.
         */
        volatile Status status = Status.WAITING;

        /** Report-exchange state, accessed while synchronized on the session; chunks arrive on the network thread. */
        long nonce;
        /**
         * Epoch milliseconds at which the outstanding request times out. 0 means nothing is
         * outstanding, and a report completed while it is 0 counts as an unsolicited live update.
         */
        long deadline;
        /**
         * True once tick has granted the single extra timeout window. Each new request resets it.
         */
        boolean extended;
        /**
         * Time of the last accepted report. It throttles unsolicited updates to one per
         * minSecondsBetweenUpdates.
         */
        long lastReportAt;
        /**
         * True from the moment a complete report is handed to the IO thread until the server
         * thread picks up the result. Chunks arriving meanwhile are ignored.
         */
        boolean decoding;
        /**
         * Collects the chunks for the current nonce. It is null whenever no report is being
         * received.
         */
        ReportCodec.Assembler assembler;

        /**
         * Record currently shown and enforced for this session. It stays null until the first
         * report is evaluated.
         */
        volatile StoredReport latest;
        /**
         * Last stored report from an earlier session. onJoin loads it on the IO thread, and it
         * serves only as the diff baseline for the first in-game report.
         */
        volatile StoredReport previous;
        /**
         * Epoch milliseconds at which tick runs the next cross-check. 0 means none is scheduled.
         */
        long crossCheckAt;
        /**
         * Result of the last cross-check as subject:reason pairs joined with '|'. Because it
         * starts empty, a first check that finds nothing matches it and returns before saving or
         * announcing anything.
         */
        String crossCheckSignature = "";

        Session(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        public Status status() {
            return status;
        }

        public StoredReport latest() {
            return latest;
        }
    }

    private final MinecraftServer server;
    private final Path configFile;
    /**
     * Daemon thread, so it never keeps the JVM alive. Tasks submitted here, including decoding and
     * the previous-report load in this class, run one at a time in submission order.
     */
    private final ExecutorService io;
    private final ReportStore store;
    private final ApprovalStore approvals;
    private final AuditLog audit;
    private final DiscordNotifier discord;

    /**
     * Concurrent because onChunk reads it on the networking thread while the server thread adds
     * and removes entries.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Client brand per player UUID. It can be filled before a session exists and is removed on
     * disconnect.
     */
    private final Map<UUID, String> brands = new ConcurrentHashMap<>();
    /**
     * Pending login-phase exchanges. Keys are weak, so a handler abandoned mid-login drops out
     * once it is collected. The synchronized wrapper is needed because WeakHashMap itself is not
     * thread-safe.
     */
    private final Map<ServerLoginPacketListenerImpl, LoginState> logins = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Login-phase outcomes waiting for the matching onJoin, keyed by player UUID.
     */
    private final Map<UUID, LoginResult> loginResults = new ConcurrentHashMap<>();

    /**
     * Source of the per-request nonces that tie each answer to its request.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * config and policy are replaced together by reload. They are volatile so that threads other
     * than the server thread see the new objects.
     */
    private volatile ServerConfig config;
    private volatile Policy policy;

    /**
     * Only tick touches this, on the server thread.
     */
    private int tickCounter;

    private NormeNexServer(MinecraftServer server) {
        this.server = server;
        Path dataDir = FabricLoader.getInstance().getGameDir().resolve("normenex");
        this.configFile = FabricLoader.getInstance().getConfigDir().resolve("normenex-server.json5");
        this.io = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "NormeNex-IO");
            t.setDaemon(true);
            return t;
        });
        this.store = new ReportStore(dataDir, io);
        this.approvals = new ApprovalStore(dataDir, io);
        this.audit = new AuditLog(dataDir, io);
        // The notifier receives a supplier rather than a value, so it reads whichever config
        // reload most recently installed.
        this.discord = new DiscordNotifier(() -> config);
        // config is still null here, so an unreadable file falls back to default settings instead
        // of aborting start-up. Problems are only logged.
        reload().forEach(p -> NormeNex.LOG.warn("Config: {}", p));
        // Staff actions reach Discord through the audit log; the mod's own entries are not posted.
        this.audit.addListener(e -> {
            // This class passes "NormeNex" as the actor for its own denials and kicks. Those
            // already reach Discord through alert, so skipping them here avoids a second post.
            if (!"NormeNex".equals(e.actor)) {
                discord.post(DiscordNotifier.Event.STAFF_ACTIONS,
                        DiscordMessage.of(e.actor + " → " + e.action + " " + e.target, DiscordMessage.COLOR_BLUE)
                                .description(e.detail));
            }
        });
    }

    /**
     * The constructor finishes, config load included, before the instance is published to the
     * volatile field, so get never returns a half-built object.
     */
    public static void start(MinecraftServer server) {
        NormeNexServer ib = new NormeNexServer(server);
        instance = ib;
        NormeNex.LOG.info("NormeNex {} ready (login check {}, blacklist {}/{}, whitelist {}/{}, requireClientMod {})",
                NormeNex.version(), ib.config.loginPhaseCheck ? "on" : "off",
                ib.config.blacklist.enabled ? "on" : "off", ib.config.blacklist.action,
                ib.config.whitelist.enabled ? "on" : "off", ib.config.whitelist.action,
                ib.config.requireClientMod);
    }

    public static void stop() {
        NormeNexServer ib = instance;
        instance = null;
        if (ib != null) {
            // Stop notifications and flush pending saves before the executor shuts down.
            ib.discord.stop();
            ib.store.flush();
            // shutdown lets already queued saves finish but accepts no new tasks.
            ib.io.shutdown();
        }
    }

    public static NormeNexServer get() {
        return instance;
    }

    /** Reloads the configuration and approvals. Returns any problems with the config file. */
    public List<String> reload() {
        List<String> problems = new ArrayList<>();
        ServerConfig loaded;
        try {
            loaded = ServerConfig.loadOrCreate(configFile);
        } catch (IOException e) {
            problems.add("Could not load " + configFile.getFileName() + ": " + e.getMessage()
                    + " (keeping previous settings)");
            // If loading fails after settings already exist, config, policy and approvals all stay
            // unchanged. Only the very first load falls back to defaults.
            if (config != null) {
                return problems;
            }
            loaded = new ServerConfig();
        }
        // Approvals are re-read from disk only on later reloads. At construction the store's
        // initial state is used.
        if (config != null) {
            approvals.reload();
        }
        // The policy is installed even when it reports compile errors. Those errors are returned
        // alongside any load problems.
        Policy compiled = new Policy(loaded, approvals.get());
        problems.addAll(compiled.errors());
        this.config = loaded;
        this.policy = compiled;
        return problems;
    }

    /**
     * Sets a single config value in the file, then loads the result. The edited text is parsed before
     * anything is written. Returns recompile problems, like {@link #reload()}.
     */
    public List<String> setConfigValue(ConfigSettings.Setting setting, String jsonValue) throws IOException {
        // When the file does not exist yet, the built-in template is edited instead, and the
        // resulting text is then written as the new file.
        String text = Files.exists(configFile)
                ? Files.readString(configFile, StandardCharsets.UTF_8)
                : ServerConfig.TEMPLATE;
        String updated = ConfigEditor.set(text, setting.path(), jsonValue);
        // Refuse to write text that no longer parses.
        ServerConfig.parse(updated);
        Files.writeString(configFile, updated, StandardCharsets.UTF_8);
        // The file is re-read through reload rather than the parsed object being used. A command
        // edit therefore reports the same problems a manual edit would.
        return reload();
    }

    // --- accessors ----------------------------------------------------------------------------

    public ServerConfig config() {
        return config;
    }

    public ReportStore store() {
        return store;
    }

    public Approvals approvals() {
        // Reads from the store on every call, because reload can replace the Approvals object.
        return approvals.get();
    }

    public MinecraftServer server() {
        return server;
    }

    public ExecutorService io() {
        return io;
    }

    public AuditLog audit() {
        return audit;
    }

    public DiscordNotifier discord() {
        return discord;
    }

    public Session session(UUID uuid) {
        return sessions.get(uuid);
    }

    public Collection<Session> sessions() {
        return sessions.values();
    }

    public String brand(UUID uuid) {
        return brands.get(uuid);
    }

    // --- login phase --------------------------------------------------------------------------

    /** Returns the query payload for a starting login, or null if the login-phase check is off. */
    public FriendlyByteBuf onLoginStart(ServerLoginPacketListenerImpl handler,
                                        ServerLoginNetworking.LoginSynchronizer synchronizer) {
        // Returning null means no query is sent and no gate is registered, so the login proceeds
        // without waiting.
        if (!config.loginPhaseCheck) {
            return null;
        }
        long nonce = random.nextLong();
        CompletableFuture<Void> gate = new CompletableFuture<>();
        logins.put(handler, new LoginState(nonce, gate));
        // The login is held until this future completes. onLoginResponse always completes it,
        // whether evaluation succeeds, fails or throws.
        synchronizer.waitFor(gate);
        NormeNex.debug("Sending login query to {}", handler.getUserName());
        FriendlyByteBuf buf = Packets.newBuffer();
        // Login queries carry no flags and a zero update interval, unlike the in-game requests
        // built in sendRequest.
        new Packets.Request(Protocol.VERSION, nonce, 0, 0).write(buf);
        return buf;
    }

    public void onLoginResponse(ServerLoginPacketListenerImpl handler, boolean understood,
                                FriendlyByteBuf buf) {
        // Removing the entry means a handler is answered at most once. A second response, or one
        // for an unknown handler, is ignored.
        LoginState state = logins.remove(handler);
        if (state == null) {
            return;
        }
        NormeNex.debug("Login answer from {} (understood={}, {} bytes)",
                handler.getUserName(), understood, buf.readableBytes());
        CompletableFuture<Void> work;
        try {
            // A synchronous failure is turned into a completed future so that the gate is still
            // released below.
            work = evaluateLogin(handler, understood, buf, state.nonce);
        } catch (RuntimeException e) {
            NormeNex.LOG.error("NormeNex login check failed for {}", handler.getUserName(), e);
            work = CompletableFuture.completedFuture(null);
        }
        // The gate opens only after evaluation, including any disconnect issued on the server
        // thread, so a player is never released before a denial decision is made.
        work.whenComplete((v, t) -> {
            if (t != null) {
                NormeNex.LOG.error("NormeNex login check failed for {}", handler.getUserName(), t);
            }
            NormeNex.debug("Releasing login hold for {}", handler.getUserName());
            state.gate.complete(null);
        });
    }

    private record LoginState(long nonce, CompletableFuture<Void> gate) {
    }

    private CompletableFuture<Void> evaluateLogin(ServerLoginPacketListenerImpl handler, boolean understood,
                                                  FriendlyByteBuf buf, long expected) {
        // Without a profile the login is let through unchecked.
        GameProfile profile = ((ServerLoginPacketListenerImplAccessor) handler).normenex$getGameProfile();
        if (profile == null) {
            return CompletableFuture.completedFuture(null);
        }
        String name = Profiles.name(profile);
        // Offline-mode profiles may lack an id. The fallback derives the same offline UUID the
        // game uses from the name, so onJoin can find the entry in loginResults.
        UUID uuid = Profiles.id(profile) != null ? Profiles.id(profile) : UUIDUtil.createOfflinePlayerUUID(name);

        // The client did not understand the query, meaning the mod is missing. The stored result
        // has no record, so onJoin falls back to an in-game request.
        if (!understood) {
            loginResults.put(uuid, new LoginResult(null, false, System.currentTimeMillis()));
            if (!config.requireClientMod) {
                return CompletableFuture.completedFuture(null);
            }
            // The bypass check may complete later, since it can involve an offline permission
            // lookup. The kick and alerts run on the server thread through the server executor.
            return bypassed(uuid).thenAcceptAsync(bypass -> {
                if (bypass) {
                    return;
                }
                handler.disconnect(Component.literal(config.missingModKickMessage));
                audit.record("NormeNex", "denied-login", name, "NormeNex client mod not installed");
                alert(Ui.prefix().append(Ui.text(name, WHITE))
                                .append(Ui.text(" was denied: NormeNex client mod not installed", RED)),
                        DiscordNotifier.Event.DENIALS,
                        DiscordMessage.of("⛔ " + name + " was denied at login", DiscordMessage.COLOR_RED)
                                .description("The NormeNex client mod is not installed (requireClientMod is on).")
                                .mentionRole());
            }, server);
        }

        Packets.LoginReport answer;
        try {
            answer = Packets.LoginReport.read(buf);
        } catch (RuntimeException e) {
            NormeNex.LOG.warn("Malformed login report from {}: {}", name, e.toString());
            return CompletableFuture.completedFuture(null);
        }
        // A wrong protocol, a stale nonce or empty data lets the login through with no stored
        // result. onJoin then asks again in game.
        if (answer.protocol() != Protocol.VERSION || answer.nonce() != expected || answer.data().length == 0) {
            return CompletableFuture.completedFuture(null);
        }
        byte[] data = answer.data();
        // Decoding runs on the IO thread in parallel with the bypass lookup. Both results are
        // combined, and the decision is applied on the server thread.
        return CompletableFuture.supplyAsync(() -> decode(name, data, uuid), io)
                .thenCombine(bypassed(uuid), LoginDecision::new)
                .thenAcceptAsync(decision -> onLoginReport(handler, uuid, name, decision.decoded, decision.bypass), server);
    }

    /**
     * A null report signals that decoding failed. previous is the stored report from the last
     * session, loaded in the same IO task.
     */
    private record Decoded(ClientReport report, StoredReport previous) {
    }

    private record LoginDecision(Decoded decoded, boolean bypass) {
    }

    /**
     * Runs on the IO thread. Decompression, sanitizing and the store load share one try block, so
     * a failure in any of them yields an all-null result and is only logged.
     */
    private Decoded decode(String name, byte[] data, UUID uuid) {
        try {
            return new Decoded(Sanitizer.sanitize(ReportCodec.decompress(data)), store.load(uuid));
        } catch (IOException | RuntimeException e) {
            NormeNex.LOG.warn("Could not decode report from {}: {}", name, e.toString());
            return new Decoded(null, null);
        }
    }

    private void onLoginReport(ServerLoginPacketListenerImpl handler, UUID uuid, String name, Decoded d, boolean bypass) {
        // An undecodable login report admits the player without a login record. onJoin then
        // requests a fresh report in game.
        if (d.report == null) {
            return;
        }
        StoredReport record = buildRecord(uuid, name, d.report, d.previous, null);
        record.atLogin = true;
        List<Finding> blocking = blocking(record);
        if (!blocking.isEmpty()) {
            // outcome is set only when something blocks. Otherwise it keeps the StoredReport
            // default.
            record.outcome = bypass ? "BYPASSED" : "DENIED";
        }
        // The report is committed before any disconnect so that a denied report is still saved and
        // logged. commit skips the routine notices for DENIED, and notifyDenied announces it
        // instead.
        commit(record, true);
        if (!blocking.isEmpty() && !bypass) {
            handler.disconnect(denyMessage(blocking));
            notifyDenied(record, blocking, "was denied at login");
            return;
        }
        // Only admitted players leave a result for onJoin. A denied player never joins, and tick
        // purges any stale entry.
        loginResults.put(uuid, new LoginResult(record, true, System.currentTimeMillis()));
    }

    private record LoginResult(StoredReport record, boolean understood, long at) {
    }

    // --- in-game ------------------------------------------------------------------------------

    public void onJoin(ServerPlayer player) {
        Session session = new Session(player.getUUID(), player.getScoreboardName());
        // The first cross-check runs crossCheck.delaySeconds after the join, by which time the
        // brand and channel registrations have usually arrived.
        session.crossCheckAt = System.currentTimeMillis() + config.crossCheck.delaySeconds * 1000L;
        sessions.put(session.uuid, session);

        LoginResult login = loginResults.remove(session.uuid);
        // Example: evaluated at t and joined at t + 70000 ms, so 70000 is not below 60000. The
        // login record is discarded and a full in-game request with a deadline is sent.
        if (login != null && login.record != null && System.currentTimeMillis() - login.at < LOGIN_RESULT_TTL_MS) {
            // The brand can arrive between the login evaluation and the join, so it is copied in
            // here.
            login.record.brand = brands.get(session.uuid);
            session.latest = login.record;
            session.status = Status.REPORTED;
            // A session-only request sets no deadline and stamps lastReportAt, so live updates
            // from this player are throttled starting at the join.
            sendRequest(player, session, true);
            return;
        }
        // Loads the diff baseline for the first in-game report. Until the load finishes,
        // session.previous stays null.
        io.execute(() -> session.previous = store.load(session.uuid));
        sendRequest(player, session, false);
    }

    public void onDisconnect(ServerPlayer player) {
        // onPlayReport checks the identity of the session object, so a decode that finishes after
        // a disconnect, or after a rejoin, is ignored.
        sessions.remove(player.getUUID());
        brands.remove(player.getUUID());
    }

    /** Records the client brand announced by the game. */
    public void onBrand(UUID uuid, String brand) {
        // The announced brand is truncated to 64 characters by Sanitizer.clean before being stored
        // or shown.
        String clean = Sanitizer.clean(brand, 64);
        brands.put(uuid, clean);
        Session session = sessions.get(uuid);
        // A brand already set on the record is never overwritten.
        if (session != null && session.latest != null && session.latest.brand == null) {
            session.latest.brand = clean;
        }
    }

    /** Requests a fresh report from an online player. */
    public boolean requestReport(ServerPlayer player) {
        Session session = sessions.get(player.getUUID());
        if (session == null) {
            return false;
        }
        // This replaces the nonce, so any partially received report is discarded, and a new
        // response deadline starts.
        sendRequest(player, session, false);
        return true;
    }

    private void sendRequest(ServerPlayer player, Session session, boolean sessionOnly) {
        long nonce = random.nextLong();
        // The nonce and the fields that go with it change together under the session lock, so
        // onChunk never sees a new nonce paired with an old assembler or deadline.
        synchronized (session) {
            session.nonce = nonce;
            session.assembler = null;
            // Example: with responseTimeoutSeconds = 30, deadline = now + 30000. With sessionOnly,
            // deadline stays 0 and the request can never time out.
            session.deadline = sessionOnly ? 0 : System.currentTimeMillis() + config.responseTimeoutSeconds * 1000L;
            session.extended = false;
            if (sessionOnly) {
                session.lastReportAt = System.currentTimeMillis();
            }
        }
        // Bit 1: live updates allowed; bit 2: the report was already exchanged at login.
        int flags = (config.liveUpdates ? Protocol.FLAG_LIVE_UPDATES : 0)
                | (sessionOnly ? Protocol.FLAG_SESSION_ONLY : 0);
        // The minimum interval is sent so the client can space out its own updates. onChunk
        // enforces it on the server side as well.
        Packets.sendRequest(player, new Packets.Request(Protocol.VERSION, nonce, flags, config.minSecondsBetweenUpdates));
    }

    /** Called from the networking thread; reassembles chunks behind the session lock. */
    public void onChunk(ServerPlayer player, Packets.ReportChunk chunk) {
        Session session = sessions.get(player.getUUID());
        if (session == null) {
            return;
        }
        // Reports of another protocol version are not decoded, only logged.
        if (chunk.protocol() != Protocol.VERSION) {
            NormeNex.LOG.warn("{} sent NormeNex protocol {} but the server speaks {}; ignoring",
                    session.name, chunk.protocol(), Protocol.VERSION);
            return;
        }
        byte[] complete;
        synchronized (session) {
            // decoding blocks a second report until the first has been applied, so results for one
            // session are applied one after another.
            if (chunk.nonce() != session.nonce || session.decoding) {
                return; // stale response or a report is already being decoded
            }
            try {
                // Index 0 always starts a fresh assembler and discards any partial report with the
                // same nonce. Later chunks must agree on the total count.
                if (chunk.index() == 0) {
                    session.assembler = new ReportCodec.Assembler(chunk.nonce(), chunk.total());
                } else if (session.assembler == null || session.assembler.total() != chunk.total()) {
                    return;
                }
                // The report is joined only after accept returns true. Until then the method keeps
                // waiting for more chunks.
                if (!session.assembler.accept(chunk.index(), chunk.data())) {
                    return;
                }
            } catch (IllegalArgumentException e) {
                // Dropping the assembler on malformed input means the client must restart from
                // index 0.
                NormeNex.LOG.warn("Malformed report chunk from {}: {}", session.name, e.getMessage());
                session.assembler = null;
                return;
            }
            complete = session.assembler.join();
            session.assembler = null;

            long now = System.currentTimeMillis();
            boolean unsolicited = session.deadline == 0;
            // Example: minSecondsBetweenUpdates = 10, last report at t, unsolicited report
            // completed at t + 4000 ms. 4000 < 10000, so it is dropped after assembly.
            if (unsolicited && (!config.liveUpdates
                    || now - session.lastReportAt < config.minSecondsBetweenUpdates * 1000L)) {
                return; // unsolicited update while live updates are off or throttled
            }
            // Clearing the deadline stops the pending timeout. Setting decoding keeps further
            // chunks out until the result is applied.
            session.deadline = 0;
            session.lastReportAt = now;
            session.decoding = true;
        }
        io.execute(() -> {
            Decoded d = decode(session.name, complete, session.uuid);
            server.execute(() -> {
                // decoding is cleared on the server thread even when decoding failed, so the next
                // report can be accepted.
                synchronized (session) {
                    session.decoding = false;
                }
                if (d.report != null) {
                    onPlayReport(session, d.report);
                }
            });
        });
    }

    /** Server-thread tick: timeouts and delayed cross-checks. */
    public void tick() {
        // At the usual 20 ticks per second, this runs the checks about twice a second.
        if (++tickCounter % 10 != 0) {
            return; // checks run every 10 ticks
        }
        long now = System.currentTimeMillis();
        // Purges login results whose player never joined within the time limit.
        loginResults.values().removeIf(r -> now - r.at > LOGIN_RESULT_TTL_MS);

        for (Session session : sessions.values()) {
            boolean timedOut;
            synchronized (session) {
                timedOut = session.deadline != 0 && now > session.deadline;
                // Example: with a 30 s timeout and chunks still arriving at expiry, the deadline
                // moves to now + 30000 once. A second expiry then times out for real, because
                // extended is already set.
                if (timedOut && (session.assembler != null || session.decoding) && !session.extended) {
                    // The client is mid-report (perhaps over a slow link); give it one more window.
                    session.deadline = now + config.responseTimeoutSeconds * 1000L;
                    session.extended = true;
                    timedOut = false;
                }
                if (timedOut) {
                    // With the deadline at 0, late chunks for the same nonce must start again from
                    // index 0 and are then treated as an unsolicited update.
                    session.deadline = 0;
                    session.assembler = null;
                }
            }
            if (timedOut) {
                onTimeout(session);
            }
            if (session.crossCheckAt != 0 && now >= session.crossCheckAt && session.latest != null) {
                // The schedule is reset before the check runs, so each scheduled check runs once.
                // onPlayReport schedules the next one.
                session.crossCheckAt = 0;
                runCrossCheck(session);
            }
        }
    }

    private void onTimeout(Session session) {
        ServerPlayer player = server.getPlayerList().getPlayer(session.uuid);
        // The player has already left. No status or alert is needed.
        if (player == null) {
            return;
        }
        if (session.latest != null) {
            // A refresh went unanswered; the earlier report stays.
            NormeNex.LOG.info("{} did not answer a report refresh", session.name);
            return;
        }
        // Reached only when the session has no report at all. A timed-out refresh returns above.
        session.status = Status.NO_RESPONSE;
        String brand = brands.getOrDefault(session.uuid, "unknown");
        NormeNex.LOG.info("{} did not send an NormeNex report within {}s (client brand: {})",
                session.name, config.responseTimeoutSeconds, brand);

        // Missing reports are tolerated unless requireClientMod is on. Bypassed players are then
        // only reported, like everyone else.
        if (config.requireClientMod && !isBypassed(player)) {
            player.connection.disconnect(Component.literal(config.missingModKickMessage));
            audit.record("NormeNex", "kicked", session.name, "no NormeNex report (brand " + brand + ")");
            alert(Ui.prefix().append(Ui.text(session.name, WHITE))
                            .append(Ui.text(" was kicked: no NormeNex report (brand: " + brand + ")", RED)),
                    DiscordNotifier.Event.DENIALS,
                    DiscordMessage.of("⛔ " + session.name + " was kicked", DiscordMessage.COLOR_RED)
                            .description("No NormeNex report (requireClientMod is on).")
                            .field("Client brand", brand).mentionRole());
            return;
        }
        if (config.notifications.onNoResponse) {
            alert(Ui.prefix().append(Ui.text(session.name, WHITE))
                            .append(Ui.text(" sent no report", YELLOW))
                            .append(Ui.text(" (client brand: " + brand + ", mod not installed?) ", GRAY))
                            .append(Ui.button("Check", "/normenex check " + session.name,
                                    "Show what is known about " + session.name)),
                    DiscordNotifier.Event.NO_RESPONSE,
                    DiscordMessage.of(session.name + " sent no NormeNex report", DiscordMessage.COLOR_GREY)
                            .description("The client mod is probably not installed.")
                            .field("Client brand", brand));
        }
    }

    private void onPlayReport(Session session, ClientReport report) {
        ServerPlayer player = server.getPlayerList().getPlayer(session.uuid);
        // The session must still be the one registered for this UUID. A stale result from a
        // replaced session would otherwise overwrite the new one.
        if (player == null || sessions.get(session.uuid) != session) {
            return;
        }
        boolean first = session.latest == null;
        // The first report is compared with the last stored session. Later reports are compared
        // with the report they replace in this session.
        StoredReport before = first ? session.previous : session.latest;
        // The brand is the one the game announced for this player.
        StoredReport record = buildRecord(session.uuid, session.name, report, before, brands.get(session.uuid));
        List<Finding> blocking = blocking(record);
        boolean bypass = !blocking.isEmpty() && isBypassed(player);
        if (!blocking.isEmpty()) {
            // In-game denials are recorded as KICKED, while login-phase ones are DENIED. commit
            // treats both as denied.
            record.outcome = bypass ? "BYPASSED" : "KICKED";
        }
        session.latest = record;
        session.status = Status.REPORTED;
        commit(record, first);
        if (!blocking.isEmpty() && !bypass) {
            player.connection.disconnect(denyMessage(blocking));
            notifyDenied(record, blocking, "was kicked");
            return;
        }
        // Cross-check soon after the new report so mid-session changes are caught quickly.
        session.crossCheckAt = System.currentTimeMillis() + Math.min(2, config.crossCheck.delaySeconds) * 1000L;
    }

    // --- enforcement --------------------------------------------------------------------------

    private void runCrossCheck(Session session) {
        ServerPlayer player = server.getPlayerList().getPlayer(session.uuid);
        StoredReport record = session.latest;
        if (player == null || record == null || record.report == null) {
            return;
        }
        // Compares the report with what the server itself observed: the announced brand, the
        // client's channel namespaces and the running Minecraft version.
        CrossCheck.Observed observed = new CrossCheck.Observed(
                brands.get(session.uuid),
                Packets.clientChannelNamespaces(player),
                FabricLoader.getInstance().getModContainer("minecraft")
                        .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse(null));
        List<Finding> found = CrossCheck.evaluate(record.report, observed, config.crossCheck);
        NormeNex.debug("Cross-check for {}: observed {} -> {} finding(s)", session.name, observed, found.size());

        // Only cross-check findings are replaced. Policy findings from buildRecord or
        // reevaluateOnline stay on the record.
        record.findings.removeIf(f -> f.rule == Finding.Rule.CROSSCHECK);
        record.findings.addAll(found);
        // Example: findings with subject A, reason B and subject C, reason D give "A:B|C:D". An
        // identical result on the next check is neither saved nor announced again.
        String signature = found.stream()
                .map(f -> f.subject + ":" + f.reason).collect(Collectors.joining("|"));
        if (signature.equals(session.crossCheckSignature)) {
            return; // unchanged since last check; avoid spamming
        }
        session.crossCheckSignature = signature;
        // Saved before the empty check, so a record whose cross-check findings have just cleared
        // is stored too.
        store.saveAsync(record);
        if (found.isEmpty()) {
            return;
        }
        NormeNex.LOG.info("Cross-check for {}: {}", session.name, found);
        // Unlike policy findings, these follow crossCheck.action directly. The staff flag is not
        // consulted here.
        boolean deny = config.crossCheck.action == ServerConfig.Action.DENY && !isBypassed(player);
        if (deny) {
            record.outcome = "KICKED";
            player.connection.disconnect(denyMessage(found));
            notifyDenied(record, found, "was kicked");
        } else {
            MutableComponent tip = Ui.text("The report disagrees with what the server saw:", GOLD);
            for (Finding f : found) {
                tip.append(Ui.text("\n≠ " + f.subject + " – " + f.reason, WHITE));
            }
            DiscordMessage msg = DiscordMessage.of("≠ " + session.name + ": report does not match", DiscordMessage.COLOR_ORANGE);
            for (Finding f : found) {
                msg.field(f.subject, f.reason);
            }
            alert(Ui.prefix().append(Ui.text("≠ ", GOLD)).append(Ui.text(session.name, WHITE))
                            .append(Ui.hover(Ui.text(" report does not match what the server saw: "
                                    + subjects(found) + " ", GOLD), tip))
                            .append(Ui.button("Check", "/normenex check " + session.name, "Open the report")),
                    DiscordNotifier.Event.CROSS_CHECK, msg);
        }
    }

    /** Evaluates a decoded report against the current policy. Runs on the server thread. */
    private StoredReport buildRecord(UUID uuid, String name, ClientReport report,
                                     StoredReport previous, String brand) {
        StoredReport record = new StoredReport();
        record.uuid = uuid.toString();
        record.name = name;
        record.receivedAt = System.currentTimeMillis();
        record.brand = brand;
        record.report = report;
        record.findings = policy.evaluate(report, record.uuid);
        // changes stays unset when there is no baseline, for example on a player's first ever
        // report.
        if (previous != null && previous.report != null) {
            record.changes = ReportDiff.between(previous.report, report, previous.receivedAt);
        }
        return record;
    }

    private List<Finding> blocking(StoredReport record) {
        // A finding blocks when its resolved action is DENY. All other actions only lead to
        // notices.
        return record.findings.stream().filter(f -> actionFor(f) == ServerConfig.Action.DENY).toList();
    }

    private ServerConfig.Action actionFor(Finding f) {
        // Staff findings deny regardless of the action configured for their rule.
        if (f.staff) {
            return ServerConfig.Action.DENY;
        }
        // The switch has no default, so it compiles only while Rule has exactly these three
        // constants. Adding a rule requires an action mapping here.
        return switch (f.rule) {
            case BLACKLIST -> config.blacklist.action;
            case WHITELIST -> config.whitelist.action;
            case CROSSCHECK -> config.crossCheck.action;
        };
    }

    private Component denyMessage(List<Finding> blocking) {
        // A blacklist message takes precedence over a whitelist one. The generic mismatch text is
        // used only when neither rule is among the blocking findings.
        boolean black = blocking.stream().anyMatch(f -> f.rule == Finding.Rule.BLACKLIST);
        boolean white = blocking.stream().anyMatch(f -> f.rule == Finding.Rule.WHITELIST);
        String text = black ? config.blacklist.kickMessage
                : white ? config.whitelist.kickMessage
                : "Your client's report does not match what the server sees:";
        MutableComponent reason = Component.literal(text).withStyle(RED);
        blocking.stream().limit(10).forEach(f -> reason.append(Component.literal("\n" + f.kind + ": " + f.subject)
                .withStyle(f.rule == Finding.Rule.BLACKLIST ? WHITE : YELLOW)));
        // Example: 13 blocking findings list the first 10, followed by "…and 3 more".
        if (blocking.size() > 10) {
            reason.append(Component.literal("\n…and " + (blocking.size() - 10) + " more")
                    .withStyle(GRAY));
        }
        return reason;
    }

    public boolean isBypassed(ServerPlayer player) {
        // Bypass needs an approval entry or an explicit grant of normenex.bypass.
        return approvals.get().isBypassed(player.getStringUUID()) || Perms.hasExplicit(player, "normenex.bypass");
    }

    private CompletableFuture<Boolean> bypassed(UUID uuid) {
        // Approval entries are checked synchronously first. The permission lookup covers players
        // who are not online yet, as during login.
        if (approvals.get().isBypassed(uuid.toString())) {
            return CompletableFuture.completedFuture(true);
        }
        return Perms.hasExplicitOffline(uuid, "normenex.bypass");
    }

    private void commit(StoredReport record, boolean firstThisSession) {
        store.saveAsync(record);
        long now = System.currentTimeMillis();
        boolean queued = false;
        // Every whitelist finding becomes a pending approval for staff review. The approvals are
        // saved once, after the loop.
        for (Finding f : record.findings) {
            if (f.rule == Finding.Rule.WHITELIST) {
                approvals.get().addPending(f.kind, f.subject, f.reason, record.name, now, f.sha256, f.hashMismatch);
                queued = true;
            }
        }
        if (queued) {
            approvals.saveAsync();
        }

        ClientReport r = record.report;
        NormeNex.LOG.info("Report from {} ({}): {} mods, {} enabled resource packs, shaders {}, {} rule match(es), outcome {}{}",
                record.name, record.atLogin ? "login" : "in-game", r.mods.size(),
                Views.userPacks(r.resourcePacks.enabled), ReportDiff.describeShader(r.shaders),
                record.findings.size(), record.outcome,
                record.changes != null && !record.changes.isEmpty() ? ", changes: " + record.changes.summary() : "");
        // Denied reports get their notices from notifyDenied in the caller, so the routine notices
        // are skipped here.
        boolean denied = "DENIED".equals(record.outcome) || "KICKED".equals(record.outcome);
        if (!denied) {
            notifyForReport(record, firstThisSession);
        }
    }

    private void notifyForReport(StoredReport record, boolean firstThisSession) {
        ServerConfig.Notifications n = config.notifications;
        String name = record.name;
        String check = "/normenex check " + name;
        // Rule-match and change notices are independent, so one report can raise both.
        if (!record.findings.isEmpty() && n.onRuleViolation) {
            boolean bypassed = "BYPASSED".equals(record.outcome);
            alert(Ui.prefix().append(Ui.text("⚠ ", RED)).append(Ui.text(name, WHITE))
                            .append(Ui.hover(Ui.text(" " + record.findings.size() + " rule match(es): "
                                    + subjects(record.findings) + (bypassed ? " (bypassed)" : "") + " ", RED),
                                    findingsTooltip(record)))
                            .append(Ui.button("Check", check, "Open the report")),
                    DiscordNotifier.Event.RULE_MATCHES,
                    discordFindings("⚠ " + name + ": " + record.findings.size() + " rule match(es)"
                            + (bypassed ? " (bypassed)" : ""), DiscordMessage.COLOR_ORANGE, record, record.findings));
        }
        ReportDiff changes = record.changes;
        if (changes != null && !changes.isEmpty() && n.onChanges) {
            // Example Discord title: " changed since last session: " is trimmed and its colon
            // removed, giving "<name> changed since last session".
            String when = firstThisSession ? " changed since last session: " : " changed mid-session: ";
            alert(Ui.prefix().append(Ui.text(name, WHITE))
                            .append(Ui.hover(Ui.text(when + changes.summary() + " ", YELLOW), Views.changesTooltip(changes)))
                            .append(Ui.button("Changes", "/normenex changes " + name,
                                    "Show the full list of changes")),
                    DiscordNotifier.Event.CHANGES,
                    DiscordMessage.of(name + when.trim().replace(":", ""), DiscordMessage.COLOR_YELLOW)
                            .description(changesText(changes)));
        } else if (firstThisSession && n.onJoinSummary && record.findings.isEmpty()) {
            ClientReport r = record.report;
            // Only top-level mods are counted, so this number can be lower than the mod count in
            // the log line from commit.
            long mods = r.mods.stream().filter(ClientReport.ModEntry::isTopLevel).count();
            notifyStaff(Ui.prefix().append(Ui.text(name, WHITE))
                    .append(Ui.text(" ✔ " + mods + " mods, " + Views.userPacks(r.resourcePacks.enabled)
                            + " packs, shaders " + ReportDiff.describeShader(r.shaders) + " ", GREEN))
                    .append(Ui.button("Check", check, "Open the report")));
        }
    }

    private void notifyDenied(StoredReport record, List<Finding> blocking, String verb) {
        String name = record.name;
        // Review and approve buttons make sense only when an unknown (whitelist) item caused the
        // denial.
        boolean unknown = blocking.stream().anyMatch(f -> f.rule == Finding.Rule.WHITELIST);
        MutableComponent msg = Ui.prefix().append(Ui.text("⛔ ", RED)).append(Ui.text(name, WHITE))
                .append(Ui.hover(Ui.text(" " + verb + ": " + subjects(blocking) + " ", RED), findingsTooltip(record)))
                .append(Ui.button("Check", "/normenex check " + name, "Inspect everything " + name + " reported"));
        if (unknown) {
            msg.append(" ").append(Ui.button("Review", "/normenex review", "Open the review queue to approve or deny items"));
            msg.append(" ").append(Ui.button("Approve for " + name, "/normenex approve player " + name,
                    "Approve every unknown item for " + name + " only, then they can rejoin"));
        }
        msg.append(" ").append(Ui.button("Bypass", "/normenex bypass add " + name,
                "Let " + name + " join regardless of rules"));
        // The audit action is chosen from the verb text: "was denied at login" becomes
        // denied-login, and anything else becomes kicked.
        audit.record("NormeNex", verb.contains("login") ? "denied-login" : "kicked", name,
                subjects(blocking));
        alert(msg, DiscordNotifier.Event.DENIALS,
                discordFindings("⛔ " + name + " " + verb, DiscordMessage.COLOR_RED, record, blocking).mentionRole());
    }

    private static DiscordMessage discordFindings(String title, int color, StoredReport record, List<Finding> findings) {
        StringBuilder sb = new StringBuilder();
        for (Finding f : findings) {
            sb.append(f.rule == Finding.Rule.BLACKLIST ? "✘ " : f.rule == Finding.Rule.CROSSCHECK ? "≠ " : "? ")
                    .append(f.kind).append(' ').append(f.subject).append(" – ").append(f.reason).append('\n');
        }
        var e = record.report == null ? null : record.report.environment;
        return DiscordMessage.of(title, color).description(sb.toString())
                .field("Minecraft", e == null ? null : e.minecraftVersion)
                .field("Brand", record.brand != null ? record.brand : e == null ? null : e.clientBrand)
                .field("Launched as", e == null ? null : e.launchedVersion);
    }

    private static String changesText(ReportDiff d) {
        StringBuilder sb = new StringBuilder();
        d.modsAdded.forEach(m -> sb.append("+ mod ").append(m).append('\n'));
        d.modsRemoved.forEach(m -> sb.append("- mod ").append(m).append('\n'));
        d.modsChanged.forEach(m -> sb.append("~ mod ").append(m).append('\n'));
        d.packsEnabled.forEach(p -> sb.append("+ pack ").append(p).append('\n'));
        d.packsDisabled.forEach(p -> sb.append("- pack ").append(p).append('\n'));
        // Only the shader line has no trailing newline, since it is always appended last.
        if (d.shaderChanged()) {
            sb.append("~ shaders ").append(d.shaderBefore).append(" -> ").append(d.shaderAfter);
        }
        return sb.toString();
    }

    private static String subjects(List<Finding> findings) {
        // Example: six distinct subjects list the first four followed by ", …". Duplicates count
        // once.
        String s = findings.stream().map(f -> f.subject).distinct().limit(4).collect(Collectors.joining(", "));
        return findings.stream().map(f -> f.subject).distinct().count() > 4 ? s + ", …" : s;
    }

    /**
     * Lists every finding on the record, not only the blocking ones passed to notifyDenied.
     */
    static MutableComponent findingsTooltip(StoredReport record) {
        MutableComponent details = Ui.text("Rule matches for " + record.name + ":", RED);
        for (Finding f : record.findings) {
            details.append(Ui.text("\n" + (f.rule == Finding.Rule.BLACKLIST ? "✘ "
                    : f.rule == Finding.Rule.CROSSCHECK ? "≠ " : "? ") + f.kind + " " + f.subject, WHITE))
                    .append(Ui.text(" – " + f.reason, GRAY));
        }
        return details;
    }

    // --- approvals ----------------------------------------------------------------------------

    /**
     * Applies a change to the approval state, saves it, and uses the result immediately.
     * When {@code enforce} is true, online players are re-checked and kicked if required.
     */
    public void updateApprovals(Consumer<Approvals> change, boolean enforce) {
        // The change is applied in place to the current Approvals object before it is saved and
        // compiled into a new policy with the current config.
        change.accept(approvals.get());
        approvals.saveAsync();
        policy = new Policy(config, approvals.get());
        if (enforce) {
            reevaluateOnline(true);
        }
    }

    /**
     * Recomputes findings for the latest reports of online players against the current
     * policy. With {@code enforce}, blocking results kick (unless bypassed).
     *
     * @return the number of players that have at least one finding
     */
    public int reevaluateOnline(boolean enforce) {
        int flagged = 0;
        for (Session session : sessions.values()) {
            StoredReport rec = session.latest;
            ServerPlayer player = server.getPlayerList().getPlayer(session.uuid);
            if (rec == null || player == null) {
                continue;
            }
            // Policy evaluation never yields cross-check findings, so the existing ones are kept
            // and appended after the recomputed findings.
            List<Finding> crossChecks = rec.findings.stream()
                    .filter(f -> f.rule == Finding.Rule.CROSSCHECK).toList();
            // Players with no report yet, or not online, are skipped above and keep whatever state
            // they had.
            rec.findings = new ArrayList<>(policy.evaluate(rec.report, rec.uuid));
            rec.findings.addAll(crossChecks);
            // Players are counted whenever they have findings, blocking or not, and whether or not
            // enforce is set.
            if (!rec.findings.isEmpty()) {
                flagged++;
            }
            List<Finding> blocking = blocking(rec);
            if (enforce && !blocking.isEmpty() && !isBypassed(player)) {
                // The outcome is saved before the kick, so the stored record shows why the player
                // was removed.
                rec.outcome = "KICKED";
                store.saveAsync(rec);
                player.connection.disconnect(denyMessage(blocking));
                notifyDenied(rec, blocking, "was kicked");
            }
        }
        return flagged;
    }

    /**
     * Announces a staff-facing event to the console, to online staff with the notify permission,
     * and to the configured Discord channel.
     */
    public void alert(Component chat, DiscordNotifier.Event event, DiscordMessage discordMessage) {
        // The chat notice and the Discord post are independent. The notifier decides from its
        // config whether an event type is posted.
        notifyStaff(chat);
        discord.post(event, discordMessage);
    }

    public void notifyStaff(Component message) {
        // The server console always receives the notice. Players receive it only if they pass the
        // normenex.notify check at the configured permission level.
        server.sendSystemMessage(message);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (Perms.check(p, "normenex.notify", config.permissionLevel)) {
                p.sendSystemMessage(message);
            }
        }
    }
}

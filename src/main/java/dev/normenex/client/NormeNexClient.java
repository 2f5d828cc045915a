package dev.normenex.client;

import dev.normenex.NormeNex;
import dev.normenex.core.Protocol;
import dev.normenex.core.ReportCodec;
import dev.normenex.core.model.ClientReport;
import dev.normenex.net.Packets;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;

public final class NormeNexClient implements ClientModInitializer {
    /** How often (in ticks) to sample the fingerprint while a live session is active. */
    private static final int FINGERPRINT_INTERVAL_TICKS = 40;

    /**
     * Touched only on the client thread; the disconnect handler and sendChunks reach it through
     * client.execute.
     */
    private static Session session;
    private static int ticks;

    /** Options echoed from the request, plus the live-session baseline fingerprint. */
    private static final class Session {
        final ClientPacketListener connection;
        final long nonce;
        final boolean liveUpdates;
        final long minIntervalMs;
        String lastFingerprint;
        long lastSentAt;

        Session(ClientPacketListener connection, Packets.Request request) {
            this.connection = connection;
            this.nonce = request.nonce();
            this.liveUpdates = request.liveUpdates();
            // A zero or negative interval is raised to one second, so 0 becomes 1000 ms.
            this.minIntervalMs = Math.max(1, request.minUpdateIntervalSeconds()) * 1000L;
        }
    }

    @Override
    public void onInitializeClient() {
        // Started at init so the first login query does not pay the collector's setup cost.
        ReportCollector.warmUp();

        // Login phase: answer the server's query with a compressed report.
        ClientLoginNetworking.registerGlobalReceiver(Packets.HELLO, (client, handler, buf, listenerAdder) -> {
            Packets.Request request = Packets.Request.read(buf);
            NormeNex.LOG.info("Server requested an NormeNex report during login (mods, resource packs, shader packs)");
            // The login answer is returned as a future; the exceptionally branch ensures an answer
            // is still sent, with an empty payload.
            return ReportCollector.collect(client, "REQUEST")
                    .thenApply(report -> {
                        byte[] data = ReportCodec.compress(report);
                        NormeNex.debug("Answering login query with {} bytes", data.length);
                        return loginAnswer(request, data);
                    })
                    .exceptionally(t -> {
                        NormeNex.LOG.warn("Could not build NormeNex report", t);
                        return loginAnswer(request, new byte[0]);
                    });
        });

        // Play phase: report requests sent by the server.
        ClientNet.registerRequestReceiver(NormeNexClient::onRequest);

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                client.execute(() -> session = null));

        // Live updates: send a new report when the fingerprint changes, no more often than the requested interval.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (session == null || !session.liveUpdates) return;
            // Fingerprints are sampled only every 40 ticks, about once every two seconds at 20
            // ticks per second.
            if (++ticks % FINGERPRINT_INTERVAL_TICKS != 0) return;
            // A new connection without a new request ends the old session instead of reporting to
            // the wrong server.
            if (client.getConnection() != session.connection) {
                session = null;
                return;
            }
            String fingerprint = ReportCollector.fingerprint(client);
            if (fingerprint.equals(session.lastFingerprint)) return;
            // A change inside the interval is not lost: the fingerprint stays unclaimed and is
            // retried on a later sample.
            if (System.currentTimeMillis() - session.lastSentAt < session.minIntervalMs) return;
            NormeNex.LOG.info("Resource packs or shaders changed; sending an updated NormeNex report");
            sendReport(client, session, fingerprint, "CHANGE");
        });
    }

    private static FriendlyByteBuf loginAnswer(Packets.Request request, byte[] data) {
        // An oversized report is replaced by an empty payload so the answer stays within a packet
        // the server can accept.
        if (data.length > Protocol.MAX_LOGIN_REPORT_BYTES) data = new byte[0];
        FriendlyByteBuf out = Packets.newBuffer();
        new Packets.LoginReport(Protocol.VERSION, request.nonce(), data).write(out);
        return out;
    }

    private static void onRequest(Minecraft client, ClientPacketListener connection, Packets.Request request) {
        Session s = new Session(connection, request);
        // The baseline is taken now so live updates fire only on changes after the request.
        s.lastFingerprint = ReportCollector.fingerprint(client);
        // Counting the request as a send keeps the first live update at least minIntervalMs away.
        s.lastSentAt = System.currentTimeMillis();
        session = s;

        // sessionOnly starts live tracking without sending an initial report.
        if (!request.sessionOnly()) {
            sendReport(client, s, s.lastFingerprint, "REQUEST");
        }
    }

    /** Records the fingerprint and time, then builds the report off the main thread and sends it. */
    private static void sendReport(Minecraft client, Session s, String fingerprint, String trigger) {
        // Claiming before collecting also stops the tick loop from starting a second build while
        // this one runs.
        s.lastFingerprint = fingerprint; // claim the change immediately so one flip sends one report
        s.lastSentAt = System.currentTimeMillis();
        CompletableFuture<ClientReport> report = ReportCollector.collect(client, trigger);
        report.thenApplyAsync(r -> ReportCodec.split(ReportCodec.compress(r)), ReportCollector.WORKER)
                .thenAccept(chunks -> client.execute(() -> sendChunks(client, s, chunks)))
                .exceptionally(t -> {
                    NormeNex.LOG.warn("Could not build NormeNex report", t);
                    return null;
                });
    }

    /** Sends the parts only if the live loop is still where they were prepared for. */
    private static void sendChunks(Minecraft client, Session s, List<byte[]> chunks) {
        // Drops results from a session replaced or disconnected while the report was being built.
        if (session != s || client.getConnection() != s.connection) return;
        for (int i = 0; i < chunks.size(); i++) {
            // Each chunk carries its index and the total so the server can reassemble and detect
            // missing parts.
            ClientNet.sendChunk(new Packets.ReportChunk(Protocol.VERSION, s.nonce, i, chunks.size(), chunks.get(i)));
        }
    }

}

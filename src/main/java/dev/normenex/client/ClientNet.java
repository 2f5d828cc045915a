package dev.normenex.client;

import dev.normenex.net.Packets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** The client half of the play protocol: the server's report requests in, report chunks out. */
public final class ClientNet {

    /** Handles a report request on the client thread. */
    @FunctionalInterface
    public interface RequestHandler {
        void onRequest(Minecraft client, ClientPacketListener connection, Packets.Request request);
    }

    private ClientNet() {
    }

    /**
     * The handler gets the client and its current connection together, so it can answer on the
     * connection the request came in on.
     */
    public static void registerRequestReceiver(RequestHandler handler) {
        // A global receiver stays registered across server connections, not only the current one.
        ClientPlayNetworking.registerGlobalReceiver(Packets.Request.TYPE,
                (request, context) -> handler.onRequest(context.client(), context.client().getConnection(), request));
    }

    /**
     * The ReportChunk type must already be registered for client-to-server play, which
     * Packets.registerCommon does.
     */
    public static void sendChunk(Packets.ReportChunk chunk) {
        ClientPlayNetworking.send(chunk);
    }
}

/*
 * Wires the mod's server side into Fabric events: joins, disconnects, ticks, login queries, login
 * responses, play-phase report chunks and command registration. All but command registration are
 * forwarded to the NormeNexServer instance, which is started when the server starts and stopped
 * after it stops. Each forwarding lambda fetches that instance first and does nothing when it is
 * null, so events arriving outside a running server are dropped. During login, onLoginStart
 * decides whether a HELLO query goes out, and the client's answer comes back through the HELLO
 * receiver. The class also supplies the shared logger, a switchable debug log and the version
 * string.
 */
package dev.normenex;

import dev.normenex.net.Packets;
import dev.normenex.server.NormeNexCommands;
import dev.normenex.server.NormeNexServer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.FriendlyByteBuf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NormeNex implements ModInitializer {
    public static final String MOD_ID = "normenex";
    public static final Logger LOG = LoggerFactory.getLogger("NormeNex");
    /** Enable with -Dnormenex.debug=true. */
    private static final boolean DEBUG = Boolean.getBoolean("normenex.debug");

    /**
     * A log line you can toggle: with the flag on it shows up at INFO level,
     * without it it stays at DEBUG.
     */
    public static void debug(String message, Object... args) {
        // With the flag on, the message gets a "[debug]" prefix and is logged at INFO, so it
        // appears without any change to the logger configuration.
        if (DEBUG) {
            LOG.info("[debug] " + message, args);
        } else {
            LOG.debug(message, args);
        }
    }

    /** The mod version from metadata. */
    public static String version() {
        // Falls back to "unknown" when no mod container with this id is loaded.
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    @Override
    public void onInitialize() {
        // start receives the server instance, while stop ignores it.
        ServerLifecycleEvents.SERVER_STARTING.register(NormeNexServer::start);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> NormeNexServer.stop());

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            NormeNexServer ib = NormeNexServer.get();
            if (ib != null) ib.onJoin(handler.player);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            NormeNexServer ib = NormeNexServer.get();
            if (ib != null) ib.onDisconnect(handler.player);
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            NormeNexServer ib = NormeNexServer.get();
            if (ib != null) ib.tick();
        });

        // A null result from onLoginStart means no query is sent; the synchronizer is passed along
        // with the handler.
        ServerLoginConnectionEvents.QUERY_START.register((handler, server, sender, synchronizer) -> {
            NormeNexServer ib = NormeNexServer.get();
            FriendlyByteBuf query = ib == null ? null : ib.onLoginStart(handler, synchronizer);
            if (query != null) sender.sendPacket(Packets.HELLO, query);
        });
        // Fabric reports understood as false when the client did not answer the HELLO channel, so
        // onLoginResponse sees clients without the mod as well.
        ServerLoginNetworking.registerGlobalReceiver(Packets.HELLO,
                (server, handler, understood, buf, synchronizer, sender) -> {
            NormeNexServer ib = NormeNexServer.get();
            if (ib != null) ib.onLoginResponse(handler, understood, buf);
        });

        // Play-phase report chunks reach onChunk together with the player who sent them.
        Packets.registerCommon((player, payload) -> {
            NormeNexServer ib = NormeNexServer.get();
            if (ib != null) ib.onChunk(player, payload);
        });

        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> NormeNexCommands.register(dispatcher));
    }
}

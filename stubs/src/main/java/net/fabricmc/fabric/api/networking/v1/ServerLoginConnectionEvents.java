// Stand-in for Fabric API's ServerLoginConnectionEvents.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

public final class ServerLoginConnectionEvents {
    /** Fired when a login reaches the query stage; handlers send their login queries here. */
    public static final Event<QueryStart> QUERY_START = new Event<>(listeners -> (handler, server, sender, sync) ->
            listeners.forEach(l -> l.onLoginStart(handler, server, sender, sync)));

    private ServerLoginConnectionEvents() {
    }

    @FunctionalInterface
    public interface QueryStart {
        void onLoginStart(ServerLoginPacketListenerImpl handler, MinecraftServer server, LoginPacketSender sender,
                          ServerLoginNetworking.LoginSynchronizer synchronizer);
    }
}

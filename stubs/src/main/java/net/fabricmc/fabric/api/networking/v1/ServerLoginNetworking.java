// Stand-in for Fabric API's ServerLoginNetworking: receivers for the answers to login queries.
package net.fabricmc.fabric.api.networking.v1;

import java.util.concurrent.Future;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

public final class ServerLoginNetworking {
    private ServerLoginNetworking() {
    }

    public static boolean registerGlobalReceiver(ResourceLocation channelName, LoginQueryResponseHandler handler) {
        return NetworkingImpl.SERVER_LOGIN.putIfAbsent(channelName, handler) == null;
    }

    @FunctionalInterface
    public interface LoginQueryResponseHandler {
        /** {@code understood} is false when the client had no receiver for the query; buf is then empty. */
        void receive(MinecraftServer server, ServerLoginPacketListenerImpl handler, boolean understood,
                     FriendlyByteBuf buf, LoginSynchronizer synchronizer, PacketSender responseSender);
    }

    /** Holds the login until every future handed to it has completed. */
    @FunctionalInterface
    public interface LoginSynchronizer {
        void waitFor(Future<?> future);
    }
}

// Stand-in for Fabric API's ClientLoginNetworking: the client's answers to login queries.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketSendListener;
import net.minecraft.resources.ResourceLocation;

public final class ClientLoginNetworking {
    private ClientLoginNetworking() {
    }

    public static boolean registerGlobalReceiver(ResourceLocation channelName, LoginQueryRequestHandler handler) {
        return NetworkingImpl.CLIENT_LOGIN.putIfAbsent(channelName, handler) == null;
    }

    @FunctionalInterface
    public interface LoginQueryRequestHandler {
        /** The answer's body; a null body tells the server the query was not understood. */
        CompletableFuture<FriendlyByteBuf> receive(Minecraft client, ClientHandshakePacketListenerImpl handler,
                                                   FriendlyByteBuf buf, Consumer<PacketSendListener> callbacksConsumer);
    }
}

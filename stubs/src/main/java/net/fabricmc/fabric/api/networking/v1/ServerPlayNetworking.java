// Stand-in for Fabric API's ServerPlayNetworking: play payloads between the server and one player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Set;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /** The payload type must be registered in {@link PayloadTypeRegistry#playC2S()} first. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                               PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.playC2S().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\"");
        }
        return NetworkingImpl.SERVER_PLAY.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.sendPayload(NetworkingImpl.encode(PayloadTypeRegistry.playS2C(), payload), payload.type().id());
    }

    /** The channels the player's client announced it can receive. */
    public static Set<ResourceLocation> getSendable(ServerPlayer player) {
        return player.connection.channels();
    }

    /** Runs on the server thread. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        ServerPlayer player();
    }
}

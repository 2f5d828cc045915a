// Stand-in for Fabric API's networking internals: the registered receivers, and coding payloads
// with the codecs of PayloadTypeRegistry.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class NetworkingImpl {
    public static final Map<ResourceLocation, ServerLoginNetworking.LoginQueryResponseHandler> SERVER_LOGIN = new ConcurrentHashMap<>();
    public static final Map<ResourceLocation, ClientLoginNetworking.LoginQueryRequestHandler> CLIENT_LOGIN = new ConcurrentHashMap<>();
    public static final Map<ResourceLocation, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_PLAY = new ConcurrentHashMap<>();
    public static final Map<ResourceLocation, ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_PLAY = new ConcurrentHashMap<>();

    private NetworkingImpl() {
    }

    /**
     * Payloads become bytes as soon as they are sent, on the calling thread; in Minecraft the
     * connection's netty pipeline encodes packets later, on its own thread.
     */
    @SuppressWarnings("unchecked")
    public static byte[] encode(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, CustomPacketPayload payload) {
        var entry = registry.get(payload.type().id());
        if (entry == null) throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(buf, payload);
        return Connection.bytes(buf);
    }

    /** The payload, or null for a channel without a registered type (the game discards those). */
    public static CustomPacketPayload decode(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, ResourceLocation id, byte[] data) {
        var entry = registry.get(id);
        return entry == null ? null : entry.codec().decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data)));
    }
}

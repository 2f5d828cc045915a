// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each custom payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the two play directions exist here; Fabric API also has configurationC2S and
 * configurationS2C registries.
 */
public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> PLAY_C2S = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> PLAY_S2C = new PayloadTypeRegistry<>();

    private final Map<ResourceLocation, CustomPacketPayload.TypeAndCodec<? super B, ?>> types = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playS2C() {
        return PLAY_S2C;
    }

    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        CustomPacketPayload.TypeAndCodec<? super B, T> entry = new CustomPacketPayload.TypeAndCodec<>(type, codec);
        if (types.putIfAbsent(type.id(), entry) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered");
        }
        return entry;
    }

    /** Host side: the codec registered for a channel, or null. */
    public CustomPacketPayload.TypeAndCodec<? super B, ?> get(ResourceLocation id) {
        return types.get(id);
    }
}

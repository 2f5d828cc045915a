// Stand-in for Minecraft's BrandPayload: the client brand ("vanilla", "fabric", ...) a client announces.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public record BrandPayload(String brand) implements CustomPacketPayload {
    public static final Type<BrandPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("minecraft", "brand"));

    @Override
    public Type<BrandPayload> type() {
        return TYPE;
    }
}

// Stand-in for Fabric API's LoginPacketSender: sends login query packets to a connecting client.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public interface LoginPacketSender extends PacketSender {
    void sendPacket(ResourceLocation channelName, FriendlyByteBuf buf);
}

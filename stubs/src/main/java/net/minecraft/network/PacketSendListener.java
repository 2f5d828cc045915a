// Stand-in for Minecraft's PacketSendListener: callbacks for a sent packet (none are used here).
package net.minecraft.network;

public interface PacketSendListener {
}

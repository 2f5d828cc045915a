// Stand-in for Fabric API's PacketSender: sends packets back over a connection (not used by this mod).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}

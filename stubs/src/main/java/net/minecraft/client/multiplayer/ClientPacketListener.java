// Stand-in for Minecraft's ClientPacketListener: the client's connection while in game (play
// payloads, chat, command completions, the disconnect reason).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class ClientPacketListener implements Connection.Handler {
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void sendPayload(byte[] data, ResourceLocation channel) {
        connection.send(Connection.PLAY, buf -> buf.writeResourceLocation(channel).writeByteArray(data));
    }

    public void sendCommand(String command) {
        connection.send(Connection.COMMAND, buf -> buf.writeUtf(command));
    }

    /** Asks the server for the completions of a partly typed command. */
    public void sendCommandSuggestionsRequest(String partialCommand) {
        connection.send(Connection.COMPLETE, buf -> buf.writeUtf(partialCommand));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(int packetId, FriendlyByteBuf buf) {
        switch (packetId) {
            case Connection.PLAY -> {
                ResourceLocation channel = buf.readResourceLocation();
                CustomPacketPayload payload = NetworkingImpl.decode(PayloadTypeRegistry.playS2C(), channel,
                        buf.readByteArray(Integer.MAX_VALUE));
                var receiver = (ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) NetworkingImpl.CLIENT_PLAY.get(channel);
                if (payload != null && receiver != null) receiver.receive(payload, () -> minecraft);
            }
            case Connection.CHAT -> System.out.println(buf.readUtf());
            case Connection.COMPLETIONS -> {
                List<String> completions = new ArrayList<>();
                for (int n = buf.readVarInt(); n > 0; n--) completions.add(buf.readUtf());
                System.out.println("Completions: " + String.join(" ", completions));
            }
            case Connection.DISCONNECT -> System.out.println("Disconnected: " + buf.readUtf());
            default -> {
            }
        }
    }

    @Override
    public void onDisconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, minecraft);
        minecraft.setConnection(null);
        // Losing the connection ends the client in this stub, whereas Minecraft keeps running and
        // shows a disconnected screen.
        minecraft.stop();
    }
}

// Stand-in for Minecraft's ClientHandshakePacketListenerImpl with Fabric API's client login phase:
// each login query goes to its channel's ClientLoginNetworking receiver (no receiver: "not
// understood"); once the server accepts the login, the client announces its brand and play channels.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class ClientHandshakePacketListenerImpl implements Connection.Handler {
    private final Minecraft minecraft;
    private final Connection connection;
    private final String brand;
    private final Set<ResourceLocation> extraChannels;

    /** {@code brand} and {@code extraChannels} are what the client announces on joining. */
    public ClientHandshakePacketListenerImpl(Minecraft minecraft, Connection connection, String brand,
                                             Set<ResourceLocation> extraChannels) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.brand = brand;
        this.extraChannels = extraChannels;
    }

    @Override
    public void handle(int packetId, FriendlyByteBuf buf) {
        switch (packetId) {
            case Connection.LOGIN_QUERY -> {
                int id = buf.readVarInt();
                ClientLoginNetworking.LoginQueryRequestHandler receiver = NetworkingImpl.CLIENT_LOGIN.get(buf.readResourceLocation());
                FriendlyByteBuf body = new FriendlyByteBuf(Unpooled.wrappedBuffer(buf.readByteArray(Integer.MAX_VALUE)));
                // Callbacks a receiver registers through the last argument are dropped by this
                // stub, while Fabric API attaches them to the sending of the answer.
                CompletableFuture<FriendlyByteBuf> answer = receiver == null ? CompletableFuture.completedFuture(null)
                        : receiver.receive(minecraft, this, body, callbacks -> { });
                answer.whenComplete((reply, error) -> connection.send(Connection.LOGIN_ANSWER, out -> out.writeVarInt(id)
                        .writeBoolean(reply != null).writeByteArray(reply == null ? new byte[0] : Connection.bytes(reply))));
            }
            case Connection.LOGIN_SUCCESS -> {
                ClientPacketListener play = new ClientPacketListener(minecraft, connection);
                connection.setHandler(play);
                minecraft.setConnection(play);
                Set<ResourceLocation> channels = new LinkedHashSet<>(NetworkingImpl.CLIENT_PLAY.keySet());
                channels.addAll(extraChannels);
                // Brand and channels go out together in one packet here. Minecraft sends the brand
                // as a minecraft:brand custom payload instead.
                connection.send(Connection.JOIN, out -> {
                    out.writeUtf(brand).writeVarInt(channels.size());
                    channels.forEach(out::writeResourceLocation);
                });
                System.out.println("Joined the server");
            }
            case Connection.DISCONNECT -> System.out.println("Disconnected: " + buf.readUtf());
            default -> {
            }
        }
    }

    @Override
    public void onDisconnect() {
        minecraft.stop();
    }
}

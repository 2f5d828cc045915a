// Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's connection (play
// payloads, commands and completions, leaving).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements Connection.Handler {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");
    /** ServerboundCustomPayloadPacket's limit. */
    private static final int MAX_PAYLOAD_SIZE = 32767;

    public final ServerPlayer player;
    private final Set<ResourceLocation> channels;
    private boolean left;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
                                        Set<ResourceLocation> channels) {
        super(server, connection);
        this.player = player;
        this.channels = channels;
        player.connection = this;
    }

    @Override
    protected GameProfile playerProfile() {
        return player.getGameProfile();
    }

    /** The play channels the client announced. */
    public Set<ResourceLocation> channels() {
        return channels;
    }

    public void sendPayload(byte[] data, ResourceLocation channel) {
        connection.send(Connection.PLAY, buf -> buf.writeResourceLocation(channel).writeByteArray(data));
    }

    public void send(int packetId, Consumer<FriendlyByteBuf> fields) {
        connection.send(packetId, fields);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(int packetId, FriendlyByteBuf buf) {
        if (left) return;
        switch (packetId) {
            case Connection.PLAY -> {
                ResourceLocation channel = buf.readResourceLocation();
                byte[] data;
                try {
                    data = buf.readByteArray(MAX_PAYLOAD_SIZE);
                } catch (IllegalArgumentException e) {
                    disconnect(Component.literal("Payload may not be larger than " + MAX_PAYLOAD_SIZE + " bytes"));
                    return;
                }
                CustomPacketPayload payload = NetworkingImpl.decode(PayloadTypeRegistry.playC2S(), channel, data);
                var receiver = (ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) NetworkingImpl.SERVER_PLAY.get(channel);
                if (payload != null && receiver != null) receiver.receive(payload, () -> player);
            }
            case Connection.COMMAND -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), buf.readUtf());
            case Connection.COMPLETE -> {
                List<String> completions = server.getCommands().complete(player.createCommandSourceStack(), buf.readUtf());
                // Sends a bare list of strings, unlike Minecraft's suggestions reply, which also
                // carries the request id, the text range and tooltips.
                connection.send(Connection.COMPLETIONS, out -> {
                    out.writeVarInt(completions.size());
                    completions.forEach(out::writeUtf);
                });
            }
            default -> LOG.warn("Unexpected packet {} from {}", packetId, player.getScoreboardName());
        }
    }

    @Override
    public void onDisconnect() {
        if (left) return;
        left = true;
        server.getPlayerList().remove(player);
        LOG.info("{} left the game", player.getScoreboardName());
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
    }
}

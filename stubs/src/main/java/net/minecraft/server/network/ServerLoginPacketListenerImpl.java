// Stand-in for Minecraft's ServerLoginPacketListenerImpl together with Fabric API's login query
// phase: QUERY_START lets mods send login queries, each answer (understood or not) goes to its
// channel's ServerLoginNetworking receiver, and the login waits until every query is answered and
// every LoginSynchronizer future is done. Offline mode: the profile is the name-based one.
// It implements the mod's accessor mixin ServerLoginPacketListenerImplAccessor, as that mixin makes
// the real class do.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import dev.normenex.mixin.ServerLoginPacketListenerImplAccessor;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import net.fabricmc.fabric.api.networking.v1.LoginPacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerLoginPacketListenerImpl implements Connection.Handler, ServerLoginPacketListenerImplAccessor {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");
    /** ServerboundCustomQueryAnswerPacket's limit. */
    private static final int MAX_ANSWER_SIZE = 1048576;

    private final MinecraftServer server;
    private final Connection connection;
    private GameProfile authenticatedProfile;
    private final Map<Integer, ResourceLocation> queries = new HashMap<>();
    private final List<Future<?>> waits = new ArrayList<>();
    private final LoginPacketSender sender;
    private int nextQueryId;
    private boolean accepted;

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
        this.sender = (channel, buf) -> {
            int id = nextQueryId++;
            queries.put(id, channel);
            byte[] body = Connection.bytes(buf);
            connection.send(Connection.LOGIN_QUERY, out -> out.writeVarInt(id).writeResourceLocation(channel).writeByteArray(body));
        };
    }

    @Override
    public GameProfile normenex$getGameProfile() {
        return authenticatedProfile;
    }

    public String getUserName() {
        return authenticatedProfile != null ? authenticatedProfile.getName() : "<unknown>";
    }

    public void disconnect(Component reason) {
        LOG.info("Disconnecting {}: {}", getUserName(), reason.getString());
        connection.send(Connection.DISCONNECT, buf -> buf.writeUtf(reason.getString()));
        connection.close();
    }

    @Override
    public void handle(int packetId, FriendlyByteBuf buf) {
        switch (packetId) {
            case Connection.HELLO -> {
                String name = buf.readUtf();
                // Any name is taken as it comes, unlike Minecraft, which refuses a login whose
                // name has invalid characters or length.
                authenticatedProfile = new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
                ServerLoginConnectionEvents.QUERY_START.invoker().onLoginStart(this, server, sender, waits::add);
            }
            case Connection.LOGIN_ANSWER -> {
                ResourceLocation channel = queries.remove(buf.readVarInt());
                boolean understood = buf.readBoolean();
                byte[] body = buf.readByteArray(MAX_ANSWER_SIZE);
                var receiver = channel == null ? null : NetworkingImpl.SERVER_LOGIN.get(channel);
                if (receiver != null) {
                    receiver.receive(server, this, understood, new FriendlyByteBuf(Unpooled.wrappedBuffer(body)),
                            waits::add, sender);
                }
            }
            case Connection.JOIN -> {
                if (!accepted) return;
                String brand = buf.readUtf();
                Set<ResourceLocation> channels = new LinkedHashSet<>();
                for (int n = buf.readVarInt(); n > 0; n--) channels.add(buf.readResourceLocation());
                server.getPlayerList().placeNewPlayer(connection, authenticatedProfile, brand, channels);
            }
            default -> LOG.warn("Unexpected packet {} during login", packetId);
        }
    }

    /**
     * Called every server tick while the login is in progress; returns true once it is over
     * (accepted, or the connection closed).
     */
    public boolean tick() {
        // There is no login time limit here, unlike Minecraft, which disconnects a login still
        // unfinished after 600 ticks.
        if (!connection.isConnected()) return true;
        if (authenticatedProfile == null || !queries.isEmpty() || !waits.stream().allMatch(Future::isDone)) return false;
        accepted = true;
        connection.send(Connection.LOGIN_SUCCESS, buf -> { });
        return true;
    }
}

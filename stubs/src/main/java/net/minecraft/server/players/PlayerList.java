// Stand-in for Minecraft's PlayerList: the online players, and the operators (ops.json) with their levels.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.BrandPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");
    private static final Path OPS = Path.of("ops.json");

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final List<Op> ops;

    /**
     * Keeps uuid, name and level only; Minecraft's ops.json entries also carry
     * bypassesPlayerLimit, which is lost when this stub saves the list.
     */
    private record Op(String uuid, String name, int level) {
    }

    public PlayerList(MinecraftServer server) throws IOException {
        this.server = server;
        this.ops = Files.exists(OPS) ? new Gson().fromJson(Files.readString(OPS), new TypeToken<List<Op>>() { }.getType())
                : new ArrayList<>();
    }

    /** Joins a player whose login finished: the brand the client announced comes first, then JOIN. */
    public void placeNewPlayer(Connection connection, GameProfile profile, String brand, Set<ResourceLocation> channels) {
        // No ban, whitelist or player-limit check comes before the join, unlike Minecraft.
        ServerPlayer player = new ServerPlayer(server, profile);
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player, channels);
        connection.setHandler(listener);
        listener.handleCustomPayload(new ServerboundCustomPayloadPacket(new BrandPayload(brand)));
        players.add(player);
        server.getProfileCache().add(profile);
        LOG.info("{} joined the game", profile.getName());
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, new PacketSender() { }, server);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getScoreboardName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The operator level of a player, 0 for everyone who is not an operator. */
    public int getOpLevel(GameProfile profile) {
        return ops.stream().filter(o -> o.uuid.equals(profile.getId().toString())).mapToInt(Op::level).findFirst().orElse(0);
    }

    /** Sets (level 0: removes) a player's operator level and saves ops.json. */
    public void op(GameProfile profile, int level) throws IOException {
        // Minecraft's op takes no level and uses the server's op-permission-level, with deop as a
        // separate call; here the level is an argument and 0 removes the entry.
        ops.removeIf(o -> o.uuid.equals(profile.getId().toString()));
        if (level > 0) ops.add(new Op(profile.getId().toString(), profile.getName(), level));
        Files.writeString(OPS, new Gson().toJson(ops));
    }
}

// Stand-in for Minecraft's ServerPlayer: an online player (no world, no entity).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer implements CommandSource {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final GameProfile profile;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        this.server = server;
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public UUID getUUID() {
        return profile.getId();
    }

    public String getStringUUID() {
        return profile.getId().toString();
    }

    public String getScoreboardName() {
        return profile.getName();
    }

    public boolean hasPermissions(int level) {
        return server.getPlayerList().getOpLevel(profile) >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, profile.getName(), server.getPlayerList().getOpLevel(profile), server);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Sends only the message's plain text, unlike Minecraft, which sends the whole formatted
        // component.
        connection.send(Connection.CHAT, buf -> buf.writeUtf(message.getString()));
    }
}

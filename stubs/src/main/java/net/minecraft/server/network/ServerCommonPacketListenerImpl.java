// Stand-in for Minecraft's ServerCommonPacketListenerImpl: what the server's listeners share after
// login (custom payloads such as the brand, disconnecting).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import dev.normenex.server.NormeNexServer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.BrandPayload;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServerCommonPacketListenerImpl {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");
    protected final MinecraftServer server;
    protected final Connection connection;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    protected abstract GameProfile playerProfile();

    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        // The mod's mixin dev.normenex.mixin.ServerCommonPacketListenerImplMixin injects this call at HEAD.
        NormeNexServer ib = NormeNexServer.get();
        if (ib != null && packet.payload() instanceof BrandPayload brand) {
            ib.onBrand(playerProfile().getId(), brand.brand());
        }
    }

    public void disconnect(Component reason) {
        LOG.info("Disconnecting {}: {}", playerProfile().getName(), reason.getString());
        // The reason goes out as plain text only, whereas Minecraft's disconnect packet carries
        // the full component.
        connection.send(Connection.DISCONNECT, buf -> buf.writeUtf(reason.getString()));
        connection.close();
    }
}

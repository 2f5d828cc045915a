/*
 * At the start of every custom payload the server handles, a brand payload is passed on as the
 * player's profile UUID plus the brand string; the game's own handling then runs unchanged.
 */
package dev.normenex.mixin;

import com.mojang.authlib.GameProfile;

import dev.normenex.server.NormeNexServer;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.BrandPayload;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the client brand the game announces to NormeNex (views and the brand cross-check). */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ServerCommonPacketListenerImplMixin {

    /**
     * Gives the injected code the listener's profile, whose UUID keys the brand.
     */
    @Shadow
    protected abstract GameProfile playerProfile();

    /**
     * Injected at HEAD without cancelling, so it only observes and the game still processes the
     * packet.
     */
    @Inject(method = "handleCustomPayload", at = @At("HEAD"))
    private void normenex$onCustomPayload(ServerboundCustomPayloadPacket packet, CallbackInfo ci) {
        NormeNexServer ib = NormeNexServer.get();
        // Nothing happens while get() returns null, and any payload other than a brand is ignored.
        if (ib != null && packet.payload() instanceof BrandPayload brand) {
            ib.onBrand(playerProfile().getId(), brand.brand());
        }
    }
}

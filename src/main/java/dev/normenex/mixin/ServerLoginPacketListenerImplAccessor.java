package dev.normenex.mixin;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The profile a login authenticated as, for the login-phase check. */
@Mixin(ServerLoginPacketListenerImpl.class)
public interface ServerLoginPacketListenerImplAccessor {
    /**
     * The getter for the listener's private field; the name must match the mapped field name.
     */
    @Accessor("authenticatedProfile")
    GameProfile normenex$getGameProfile();
}

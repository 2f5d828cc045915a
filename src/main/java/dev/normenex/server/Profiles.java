package dev.normenex.server;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.GameProfileCache;

/** Reads player profiles in one place, so an authlib change touches only this class. */
public final class Profiles {

    /** A player known by id and name. */
    public record Known(UUID id, String name) {
    }

    private Profiles() {
    }

    public static String name(GameProfile profile) {
        return profile.getName();
    }

    public static UUID id(GameProfile profile) {
        return profile.getId();
    }

    /** A player the server's profile cache knows by name. */
    public static Optional<Known> cached(MinecraftServer server, String name) {
        GameProfileCache cache = server.getProfileCache();
        return cache == null ? Optional.empty() : cache.get(name).map(p -> new Known(p.getId(), p.getName()));
    }
}

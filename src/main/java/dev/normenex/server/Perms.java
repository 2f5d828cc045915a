package dev.normenex.server;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Permission checks. With fabric-permissions-api installed (LuckPerms and others provide it), nodes
 * are checked with the op levels as their defaults; it is found at run time, the way ShaderState
 * finds Iris. Without it, op levels decide and nothing is granted explicitly.
 */
public final class Perms {
    private static final String API_MOD = "fabric-permissions-api-v0";
    private static final String API_CLASS = "me.lucko.fabric.api.permissions.v0.Permissions";

    private Perms() {
    }

    public static boolean check(CommandSourceStack source, String node, int level) {
        // Any result that is not a Boolean, because the API is missing or the call failed, falls
        // back to the op level.
        return call("check", source, node, level) instanceof Boolean b ? b : source.hasPermission(level);
    }

    public static boolean check(ServerPlayer player, String node, int level) {
        return call("check", player, node, level) instanceof Boolean b ? b : player.hasPermissions(level);
    }

    /** True only when the node is granted to the player explicitly (an op level does not count). */
    public static boolean hasExplicit(ServerPlayer player, String node) {
        return isTrue(call("getPermissionValue", player, node));
    }

    /** {@link #hasExplicit} for a player who is not online yet, such as one still logging in. */
    public static CompletableFuture<Boolean> hasExplicitOffline(UUID uuid, String node) {
        // An error in the future yields false, as does a missing API, through an already completed
        // future.
        return call("getPermissionValue", uuid, node) instanceof CompletableFuture<?> value
                ? value.handle((v, error) -> error == null && isTrue(v))
                : CompletableFuture.completedFuture(false);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // int and boolean parameters take the boxed Integer and Boolean
            if (!MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** The API's answer is a TriState; only TRUE is an explicit grant. */
    private static boolean isTrue(Object triState) {
        // Compared by name, because the TriState class is only available at run time.
        return triState != null && "TRUE".equals(String.valueOf(triState));
    }

    /**
     * Calls the API's static method of that name whose parameters accept {@code args} (it has
     * overloads for sources, entities and UUIDs, and for int or boolean defaults); null when the
     * API is not installed or the call fails.
     */
    private static Object call(String name, Object... args) {
        // Checked first, so Class.forName is never tried when the mod is absent.
        if (!FabricLoader.getInstance().isModLoaded(API_MOD)) {
            return null;
        }
        try {
            // Looked up by reflection on every call; the first public method that accepts the
            // arguments is invoked.
            for (Method m : Class.forName(API_CLASS).getMethods()) {
                if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                    return m.invoke(null, args);
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // API missing or changed: fall back to op levels
        }
        return null;
    }
}

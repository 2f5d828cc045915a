// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which permission level, and
// where its output goes.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final String textName;
    private final int permissionLevel;
    private final MinecraftServer server;

    public CommandSourceStack(CommandSource source, String textName, int permissionLevel,
                              MinecraftServer server) {
        this.source = source;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * broadcastToAdmins is ignored here. When it is true, Minecraft also relays the message to
     * other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}

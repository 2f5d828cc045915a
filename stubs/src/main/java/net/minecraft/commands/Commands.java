// Stand-in for Minecraft's Commands: the server's Brigadier dispatcher and how typed commands run.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import java.util.List;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOG = LoggerFactory.getLogger("Commands");
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command as typed (a leading slash is dropped); errors go back to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            // The whole exception message, position context included, goes back as one line here.
            // Minecraft sends the raw message and then shows the typed input up to the error on a
            // separate line.
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOG.error("Command '{}' failed", input, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    /** The completions for a partly typed command (a leading slash is dropped). */
    public List<String> complete(CommandSourceStack source, String partial) {
        String input = partial.startsWith("/") ? partial.substring(1) : partial;
        return dispatcher.getCompletionSuggestions(dispatcher.parse(input, source)).join()
                .getList().stream().map(Suggestion::getText).toList();
    }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}

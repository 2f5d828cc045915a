// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input, executes and completes it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source, root));
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        CommandContextBuilder<S> context = parse.getContext();
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1)
                throw parse.getExceptions().values().iterator().next();
            if (context.getNodes().isEmpty())
                throw new CommandSyntaxException("Unknown or incomplete command");
            throw new CommandSyntaxException("Incorrect argument for command");
        }
        Command<S> command = context.getCommand();
        // A missing command, here and at the earlier throw, reads "Unknown or incomplete command"
        // in this stub; Brigadier's dispatcher says "Unknown command". Only the incorrect-argument
        // text matches.
        if (command == null)
            throw new CommandSyntaxException("Unknown or incomplete command");
        // The stub runs the last parsed command once on the original source. Brigadier's execute
        // also applies redirect modifiers and forks, which can change the source or run the
        // command for several sources.
        return command.run(context.build(parse.getReader().getString()));
    }

    /** Suggestions for the end of the parsed input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContextBuilder<S> builder = parse.getContext();
        String input = parse.getReader().getString();
        int cursor = input.length();
        // The partial token starts inside the parsed node that reaches the cursor (a greedy
        // argument spans the whole remainder), or right after the last fully typed node.
        CommandNode<S> parent = builder.getRootNode();
        int start = 0;
        for (CommandContextBuilder.ParsedNode<S> node : builder.getNodes()) {
            if (node.start() <= cursor && cursor <= node.end()) {
                start = node.start();
                break;
            }
            parent = node.node();
            start = node.end() + 1;
        }
        CommandContext<S> context = builder.build(input);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : childrenOf(parent)) {
            if (!child.canUse(builder.getSource()))
                continue;
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)));
            } catch (CommandSyntaxException | IllegalArgumentException e) {
                // argument not parsed yet or unusable: this child contributes nothing
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).handle((done, error) -> {
            List<Suggestion> all = new ArrayList<>();
            for (CompletableFuture<Suggestions> future : futures)
                if (!future.isCompletedExceptionally())
                    all.addAll(future.join().getList());
            // Suggestions are simply concatenated in the order gathered, whereas Brigadier
            // combines them with Suggestions.merge, which sorts them and removes duplicates.
            return new Suggestions(all);
        });
    }

    /** The children parsing continues with after {@code node}: a redirect target's, if it has one. */
    private static <S> Iterable<CommandNode<S>> childrenOf(CommandNode<S> node) {
        return (node.getRedirect() != null ? node.getRedirect() : node).getChildren();
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : relevantChildren(node, original, contextSoFar.getSource())) {
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child.getRedirect() != null ? child.getRedirect() : child, reader, context);
            } else {
                result = new ParseResults<>(context, reader, Map.of());
            }
            if (best == null || rank(result) < rank(best))
                best = result;
            if (rank(best) == 0)
                break; // the first path that consumes everything wins
        }
        return best != null ? best : new ParseResults<>(contextSoFar, original, errors);
    }

    /** 0 = fully parsed; leftover input ranks worse than errors at the end. */
    private static int rank(ParseResults<?> result) {
        return (result.getReader().canRead() ? 2 : 0) + (result.getExceptions().isEmpty() ? 0 : 1);
    }

    /** Usable children; a literal matching the next word exactly shadows the others. */
    private static <S> List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader, S source) {
        String input = reader.getString();
        int end = input.indexOf(' ', reader.getCursor());
        String word = input.substring(reader.getCursor(), end < 0 ? input.length() : end);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source))
                continue;
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().equals(word))
                    return List.of(child);
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }
}

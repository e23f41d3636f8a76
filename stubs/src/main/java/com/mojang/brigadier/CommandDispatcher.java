// Stand-in for Brigadier's CommandDispatcher: parses input against the node tree, runs the command
// and lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContext<>(source, command));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        ParseResults<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            CommandContext<S> childContext = context.copy();
            StringReader reader = new StringReader(original);
            int start = reader.getCursor();
            try {
                child.parse(reader, childContext);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data at position " + reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                // Only the last failing child's exception is kept, unlike Brigadier, which keeps
                // each child's failure in a map.
                error = e;
                continue;
            }
            childContext.withNode(child, start, reader.getCursor());
            ParseResults<S> result;
            // This stub handles no redirects; Brigadier asks for one character, not two, after a
            // node that redirects.
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, childContext);
            } else {
                result = new ParseResults<>(childContext, reader, null);
            }
            // A parse that consumed the whole input wins over one that stopped early.
            if (best == null || best.getReader().canRead() && !result.getReader().canRead()) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(context, original, error);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        CommandContext<S> context = parse.getContext();
        if (parse.getReader().canRead()) {
            if (parse.getError() != null) {
                throw parse.getError();
            }
            throw new CommandSyntaxException((context.getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command")
                    + " at position " + parse.getReader().getCursor() + ": " + parse.getReader().getString() + "<--[HERE]");
        }
        if (context.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + parse.getReader().getString() + "<--[HERE]");
        }
        // Only the final context's command runs here; Brigadier also follows redirects and forks
        // into child contexts.
        return context.getCommand().run(context);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContext<S> context = parse.getContext();
        String input = parse.getReader().getString();
        int cursor = input.length();
        List<CommandContext.ParsedNode<S>> nodes = context.getNodes();
        CommandNode<S> parent = root;
        int start = 0;
        if (!nodes.isEmpty()) {
            CommandContext.ParsedNode<S> last = nodes.get(nodes.size() - 1);
            if (last.end() < cursor) {
                parent = last.node();
                start = last.end() + 1;
            } else {
                parent = nodes.size() > 1 ? nodes.get(nodes.size() - 2).node() : root;
                start = last.start();
            }
        }
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child.canUse(context.getSource())) {
                // Each child's suggestions are joined at once, whereas Brigadier combines the
                // futures and completes when all are done.
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}

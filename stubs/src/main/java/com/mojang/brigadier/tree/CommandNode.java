// Stand-in for Brigadier's CommandNode: one node of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public void addChild(CommandNode<S> node) {
        // A second child of the same name replaces the first here, while Brigadier merges its
        // command and children into the one already there.
        children.put(node.getName(), node);
    }

    /** The literal child named by the next word when there is one, else the argument children. */
    public Collection<CommandNode<S>> getRelevantNodes(StringReader input) {
        String remaining = input.getRemaining();
        int space = remaining.indexOf(' ');
        CommandNode<S> literal = children.get(space < 0 ? remaining : remaining.substring(0, space));
        if (literal instanceof LiteralCommandNode) {
            return List.of(literal);
        }
        return children.values().stream().filter(c -> c instanceof ArgumentCommandNode).toList();
    }

    public abstract void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException;

    public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder);
}

// Stand-in for Brigadier's ParseResults: the context parsed so far and where reading stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import javax.annotation.Nullable;

public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    /**
     * Brigadier keeps a map of failures per node; this stub keeps one.
     */
    @Nullable
    private final CommandSyntaxException error;

    public ParseResults(CommandContext<S> context, StringReader reader, @Nullable CommandSyntaxException error) {
        this.context = context;
        this.reader = reader;
        this.error = error;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public StringReader getReader() {
        return reader;
    }

    @Nullable
    public CommandSyntaxException getError() {
        return error;
    }
}

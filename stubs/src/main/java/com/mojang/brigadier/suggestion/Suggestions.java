// Stand-in for Brigadier's Suggestions: a sorted list of completions.
package com.mojang.brigadier.suggestion;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class Suggestions {
    private final List<Suggestion> suggestions;

    public Suggestions(Collection<Suggestion> suggestions) {
        this.suggestions = suggestions.stream().distinct()
                .sorted(Comparator.comparing(Suggestion::text, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    /**
     * Takes no command string, unlike Brigadier's merge.
     */
    public static Suggestions merge(Collection<Suggestions> input) {
        return new Suggestions(input.stream().flatMap(s -> s.getList().stream()).toList());
    }
}

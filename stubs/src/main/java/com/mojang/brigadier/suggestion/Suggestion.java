// Stand-in for Brigadier's Suggestion: a completion text for the input from its start position.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() {
        return text;
    }
}

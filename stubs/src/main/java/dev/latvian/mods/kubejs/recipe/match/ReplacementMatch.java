// Stand-in for KubeJS's ReplacementMatch: what a recipe filter or replacement looks for.
package dev.latvian.mods.kubejs.recipe.match;

public interface ReplacementMatch {
}

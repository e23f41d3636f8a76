// Stand-in for KubeJS's ReplacementMatchInfo.
package dev.latvian.mods.kubejs.recipe.match;

public record ReplacementMatchInfo(ReplacementMatch match, boolean exact) {
}

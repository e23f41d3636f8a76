// Stand-in for Minecraft's ChatFormatting: the colours the project's replies use.
package net.minecraft;

public enum ChatFormatting {
    RED,
    YELLOW
}

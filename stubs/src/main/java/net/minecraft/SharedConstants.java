// Stand-in for Minecraft's SharedConstants: the game version the stand-in host plays.
package net.minecraft;

public class SharedConstants {
    private static final WorldVersion CURRENT = () -> "1.21.1";

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}

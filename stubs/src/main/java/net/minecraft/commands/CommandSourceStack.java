// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which permission level.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final MinecraftServer server;
    private final int permissionLevel;

    public CommandSourceStack(CommandSource source, MinecraftServer server, int permissionLevel) {
        this.source = source;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, server, permissionLevel);
    }

    public CommandSourceStack withPermission(int permissionLevel) {
        return new CommandSourceStack(source, server, permissionLevel);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** No player can join the stand-in server, so no source is a player. */
    public boolean isPlayer() {
        return false;
    }

    /**
     * allowLogging is ignored in this stub; Minecraft also relays the message to operators and the
     * log when it is true and the source informs admins.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (source.acceptsSuccess()) {
            source.sendSystemMessage(message.get());
        }
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) {
            source.sendSystemMessage(Component.literal(message.getString()).withStyle(ChatFormatting.RED));
        }
    }

    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }
}

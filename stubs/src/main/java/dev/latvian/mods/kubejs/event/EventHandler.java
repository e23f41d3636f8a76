// Stand-in for KubeJS's EventHandler: runs each script listener on a posted event; a listener that
// throws is logged to the script console and the others still run.
package dev.latvian.mods.kubejs.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import dev.latvian.mods.kubejs.script.ConsoleJS;
import dev.latvian.mods.kubejs.script.ScriptType;

public final class EventHandler {
    public final EventGroup group;
    public final String name;
    public final ScriptType scriptType;
    private final List<Consumer<KubeEvent>> listeners = new CopyOnWriteArrayList<>();

    EventHandler(EventGroup group, String name, ScriptType scriptType) {
        this.group = group;
        this.name = name;
        this.scriptType = scriptType;
    }

    /** Adds a listener, as a script's {@code Group.name(event => ...)} does. */
    public void listen(Consumer<KubeEvent> listener) {
        listeners.add(listener);
    }

    public void post(ScriptType type, KubeEvent event) {
        if (type != scriptType) {
            return;
        }
        for (Consumer<KubeEvent> listener : listeners) {
            try {
                listener.accept(event);
            } catch (Throwable t) {
                ConsoleJS.STARTUP.error("Error in " + group.name + "." + name, t);
            }
        }
    }
}

// Stand-in for KubeJS's EventGroup: a named group of event handlers, as scripts see them.
package dev.latvian.mods.kubejs.event;

import java.util.function.Supplier;

import dev.latvian.mods.kubejs.script.ScriptType;

public final class EventGroup {
    public final String name;

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) {
        return new EventGroup(name);
    }

    public EventHandler startup(String name, Supplier<Class<? extends KubeEvent>> eventType) {
        return new EventHandler(this, name, ScriptType.STARTUP);
    }
}

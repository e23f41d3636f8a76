// Stand-in for KubeJS's KubeStartupEvent.
package dev.latvian.mods.kubejs.event;

public interface KubeStartupEvent extends KubeEvent {
}

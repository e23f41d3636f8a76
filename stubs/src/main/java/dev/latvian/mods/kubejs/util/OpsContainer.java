// Stand-in for KubeJS's OpsContainer (type only).
package dev.latvian.mods.kubejs.util;

public interface OpsContainer {
}

// Stand-in for KubeJS's ConsoleJS: a script console, written to the game log.
package dev.latvian.mods.kubejs.script;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleJS {
    public static final ConsoleJS STARTUP = new ConsoleJS(ScriptType.STARTUP);

    private final Logger logger;

    private ConsoleJS(ScriptType type) {
        this.logger = LoggerFactory.getLogger("KubeJS " + type.name().toLowerCase());
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void error(String message, Throwable error) {
        logger.error(message, error);
    }
}

package net.braralix.createnuclear;

import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTestServer;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/** Runs every GameTest of the loaded mods on the stand-in host, one JUnit test each. */
class GameTestsTest {

    @TestFactory
    Stream<DynamicTest> gameTests() throws Exception {
        return GameTestServer.runGameTests(Path.of("target", "gametest").toAbsolutePath()).stream()
                .map(test -> DynamicTest.dynamicTest(test.getTestName(), () -> {
                    if (test.getError() != null) {
                        throw new AssertionError(test.getTestName() + ": " + test.getError().getMessage(), test.getError());
                    }
                }));
    }
}

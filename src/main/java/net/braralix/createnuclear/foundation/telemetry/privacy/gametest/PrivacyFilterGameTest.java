/*
 * Game tests for PrivacyFilter, run inside the game so the mock player and the entity are real
 * game objects. Each test builds a fresh filter, passes strings to text() or objects to value(),
 * and compares the result with checkEquals. A mismatch throws GameTestAssertException and fails
 * the test, so helper.succeed() is reached only when every check passes.
 */
package net.braralix.createnuclear.foundation.telemetry.privacy.gametest;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.braralix.createnuclear.foundation.telemetry.privacy.PrivacyFilter;

/// Runs inside a real Minecraft, so the mock player and the entity are the game's own objects.
@GameTestHolder("createnuclear")
@PrefixGameTestTemplate(false)
public class PrivacyFilterGameTest {
    private static final String STRUCTURE = "empty_platform";

    /// Fixed test paths, handed to the filter instead of the real game and home directories.
    private static final Path HOME = Path.of("telemetry-test-home", "alice").toAbsolutePath().normalize();
    private static final Path GAME = HOME.resolve("minecraft");

    /**
     * The online-player supplier returns the varargs array, so filter() with no arguments has no
     * player names to replace.
     */
    private static PrivacyFilter filter(String... onlinePlayers) {
        return new PrivacyFilter(GAME, HOME.toString(), "alice", () -> onlinePlayers);
    }

    /**
     * Objects.equals tolerates nulls, so a null result fails with a readable message instead of
     * throwing a NullPointerException.
     */
    private static void checkEquals(Object expected, Object actual, String what) {
        if (!Objects.equals(expected, actual)) {
            throw new GameTestAssertException(what + ": expected <" + expected + "> but got <" + actual + ">");
        }
    }

    @GameTest(template = STRUCTURE)
    public static void masksUuidAndIpv4Only(GameTestHelper helper) {
        PrivacyFilter f = filter();

        // A UUID must not be read as an IP, and version numbers must survive.
        checkEquals(
                "id <uuid> from <ip> on 1.21.1 at 0.99",
                f.text("id 123e4567-e89b-12d3-a456-426614174000 from 192.168.1.20 on 1.21.1 at 0.99"),
                "text");
        helper.succeed();
    }

    @GameTest(template = STRUCTURE)
    public static void keepsFourPartVersions(GameTestHelper helper) {
        PrivacyFilter f = filter();

        // None of these may be masked: a four-part number after @, - or v, a five-part number, and
        // a first octet of 300, which is above 255.
        String versions = "jei@19.21.0.247 jei-19.43.0.390 v1.2.3.4 1.2.3.4.5 300.1.1.1";
        checkEquals(versions, f.text(versions), "versions");
        // An address stays masked when a port, a leading / or =, or a sentence-ending period is
        // next to it.
        checkEquals(
                "to <ip>:25565, /<ip> ip=<ip>, from <ip>.",
                f.text("to 10.0.0.1:25565, /192.168.0.1 ip=127.0.0.1, from 192.168.1.20."),
                "addresses");
        helper.succeed();
    }

    @GameTest(template = STRUCTURE)
    public static void relativizesGameAndHomeDirectories(GameTestHelper helper) {
        PrivacyFilter f = filter();
        String game = GAME.toString();

        // The game directory prefix becomes ".", and the separator that follows it in the input is
        // kept, whether / or \.
        checkEquals("./logs", f.text(game.replace('\\', '/') + "/logs"), "game dir with /");
        checkEquals(".\\logs", f.text(game.replace('/', '\\') + "\\logs"), "game dir with \\");
        checkEquals("~/docs", f.text(HOME.toString().replace('\\', '/') + "/docs"), "home dir");
        helper.succeed();
    }

    @GameTest(template = STRUCTURE)
    public static void replacesNamesAsWholeWords(GameTestHelper helper) {
        PrivacyFilter f = filter("Steve", "Al");

        // The lowercase "steve" still matches the online name "Steve". The expected output keeps
        // "Al" unchanged even though it is passed as online.
        checkEquals("<player> joined, Al stayed", f.text("steve joined, Al stayed"), "players");
        // Names are matched as whole words, so the user name inside "malice" is left alone.
        checkEquals("<user> ran it, malice kept", f.text("alice ran it, malice kept"), "OS user");
        helper.succeed();
    }

    @GameTest(template = STRUCTURE)
    public static void reducesObjects(GameTestHelper helper) {
        PrivacyFilter f = filter();

        checkEquals("<player>", f.value(helper.makeMockPlayer(GameType.SURVIVAL)), "player");
        checkEquals("minecraft:pig", f.value(EntityType.PIG.create(helper.getLevel())), "entity");
        checkEquals("<uuid>", f.value(UUID.randomUUID()), "uuid");
        checkEquals("<ip>", f.value(InetAddress.getLoopbackAddress()), "address");

        checkEquals("config/x.toml", f.value(GAME.resolve("config").resolve("x.toml")), "path in game dir");
        checkEquals("~/notes.txt", f.value(HOME.resolve("notes.txt")), "path in home dir");
        // An absolute path under the filesystem root lies outside both test directories, so it
        // collapses to <path>.
        checkEquals("<path>", f.value(Path.of("elsewhere-xyz").toAbsolutePath().getRoot().resolve("tmp")), "other path");

        // The expected value is an Integer, so the number must come back as the same boxed value
        // and not as a string.
        checkEquals(12, f.value(12), "number kept");
        checkEquals(GameType.SURVIVAL.name(), f.value(GameType.SURVIVAL), "enum name");
        helper.succeed();
    }
}

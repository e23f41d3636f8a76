package net.braralix.createnuclear.foundation.telemetry.privacy;

import com.mojang.authlib.GameProfile;

import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryEvent;

/**
 * Sanitizes the content of telemetry events: paths (game directory → path relative to it, user home
 * → {@code ~}, anything else → {@code <path>}), UUIDs and IPv4 addresses in text and typed attributes
 * ({@code <uuid>}/{@code <ip>}), online player names ({@code <player>}) and the OS user name
 * ({@code <user>}). Entities become their type id and components their text. The only mutable state
 * is the cached pattern of online player names, guarded by the monitor.
 */
public final class PrivacyFilter {
	public static final String PLAYER = "<player>";
	public static final String UUID_MASK = "<uuid>";
	public static final String IP_MASK = "<ip>";
	public static final String USER_MASK = "<user>";
	public static final String PATH_MASK = "<path>";
	/**
	 * Player names shorter than this are not masked as plain text: a short common word ("ace", "sky")
	 * in a log would be masked along with the name. Names are matched as whole words — see
	 * {@link #wholeWords}.
	 */
	public static final int MIN_NAME_LENGTH = 3;

	private static final Pattern UUID_TEXT = Pattern.compile(
			"\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b");
	// One octet, 0-255 without leading zeros; the lookarounds keep dotted numbers inside words,
	// host names or longer dotted sequences from matching.
	private static final String IPV4_BYTE = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	private static final Pattern IPV4_TEXT = Pattern.compile(
			"(?<![\\w.@-])" + IPV4_BYTE + "\\." + IPV4_BYTE + "\\." + IPV4_BYTE + "\\." + IPV4_BYTE + "(?![\\w-]|\\.\\d)");

	private final Path gameDirectory;
	@Nullable
	private final Path homeDirectory;
	private final List<Pattern> gameDirectoryText;
	private final List<Pattern> homeDirectoryText;
	@Nullable
	private final Pattern osUser;
	/** Supplies the names of the online players. */
	private final Supplier<String[]> playerNames;

	private String[] lastPlayerNames = new String[0];
	@Nullable
	private Pattern players;

	public PrivacyFilter(Path gameDirectory, @Nullable String homeDirectory, @Nullable String osUserName,
						 Supplier<String[]> playerNames) {
		this.gameDirectory = gameDirectory.toAbsolutePath().normalize();
		// With a null or blank home there are no home masks, and paths that would fall under it
		// become <path>.
		this.homeDirectory = homeDirectory == null || homeDirectory.isBlank() ? null
				: Path.of(homeDirectory).toAbsolutePath().normalize();
		// Each directory is matched in its written form and with either separator style.
		this.gameDirectoryText = pathPatterns(this.gameDirectory);
		this.homeDirectoryText = this.homeDirectory == null ? List.of() : pathPatterns(this.homeDirectory);
		// A missing or short OS user name gets no mask.
		this.osUser = osUserName == null || osUserName.length() < MIN_NAME_LENGTH ? null : wholeWords(List.of(osUserName));
		this.playerNames = playerNames;
	}

	/** The server's filter: its directory, the running user's home and name, and its online players. */
	public static PrivacyFilter forServer(MinecraftServer server) {
		return new PrivacyFilter(
				server.getServerDirectory(),
				System.getProperty("user.home"),
				System.getProperty("user.name"),
				server::getPlayerNames);
	}

	/** Returns the event with its message and every attribute value sanitized. */
	public TelemetryEvent clean(TelemetryEvent event) {
		Map<String, Object> attributes = new LinkedHashMap<>();
		for (var e : event.attributes().entrySet())
			attributes.put(e.getKey(), value(e.getValue()));
		return event.withContent(text(event.message()), attributes);
	}

	/**
	 * One attribute value, sanitized by type. Unknown types go through {@code String.valueOf}
	 * and the text masks.
	 */
	@Nullable
	public Object value(@Nullable Object value) {
		// Numbers and booleans pass through unchanged, and null stays null.
		if (value == null || value instanceof Number || value instanceof Boolean)
			return value;
		if (value instanceof Enum<?> e)
			return e.name();
		// Players and profiles are redacted completely.
		if (value instanceof Player || value instanceof GameProfile)
			return PLAYER;
		// This check must stay after the Player check: a Player is also an Entity and would
		// otherwise become its type id.
		if (value instanceof Entity entity)
			return EntityType.getKey(entity.getType()).toString();
		if (value instanceof UUID)
			return UUID_MASK;
		if (value instanceof InetAddress || value instanceof SocketAddress)
			return IP_MASK;
		if (value instanceof Path path)
			return path(path);
		if (value instanceof Component component)
			return text(component.getString());
		return text(String.valueOf(value));
	}

	/** Masks every identifier found in a free text (message, path, attribute already rendered). */
	public String text(@Nullable String text) {
		if (text == null || text.isEmpty())
			return "";
		String out = text;
		// Directory paths are replaced before the other masks.
		for (Pattern p : gameDirectoryText)
			out = p.matcher(out).replaceAll(".");
		for (Pattern p : homeDirectoryText)
			out = p.matcher(out).replaceAll("~");
		out = UUID_TEXT.matcher(out).replaceAll(UUID_MASK);
		out = IPV4_TEXT.matcher(out).replaceAll(IP_MASK);
		Pattern online = players();
		if (online != null)
			out = online.matcher(out).replaceAll(Matcher.quoteReplacement(PLAYER));
		if (osUser != null)
			out = osUser.matcher(out).replaceAll(Matcher.quoteReplacement(USER_MASK));
		return out;
	}

	/** Inside the game directory → relative path; home (outside the game) → {@code ~/}; outside both → {@code <path>}. */
	private String path(Path path) {
		Path abs = path.toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements, so "/srv/game2" is not inside "/srv/game".
		if (abs.startsWith(gameDirectory)) {
			String rel = gameDirectory.relativize(abs).toString().replace('\\', '/');
			// The game directory itself relativizes to an empty path and is shown as ".".
			return rel.isEmpty() ? "." : rel;
		}
		// Home is checked after the game directory, so a game directory inside home still gives a
		// relative path.
		if (homeDirectory != null && abs.startsWith(homeDirectory))
			return "~/" + homeDirectory.relativize(abs).toString().replace('\\', '/');
		return PATH_MASK;
	}

	/** The online-player pattern compiled on change (case-insensitive, longest first). */
	@Nullable
	private synchronized Pattern players() {
		String[] names;
		try {
			names = playerNames.get();
		} catch (Throwable t) {
			return players;
		}
		if (names == null)
			names = new String[0];
		// The pattern is recompiled only when the names differ element by element, in order.
		// Cloning means a later change to the supplied array is still noticed.
		if (!Arrays.equals(names, lastPlayerNames)) {
			lastPlayerNames = names.clone();
			// Names shorter than MIN_NAME_LENGTH are left out.
			List<String> kept = Arrays.stream(names)
					.filter(n -> n != null && n.length() >= MIN_NAME_LENGTH).toList();
			players = kept.isEmpty() ? null : wholeWords(kept);
		}
		return players;
	}

	/**
	 * Case-insensitive literal patterns for the path as written and with each separator swapped;
	 * the set removes duplicate forms. A match must end the path's last name, so a sibling such as
	 * "/srv/mc2" or "/srv/mc.old" is not taken for "/srv/mc".
	 */
	private static List<Pattern> pathPatterns(Path path) {
		String s = path.toString();
		// On Unix, "/srv/mc" yields "/srv/mc" and "\srv\mc". On Windows, "C:\mc" yields "C:\mc"
		// and "C:/mc", and the set drops the repeated form.
		Set<String> forms = new LinkedHashSet<>(List.of(
				s, s.replace('\\', '/'), s.replace('/', '\\')));
		List<Pattern> out = new ArrayList<>();
		for (String f : forms)
			out.add(Pattern.compile(Pattern.quote(f) + "(?![\\p{L}\\p{N}_-]|\\.[\\p{L}\\p{N}_-])", Pattern.CASE_INSENSITIVE));
		return out;
	}

	/**
	 * A case-insensitive, whole-word alternation over {@code words}: no letter, digit or underscore on
	 * either side of a match, so a name inside a longer word is left alone. Longer words come first so
	 * they win over a shorter word they start with. {@code \p{L}}/{@code \p{N}} are used instead of
	 * {@code \w} so accented letters count as word characters.
	 */
	private static Pattern wholeWords(List<String> words) {
		StringJoiner alternatives = new StringJoiner("|");
		words.stream()
				.sorted(Comparator.comparingInt(String::length).reversed())
				.forEach(w -> alternatives.add(Pattern.quote(w)));
		return Pattern.compile(
				"(?<![\\p{L}\\p{N}_])(?:" + alternatives + ")(?![\\p{L}\\p{N}_])",
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}
}

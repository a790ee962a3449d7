package com.selnorel.iprogramit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in in the stand-in server, typing what a user types. */
class MainTest {

	@TempDir
	Path dir;

	/**
	 * JUnit Jupiter makes a new instance for each test method by default, so this buffer starts
	 * empty per test but is shared by every run inside one test.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private CraftServer start() throws Exception {
		// Autoflush and UTF-8 keep the section signs of chat colours intact for printed(), which
		// decodes the same charset. Creating the server also makes it Bukkit's static server, so
		// the plug-in reaches this one.
		CraftServer server = new CraftServer(dir.toFile(), new PrintStream(out, true, "UTF-8"));
		// The path is relative to the working directory, so the plug-in's classes and plugin.yml
		// must already be built there.
		server.load(new File("target/classes"));
		return server;
	}

	/** Starts a server, types the lines, stops it and returns what it printed. */
	private List<String> run(String... lines) throws Exception {
		CraftServer server = start();
		for (String line : lines) {
			server.line(line);
		}
		server.stop();
		return printed();
	}

	private List<String> printed() throws Exception {
		// String.split drops trailing empty strings, so the final newline adds no entry; a blank
		// message still appears as "[Bob] ".
		return Arrays.asList(out.toString("UTF-8").split("\n"));
	}

	private Path configFile() {
		return dir.resolve("plugins/ChatManipulation/config.yml");
	}

	private String config() throws Exception {
		return new String(Files.readAllBytes(configFile()), UTF_8);
	}

	private void writeConfig(String yaml) throws Exception {
		Files.createDirectories(configFile().getParent());
		Files.write(configFile(), yaml.getBytes(UTF_8));
	}

	/** Asserts that these lines were printed in this order, with any others between them. */
	private static void assertLines(List<String> printed, String... expected) {
		// found counts the expected lines matched so far, and each printed line can only advance
		// it by one. With printed [a, x, b], expected [a, b] passes, but [b, a] stops at 1 and
		// reports "missing a".
		int found = 0;
		for (String line : printed) {
			if (found < expected.length && line.equals(expected[found])) {
				found++;
			}
		}
		assertTrue(found == expected.length, "missing " + (found < expected.length ? expected[found] : "") + " in " + printed);
	}

	@Test
	void startsWritesDefaultsAndStops() throws Exception {
		assertEquals(Arrays.asList("[ChatManipulation] ChatManipulation has been started.",
				"[ChatManipulation] ChatManipulation has loaded settings.",
				"[ChatManipulation] ChatManipulation has been stopped."), run());
		assertTrue(config().contains("allowop: true"));
		// SnakeYAML quotes this value because a plain scalar cannot start with '*'.
		assertTrue(config().contains("replacementword: '*beep*'"));
	}

	@Test
	void freezechatSilencesAllButBypass() throws Exception {
		List<String> printed = run("join Alice op", "join Bob", "join Carol chatman.bypassfreeze",
				"Bob: hello", "Alice: /freezechat", "Bob: hello again", "Carol: still here");
		assertLines(printed, "[Alice] <Bob> hello", "[Alice] §aFreezechat has been toggled.",
				"[Bob] §cChat has been frozen. You cannot talk.", "[Bob] <Carol> still here");
		assertFalse(printed.toString().contains("hello again"));
		assertTrue(config().contains("global: false"));
	}

	@Test
	void cmuteAndCunmute() throws Exception {
		// Carol is muted too, yet her bypass lets "yo" through. "/cmute Zed" names no online
		// player, and a bare "/cmute" makes the plug-in return false, so the server prints the
		// command's usage.
		List<String> printed = run("join Alice op", "join Bob", "join Carol chatman.bypasscmute",
				"Alice: /cmute Bob", "Alice: /cmute Carol", "Bob: hi", "Carol: yo", "Alice: /cunmute Bob", "Bob: back",
				"Alice: /cmute Zed", "Alice: /cmute");
		assertLines(printed, "[Alice] §aChat for player §cBob §ais now disabled.",
				"[Bob] §cYour chat has been muted. You cannot talk.", "[Alice] <Carol> yo",
				"[Alice] §aChat for player §cBob §ais now enabled.", "[Alice] <Bob> back",
				"[Alice] §4Error: §cPlayer is not online or does not exist.", "[Alice] /cmute <player>");
		assertFalse(printed.toString().contains("<Bob> hi"));
		// Muting a bypass player still records her, so after Bob's unmute only Carol is left in
		// the saved list.
		assertTrue(config().contains("chatdisabled:\n  players:\n  - Carol\n"));
	}

	@Test
	void plainchatPrefixesMessages() throws Exception {
		List<String> printed = run("join Alice op", "join Bob", "Alice: /plainchat add Bob", "Bob: hi", "Alice: normal",
				"Alice: /plainchat remove Bob", "Bob: bye", "Alice: /plainchat global", "Alice: all",
				"Bob: /plainchat help", "Bob: /plainchat global");
		// The prefix '&f<%p%> &f' shows here with &f turned into §f and %p% into the speaker's
		// name.
		assertLines(printed, "[Alice] §cBob §ahas been added to the plainchat.", "[Alice] §f<Bob> §fhi",
				"[Bob] <Alice> normal", "[Alice] §cBob §ahas been removed from the plainchat.", "[Alice] <Bob> bye",
				"[Alice] §aPlain chat has been toggled.", "[Bob] §f<Alice> §fall", "[Bob] §bHelp menu for PlainChat.",
				"[Bob] §cYou do not have permission to use plainchat.");
		assertTrue(config().contains("enabled: true\n  prefix: '&f<%p%> &f'\n  players: []"));
	}

	@Test
	void filterCensorsSwearingButNotTheExcluded() throws Exception {
		writeConfig("filter:\n  words: [darn]\n  exclusions: [Carol]\n");
		List<String> printed = run("join Alice", "join Bob", "join Carol", "join Dave chatman.filter.bypass",
				"Bob: oh DARN it", "Carol: darn", "Dave: darn");
		// Bob's warning comes before the broadcast because chat handlers run before the server
		// delivers the message. "DARN" is caught by the word darn, so matching ignores case. Carol
		// is exempt by name through exclusions, and Dave by permission.
		assertLines(printed, "[Bob] §cPlease do not swear in chat.", "[Alice] <Bob> oh *beep* it",
				"[Alice] <Carol> darn", "[Alice] <Dave> darn");
	}

	@Test
	void filterKicksAndBlocks() throws Exception {
		writeConfig("filter:\n  words: [darn]\n  kickplayer: true\n  blockmessage: true\n");
		// Once kicked, Bob is no longer online, so "Bob: more" is not chat but a console command.
		// With blockmessage on, no "<Bob>" line appears at all.
		List<String> printed = run("join Alice", "join Bob", "Bob: darn", "Bob: more");
		assertLines(printed, "[Bob] §cPlease do not swear in chat.", "[kick] Bob: §cPlease do not swear in chat.");
		assertFalse(printed.toString().contains("<Bob>"));
	}

	@Test
	void filterCommandsEditTheLists() throws Exception {
		writeConfig("filter:\n  words: [darn]\n");
		// The second remove and the second include find nothing, and "heck" clashes with "Heck",
		// so entries are compared without case. A bare /filter shows help.
		List<String> printed = run("join Alice op", "join Bob", "Alice: /filter remove darn", "Alice: /filter remove darn",
				"Alice: /filter add Heck", "Alice: /filter add heck", "Alice: /filter setword #", "Alice: /filter exclude Bob",
				"Alice: /filter include Bob", "Alice: /filter include Bob", "Alice: /filter");
		assertLines(printed, "[Alice] §aWord has been removed from the filter!", "[Alice] §4Error: §cEntry does not exist.",
				"[Alice] §aWord has been added to the filter!", "[Alice] §4Error: §cEntry already exists.",
				"[Alice] §aReplacement Word has been set for the filter!", "[Alice] §aBob has been excluded from the filter!",
				"[Alice] §aBob has been included to the filter!", "[Alice] §4Error: §cEntry does not exist.",
				"[Alice] §bHelp menu for Filter.");
		// '#' is quoted because an unquoted # would start a YAML comment.
		assertTrue(config().contains("replacementword: '#'"));
		assertTrue(config().contains("words:\n  - heck\n") && config().contains("exclusions: []"));
	}

	@Test
	void placeholdersInChat() throws Exception {
		writeConfig("global:\n  chat:\n    enableplaceholders: true\n    enableplaceholderperms: true\nplainchat:\n  enabled: true\n");
		List<String> printed = run("join Alice", "join Bob chatman.useplaceholders", "Alice: my ip is %ip%",
				"Bob: I am %p% in %world%");
		assertLines(printed, "[Alice] §cYou cannot use placeholders in chat!", "[Alice] §f<Bob> §fI am Bob in world");
		assertFalse(printed.toString().contains("my ip"));
		writeConfig("global:\n  chat:\n    enableplaceholders: true\n");
		assertLines(run("join Alice", "Alice: health %health%"), "[Alice] <Alice> health 20.0");
	}

	@Test
	void chatAsConsoleOrAsAnotherPlayer() throws Exception {
		// The console's message is a server broadcast, and /say run as the console is echoed to
		// the console too. The last message is chat sent as Bob, with %p% filled in as his name.
		assertLines(run("join Alice op", "join Bob", "Alice: /chat console hello all", "Alice: /chat console /say hi",
				"Alice: /chat Bob I am %p%"), "[Bob] [Server] hello all", "[console] [Server] hi", "[Alice] <Bob> I am Bob");
	}

	@Test
	void clearchatFlags() throws Exception {
		// /cc is an alias of /clearchat. Carol joins after Alice's commands and holds both user
		// permissions, so her -u clears her own chat and -u Alice clears Alice's under Carol's
		// name.
		List<String> printed = run("join Alice op", "join Bob", "Alice: /clearchat", "Alice: /cc -a", "Alice: /cc -s",
				"Alice: /cc -c Big Boss", "Alice: /cc -p", "Alice: /cc -u", "Alice: /cc -u Bob", "Alice: /cc help", "Bob: /cc",
				"join Carol player.clearchat.user.self player.clearchat.user.others", "Carol: /cc -u", "Carol: /cc -u Alice");
		String cleared = "[Bob] §3§lControl » §eThe chat was cleared by §a";
		// The exact number of blank lines Bob received from the clears that reached him.
		assertEquals(594, Collections.frequency(printed, "[Bob] "));
		assertEquals(Arrays.asList(cleared + "Alice§e.", cleared + "Anonymous§e.", cleared + "Big Boss§e.",
				cleared + "Alice§e.", cleared + "Alice§e.", "[Bob] §3You do not have permission to clearchat."),
				printed.stream().filter(line -> line.startsWith("[Bob] §")).collect(Collectors.toList()));
		assertLines(printed, "[Alice] §3§lControl » §eThe chat was cleared by §aAlice§e.", "[Alice] §bHelp menu for ClearChat.",
				"[Carol] §3§lControl » §eThe chat was cleared by §aCarol§e.", "[Alice] §3§lControl » §eThe chat was cleared by §aCarol§e.");
	}

	@Test
	void pingSelfAndOthers() throws Exception {
		assertLines(run("join Alice op ping=7", "join Bob ping=42 chatman.ping.self", "join Carol", "Alice: /ping",
				"Alice: /ping Bob", "Bob: /ping Bob", "Bob: /ping Alice", "Carol: /ping"),
				"[Alice] §aYour ping: §77ms", "[Alice] §aBob§a's ping: §742ms", "[Bob] §aYour ping: §742ms",
				"[Bob] §cYou cannot ping other players!", "[Carol] §cYou cannot use ping!");
	}

	@Test
	void chatmanipulationShowsVersionAndReloadReadsTheLists() throws Exception {
		// The server is driven by hand instead of through run() because the config must be edited
		// between commands.
		CraftServer server = start();
		server.line("join Alice op");
		server.line("join Bob");
		server.line("Alice: /cmute Bob");
		// Takes Bob out of the mute list on disk, so after the reload Bob's message reaches Alice.
		writeConfig(config().replace("players:\n  - Bob", "players: []"));
		server.line("Alice: /chatmanipulation");
		server.line("Alice: /chatmanipulationreload");
		server.line("Bob: free");
		server.stop();
		assertLines(printed(), "[Alice] §7[§bChatManipulation§7] §cThis server is running version §b1.0§c.",
				"[Alice] §7[§bChatManipulation§7] §cSuccessfully reloaded ChatManipulation.", "[Alice] <Bob> free");
	}

	@Test
	void allowopOffRefusesOpsWithoutPermission() throws Exception {
		writeConfig("global:\n  allowop: false\n");
		assertLines(run("join Alice op", "Alice: /freezechat"), "[Alice] §cYou do not have permission to freeze the chat.");
	}

	@Test
	void consoleCommandsAreRefused() throws Exception {
		assertLines(run("freezechat"), "[console] Only in-game players can execute ChatManipulation commands.");
	}
}

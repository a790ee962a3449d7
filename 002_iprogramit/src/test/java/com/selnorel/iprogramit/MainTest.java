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

    /** Starts a server, types the lines, stops it and returns what it printed. */
    private List<String> run(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Creating the server also makes it Bukkit's static server, replacing the server of an
        // earlier run in the same test.
        CraftServer server = new CraftServer(dir.toFile(), new PrintStream(out, true, "UTF-8"));
        server.load(new File("target/classes"));
        for (String line : lines) {
            server.line(line);
        }
        server.stop();
        // split drops trailing empty strings, while blank messages survive as "[name] ".
        return Arrays.asList(out.toString("UTF-8").split("\n"));
    }

    private String config() throws Exception {
        return new String(Files.readAllBytes(dir.resolve("plugins/ChatManipulation/config.yml")), UTF_8);
    }

    /** Asserts that these lines were printed in this order, with any others between them. */
    private static void assertLines(List<String> printed, String... expected) {
        // A greedy subsequence match: [a, x, b] passes for expected [a, b], while expected [b, a]
        // stops at one and reports "missing a".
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
        // An exact list: with no player joined, only the plug-in's start, load and stop lines may
        // appear.
        assertEquals(Arrays.asList("[ChatManipulation] ChatManipulation has been started.",
                "[ChatManipulation] ChatManipulation has loaded settings.",
                "[ChatManipulation] ChatManipulation has been stopped."), run());
        // SnakeYAML writes the empty players list in flow style as [] inside the block layout.
        assertTrue(config().contains("chatdisabled:\n  players: []\n  global: true\n"));
    }

    @Test
    void freezechatIsSavedAfterChat() throws Exception {
        // Bob has neither op nor permission, so his /freezechat is refused after the chat is
        // frozen.
        List<String> printed = run("join Alice op", "join Bob", "join Carol chatman.bypassfreeze",
                "Bob: hello", "Alice: /freezechat", "Bob: hello again", "Carol: still here", "Bob: /freezechat");
        assertLines(printed, "[Alice] <Bob> hello", "[Alice] §aFreezechat has been toggled.",
                "[Bob] §cChat has been frozen. You cannot talk.", "[Bob] <Carol> still here",
                "[Bob] §cYou do not have permission to freeze the chat.");
        assertFalse(printed.toString().contains("hello again"));
        assertTrue(config().contains("global: false"));
    }

    @Test
    void cmuteAndCunmute() throws Exception {
        // Carol's bypass lets her chat while muted. A bare /cmute makes the plug-in return false,
        // so the server prints the usage from plugin.yml.
        List<String> printed = run("join Alice op", "join Bob", "join Carol chatman.bypasscmute",
                "Alice: /cmute Bob", "Alice: /cmute Carol", "Bob: hi", "Carol: yo", "Alice: /cunmute Bob", "Bob: back",
                "Alice: /cmute");
        assertLines(printed, "[Alice] §aChat for player §cBob §ais now disabled.",
                "[Bob] §cYour chat has been muted. You cannot talk.", "[Alice] <Carol> yo",
                "[Alice] §aChat for player §cBob §ais now enabled.", "[Alice] <Bob> back", "[Alice] /cmute <player>");
        assertFalse(printed.toString().contains("<Bob> hi"));
        // Carol stays in the saved list even though the mute does not stop her.
        assertTrue(config().contains("chatdisabled:\n  players:\n  - Carol\n"));
    }

    @Test
    void plainchatIsSavedAfterChat() throws Exception {
        List<String> printed = run("join Alice op", "join Bob", "Alice: hi", "Alice: /plainchat add Bob", "Bob: plain",
                "Alice: normal", "Alice: /plainchat global", "Alice: all");
        // Bob's text gets the prefix, while Alice's chat stays plain until the global toggle.
        assertLines(printed, "[Alice] §cBob §ahas been added to the plainchat.", "[Alice] §f<Bob> §fplain",
                "[Bob] <Alice> normal", "[Alice] §aPlain chat has been toggled.", "[Bob] §f<Alice> §fall");
        // The saved list holds Bob, and the run below starts from this file, so Bob is still
        // listed when Alice removes him.
        assertTrue(config().contains("enabled: true\n  prefix: '&f<%p%> &f'\n  players:\n  - Bob\n"));
        assertLines(run("join Alice op", "join Bob", "Alice: /plainchat remove Bob"),
                "[Alice] §cBob §ahas been removed from the plainchat.");
        assertTrue(config().contains("players: []"));
    }

    @Test
    void chatAsConsoleOrAsAnotherPlayer() throws Exception {
        // The console broadcast reaches Bob, and the console's /say is echoed to the console. The
        // last message is chat sent as Bob, with %p% as his name.
        assertLines(run("join Alice op", "join Bob", "Alice: /chat console hello all", "Alice: /chat console /say hi",
                "Alice: /chat Bob I am %p%"), "[Bob] [Server] hello all", "[console] [Server] hi", "[Alice] <Bob> I am Bob");
    }

    @Test
    void clearchatFlags() throws Exception {
        // Carol joins after Alice's commands. With both user permissions, her -u clears her own
        // chat and -u Alice clears Alice's under Carol's name.
        List<String> printed = run("join Alice op", "join Bob", "Alice: /clearchat", "Alice: /clearchat -a",
                "Alice: /clearchat -s", "Alice: /clearchat -c Big Boss", "Alice: /clearchat -p", "Alice: /clearchat -u",
                "Alice: /clearchat -u Bob", "Alice: /clearchat help", "Bob: /clearchat",
                "join Carol player.clearchat.user.self player.clearchat.user.others", "Carol: /clearchat -u",
                "Carol: /clearchat -u Alice");
        String cleared = "[Bob] §3§lControl » §eThe chat was cleared by §a";
        // The exact number of blank lines Bob received from the clears that reached him.
        assertEquals(594, Collections.frequency(printed, "[Bob] "));
        assertEquals(Arrays.asList(cleared + "Alice§e.", cleared + "Anonymous§e.", cleared + "Big Boss§e.",
                cleared + "Alice§e.", cleared + "Alice§e.", "[Bob] §3You do not have permission to clearchat."),
                printed.stream().filter(line -> line.startsWith("[Bob] §")).collect(Collectors.toList()));
        // "help" makes the plug-in return false, so the server prints the usage with <command>
        // replaced by the label.
        assertLines(printed, "[Alice] §3§lControl » §eThe chat was cleared by §aAlice§e.",
                "[Alice] /clearchat [-a|-s|-c <name>|-p|-u [player]]",
                "[Carol] §3§lControl » §eThe chat was cleared by §aCarol§e.",
                "[Alice] §3§lControl » §eThe chat was cleared by §aCarol§e.");
    }
}

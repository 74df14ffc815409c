/*
 * Each test gets a new Server over a temporary plugins folder, with System.out captured into a
 * buffer, loads the plug-in from the test class path and joins Alex and Bob. Tests then push
 * console lines through run, which returns everything printed since the previous call and empties
 * the buffer. Checks are plain substring tests through assertShows and assertHides. Because the
 * buffer is emptied on each call, an assertion sees only the output of its own lines, and the
 * first run() of a test sees what start printed.
 */
package dev.zaldanex.e2echat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts E2EChat in the stand-in server and reads what the console lines of
 * ../shared/JOBS.md print: "[NAME] text" for what a player or the console receives, and log lines.
 */
class E2EChatTest {

    /**
     * JUnit makes a new empty directory for each test, so config.yml is written afresh and an edit
     * in one test cannot reach another.
     */
    @TempDir
    Path plugins;
    /**
     * Collects everything printed, including log lines and the "[NAME] text" lines of message
     * receivers; stdout keeps the real stream so restore can put it back.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Redirected before the server is made and the plug-in enabled, so the enable message is
        // captured too; autoflush writes each println straight into out.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // The constructor registers this server as the one Bukkit's static methods use, and marks
        // a plug-in named floodgate as enabled, so any check for that plug-in passes.
        server = new Server(plugins.toFile());
        // load reads plugin.yml through this class loader, creates the main class and calls
        // onEnable before returning.
        server.load(getClass().getClassLoader());
        // Players are keyed by their exact name; a console line for a name that never joined makes
        // handle log an error instead of throwing into the test.
        server.handle("join Alex");
        server.handle("join Bob");
    }

    @AfterEach
    void restore() {
        // Only the stream is restored; the server is not stopped, so onDisable runs only in the
        // test that sends "stop".
        System.setOut(stdout);
    }

    /** Runs the lines and returns what was printed since the last call. */
    private String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        // Reading and then resetting means the next call returns only new output; run() with no
        // lines just drains what is pending.
        String printed = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return printed;
    }

    /**
     * Substring checks only: order, repeats and surrounding text are not checked.
     */
    private static void assertShows(String printed, String... texts) {
        for (String text : texts) {
            assertTrue(printed.contains(text), "missing \"" + text + "\" in:\n" + printed);
        }
    }

    private static void assertHides(String printed, String... texts) {
        for (String text : texts) {
            assertFalse(printed.contains(text), "unexpected \"" + text + "\" in:\n" + printed);
        }
    }

    private void connect(String from, String to) {
        // Output of the request and the accept is thrown away; callers assume both players are
        // online.
        run(from + ": /secure connect " + to, to + ": /secure accept " + from);
    }

    @Test
    void enablesWithItsConfigAndDisables() {
        // No lines are run, so this is the output of start, enable message included.
        assertShows(run(), "[E2EChat] E2EChat has been enabled.");
        // The data folder is named after the name in plugin.yml, and saveDefaultConfig wrote the
        // file there during load.
        assertTrue(Files.exists(plugins.resolve("E2EChat/config.yml")));
        assertShows(run("stop"), "[E2EChat] E2EChat has been disabled.");
    }

    @Test
    void helpShowsReloadOnlyToAdmins() {
        String player = run("Alex: /secure", "Alex: /secure bogus");
        assertShows(player, "[Alex] ----- E2EChat -----", "[Alex] /msg <player> <message>");
        assertHides(player, "/secure reload");
        // Alex is not op at first; op lets him pass permissions whose default is op or unset.
        assertShows(run("op Alex", "Alex: /secure"), "[Alex] /secure reload");
        // The console holds every permission, so it gets the admin help line.
        assertShows(run("/secure"), "[console] E2EChat commands: reload");
    }

    @Test
    void reloadRereadsTheConfigForAdminsOnly() throws Exception {
        Path config = plugins.resolve("E2EChat/config.yml");
        // The edit is made on disk only; Bob's first connect still shows the old text because the
        // config is reread only by a successful reload.
        Files.writeString(config, Files.readString(config).replace("That player is not online.", "Nobody by that name."));
        assertShows(run("Bob: /secure reload", "Bob: /secure connect Zed"),
                "[Bob] You do not have permission", "[Bob] That player is not online.");
        // After the console reloads, the same failing connect shows the edited text.
        assertShows(run("/secure reload", "Bob: /secure connect Zed"),
                "[console] E2EChat configuration reloaded.", "[Bob] Nobody by that name.");
        assertShows(run("/secure status"), "[console] Only players can use this command.");
    }

    @Test
    void connectSendsARequestNamingBedrockPlayersByTheirFloodgateName() {
        // The player joins as ".Steve", but Alex's request names "Steve", without the dot.
        assertShows(run("join .Steve", ".Steve: /secure connect Alex"),
                "[.Steve] [E2E] Secure connection request sent to Alex.", "[Alex] Steve wants to open a secure connection");
        // Zed never joined, so no name, not even by prefix, matches.
        assertShows(run("Alex: /secure connect", "Alex: /secure connect Zed", "Alex: /secure connect Alex"),
                "[Alex] [E2E] Usage: /secure connect <player>", "[Alex] That player is not online.",
                "[Alex] You cannot open a secure connection with yourself.");
    }

    @Test
    void acceptEstablishesOnlyTheLatestRequest() {
        // Cara receives requests from Alex and then Bob before accepting either.
        run("join Cara", "Alex: /secure connect Cara", "Bob: /secure connect Cara");
        // Alex's request is no longer pending, so only Bob's, the later one, can be accepted.
        assertShows(run("Cara: /secure accept", "Cara: /secure accept Zed", "Cara: /secure accept Alex"),
                "[Cara] [E2E] Usage: /secure accept <player>", "[Cara] That player is not online.",
                "[Cara] [E2E] You have no pending request from Alex.");
        assertShows(run("Cara: /secure accept Bob"),
                "[Cara] [E2E] Secure connection established with Bob.", "[Bob] [E2E] Secure connection established with Cara.");
        // Accepting uses up the request, so a second accept of Bob fails.
        assertShows(run("Cara: /secure accept Bob"), "[Cara] [E2E] You have no pending request from Bob.");
    }

    @Test
    void focusNeedsASessionAndClearsWithNoName() {
        connect("Alex", "Bob");
        // Cara is online but has no session with Alex, which gives a different message from Zed,
        // who is offline.
        assertShows(run("join Cara", "Alex: /secure focus Zed", "Alex: /secure focus Cara", "Alex: /secure focus Bob", "Alex: /secure focus"),
                "[Alex] That player is not online.", "[Alex] [E2E] You have no secure session with Cara.",
                "[Alex] [E2E] Your chat now goes only to Bob.", "[Alex] [E2E] Focus cleared");
    }

    @Test
    void focusedChatReachesOnlyThePartnerAndNeverPublicChat() {
        connect("Alex", "Bob");
        String secret = run("join Cara", "Alex: /secure focus Bob", "Alex: secret <b>plan");
        // The "<b>" comes through as text, so player text is not parsed as MiniMessage.
        assertShows(secret, "[Alex] [Secure] Alex: secret <b>plan", "[Bob] [Secure] Alex: secret <b>plan");
        // Cara gets nothing and no "<Alex>" public line is printed, so focused chat never falls
        // back to public chat.
        assertHides(secret, "[Cara]", "<Alex>");
        String lost = run("Bob: /secure disconnect", "Alex: still there?");
        assertShows(lost, "[Alex] [E2E] Your secure session with your focused partner has ended.");
        // After the session ends, Alex's next line reaches nobody, not even Alex as an echo.
        assertHides(lost, "still there?");
        // Once focus is cleared, chat goes public and Cara sees the server's own "<Alex>" line.
        assertShows(run("Alex: /secure focus", "Alex: hello all"), "[Cara] <Alex> hello all");
    }

    @Test
    void msgTellAndWSendTheSecureFormatWithTheFormattedPrefixAndLiteralText() {
        String plain = run("Alex: /msg Bob hi <red>there", "Bob: /tell Alex back", "Bob: /w Alex again");
        // /tell and /w give the same result as /msg; "<red>" in the text stays literal.
        assertShows(plain, "[Alex] [E2E] To Bob: hi <red>there", "[Bob] [E2E] From Alex: hi <red>there",
                "[Alex] [E2E] From Bob: back", "[Alex] [E2E] From Bob: again");
        // No raw "<dark_gray>" tag in the output means the prefix was rendered, and no "Unknown
        // command" means tell and w are registered.
        assertHides(plain, "<dark_gray>", "Unknown command");
        connect("Alex", "Bob");
        // Lower-case "bob" still finds Bob, with or without a session.
        assertShows(run("Alex: /msg bob in session"), "[Bob] [E2E] From Alex: in session");
        assertShows(run("Alex: /msg Bob", "Alex: /msg Zed hi", "/msg Bob hi"),
                "[Alex] [E2E] Usage: /msg <player> <message>", "[Alex] That player is not online.",
                "[console] Only players can use this command.");
    }

    @Test
    void statusListsSessionsAndFocus() {
        assertShows(run("Alex: /secure status"), "[Alex] ----- Secure sessions -----", "[Alex] You have no secure sessions.");
        run("join Cara");
        connect("Alex", "Bob");
        connect("Cara", "Alex");
        // Cara opened the second session, yet it is listed for Alex too, as " - Cara".
        assertShows(run("Alex: /secure focus Bob", "Alex: /secure status"),
                "[Alex] Active sessions: 2", "[Alex]  - Bob", "[Alex]  - Cara", "[Alex] Focused on: Bob", "[Alex] ------------------");
    }

    @Test
    void disconnectEndsEverySessionAndTheFocus() {
        run("join Cara");
        connect("Alex", "Bob");
        connect("Alex", "Cara");
        String status = run("Alex: /secure focus Bob", "Alex: /secure disconnect", "Alex: /secure status", "Cara: /secure status");
        assertShows(status, "[Alex] [E2E] All your secure sessions have been ended.",
                "[Alex] You have no secure sessions.", "[Cara] You have no secure sessions.");
        // "Focused on" is gone, so disconnect also cleared the focus on Bob.
        assertHides(status, "Focused on");
    }

    @Test
    void quitTellsPartnersAndClearsTheirFocusOnTheLeaver() {
        connect("Alex", "Bob");
        // The quit event is fired while Alex is still online, so the plug-in can still name him.
        assertShows(run("Bob: /secure focus Alex", "quit Alex"), "[Bob] [E2E] Alex left the server; your secure session has ended.");
        // Bob's line shows up as public "<Bob>" chat, so his focus on Alex was cleared.
        assertShows(run("Bob: public again", "Bob: /secure status"), "[Bob] <Bob> public again", "[Bob] You have no secure sessions.");
    }

    @Test
    void tabSuggestsSubcommandsAndOnlinePlayerNames() {
        // The trailing space leaves an empty last word, so every subcommand matches; reload is
        // left out because Alex is not op. The newline makes sure nothing follows the list.
        assertShows(run("tab Alex /secure "), "[tab] connect, accept, disconnect, status, focus\n");
        assertShows(run("op Alex", "tab Alex /secure re"), "[tab] reload\n");
        assertShows(run("tab Alex /secure connect b"), "[tab] Bob\n");
        assertShows(run("tab Alex /msg "), "[tab] Alex, Bob\n");
        // status takes no player name, so the list is empty and the line holds only "[tab] ".
        assertShows(run("tab Alex /secure status "), "[tab] \n");
    }

    @Test
    void logFilterHidesPrivateCommandsOnly() {
        // The server logs "issued server command" for each player command line, so hidden lines
        // show the filter drops them, "/W" in upper case as well.
        String log = run("Alex: /msg Bob hi", "Alex: /W Bob hi", "Alex: /secure status", "Alex: /list", "Alex: /me waves");
        assertHides(log, "issued server command: /msg", "issued server command: /W", "issued server command: /secure");
        assertShows(log, "Alex issued server command: /list", "Alex issued server command: /me waves");
    }
}

/*
 * Runs the FrostVanish plug-in end to end. start loads its built classes into a new Server in a
 * temporary folder, joins Alice as an op and Bob without, and captures all printed text. Each test
 * feeds console lines and ticks through run and compares the output exactly, so line order
 * matters. ON, OFF, BAR and NO are the blocks printed when vanish turns on, when it turns off, for
 * one action-bar send and for a refused command.
 */
package dev.galralin.frostvanish;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in as the stand-in server loads it, read from what the server prints. */
class FrostVanishTest {
    static final String ON = """
        Bob can not see Alice
        Alice has tab-list name ""
        Alice gets PotionEffect[type=INVISIBILITY, duration=2147483647, amplifier=0, ambient=false, particles=false]
        Alice gets message: Włączyłeś tryb VANISH!
        """;
    static final String OFF = """
        Bob can see Alice
        Alice has tab-list name "Alice"
        Alice has no INVISIBILITY effect
        Alice gets message: Wyłączyłeś tryb VANISH!
        """;
    static final String BAR = "Alice gets action bar: Jesteś na VANISH\n";
    static final String NO = "Bob gets message: Nie masz uprawnień do używania tej komendy!\n";
    /**
     * Player output and the plug-in logger both print to System.out, so this buffer holds all of
     * it.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    @TempDir
    Path dir;
    Server server;
    Player alice;

    @BeforeEach
    void start() throws Exception {
        // This is redirected before enable so that the start-up log lines are captured too.
        System.setOut(new PrintStream(out, true, UTF_8));
        server = new Server(dir);
        server.enable(Path.of("target/classes"));
        alice = server.join("Alice", true);
        server.join("Bob", false);
    }

    /**
     * Earlier output is dropped first, so the result holds only what these lines and ticks print.
     * Every line runs before the first tick.
     */
    String run(int ticks, String... lines) {
        out.reset();
        for (String line : lines) {
            server.execute(line);
        }
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
        return out.toString(UTF_8);
    }

    @Test
    void startWritesTheDefaultConfigAndLogs() throws Exception {
        assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(dir.resolve("plugins/FrostVanish/config.yml")));
        assertTrue(out.toString(UTF_8).matches("\\[FrostVanish] &b&lFrostVanish > &7Startowanie pluginu...\n(\\[FrostVanish] &9.*\n){2}"));
    }

    @Test
    void vanishHidesAndSendsTheActionBarEverySecond() {
        // The tick count starts at 0, so a timer made by the command fires at tick 1 at the
        // earliest. The 19 silent ticks and the BAR on the 20th show a period of 20 ticks.
        assertEquals(ON + BAR, run(1, "Alice /vanish"));
        assertEquals("", run(19));
        assertEquals(BAR, run(1));
    }

    @Test
    void vanishAgainUndoesEachStep() {
        run(1, "Alice /vanish");
        // Forty ticks with no BAR show that the timer stops once vanish is off.
        assertEquals(OFF, run(40, "Alice /vanish"));
    }

    @Test
    void vanishIsRefusedWithoutThePermissionAndToTheConsole() {
        // The bare line has no player name in front, so it goes to the console. The console has
        // every permission but is still refused because it is not a player.
        assertEquals(NO + "Console gets message: Ta komenda może być używana tylko przez graczy!\n", run(20, "Bob /vanish", "vanish"));
    }

    @Test
    void onlyAdminsSeeVanishedPlayersWhetherOnlineOrJoining() {
        // Erin, an op already online, gets no line. Of the later joiners only Carol, who has no
        // op, is hidden from, and Dave's line means showPlayer is called for him.
        assertEquals(ON + "Carol can not see Alice\nDave can see Alice\n", run(0, "join Erin op", "Alice /vanish", "join Carol", "join Dave op"));
    }

    @Test
    void quitEndsVanishAndItsTimer() {
        // Quitting prints OFF, and the single BAR after the rejoin and the new vanish shows that
        // only one timer fires.
        assertEquals(ON + OFF + ON + BAR, run(1, "Alice /vanish", "quit Alice", "join Alice op", "Alice /vanish"));
    }

    @Test
    void frostvanishWithNoOrAnUnknownArgumentShowsHelp() {
        String help = " gets message: /frostvanish reload - Przeładuj konfigurację\n";
        assertEquals("Console" + help + "Bob" + help, run(0, "frostvanish", "Bob /frostvanish what"));
    }

    @Test
    void reloadReadsTheEditedConfigOnlyWithThePermission() throws Exception {
        Path config = dir.resolve("plugins/FrostVanish/config.yml");
        run(0, "Alice /vanish");
        Files.writeString(config, Files.readString(config).replace("Jesteś na", "Wciąż").replace("Pomyślnie", "Znów"));
        // Bob's reload is refused, so tick 1 still shows the old BAR text. Alice's reload takes
        // effect by the BAR at tick 21.
        assertEquals(NO + BAR, run(1, "Bob /frostvanish reload"));
        assertEquals("Alice gets message: FrostVanish > Znów zreloadowano config!\n" + BAR.replace("Jesteś na", "Wciąż"), run(20, "Alice /frostvanish reload"));
    }

    @Test
    void stopShowsVanishedPlayersAgain() {
        run(0, "Alice /vanish");
        // The 40 ticks after stop print no BAR, so disabling also ends the timer.
        assertEquals(OFF + "[FrostVanish] &b&lFrostVanish > &7Wyłączanie pluginu\n", run(40, "stop"));
    }

    @Test
    void theApiDoesTheCommandsSteps() {
        FrostVanish api = FrostVanish.getInstance();
        out.reset();
        api.setVanished(alice, true);
        api.toggleVanish(alice);
        api.toggleVanish(alice);
        api.setVanished(alice, false);
        assertEquals(ON + OFF + ON + OFF, out.toString(UTF_8));
    }

    @Test
    void eachSwitchLeavesItsStepOutAndMissingKeysTakeTheirDefaults() throws Exception {
        // Each pass turns off one switch in turn (0 action bar, 1 invisibility, 2 tab list). The
        // file has no message keys, yet the final assertion still finds both messages.
        for (int off = 0; off < 3; off++) {
            Files.writeString(dir.resolve("plugins/FrostVanish/config.yml"), String.format(
                "{actionbar: {enabled: %b}, invisibility: {enabled: %b, amplifier: 2, particles: true}, tablist: {hide: %b}}", off != 0, off != 1, off != 2));
            String shown = run(1, "frostvanish reload", "Alice /vanish");
            assertEquals(off != 0, shown.endsWith(BAR));
            assertEquals(off != 1, shown.contains("amplifier=2, ambient=false, particles=true]"));
            assertEquals(off != 2, shown.contains("name \"\""));
            assertTrue(shown.contains("Console gets message: FrostVanish > Pomyślnie") && shown.contains("Włączyłeś"));
            // This turns vanish off again so the next pass starts visible.
            run(0, "Alice /vanish");
        }
    }
}

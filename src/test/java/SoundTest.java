/*
 * Checks what the game asks of the speaker and the vibra by reading standard output, where the
 * Nokia classes print each call. Standard output is swapped for a buffer before each test and
 * restored after it. "AppData" is deleted as well as "GameData", so the sound and vibration
 * settings start at their defaults.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 11 and 12: what the phone's speaker and vibra are asked to do. */
class SoundTest {
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private GameMIDlet midlet;

    @BeforeEach
    void capture() {
        Emu.start();
        Emu.deleteStores("AppData", "GameData");
        // Autoflush makes every println reach the buffer at once, before it is read.
        System.setOut(new PrintStream(printed, true));
    }

    @AfterEach
    void end() {
        System.setOut(out);
        // The midlet stays null if the test failed before launch.
        if (midlet != null) midlet.destroyApp(true);
    }

    private boolean vibratesOnLostLife(GameScreen game) throws Exception {
        // Clearing the buffer first means only output from this one hit is examined.
        printed.reset();
        Emu.lordOnPlayer(game);
        return printed.toString().contains("Vibra: start");
    }

    @Test
    void lostLifeVibratesOnlyWhileVibrationIsOn() throws Exception {
        midlet = Emu.launch();
        MenuScreen menu = Emu.menu(midlet);
        GameScreen game = Emu.round(midlet);
        int lives = Emu.num(game, "lives");
        assertTrue(vibratesOnLostLife(game));

        // The command toggles vibration. The first check shows it starts on, so this turns it off.
        menu.commandAction(BaseCanvas.vibrationEnabledCommand, game);
        assertFalse(vibratesOnLostLife(game));
        // Two lives are gone because vibratesOnLostLife ran twice, once before the toggle and once
        // after.
        assertEquals(lives - 2, Emu.num(game, "lives"), "the life is lost all the same");
    }

    @Test
    void soundOffStopsThePlayingSound() throws Exception {
        midlet = Emu.launch();
        GameScreen game = Emu.round(midlet);
        printed.reset();
        Emu.lordOnPlayer(game);
        assertTrue(printed.toString().contains("Sound: play"), "the damage sound");

        printed.reset();
        Emu.menu(midlet).commandAction(BaseCanvas.soundEnabledCommand, game);
        assertTrue(printed.toString().contains("Sound: stop"));
        printed.reset();
        Emu.lordOnPlayer(game);
        assertFalse(printed.toString().contains("Sound: play"));
    }
}

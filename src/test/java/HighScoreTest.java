/*
 * Plays rounds to game over and checks the name entry and the hall of fame they lead to, both on
 * screen and after a relaunch reads the HallOfFame store again. roundEndingWith collects a given
 * number of bricks, forces the last life to be lost and resumes the MIDlet until another screen
 * shows; hallOfFame opens the high scores form, reads its text and goes back.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 7 and 8: the hall of fame in record store HallOfFame. */
class HighScoreTest {
    private GameMIDlet midlet;

    @BeforeEach
    void fresh() {
        Emu.start();
        Emu.deleteStores("HallOfFame", "GameData");
    }

    @AfterEach
    void end() {
        if (midlet != null) midlet.destroyApp(true);
    }

    /** Plays a round that collects the given bricks, then loses every life. */
    private Displayable roundEndingWith(int bricks) throws Exception {
        GameScreen game = Emu.round(midlet);
        // Ten frames holding 6 pick up exactly one brick from the start position, as the next line
        // asserts.
        if (bricks > 0) Emu.hold(game, '6', 10);
        assertEquals(bricks, game.getCollectedCount());
        // With one life left a single touch by the lord ends the game, and the 160 frames after it
        // run the game over through.
        Emu.set(game, "lives", 1);
        Emu.lordOnPlayer(game);
        Emu.frames(game, 160);
        return Emu.resumeUntilMenu(midlet);
    }

    private String hallOfFame(Displayable from) throws Exception {
        Emu.menu(midlet).commandAction(BaseCanvas.highScoresCommand, from);
        Form hall = (Form) Emu.current(midlet);
        String text = ((StringItem) hall.get(0)).getText();
        Emu.menu(midlet).commandAction(BaseCanvas.backCommand, hall);
        return text;
    }

    private void enterName(String name, Form form) throws Exception {
        ((TextField) form.get(0)).setString(name);
        Emu.menu(midlet).commandAction(BaseCanvas.okCommand, form);
    }

    @Test
    void qualifyingRoundAsksForANameAndTheEntryIsKept() throws Exception {
        midlet = Emu.launch();
        Form form = (Form) roundEndingWith(1);
        assertEquals("New high score", form.getTitle());
        enterName("ann", form);
        Form hall = (Form) Emu.current(midlet);
        assertEquals("High scores", hall.getTitle());
        // aaa with 0 is the entry an empty table is filled with; the new score takes first place
        // ahead of it.
        assertTrue(((StringItem) hall.get(0)).getText().startsWith("1. ann - 1/6\n2. aaa - 0/6\n"));

        midlet.destroyApp(true);
        midlet = Emu.launch();
        assertTrue(hallOfFame(Emu.current(midlet)).startsWith("1. ann - 1/"));
    }

    @Test
    void roundWithoutBricksDoesNotQualify() throws Exception {
        midlet = Emu.launch();
        assertTrue(roundEndingWith(0) instanceof MenuScreen);
        assertEquals(10, hallOfFame(Emu.current(midlet)).split("\n").length);
    }

    @Test
    void entriesRankWithTiesBehindAndTheLastPlaceDropsOut() throws Exception {
        midlet = Emu.launch();
        MenuScreen menu = Emu.menu(midlet);
        String[] names = {"", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k"};
        int[] scores = {5, 3, 5, 1, 1, 1, 1, 1, 1, 1, 9};
        // Trace: the empty name's 5 goes first, c's 5 ties in behind it, b's 3 follows, and d to j
        // with 1 fill the rest, j on the last place; k's 9 then goes to the top and pushes j out.
        for (int i = 0; i < names.length; i++) {
            menu.showNameEntry(0, scores[i]);
            enterName(names[i], (Form) Emu.current(midlet));
            menu.commandAction(BaseCanvas.backCommand, Emu.current(midlet));
        }
        String[] rows = hallOfFame(menu).split("\n");
        assertEquals(10, rows.length);
        assertEquals("1. k - 9/78", rows[0]);
        assertEquals("2.  - 5/78", rows[1], "an empty name is kept");
        assertEquals("3. c - 5/78", rows[2], "a tie ranks behind the older entry");
        assertEquals("4. b - 3/78", rows[3]);
        assertEquals("10. i - 1/78", rows[9], "j fell out of the full table");
    }
}

/*
 * Regression checks on the brick markers, the lord's hit range and the board game's computer move.
 * Each test launches its own midlet after clearing "GameData". The board test must also change the
 * store before launch, which is why the launch is not done in the setup.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rules that the mended slips had broken. */
class SlipsTest {
    private GameMIDlet midlet;

    @BeforeEach
    void fresh() {
        Emu.start();
        Emu.deleteStores("GameData");
    }

    @AfterEach
    void end() {
        midlet.destroyApp(true);
    }

    @Test
    void brickRightAfterAPlatformRunIsRegistered() throws Exception {
        midlet = Emu.launch();
        GameScreen game = Emu.round(midlet);
        short[] markers = (short[]) Emu.get(game, "markers");
        boolean found = false;
        // Markers come in triples whose first two values are compared as column and row; the third
        // is not used here.
        for (int i = 0; i < markers.length; i += 3) {
            found |= markers[i] == 6 && markers[i + 1] == 6;
        }
        assertTrue(found, "the brick at column 6 after the run in row 6 is animated");
        assertEquals("0/6", game.formatValue(0), "and counted");
    }

    @Test
    void chasingLordHitsOnlyWithinHisOwnWidth() throws Exception {
        midlet = Emu.launch();
        GameScreen game = Emu.round(midlet);
        int lives = Emu.num(game, "lives");
        Emu.lordBeside(game, 40);
        assertEquals(lives, Emu.num(game, "lives"), "40 px away is a miss");
        // Only the distance changes between the two calls: 40 px must miss and 8 px must cost a
        // life.
        Emu.lordBeside(game, 8);
        assertEquals(lives - 1, Emu.num(game, "lives"));
    }

    @Test
    void computerTakesACornerWhenNoMoveGainsMoreThanOneStone() throws Exception {
        Emu.unlockInStore();
        midlet = Emu.launch();
        GameScreen game = Emu.boardGame(midlet);
        byte[] board = (byte[]) Emu.get(game, "cellStates");
        board[7] = 8 | 1;
        board[12] = 1;
        Emu.set(game, "turn", 1);
        // Before each frame, screenState is set back to 0x18 and the turn is replayed, so 30
        // separate choices are checked. Each choice must be one of the corners at column 0 or 4
        // and row 0 or 3.
        for (int i = 0; i < 30; i++) {
            Emu.set(game, "screenState", 0x18);
            Emu.frames(game, 1);
            int col = Emu.num(game, "chosenCol");
            int row = Emu.num(game, "chosenRow");
            assertTrue((col == 0 || col == 4) && (row == 0 || row == 3), "corner, not " + col + "," + row);
        }
    }
}

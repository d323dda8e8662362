/*
 * Plays the platform level frame by frame from a halted MIDlet and checks level loading, bricks
 * and breakable blocks, the two lords and the key, the door to the secret section, the bonus
 * level's ending and game over. State is read by reflection: screenState, levelType, the platform
 * table and the live tile map. Helpers pair key holds with fixed frame counts, so their numbers
 * follow the game's timings.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2-6: a round of the platform game on level.bin, begin.bin and end.bin. */
class LevelTest {
    private GameMIDlet midlet;
    private GameScreen game;

    @BeforeEach
    void launch() throws Exception {
        Emu.start();
        Emu.deleteStores("GameData", "HallOfFame");
        midlet = Emu.launch();
    }

    @AfterEach
    void end() {
        midlet.destroyApp(true);
    }

    private int state() throws Exception {
        return Emu.num(game, "screenState");
    }

    private int tile(int column, int row) {
        // Row-major, getColumns entries per row.
        return game.tileMap.getTiles()[column + row * game.tileMap.getColumns()];
    }

    private short[][] platforms() throws Exception {
        return (short[][]) Emu.get(game, "platforms");
    }

    /** Holds a key until the player touches the given cell (hitSlot), then lets go. */
    private void walkTo(int key, int cell) throws Exception {
        game.keyPressed(key);
        // Stops after 120 frames; the assertion then names the cell not reached. Callers pass
        // cells as column + row × 13.
        for (int i = 0; i < 120 && Emu.num(game, "hitSlot") != cell; i++) Emu.frames(game, 1);
        game.keyReleased(key);
        assertEquals(cell, Emu.num(game, "hitSlot"), "touching cell " + cell);
    }

    /** 8 at a door: the slide out and in, 35 frames each. */
    private void goThroughDoor() throws Exception {
        Emu.hold(game, '8', 1);
        assertEquals(11, state());
        // 75 frames cover both 35-frame slides with five to spare.
        Emu.frames(game, 75);
    }

    private void jump() {
        Emu.hold(game, '2', 1);
        // The 20 frames after the one-frame press give the jump time to finish before the state is
        // checked.
        Emu.frames(game, 20);
    }

    /** Up through both lords to the key; creatures fall at random, so lives are topped up. */
    private void climbToTheKey() throws Exception {
        game = Emu.round(midlet);
        Emu.set(game, "lives", 9);
        jump();
        assertEquals(4, state(), "the first lord is called");
        // Bit 0 of this entry is set while the first lord's platform is closed and clears once he
        // opens it.
        assertEquals(1, platforms()[3][3] & 1);
        Emu.frames(game, 60);
        assertEquals(0, platforms()[3][3] & 1, "he opened his platform");
        assertEquals(0, state());
        jump();
        jump();
        assertEquals(5, state(), "the second lord is called");
        // Holding 4 for 12 frames walks left onto the key.
        Emu.hold(game, '4', 12);
    }

    @Test
    void introRunsToItsEnd() throws Exception {
        game = Emu.newGame(midlet);
        assertEquals(20, state());
        assertEquals(-1, Emu.num(game, "levelType"));
        Emu.frames(game, 300);
        assertEquals(0, state());
        assertEquals(0, Emu.num(game, "levelType"));
    }

    @Test
    void levelLoadsAndFiveSkipsTheIntro() throws Exception {
        game = Emu.round(midlet);
        assertEquals(0, state());
        assertEquals(5, platforms().length);
        assertArrayEquals(new short[] {14, 140, 3, 0}, platforms()[4], "the first lord's platform");
        assertEquals(90, platforms()[0][3], "moving right, range 3, speed 1");
        for (byte t : game.tileMap.getTiles()) assertNotEquals(13, t, "platform runs leave the map");
        assertEquals("0/6", game.formatValue(0));
        assertEquals(16, tile(10, 10), "the exit");
    }

    @Test
    void brickIsCollectedAndBlockBreaks() throws Exception {
        game = Emu.round(midlet);
        assertEquals(21, tile(6, 11), "parseMap completes the block");
        Emu.hold(game, '6', 25);
        assertEquals(1, game.getCollectedCount());
        assertEquals(0, tile(3, 11));
        assertEquals(0, tile(5, 11));
        assertEquals(0, tile(6, 11));
        assertEquals(1, Emu.num(game, "brokenBlocks"));
    }

    @Test
    void lordsOpenTheirPlatformsAndTheKeyOpensTheBonusDoor() throws Exception {
        climbToTheKey();
        assertEquals(0, tile(0, 5), "the key is taken");
        // With the key taken, the tiles where the exit tile 16 stood, columns 10 and 11 of rows 10
        // and 11, become 8 to 11.
        assertArrayEquals(new int[] {8, 9, 10, 11}, new int[] {tile(10, 10), tile(11, 10), tile(10, 11), tile(11, 11)});
        assertEquals(1, platforms()[1][3] & 1);
        Emu.frames(game, 45);
        assertEquals(0, platforms()[1][3] & 1, "the second lord opened his platform");
        assertEquals(4, Emu.num(game, "lordStep"));
    }

    @Test
    void doorLeadsToTheSecretSectionAndBack() throws Exception {
        game = Emu.round(midlet);
        walkTo('6', 7 + 11 * 13);
        int x = Emu.num(game, "playerX");
        goThroughDoor();
        assertEquals(1, Emu.num(game, "levelType"));
        // Positions are in sub-pixels, 16 to a pixel, so >> 4 gives the arrival point in pixels.
        assertEquals(14, Emu.num(game, "playerX") >> 4);
        assertEquals(476, Emu.num(game, "playerY") >> 4);
        walkTo('6', 11 + 33 * 13);
        // The total is the one brick collected before the door plus the section's two.
        assertEquals(3, game.getCollectedCount(), "the secret section's two bricks");
        goThroughDoor();
        assertEquals(0, Emu.num(game, "levelType"));
        assertEquals(x, Emu.num(game, "playerX"), "back at the door");
    }

    @Test
    void bonusLevelEndsWithTheEndCutsceneAfterTenBreaks() throws Exception {
        climbToTheKey();
        walkTo('6', 0xffff);
        goThroughDoor();
        assertEquals(6, state());
        assertEquals(2, Emu.num(game, "levelType"));
        Emu.frames(game, 350);
        // Walks left and right for 60 frames at a time, up to 45 times, refilling lives each pass,
        // until the state leaves 6.
        for (int i = 0; i < 45 && state() == 6; i++) {
            Emu.set(game, "lives", 9);
            Emu.hold(game, i % 2 == 0 ? '4' : '6', 60);
        }
        assertEquals(20, state(), "the 10th break plays the end cutscene");
        assertEquals(-2, Emu.num(game, "levelType"));
        Emu.frames(game, 300);
        assertEquals(12, state(), "the outro");
        // A render of the outro must leave endImage set.
        game.renderFrame(Image.createImage(176, 176).getGraphics());
        assertNotNull(Emu.get(game, "endImage"));
        // 360 frames run the outro out; resuming then ends the round and shows the name entry.
        Emu.frames(game, 360);
        Displayable next = Emu.resumeUntilMenu(midlet);
        assertEquals("New high score", next.getTitle(), "the round is over and its bricks qualify");
    }

    @Test
    void losingTheLastLifeIsGameOver() throws Exception {
        game = Emu.round(midlet);
        for (int i = 0; i < 3; i++) Emu.lordOnPlayer(game);
        assertEquals(3, state());
        Emu.frames(game, 160);
        assertFalse(game.isRunning());
        Displayable menu = Emu.resumeUntilMenu(midlet);
        assertTrue(menu instanceof MenuScreen);
        assertFalse(Emu.hasLabel(menu, "Continue"), "the round is closed");
    }
}

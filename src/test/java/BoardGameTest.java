/*
 * Checks the board game from unlock to end: the unlock keys typed during a round open a level menu
 * that outlasts restarts, and the board game chosen there runs both on the worker thread and frame
 * by frame. Most tests store the unlock up front, launch, drive the halted GameScreen with place
 * and read the cell array by reflection.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 16 and 17: the unlock, the level menu and the board game. */
class BoardGameTest {
    private GameMIDlet midlet;
    private GameScreen game;

    @BeforeEach
    void fresh() {
        Emu.start();
        Emu.deleteStores("GameData", "HallOfFame");
    }

    @AfterEach
    void end() {
        midlet.destroyApp(true);
    }

    /**
     * The live array, so writes through it change the game's board directly.
     */
    private byte[] board() throws Exception {
        return (byte[]) Emu.get(game, "cellStates");
    }

    private void boardGame() throws Exception {
        game = Emu.boardGame(midlet);
        assertEquals(0x16, Emu.num(game, "screenState"), "the player's turn");
    }

    /**
     * Press and release, then one frame so the game has handled the key before the board is read.
     */
    private void place(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
        Emu.frames(game, 1);
    }

    /** A round in which the unlock keys are typed; the phone has paused the MIDlet. */
    private void unlockInRound() throws Exception {
        midlet = Emu.launch();
        game = Emu.round(midlet);
        // Sent while the worker is halted, with no frame in between.
        for (char key : "833777222337777".toCharArray()) {
            game.keyPressed(key);
            game.keyReleased(key);
        }
    }

    private List levelMenuAfterRestart() throws Exception {
        midlet = Emu.launch();
        game = Emu.newGame(midlet);
        return Emu.levelMenu(midlet, game);
    }

    @Test
    void keySequenceUnlocksTheLevelMenuForGood() throws Exception {
        unlockInRound();
        // Resuming and then ending the MIDlet must keep the unlock for the next launch.
        midlet.startApp();
        midlet.destroyApp(true);

        List list = levelMenuAfterRestart();
        assertEquals("Levels", list.getTitle());
        assertEquals("Platform game", list.getString(0));
        assertEquals("Board game", list.getString(1));
        // Back here goes to the game canvas's own handler; resumeUntilMenu then lets the worker
        // show the title menu.
        game.commandAction(BaseCanvas.backCommand, list);
        Displayable menu = Emu.resumeUntilMenu(midlet);
        assertTrue(menu instanceof MenuScreen);
        assertTrue(Emu.hasLabel(menu, "Continue"), "the round stays open");
    }

    @Test
    void unlockIsKeptWhenThePhoneEndsThePausedMIDlet() throws Exception {
        unlockInRound();
        midlet.destroyApp(true);

        assertEquals("Levels", levelMenuAfterRestart().getTitle());
    }

    @Test
    void boardGameChosenFromTheLevelMenuRunsOnThePhonesLoop() throws Exception {
        Emu.unlockInStore();
        midlet = Emu.launch();
        MenuScreen menu = (MenuScreen) Emu.current(midlet);
        menu.commandAction(BaseCanvas.newGameCommand, menu);
        // The worker is not halted in this test, so the level menu and the board appear through
        // the MIDlet's own loop.
        Emu.waitFor("the level menu", () -> Display.getDisplay(midlet).getCurrent() instanceof List);
        game = (GameScreen) Emu.get(midlet, "gameCanvas");
        List list = (List) Emu.current(midlet);
        list.setSelectedIndex(1, true);
        game.commandAction(List.SELECT_COMMAND, list);
        Emu.waitFor("the board", () -> Emu.num(game, "screenState") == 0x16);
        Emu.current(midlet);
        int frame = Emu.num(game, "frameCounter");
        // More than five new frames show the worker keeps calling onFrame on the board.
        Emu.waitFor("the board's frames", () -> Emu.num(game, "frameCounter") > frame + 5);
    }

    @Test
    void stoneIsPlacedTheComputerAnswersAndItsCellsAreRefused() throws Exception {
        Emu.unlockInStore();
        midlet = Emu.launch();
        boardGame();
        place('5');
        assertEquals(1, board()[0], "a stone on the free corner");
        Emu.frames(game, 25);
        assertEquals(0x16, Emu.num(game, "screenState"), "the computer has answered");
        // The board is 5 cells wide: a computer stone at column 2, row 1 is cell 7.
        int cell = Emu.num(game, "chosenCol") + 5 * Emu.num(game, "chosenRow");
        assertEquals(9, board()[cell], "one computer stone");
        // Drawing onto a 176 × 176 image must not throw with stones of both sides on the board.
        game.renderFrame(Image.createImage(176, 176).getGraphics());

        // The cursor is still on cell 0, where the first stone went; for cell 7 two presses of 6
        // and one of 8 reach it.
        for (int i = 0; i < cell % 5; i++) place('6');
        for (int i = 0; i < cell / 5; i++) place('8');
        byte[] before = board().clone();
        place('5');
        assertArrayEquals(before, board(), "the computer's cell is refused");
        assertEquals(0x16, Emu.num(game, "screenState"));
    }

    @Test
    void fullCellExplodesTakesItsNeighboursAndTheSideLeftWithoutStonesLoses() throws Exception {
        Emu.unlockInStore();
        midlet = Emu.launch();
        boardGame();
        // Cell 1 gets 8 | 1, the value read above as one computer stone, so the computer owns a
        // single cell.
        board()[0] = 1;
        board()[1] = 8 | 1;
        // The second stone fills the corner, which explodes into its two neighbours, cells 1 and
        // 5.
        place('5');
        Emu.frames(game, 10);
        assertEquals(0, board()[0], "the full corner exploded");
        assertEquals(2, board()[1], "the computer's stone is taken over");
        assertEquals(1, board()[5]);
        assertEquals(1, Emu.num(game, "winner"), "the computer has no stones left");

        // After 255 more frames the round has closed itself, and the resumed loop shows a title
        // menu without Continue.
        Emu.frames(game, 255);
        assertFalse(game.isRunning());
        Displayable menu = Emu.resumeUntilMenu(midlet);
        assertTrue(menu instanceof MenuScreen);
        assertFalse(Emu.hasLabel(menu, "Continue"));
    }
}

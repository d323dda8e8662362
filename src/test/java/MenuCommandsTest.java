/*
 * Checks the commands that MenuScreen handles for the title menu and the game canvas: the help,
 * high scores and about forms with their Back, the sound and vibration switches and their storage
 * in AppData, New game and Continue, Exit, and the MIDlet's reaction to the phone pausing and
 * resuming it. Commands go straight to the menu's commandAction with the screen they would come
 * from, and the display is flushed through Emu before each check.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The commands of both screens, handled by MenuScreen (jobs 8-15). */
class MenuCommandsTest {
    private GameMIDlet midlet;

    @BeforeEach
    void fresh() {
        Emu.start();
        Emu.deleteStores("AppData", "GameData");
    }

    @AfterEach
    void end() {
        if (midlet != null) midlet.destroyApp(true);
    }

    /**
     * Each form remembers the screen it was opened from, whichever of the two screens that is.
     */
    private static void assertFormOpensAndBackReturns(GameMIDlet m, Displayable from, Command cmd, String title) throws Exception {
        Emu.menu(m).commandAction(cmd, from);
        Form form = (Form) Emu.current(m);
        assertEquals(title, form.getTitle());
        Emu.menu(m).commandAction(BaseCanvas.backCommand, form);
        assertSame(from, Emu.current(m), title + ": Back returns where it came from");
        assertEquals(0, form.size(), "the form is emptied on close");
    }

    @Test
    void helpHighScoresAndAboutOpenTheirFormsAndBackReturns() throws Exception {
        midlet = Emu.launch();
        Displayable menu = Emu.current(midlet);
        assertFormOpensAndBackReturns(midlet, menu, BaseCanvas.helpCommand, "Help");
        assertFormOpensAndBackReturns(midlet, menu, BaseCanvas.highScoresCommand, "High scores");
        assertFormOpensAndBackReturns(midlet, menu, BaseCanvas.aboutCommand, "About");

        GameScreen game = Emu.newGame(midlet);
        // The same high scores form, opened from the halted game canvas, must return to the
        // canvas.
        assertFormOpensAndBackReturns(midlet, game, BaseCanvas.highScoresCommand, "High scores");
    }

    @Test
    void soundAndVibrationFlipOnBothScreensAndAreStored() throws Exception {
        midlet = Emu.launch();
        MenuScreen menu = (MenuScreen) Emu.current(midlet);
        GameScreen game = (GameScreen) Emu.get(midlet, "gameCanvas");

        menu.commandAction(BaseCanvas.soundEnabledCommand, menu);
        // Sent with the game canvas as source, yet both screens must show the flipped labels, so
        // the menu updates the commands of both.
        menu.commandAction(BaseCanvas.vibrationEnabledCommand, game);
        for (Displayable screen : new Displayable[] {menu, game}) {
            assertTrue(Emu.hasLabel(screen, "Sound off"));
            assertTrue(Emu.hasLabel(screen, "Vibration off"));
            assertFalse(Emu.hasLabel(screen, "Sound on"));
        }
        RecordStore store = RecordStore.openRecordStore("AppData", false);
        // The flips cleared the last two bytes; since Vibration's switch is settings[2], the sound
        // switch is settings[1].
        assertArrayEquals(new byte[] {1, 0, 0}, store.getRecord(1));
        store.closeRecordStore();

        midlet.destroyApp(true);
        // launch resets BaseCanvas.settings, so the labels that follow show the switches were read
        // back from AppData.
        midlet = Emu.launch();
        Displayable again = Emu.current(midlet);
        assertTrue(Emu.hasLabel(again, "Sound off"));
        assertTrue(Emu.hasLabel(again, "Vibration off"));
        ((MenuScreen) again).commandAction(BaseCanvas.soundDisabledCommand, again);
        assertTrue(Emu.hasLabel(again, "Sound on"));
    }

    @Test
    void newGameReachesTheRoundWhichOffersContinue() throws Exception {
        midlet = Emu.launch();
        assertFalse(Emu.hasLabel(Emu.current(midlet), "Continue"));
        GameScreen game = Emu.newGame(midlet);
        assertTrue(game.isRunning());
        assertEquals(20, Emu.num(game, "screenState"), "the intro cutscene runs");
        assertTrue(Emu.hasLabel(game, "Continue"), "offered while the round is open");
    }

    @Test
    void newGameChosenWhileTheWorkerClosesAnEndedRoundStartsANewOne() throws Exception {
        midlet = Emu.launch();
        GameScreen game = Emu.newGame(midlet);
        MenuScreen menu = Emu.menu(midlet);
        // qualifies is called while the worker closes an ended round, so this override makes New
        // game arrive in the middle of that close.
        Emu.set(midlet, "hallOfFame", new HighScoreTable("HallOfFame", "aaa", 0, 1, 10, true) {
            public boolean qualifies(int kind, int score) {
                menu.commandAction(BaseCanvas.newGameCommand, game); // the player's New game lands now
                return false;
            }
        });
        // Marks the round ended with an exit requested, so the resumed worker closes it.
        Emu.set(game, "running", false);
        Emu.set(game, "exitRequested", true);
        midlet.startApp();
        // Passes only if the New game that arrived mid-close still leaves a running round.
        Emu.waitFor("the new round", game::isRunning);
    }

    @Test
    void exitEndsTheLoop() throws Exception {
        midlet = Emu.launch();
        MenuScreen menu = (MenuScreen) Emu.current(midlet);
        menu.commandAction(BaseCanvas.exitCommand, menu);
        Thread worker = (Thread) Emu.get(midlet, "gameThread");
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue((Boolean) Emu.get(midlet, "finished"));
    }

    @Test
    void phonePauseAndResumeAndHidingAScreen() throws Exception {
        midlet = Emu.launch();
        MenuScreen menu = (MenuScreen) Emu.current(midlet);
        Thread first = (Thread) Emu.get(midlet, "gameThread");
        midlet.pauseApp();
        midlet.startApp();
        // The flush lets the resumed menu show before the next pause; first.join then checks the
        // paused worker has ended.
        Emu.current(midlet); // the resumed title menu is shown before the phone pauses it again
        first.join(2000);
        assertFalse(first.isAlive(), "a resume right after the pause leaves one worker");
        Emu.halt(midlet);
        assertTrue(menu.isStopped());
        midlet.startApp();
        Emu.current(midlet);
        Emu.current(midlet);
        assertFalse(menu.isStopped(), "the title menu shown again runs again");

        GameScreen game = Emu.newGame(midlet);
        assertTrue(game.isStopped());
        midlet.startApp();
        Emu.current(midlet);
        assertFalse(game.isStopped());
        // Hiding and showing the game stop and restart it on other threads after the display
        // change, so both are awaited with waitFor.
        menu.commandAction(BaseCanvas.helpCommand, game);
        Emu.waitFor("the game to pause while hidden", game::isStopped);
        Form help = (Form) Emu.current(midlet);
        menu.commandAction(BaseCanvas.backCommand, help);
        Emu.waitFor("the game to resume when shown", () -> !game.isStopped());
    }
}

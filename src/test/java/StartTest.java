/*
 * Checks the title menu and its commands, the splash timing, the fallback to English for an
 * unknown locale, and the help form. The locale property is cleared after each test so that it
 * does not leak into others.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 1: the start, the strings and the help text (jobs 9 and 10 open their forms). */
class StartTest {
    private GameMIDlet midlet;

    @AfterEach
    void end() {
        System.clearProperty("microedition.locale");
        if (midlet != null) midlet.destroyApp(true);
    }

    @Test
    void startShowsTitleMenuWithItsCommands() throws Exception {
        Emu.deleteStores("AppData");
        midlet = Emu.launch();
        MenuScreen menu = (MenuScreen) Emu.current(midlet);
        for (String label : new String[] {"New game", "Help", "High scores", "About", "Sound on", "Vibration on", "Exit"}) {
            assertTrue(Emu.hasLabel(menu, label), label);
        }
        assertFalse(Emu.hasLabel(menu, "Continue"), "no round is open yet");

        long started = System.currentTimeMillis();
        // The splash counts as ended when the menu's splashImage field becomes null.
        Emu.waitFor("the splash to end", () -> Emu.get(menu, "splashImage") == null);
        // The threshold of 3000 ms sits below the expected 4 s to leave room for timing jitter.
        assertTrue(System.currentTimeMillis() - started > 3000, "the splash holds about 4 s");
    }

    @Test
    void languageWithoutFileFallsBackToEnglishAndHelpShowsHelpText() throws Exception {
        // No strings file exists for this locale, so the labels must come out in English.
        System.setProperty("microedition.locale", "xx-YY");
        midlet = Emu.launch();
        MenuScreen menu = (MenuScreen) Emu.current(midlet);
        assertEquals("New game", BaseCanvas.newGameCommand.getLabel());

        menu.commandAction(BaseCanvas.helpCommand, menu);
        Form help = (Form) Emu.current(midlet);
        assertEquals("Help", help.getTitle());
        // The help text is expected as the form's first item.
        assertTrue(((StringItem) help.get(0)).getText().startsWith("Keys:"));
    }
}

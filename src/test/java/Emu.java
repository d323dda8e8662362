/*
 * Runs MicroEmulator headless in the test JVM and gives the tests the phone's moves: launching,
 * pausing and resuming a GameMIDlet, opening screens through its commands and stepping a canvas by
 * hand. Display changes are followed by flush, since setCurrent takes effect later on the event
 * thread. newGame halts the worker so that only the test calls onFrame, on a shared clock, and
 * reflection helpers read and set private fields along the superclass chain.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** The phone (MicroEmulator, in process and headless) and the few moves a player makes on it. */
final class Emu {
    /**
     * start runs once per JVM; later calls return at once, since the emulator keeps running
     * between tests.
     */
    private static boolean ready;
    private static int time;

    static synchronized void start() {
        if (ready) return;
        // Set before the emulator starts, so that no window is opened.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system"});
        ready = true;
    }

    /** Display.setCurrent is queued on the display's event thread; wait for it. */
    static void flush(Display d) throws InterruptedException {
        CountDownLatch l = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opening means earlier
        // setCurrent calls are done; five seconds without it fails the test.
        d.callSerially(l::countDown);
        if (!l.await(5, TimeUnit.SECONDS)) throw new AssertionError("display queue stuck");
    }

    static void deleteStores(String... names) {
        for (String name : names) {
            try {
                // A store that does not exist throws, and there is then nothing to delete.
                RecordStore.deleteRecordStore(name);
            } catch (Exception absent) {
            }
        }
    }

    /** A start of the MIDlet as after switching the phone on: the shared settings are read again. */
    static GameMIDlet launch() throws Exception {
        start();
        // These statics outlive a MIDlet instance within the JVM, so they are reset to the values
        // a freshly started process would have.
        BaseCanvas.newGameCommand = null;
        BaseCanvas.settings = new byte[] {1, 1, 1};
        GameMIDlet m = new GameMIDlet();
        // As when the phone starts it; an earlier MIDlet's notifyDestroyed made its launcher current.
        org.microemu.MIDletBridge.setCurrentMIDlet(m);
        m.startApp();
        flush(Display.getDisplay(m));
        return m;
    }

    /** The title menu, which handles the commands of every screen. */
    static MenuScreen menu(GameMIDlet m) throws Exception {
        return (MenuScreen) get(m, "menuScreen");
    }

    static Displayable current(GameMIDlet m) throws InterruptedException {
        flush(Display.getDisplay(m));
        return Display.getDisplay(m).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 700 tries, about seven seconds, then checks once more before
        // failing.
        for (int i = 0; i < 700 && !done.getAsBoolean(); i++) Thread.sleep(10);
        if (!done.getAsBoolean()) throw new AssertionError("timed out waiting for " + what);
    }

    /** The phone pauses the MIDlet; returns once its worker thread has stopped. */
    static void halt(GameMIDlet m) throws Exception {
        m.pauseApp();
        Thread worker = (Thread) get(m, "gameThread");
        // join waits at most five seconds and does not itself fail if the worker is still alive.
        worker.join(5000);
    }

    /** Title menu's New game; the round is then driven frame by frame by the test. */
    static GameScreen newGame(GameMIDlet m) throws Exception {
        MenuScreen menu = (MenuScreen) current(m);
        menu.commandAction(BaseCanvas.newGameCommand, menu);
        // A List shows instead of the game when the level menu is unlocked.
        waitFor("the game screen", () -> Display.getDisplay(m).getCurrent() instanceof GameScreen
                || Display.getDisplay(m).getCurrent() instanceof List);
        // From here only frames() advances the round.
        halt(m);
        return (GameScreen) get(m, "gameCanvas");
    }

    /** The level menu stored as unlocked, as GameScreen.onUpdate stores it. */
    static void unlockInStore() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GameData", true);
        // The tests delete GameData first, so this becomes record 1 of an empty store.
        store.addRecord(new byte[] {1}, 0, 1);
        store.closeRecordStore();
    }

    /** The level menu that a new game opens while unlocked, after its first frame. */
    static List levelMenu(GameMIDlet m, GameScreen g) throws Exception {
        frames(g, 1);
        return (List) current(m);
    }

    /** The level menu's board game chosen. */
    static GameScreen boardGame(GameMIDlet m) throws Exception {
        GameScreen g = newGame(m);
        List list = levelMenu(m, g);
        list.setSelectedIndex(1, true);
        // Index 1 is the list's Board game entry.
        g.commandAction(List.SELECT_COMMAND, list);
        frames(g, 1);
        return g;
    }

    /** The phone resumes the MIDlet; its loop then ends a finished round. */
    static Displayable resumeUntilMenu(GameMIDlet m) throws Exception {
        m.startApp();
        waitFor("the title menu", () -> !(Display.getDisplay(m).getCurrent() instanceof GameScreen
                || Display.getDisplay(m).getCurrent() instanceof List));
        return current(m);
    }

    static void frames(BaseCanvas c, int n) {
        for (int i = 0; i < n; i++) {
            // time is static and grows by 20 each frame across all tests, so the clock passed to
            // onFrame never goes back between rounds.
            time += 20;
            c.onFrame(20, time);
        }
    }

    /** Holds a key for n frames. */
    static void hold(BaseCanvas c, int key, int n) {
        c.keyPressed(key);
        frames(c, n);
        c.keyReleased(key);
    }

    /** The new game's intro, skipped with 5. */
    static GameScreen round(GameMIDlet m) throws Exception {
        GameScreen g = newGame(m);
        frames(g, 2);
        hold(g, '5', 1);
        frames(g, 20);
        return g;
    }

    /** Brings the chasing lord onto the player for one frame. */
    static void lordOnPlayer(GameScreen g) throws Exception {
        lordBeside(g, 0);
    }

    /** The chasing lord dx pixels right of the player, level with him, for one frame. */
    static void lordBeside(GameScreen g, int dx) throws Exception {
        set(g, "chaseX", num(g, "playerX") + (dx << 4));
        set(g, "chaseY", get(g, "playerY"));
        set(g, "lordMode", 2);
        set(g, "lordTimer", 1000000);
        // dx << 4 turns pixels into the units of playerX, 16 to a pixel.
        frames(g, 1);
    }

    static Vector<?> commands(Displayable d) throws Exception {
        // Reached by reflection with setAccessible, since the MIDP API has no way to list a
        // screen's commands.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(d);
    }

    static boolean hasLabel(Displayable d, String label) throws Exception {
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) return true;
        }
        return false;
    }

    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object o, String name) {
        // Any numeric field, byte or short included, comes back as an int.
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    private static Field field(Class<?> c, String name) {
        // Walks up the superclasses, so a field declared on BaseCanvas is found through a
        // GameScreen; an unknown name fails the test with an AssertionError.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name);
    }
}

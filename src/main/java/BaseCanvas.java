/*
 * Base for the game's full-screen canvases: it runs a frame loop, passes key events to hooks that
 * subclasses override, and shares one set of menu commands and settings across every screen.
 * start() resets the frame timing. Each runLoop() call then measures the time since the last step,
 * folds it into a five-frame average, and hands that average and the total elapsed time to
 * onFrame() before repainting. paint() draws through renderFrame(), using an off-screen image when
 * the platform does not double-buffer. The settings are three bytes kept in the "AppData" record
 * store: setupCommands() loads them once, saveSettings() writes them back, and updateCommands()
 * keeps each screen's toggle commands in step with them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BaseCanvas extends Canvas implements CommandListener {
   /**
    * True while the loop is paused: runLoop() skips frame work and only resume() clears it. It
    * starts true, so nothing advances before start().
    */
   private boolean stopped;
   private Image backBuffer;
   protected GameMIDlet midlet;
   /**
    * Set by start() and cleared by stop(). paint() draws the game only while it is set, and the
    * notify handlers ignore canvases that were never started.
    */
   boolean started;
   /**
    * Ring of five running sums of frame deltas, read and reset one slot per step by
    * updateTiming().
    */
   private int[] frameTimes;
   /**
    * Milliseconds since start(), summed from the clamped deltas.
    */
   private int elapsed;
   /**
    * The averaged frame time that runLoop() passes to onFrame().
    */
   private int frameDelta;
   private int frameIndex;
   /**
    * Cap on one measured delta, so a long stall counts as at most 500 ms.
    */
   private int maxDelta;
   /**
    * Frame time assumed before anything is measured, and the minimum spacing between steps in
    * runLoop().
    */
   private int defaultDelta;
   static Command continueCommand;
   static Command helpCommand;
   static Command soundEnabledCommand;
   static Command soundDisabledCommand;
   static Command vibrationEnabledCommand;
   static Command vibrationDisabledCommand;
   static Command exitCommand;
   static Command highScoresCommand;
   static Command newGameCommand;
   static Command okCommand;
   static Command backCommand;
   static Command aboutCommand;
   /**
    * Index 1 holds sound and index 2 vibration, with 1 meaning on. The array is shared by every
    * canvas and is replaced by the stored record when it is loaded.
    */
   static byte[] settings;
   /**
    * The sound value whose command this canvas currently shows, so updateCommands() removes the
    * right one.
    */
   byte soundState;
   byte vibrationState;
   /**
    * Static, so one setContinueEnabled() call affects every screen at its next updateCommands().
    */
   static boolean continueEnabled;
   /**
    * Time of the last step. It is reset on start and resume so that time spent paused is not
    * counted as a frame.
    */
   private long lastTime;

   public BaseCanvas() {
      this.stopped = true;
      this.started = false;
      this.frameTimes = new int[5];
      this.frameDelta = 20;
      this.frameIndex = 0;
      this.maxDelta = 500;
      this.elapsed = 0;
      this.defaultDelta = 20;
      // Without platform double buffering, each frame is drawn into this screen-sized image and
      // then copied to the screen in one call.
      if (!this.isDoubleBuffered()) {
         this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
      }

   }

   public void setMidlet(GameMIDlet midlet) {
      this.midlet = midlet;
   }

   // Loads the stored settings once, creates the shared commands and adds them to this screen.
   public void setupCommands(Object owner) throws Exception {
      // newGameCommand doubles as the first-call flag; the commands and settings are static and
      // shared by every screen.
      if (newGameCommand == null) {
         try {
            // The true flag creates the store on the first run.
            RecordStore store = RecordStore.openRecordStore("AppData", true);
            if (store.getNumRecords() == 0) {
               // A new store hands out record ID 1 first, which is the ID that saveSettings()
               // overwrites.
               store.addRecord(settings, 0, settings.length);
            } else {
               // If opening or reading fails, the exception is printed and the default bytes stay
               // in use.
               settings = store.getRecord(1);
            }

            store.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }

         // settings[2] drives Vibration and settings[1] drives SoundManager; 1 means on.
         Vibration.setEnabled(settings[2] == 1);
         this.vibrationState = settings[2];
         SoundManager.setEnabled(settings[1] == 1);
         this.soundState = settings[1];
         // The last argument orders the commands.
         okCommand = new Command(this.midlet.getString(4), Command.OK, 1);
         backCommand = new Command(this.midlet.getString(5), Command.BACK, 2);
         newGameCommand = new Command(this.midlet.getString(10), Command.SCREEN, 2);
         continueCommand = new Command(this.midlet.getString(0), Command.SCREEN, 1);
         highScoresCommand = new Command(this.midlet.getString(2), Command.SCREEN, 3);
         helpCommand = new Command(this.midlet.getString(1), Command.SCREEN, 4);
         soundEnabledCommand = new Command(this.midlet.getString(14) + this.midlet.getString(12), Command.SCREEN, 5);
         soundDisabledCommand = new Command(this.midlet.getString(14) + this.midlet.getString(13), Command.SCREEN, 5);
         vibrationEnabledCommand = new Command(this.midlet.getString(15) + this.midlet.getString(12), Command.SCREEN, 6);
         vibrationDisabledCommand = new Command(this.midlet.getString(15) + this.midlet.getString(13), Command.SCREEN, 6);
         aboutCommand = new Command(this.midlet.getString(11), Command.SCREEN, 7);
         exitCommand = new Command(this.midlet.getString(3), Command.EXIT, 8);
      }
      // continueCommand is not added here; updateCommands() handles it.
      this.addCommand(newGameCommand);
      this.addCommand(helpCommand);
      this.addCommand(highScoresCommand);
      // Shows the toggle that matches the current value and records it in soundState, so a later
      // swap removes the right command.
      if (settings[1] == 1) {
         this.addCommand(soundEnabledCommand);
      } else {
         this.addCommand(soundDisabledCommand);
      }

      this.soundState = settings[1];
      if (settings[2] == 1) {
         this.addCommand(vibrationEnabledCommand);
      } else {
         this.addCommand(vibrationDisabledCommand);
      }

      this.vibrationState = settings[2];
      if (aboutCommand != null) {
         this.addCommand(aboutCommand);
      }

      this.addCommand(exitCommand);
   }

   public void renderFrame(Graphics g) {
   }

   public void onKeyDown(int keyCode, int gameAction) {
   }

   public void onKeyUp(int keyCode, int gameAction) {
   }

   public void onKeyRepeat(int keyCode, int gameAction) {
   }

   /**
    * Commands are synced first, so a screen shown again reflects setting changes made on another
    * screen.
    */
   public void start() {
      this.updateCommands();
      this.started = true;
      this.stopped = false;
      this.resetTiming();
      // Taken after resetTiming(), so the first delta is measured from this moment.
      this.lastTime = System.currentTimeMillis();
   }

   /**
    * Primes the ring as if five frames of defaultDelta had already run. Slot i gets defaultDelta
    * added 5 − i times, which gives 100, 80, 60, 40 and 20 with the default of 20, so the first
    * averages come out near 20 instead of near zero.
    */
   private void resetTiming() {
      this.elapsed = 0;
      this.frameIndex = 0;
      for (int index = 0; index < this.frameTimes.length; ++index) {
         this.frameTimes[index] = 0;
      }

      for (int outer = this.frameTimes.length - 1; outer >= 0; --outer) {
         for (int inner = outer; inner >= 0; --inner) {
            this.frameTimes[inner] += this.defaultDelta;
         }
      }

      this.frameDelta = this.defaultDelta;
   }

   // Keeps a rolling average of the last frame times.
   private void updateTiming(int delta) {
      if (delta > this.maxDelta) {
         delta = this.maxDelta;
      }

      this.elapsed += delta;

      // Every slot gains each delta, but each slot was last zeroed at a different step, so the
      // slot at frameIndex now holds exactly the last five deltas.
      for(int index = 0; index < this.frameTimes.length; ++index) {
         this.frameTimes[index] += delta;
      }

      // Example: the first call after a reset with delta 30 turns slot 0 from 100 into 130, giving
      // an average of 26. Slot 0 then restarts at 0, and slot 1 (80 + 30 so far) is read next.
      int average = this.frameTimes[this.frameIndex] / this.frameTimes.length;
      this.frameTimes[this.frameIndex] = 0;
      // Cycles through 0 to 4 and wraps.
      this.frameIndex = ++this.frameIndex % this.frameTimes.length;
      this.frameDelta = average;
   }

   public void pause() {
      if (!this.stopped) {
         this.stopped = true;
      }

   }

   public void resume() {
      if (this.stopped) {
         this.stopped = false;
         // Because settings are shared, toggles changed elsewhere while this canvas was paused are
         // swapped in here.
         this.updateCommands();
         this.lastTime = System.currentTimeMillis();
      }

   }

   public void stop() {
      this.started = false;
      this.stopped = false;
   }

   public void onUpdate() {
   }

   /**
    * Opens without creating, so it depends on setupCommands() having made the store. It writes the
    * whole shared array over record 1, and any failure is printed and ignored.
    */
   public void saveSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore("AppData", false);
         store.setRecord(1, settings, 0, settings.length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void onFrame(int delta, int elapsed) {
   }

   public boolean isStopped() {
      return this.stopped;
   }

   public boolean canPause() {
      return true;
   }

   public void paint(Graphics g) {
      if (this.started) {
         if (this.backBuffer != null) {
            Graphics bufferGraphics = this.backBuffer.getGraphics();
            this.renderFrame(bufferGraphics);
            g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         } else {
            this.renderFrame(g);
         }
      } else {
         // Before start(), the screen is cleared to black on colour displays and to white on
         // others.
         Display display = Display.getDisplay(this.midlet);
         if (display.isColor()) {
            g.setColor(0, 0, 0);
         } else {
            g.setColor(255, 255, 255);
         }

         g.fillRect(0, 0, this.getWidth(), this.getHeight());
      }

   }

   protected void keyPressed(int keyCode) {
      // Each raw key code is translated to its game action, and both are forwarded to the hook;
      // keyReleased and keyRepeated do the same.
      this.onKeyDown(keyCode, this.getGameAction(keyCode));
   }

   protected void keyReleased(int keyCode) {
      this.onKeyUp(keyCode, this.getGameAction(keyCode));
   }

   protected void keyRepeated(int keyCode) {
      this.onKeyRepeat(keyCode, this.getGameAction(keyCode));
   }

   /**
    * Only a started canvas pauses here; showNotify() resumes it. A canvas that is still the one
    * shown stays running: the emulator also sends hideNotify when setCurrent() shows it again.
    */
   public void hideNotify() {
      if (this.started && !this.isStopped() && !this.isShown()) {
         this.pause();
      }

   }

   public void showNotify() {
      // Only a started, paused canvas resumes; a canvas that was never started waits for start().
      if (this.started && this.isStopped()) {
         this.resume();
      }

   }

   /**
    * Runs at most one step per call. An exception from onFrame() or painting is printed, and the
    * next call carries on.
    */
   public void runLoop() {
      try {
         if (!this.isStopped()) {
            long now = System.currentTimeMillis();
            // A step waits for the default frame time, as the phone's screen refresh made it wait:
            // a host whose serviceRepaints() returns at once runs sub-millisecond steps, whose
            // deltas average to 0 ms, and the screens' timers would never advance.
            if (now - this.lastTime < this.defaultDelta) {
               Thread.sleep(1);
               return;
            }
            // Example: 35 ms since the last step becomes a delta of 35, while a 2 s stall is
            // clamped to 500.
            this.updateTiming((int) (now - this.lastTime));
            this.lastTime = now;
            this.onFrame(this.frameDelta, this.elapsed);
            Display display = Display.getDisplay(this.midlet);
            // Only the canvas being shown repaints; a canvas that is not current still advances
            // through onFrame().
            if (display.getCurrent() == this) {
               this.repaint();
               // Forces the pending repaint to finish before the step returns, so each step draws
               // once.
               this.serviceRepaints();
            }
         }

         Thread.yield();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Swaps the toggle commands when the settings changed and shows the continue command when enabled.
   void updateCommands() {
      // A toggle is swapped only when the shared value differs from the one this canvas last
      // showed.
      if (this.soundState != settings[1]) {
         if (this.soundState == 1) {
            this.removeCommand(soundEnabledCommand);
         } else {
            this.removeCommand(soundDisabledCommand);
         }

         if (settings[1] == 1) {
            this.addCommand(soundEnabledCommand);
         } else {
            this.addCommand(soundDisabledCommand);
         }

         this.soundState = settings[1];
      }

      if (this.vibrationState != settings[2]) {
         if (this.vibrationState == 1) {
            this.removeCommand(vibrationEnabledCommand);
         } else {
            this.removeCommand(vibrationDisabledCommand);
         }

         if (settings[2] == 1) {
            this.addCommand(vibrationEnabledCommand);
         } else {
            this.addCommand(vibrationDisabledCommand);
         }

         this.vibrationState = settings[2];
      }

      // Removing an absent command does nothing, so the continue command is present exactly when
      // continueEnabled is set.
      this.removeCommand(continueCommand);
      if (continueEnabled) {
         this.addCommand(continueCommand);
      }

   }

   public static void setContinueEnabled(boolean enabled) {
      continueEnabled = enabled;
   }

   public void onLeave() {
   }

   public void onEnter() {
   }

   public void commandAction(Command command, Displayable displayable) {
   }

   static {
      // Defaults stored on the first run; 1 turns sound and vibration on.
      settings = new byte[]{1, 1, 1};
      // The continue command stays hidden until setContinueEnabled(true) is called.
      continueEnabled = false;
   }
}

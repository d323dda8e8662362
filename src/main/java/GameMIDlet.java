/*
 * Runs the game: the constructor loads the locale's string table and help text and builds both
 * canvases and the high-score table, and startApp starts a worker thread that steps the screen
 * that state selects. Screen changes travel as a pendingState request, which the UI thread or the
 * worker sets and only the worker carries out in processPending. pauseApp and destroyApp only
 * raise flags. The worker sees them, pauses or stops the current screen, and saves both screens
 * through onUpdate before it ends.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
	private Display display;

	private GameScreen gameCanvas;
	private MenuScreen menuScreen;

	private boolean quitting;
	private boolean finished;

	private boolean firstStart = true;
	private boolean fromMenu;

	private Thread gameThread;
	/**
	 * Which screen the worker steps: -1 before the first startApp, 0 the menu, 1 the game.
	 */
	private int state = -1;

	private HighScoreTable hallOfFame;
	/**
	 * Filled once by the constructor; getString indexes it from 0.
	 */
	private static String[] strings;

	public String getString(int index)
	{
		return strings[index];
	}

	// localized texts follow the first 18 strings
	public static String getLocalized(int index)
	{
		return strings[18 + index];
	}

	public static int getStringCount()
	{
		return strings.length - 18;
	}

	public GameMIDlet()
	{
		state = -1;
		quitting = false;
		finished = false;

		try
		{
			String lang = null;
			try
			{
				// A missing property makes lang.length() throw, and the empty catch leaves lang
				// null, which selects /en below. A value such as en-US is cut to en.
				lang = System.getProperty("microedition.locale");
				if (lang.length() > 2)
				{
					lang = lang.substring(0, 2);
				}
			}
			catch (Exception ee)
			{
			}

			String filename = "";
			if (lang != null)
			{
				filename = "/" + lang.toLowerCase();
			}
			else
			{
				filename = "/en";
			}

			InputStream is = getClass().getResourceAsStream(filename);
			if (is == null)
			{
				is = getClass().getResourceAsStream("/en");
			}

			DataInputStream in = new DataInputStream(is);

			// The table starts with one signed count byte, so it can hold at most 127 strings,
			// each read with readUTF.
			int count = in.readByte();

			strings = new String[count];
			for (int i = 0; i < strings.length; i++)
			{
				strings[i] = in.readUTF();
			}

			is.close();

			String message;
			// The help text is one UTF string in a resource named like the table plus .hlp, with
			// /en.hlp as fallback.
			filename += ".hlp";

			is = getClass().getResourceAsStream(filename);
			if (is == null)
			{
				is = getClass().getResourceAsStream("/en.hlp");
			}

			in = new DataInputStream(is);
			message = in.readUTF();

			is.close();

			try
			{
				// A table that cannot be built leaves hallOfFame null; each use below checks for
				// null, giving a best score of 0 and no name entry.
				hallOfFame = new HighScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
			}
			catch (Throwable ee)
			{
				hallOfFame = null;
			}

			display = Display.getDisplay(this);

			menuScreen = new MenuScreen();
			menuScreen.setMessage(message);
			menuScreen.setHighScores(hallOfFame);

			// setMidlet must come before setupCommands, which reads captions through
			// midlet.getString.
			menuScreen.setMidlet(this);
			menuScreen.setupCommands(null);
			menuScreen.setCommandListener(menuScreen);

			UiMetrics metrics = new UiMetrics();

			gameCanvas = new GameScreen();
			gameCanvas.setMidlet(this);
			gameCanvas.setupCommands(metrics);
			// The game canvas's commands go to the menu screen's listener too, so one handler
			// serves both screens.
			gameCanvas.setCommandListener(menuScreen);

			SoundManager.loadAll(this);

			menuScreen.setGameView(gameCanvas);
			BaseCanvas.setContinueEnabled(gameCanvas.isRunning());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			notifyDestroyed();
		}
	}

	public void startApp()
	{
		try
		{
			// A worker that has not yet seen pauseApp's flag leaves its loop first, so only one
			// thread steps the screens.
			if (paused && gameThread != null)
			{
				gameThread.join();
			}
			stopping = false;
			paused = false;
			finished = false;

			// firstStart is cleared only by startGame, so resuming before any game has begun
			// repeats this branch.
			if (firstStart)
			{
				menuScreen.start();
				Vibration.init();
				display.setCurrent(menuScreen);
				pendingState = -1;
				state = 0;
			}
			else if (state == 0)
			{
				menuScreen.resume();
			}
			else
			{
				gameCanvas.resume();
			}

			// run ends on pause, so each start begins a fresh worker.
			gameThread = new Thread(this);
			gameThread.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			notifyDestroyed();
		}
	}

	private boolean stopping = false;
	private boolean paused = false;

	/**
	 * Only raises a flag; the worker leaves its loop at its next check and pauses the current
	 * screen itself.
	 */
	public void pauseApp()
	{
		paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
		quitting = true;

		try
		{
			if (gameThread != null)
			{
				// stopping keeps run from calling notifyDestroyed while the platform is already
				// destroying the MIDlet.
				stopping = true;
				gameThread.join();
				// A worker that ended on pauseApp has not saved, so the data is written here.
				if (finished == false)
				{
					gameCanvas.onUpdate();
					menuScreen.onUpdate();
				}
			}
		}
		catch (Exception ee)
		{
		}
	}

	public synchronized void setFromMenu(boolean menu)
	{
		// true starts a new game, false continues the paused one; the lock keeps this from
		// clashing with processPending taking the request.
		fromMenu = menu;
		pendingState = 1;
	}

	/**
	 * -1 means no request, 0 asks for finishGame and 1 for startGame.
	 */
	private int pendingState = -1;

	private void finishGame()
	{
		if (state == 0)
		{
			return;
		}
		state = 0;

		boolean showHighScores = false;
		// A game that can pause but no longer runs has ended: it is stopped, Continue is disabled,
		// and a score that qualifies in kind 0 opens name entry instead of the menu.
		if (gameCanvas.canPause() == true && gameCanvas.isRunning() == false)
		{
			gameCanvas.stop();
			BaseCanvas.setContinueEnabled(false);

			if (hallOfFame != null)
			{
				if (hallOfFame.qualifies(0, gameCanvas.getCollectedCount()) == true)
				{
					showHighScores = true;
				}
			}
		}
		else
		{
			// Otherwise the player left mid-game; the game is paused unless already stopped.
			if (gameCanvas.isStopped() == false)
			{
				gameCanvas.pause();
				BaseCanvas.setContinueEnabled(gameCanvas.isRunning());
			}
			else
			{
				BaseCanvas.setContinueEnabled(gameCanvas.isRunning());
			}

		}

		menuScreen.start();
		menuScreen.clearTimer();

		if (showHighScores == true)
		{
			menuScreen.showNameEntry(0, gameCanvas.getCollectedCount());
		}
		else
		{
			display.setCurrent(menuScreen);
		}
	}

	private void processPending()
	{
		// Taking the request before it runs keeps one that the UI thread sets meanwhile, so each
		// request runs once and none is lost.
		int request;
		synchronized (this)
		{
			request = pendingState;
			pendingState = -1;
		}
		switch (request)
		{
		case 0:
			finishGame();
			break;
		case 1:
			startGame();
			break;
		}
	}

	public void requestExit()
	{
		quitting = true;
	}

	private void startGame()
	{
		BaseCanvas.setContinueEnabled(true);
		menuScreen.stop();

		state = 1;
		if (fromMenu)
		{
			// A new game over one that cannot pause stops it first; at the first start there is
			// nothing to stop.
			if (gameCanvas.canPause() == false && firstStart == false)
			{
				gameCanvas.stop();
			}

			gameCanvas.repaint();

			if (hallOfFame != null)
			{
				// The top entry (kind 0, place 0) becomes the game's best score.
				gameCanvas.setBestScore(hallOfFame.getScore(0, 0));
			}
			else
			{
				gameCanvas.setBestScore(0);
			}

			gameCanvas.start();
			display.setCurrent(gameCanvas);
		}
		else
		{
			if (gameCanvas.canPause() == true)
			{
				gameCanvas.start();
			}
			else
			{
				gameCanvas.resume();
			}
			display.setCurrent(gameCanvas);
		}
		firstStart = false;
	}

	public void run()
	{
		boolean running = gameCanvas.isRunning();
		while (finished == false && paused == false)
		{
			boolean done = false;

			if (state == 0)
			{
				menuScreen.runLoop();

				// The menu reports true once a choice was applied; setFromMenu has usually queued
				// 1 already, so 1 is only filled in when no request is waiting.
				done = menuScreen.canPause();
				if (done && pendingState == -1)
				{
					pendingState = 1;
				}
			}
			else if (state == 1)
			{
				gameCanvas.runLoop();

				done = gameCanvas.canPause();
				// Under the lock, so a request that the UI thread sets meanwhile is not overwritten.
				synchronized (this)
				{
					if (done && pendingState == -1)
					{
						pendingState = 0;
					}
				}
			}

			if (done == true || pendingState != -1)
			{
				processPending();
			}
			else
			{
				// The continue command follows the game's running flag, updated only when the flag
				// changes.
				if (running != gameCanvas.isRunning())
				{
					running = gameCanvas.isRunning();
					BaseCanvas.setContinueEnabled(running);
				}
			}

			// Quitting stops the current screen and ends the loop with finished set, which
			// triggers the save below.
			if (quitting == true)
			{
				if (state == 0)
				{
					menuScreen.stop();
				}
				else
				{
					gameCanvas.stop();
				}
				finished = true;
			}
		}

		// Both screens persist their data before the MIDlet ends.
		if (finished == true)
		{
			gameCanvas.onUpdate();
			menuScreen.onUpdate();
			if (stopping == false)
			{
				notifyDestroyed();
			}
		}

		// A pause keeps the game state: the current screen is paused so startApp can resume it.
		if (paused == true)
		{
			if (state == 0)
			{
				menuScreen.pause();
			}
			else
			{
				gameCanvas.pause();
			}
		}
	}
}

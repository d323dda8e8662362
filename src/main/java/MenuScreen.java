/*
 * Shows a splash and then the title image on a canvas, and handles the commands of both the menu
 * and the game screen. A chosen game reaches the MIDlet through setFromMenu and is flagged in
 * finished, which the worker polls through canPause. One info form shows help, about and
 * high-score texts and returns to the screen that was current, and a name form records a
 * qualifying score. A millisecond timer drives the splash timing and the idle call to onLeave.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class MenuScreen extends BaseCanvas
{
	private HighScoreTable highScores;

	private boolean repaintNeeded = true;

	private Image titleImage;
	private Form infoForm;

	private TextField nameField;
	private Form nameEntryForm;

	private int score;
	private int slot;
	private GameScreen2 gameView;
	private String message;

	public void setMessage(String msg)
	{
		message = msg;
	}

	public void setGameView(GameScreen2 view)
	{
		gameView = view;
	}

	private boolean firstFrame = true;
	private boolean finished;
	private Displayable previousScreen;
	/**
	 * 0 none, 1 new game, 2 continue; set just before applyChoice.
	 */
	private int pendingChoice;

	private int timer = 0;
	private Image splashImage;
	private int frameTick;
	private int frame;

	private void applyChoice()
	{
		// Only choice 1 counts as a new game; any other value continues.
		midlet.setFromMenu(pendingChoice == 1);
		finished = true;
		pendingChoice = 0;
	}

	public void onEnter()
	{
		timer = 0;
	}

	public synchronized void commandAction(Command cmd, Displayable screen)
	{
		super.commandAction(cmd, screen);
		if (cmd == exitCommand)
		{
			midlet.requestExit();
			return;
		}

		if (screen == infoForm && cmd == backCommand)
		{
			Display display = Display.getDisplay(midlet);

			// Returning to the menu restarts its idle timer.
			if (previousScreen == this)
			{
				timer = 0;
			}
			display.setCurrent(previousScreen);
			previousScreen = null;
			// The items are removed so the next help, about or score text starts on an empty form.
			while (infoForm.size() > 0)
			{
				infoForm.delete(0);
			}
			return;
		}

		if (cmd == newGameCommand)
		{
			pendingChoice = 1;
			applyChoice();
		}
		else if (cmd == continueCommand)
		{
			pendingChoice = 2;
			applyChoice();
		}
		else if (cmd == helpCommand)
		{
			infoForm.setTitle(midlet.getString(1));
			infoForm.append(message);

			Display display = Display.getDisplay(midlet);
			previousScreen = display.getCurrent();
			display.setCurrent(infoForm);
		}
		else if (cmd == highScoresCommand)
		{
			showHallOfFame(Display.getDisplay(midlet).getCurrent());
		}
		else if (cmd == aboutCommand)
		{
			infoForm.setTitle(midlet.getString(11));
			infoForm.append("米奇世界2-风暴怪人 v1.2.2\n2002 Example Studio 版权所有" + "\n" + "www.studio.example" + "\n" + "阿明汉化");

			Display display = Display.getDisplay(midlet);
			previousScreen = display.getCurrent();
			display.setCurrent(infoForm);
		}
		else if (cmd == soundEnabledCommand || cmd == soundDisabledCommand)
		{
			// Flips between 0 and 1: 1 becomes 2, then 0 after the modulo. Both screens refresh
			// their commands, and the setting is saved.
			settings[1]++;
			settings[1] %= 2;
			updateCommands();
			gameView.updateCommands();
			SoundManager.setEnabled(settings[1] == 1);
			saveSettings();
		}
		else if (cmd == vibrationEnabledCommand || cmd == vibrationDisabledCommand)
		{
			settings[2]++;
			settings[2] %= 2;
			updateCommands();
			gameView.updateCommands();
			Vibration.setEnabled(settings[2] == 1);
			saveSettings();
		}
		else if (cmd == okCommand)
		{
			if (highScores != null)
			{
				// The slot given to showNameEntry picks the table kind. A failed save is ignored,
				// and the table then opens with the menu as the screen Back returns to.
				highScores.addEntry(slot, nameField.getString(), score);
				try
				{
					highScores.save();
				}
				catch (Exception ee)
				{
				}
			}
			showHallOfFame(this);
		}
	}

	private void showHallOfFame(Displayable previous)
	{
		infoForm.setTitle(midlet.getString(2));
		String text = "";
		if (highScores != null)
		{
			int kind = 0;

			// Each place becomes a line such as "1. name - value", the score formatted by the game
			// view; with no table the form gets an empty text.
			for (int i = 0; i < highScores.size(); i++)
			{
				text += (i + 1) + ". ";
				text += highScores.getName(kind, i);
				text += " - ";
				text += gameView.formatValue(highScores.getScore(kind, i));
				text += "\n";
			}

		}
		infoForm.append(text);
		previousScreen = previous;
		Display.getDisplay(midlet).setCurrent(infoForm);
	}

	public void setupCommands(Object data) throws Exception
	{
		super.setupCommands(data);

		try
		{
			// The splash image is optional; without it onFrame skips the splash phase.
			splashImage = Image.createImage("/splash.png");
		}
		catch (Exception ee)
		{
			splashImage = null;
		}

		infoForm = new Form("");
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);

		// Names are limited to 8 characters.
		nameField = new TextField(midlet.getString(8), "", 8, TextField.ANY);
		nameField.setMaxSize(8);

		nameEntryForm = new Form(midlet.getString(7));
		nameEntryForm.addCommand(okCommand);
		nameEntryForm.setCommandListener(this);
		nameEntryForm.append(nameField);
	}

	public void setHighScores(HighScoreTable hiscores)
	{
		highScores = hiscores;
	}

	public void start()
	{
		try
		{
			titleImage = Image.createImage("/title.png");
		}
		catch (Exception ee)
		{
		}
		pendingChoice = 0;
		finished = false;
		repaintNeeded = true;
		// stop() halted the title music, so each visit plays it again.
		firstFrame = true;
		super.start();
	}

	public void clearTimer()
	{
		timer = 0;
	}

	public void onFrame(int msElapsed, int elapsed)
	{
		try
		{
			frameTick += msElapsed;
			// frame advances by one each time more than 20 ms have gathered.
			if (frameTick > 20)
			{
				frameTick = 0;
				frame++;
			}

			timer += msElapsed;
			// While a splash exists, the screen is redrawn every frame and nothing else runs for
			// 4000 ms; then the splash is dropped and the timer restarts for the title.
			if (splashImage != null)
			{
				repaintNeeded = true;
				if (timer < 4000)
				{
					return;
				}
				splashImage = null;
				timer = 0;
			}

			// Calls onLeave when the updated timer lies within one step of 5000 ms: with 20 ms
			// frames, 4990 qualifies and the next 5010 does not. stop and showNameEntry set the
			// timer to 100000, which keeps this off.
			if (timer + msElapsed >= 5000 && timer <= 5000)
			{
				onLeave();
			}

			if (firstFrame)
			{
				firstFrame = false;
				SoundManager.playTitle();
			}

			// Sleeping 10 ms while no choice is pending keeps the loop from spinning; after a
			// choice it returns at once.
			switch (pendingChoice)
			{
			case 1:
			case 2:
				break;
			default:
				Thread.sleep(10);
				break;
			}
		}
		catch (Exception e)
		{
		}
	}

	public void renderFrame(Graphics g)
	{
		// Clears to black on colour displays and to white on monochrome ones, only when a full
		// redraw is due.
		if (repaintNeeded)
		{

			Display display = Display.getDisplay(midlet);
			if (display.isColor())
			{
				g.setColor(0, 0, 0);
			}
			else
			{
				g.setColor(255, 255, 255);
			}
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (repaintNeeded)
		{
			repaintNeeded = false;
			drawSplash(g);
		}
	}

	private void drawSplash(Graphics g)
	{
		// Without a title image nothing is drawn, the splash included.
		if (titleImage == null)
		{
			return;
		}

		// Centres a 176 by 144 area; on a 176 by 208 canvas x is 0 and y is 32.
		int x = (getWidth() - 176) / 2;
		int y = (getHeight() - 144) / 2;
		if (splashImage != null)
		{
			// Splash timeline: below 1000 ms only the cleared background, from 1000 to 2999 ms the
			// splash, and from 3000 ms the background again until onFrame drops the splash at
			// 4000.
			if (timer >= 3000)
			{
				Display display = Display.getDisplay(midlet);
				if (display.isColor())
				{
					g.setColor(0, 0, 0);
				}
				else
				{
					g.setColor(255, 255, 255);
				}
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			else if (timer >= 1000)
			{
				int offsetX = (176 - splashImage.getWidth()) / 2;
				int offsetY = (144 - splashImage.getHeight()) / 2;
				g.drawImage(splashImage, x + offsetX, y + offsetY, Graphics.LEFT | Graphics.TOP);
			}
			return;
		}

		int titleX = x + (176 - titleImage.getWidth()) / 2;
		int titleY = y + (144 - titleImage.getHeight()) / 2;
		g.drawImage(titleImage, titleX, titleY, Graphics.LEFT | Graphics.TOP);
	}

	public void onKeyDown(int key, int type)
	{
		// Any key press goes to onLeave.
		onLeave();
	}

	public void showNotify()
	{
		super.showNotify();
		repaintNeeded = true;
	}

	public void stop()
	{
		super.stop();
		SoundManager.stopTitle();
		timer = 100000;
		titleImage = null;
		splashImage = null;
	}

	public void showNameEntry(int kind, int score)
	{
		this.score = score;
		// kind is kept as the table slot that okCommand adds the entry to.
		slot = kind;

		Display.getDisplay(midlet).setCurrent(nameEntryForm);
		timer = 100000;
	}

	public boolean canPause()
	{
		// True once applyChoice has run; start clears it.
		return finished;
	}
}

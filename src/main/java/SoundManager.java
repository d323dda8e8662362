/*
 * Holds the game's tone sounds in static fields, loads them all from resources at start-up and
 * plays them on request while sound is enabled. Each play method records its sound in current, so
 * turning sound off can stop whatever started last.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager
{
	private static boolean soundEnabled = true;

	private static Sound intro;
	private static Sound bonus;
	private static Sound cage;
	private static Sound coin;
	private static Sound damage;
	private static Sound gameEnd;
	private static Sound gameOver;
	private static Sound gameStart;
	private static Sound key;
	private static Sound lord;
	private static Sound title;
	private static Sound transportation;
	private static Sound current = null;

	/**
	 * One read fills the shared buffer, and exactly the bytes it returned are copied into a new
	 * array for the Sound, so the next load can reuse the buffer.
	 */
	public static Sound loadSound(MIDlet midlet, String filename, byte[] loadBuffer) throws Exception
	{
		DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(filename));
		int length = in.read(loadBuffer);
		byte[] buffer = new byte[length];
		System.arraycopy(loadBuffer, 0, buffer, 0, buffer.length);
		Sound sound = new Sound(buffer, Sound.FORMAT_TONE);
		in.close();
		return sound;
	}

	/**
	 * A failure ends the loading, leaving that sound and every later one null; the exception is
	 * only printed.
	 */
	public static void loadAll(MIDlet midlet)
	{
		try
		{
			byte[] loadBuffer = new byte[1000];

			intro = loadSound(midlet, "/onceuponatime.ott", loadBuffer);
			bonus = loadSound(midlet, "/bonus.ott", loadBuffer);
			cage = loadSound(midlet, "/cage.ott", loadBuffer);
			coin = loadSound(midlet, "/coin.ott", loadBuffer);
			damage = loadSound(midlet, "/damage.ott", loadBuffer);
			gameEnd = loadSound(midlet, "/gameend.ott", loadBuffer);
			gameOver = loadSound(midlet, "/gameover.ott", loadBuffer);
			gameStart = loadSound(midlet, "/gamestart.ott", loadBuffer);
			key = loadSound(midlet, "/key.ott", loadBuffer);
			lord = loadSound(midlet, "/lord.ott", loadBuffer);
			title = loadSound(midlet, "/title.ott", loadBuffer);
			transportation = loadSound(midlet, "/transportation.ott", loadBuffer);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void setEnabled(boolean soundOn)
	{
		soundEnabled = soundOn;
		// Only the last started sound is stopped; enabling plays nothing.
		if (soundEnabled == false && current != null)
		{
			current.stop();
		}
	}

	/**
	 * 0 plays cage, 1 lord, 2 damage; other values play nothing.
	 */
	public static void playIndex(int index)
	{
		switch (index)
		{
		case 0:
			playCage();
			break;
		case 1:
			playLord();
			break;
		case 2:
			playDamage();
			break;
		}
	}

	public static void playTitle()
	{
		if (soundEnabled)
		{
			// The title tune gets a loop count of 3, every other sound 1.
			title.play(3);
			current = title;
		}
	}

	public static void stopTitle()
	{
		// Guarded because loadAll may have left title null.
		if (title != null)
		{
			title.stop();
		}
	}

	public static void playLord()
	{
		if (soundEnabled)
		{
			lord.play(1);
			current = lord;
		}
	}

	public static void playCage()
	{
		if (soundEnabled)
		{
			cage.play(1);
			current = cage;
		}
	}

	public static void playCoin()
	{
		if (soundEnabled)
		{
			coin.play(1);
			current = coin;
		}
	}

	public static void playDamage()
	{
		if (soundEnabled)
		{
			damage.play(1);
			current = damage;
		}
	}

	public static void playIntro()
	{
		if (soundEnabled)
		{
			intro.play(1);
			current = intro;
		}
	}

	public static void playBonus()
	{
		if (soundEnabled)
		{
			bonus.play(1);
			current = bonus;
		}
	}

	public static void playGameStart()
	{
		if (soundEnabled)
		{
			gameStart.play(1);
			current = gameStart;
		}
	}

	public static void playTransportation()
	{
		if (soundEnabled)
		{
			transportation.play(1);
			current = transportation;
		}
	}

	public static void playKey()
	{
		if (soundEnabled)
		{
			key.play(1);
			current = key;
		}
	}

	public static void playGameOver()
	{
		if (soundEnabled)
		{
			gameOver.play(1);
			current = gameOver;
		}
	}

	public static void playGameEnd()
	{
		if (soundEnabled)
		{
			gameEnd.play(1);
			current = gameEnd;
		}
	}
}

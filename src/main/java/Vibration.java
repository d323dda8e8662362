/*
 * Wraps the device vibra behind one switch: play starts it only while the flag is on, and init
 * stops any vibra still running.
 */
import com.nokia.mid.ui.DeviceControl;

/**
 * The vibration effect. It vibrates only while enabled (settings[2]).
 */
public class Vibration
{
	private static boolean enabled = true;

	public static void init()
	{
		// A vibra left running by an earlier start is stopped.
		DeviceControl.stopVibra();
	}

	public static void setEnabled(boolean on)
	{
		enabled = on;
	}

	public static void play(int freq, int duration)
	{
		if (enabled)
		{
			DeviceControl.startVibra(freq, duration);
		}
	}
}

/*
 * Keeps one realized player per named WAV resource, indexed like the names given to load; a player
 * that cannot be made is left null. play stops and rewinds the current sound, then starts the
 * chosen one, looping when asked, so at most one plays at a time. enabled is only stored and
 * returned here, and play does not read it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The game's sounds: one player per WAV of the jar, numbered in load order. */
public final class SoundPlayer
{

	private static Player [] players = new Player [0];
	private static Player current = null;
	private static boolean enabled = true;

	public static void load (String [] names)
	{
		players = new Player [names.length];
		for (int i = 0; i < names.length; i ++)
			try
			{
				players [i] = Manager.createPlayer (GameMain.class.getResourceAsStream ("/" + names [i] + ".wav"), "audio/x-wav");
				players [i].realize ();
			}
			catch (Throwable e) // No audio: the sound is skipped.
			{
				players [i] = null;
			}
	}

	public static void play (int sound, boolean loop)
	{
		stop ();
		if ((current = players [sound]) != null)
			try
			{
				// -1 loops until stop.
				current.setLoopCount (loop ? -1 : 1);
				current.start ();
			}
			catch (Throwable e)
			{
			}
	}

	public static void stop ()
	{
		if (current != null)
			try
			{
				current.stop ();
				current.setMediaTime (0);
			}
			catch (Throwable e)
			{
			}
		current = null;
	}

	public static boolean isEnabled ()
	{
		return enabled;
	}

	public static void setEnabled (boolean on)
	{
		enabled = on;
	}

}

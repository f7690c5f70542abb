/*
 * Runs the MIDlet lifecycle and a fixed-rate game loop, and holds the settings, key flags and text
 * helpers that the other classes share. The first startApp builds the GameScreen, reads the
 * key=value settings resource into a static table and starts a thread. That thread's run loop
 * calls PuzzleGame.updateState, repaints synchronously and sleeps out the rest of a 50 ms frame.
 * GameScreen sets the static key flags from its event thread, and the loop and the menu code read
 * and clear them. drawString works only while GameScreen.graphics holds the Graphics of a paint in
 * progress.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: loads the settings, shows the GameScreen and runs the game loop. */
public final class GameMain extends MIDlet implements Runnable
{

	public static GameMain midlet = null;
	public static GameScreen canvas = null;
	public static boolean running = false;
	public static int splashTime = 3000; // Splash screen time in ms.
	public static Hashtable settings = new Hashtable (); // Texts and configuration, key to value.

	// Key state, set by GameScreen and reset by clearKeys ().
	public static boolean upPressed, downPressed, firePressed, leftSoftPressed, rightSoftPressed;
	public static boolean num7Pressed, cheatKeyPressed, skipKeyPressed, anyKeyPressed;
	public static boolean leftHeld, rightHeld; // True while the key is down.
	public static boolean leftUp, rightUp; // Released, applied after the next state update.
	public static boolean codeInput = false; // Secret code being typed.

	/**
	 * Index 0 is plain and index 1 bold; fontColors pairs a color with each index, so both arrays
	 * must stay the same length.
	 */
	private static Font [] fonts = {
		Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL) };
	private static int [] fontColors = { 0xFFFFFF, 0xFFDD00 };

	protected void startApp ()
	{
		// A later startApp, as after pauseApp, finds midlet already set. It only shows the canvas
		// again and calls onSoftKeyLeft, without building a second screen or thread.
		if (midlet == this) // Resume.
		{
			Display.getDisplay (this).setCurrent (canvas);
			PuzzleGame.onSoftKeyLeft ();
			return;
		}
		midlet = this;
		canvas = new GameScreen ();
		Display.getDisplay (this).setCurrent (canvas);
		// Loaded before the loop thread starts, so run and everything it calls can already read
		// the settings.
		loadSettings ("settings.txt");
		running = true;
		new Thread (this).start ();
	}

	protected void pauseApp ()
	{
		PuzzleGame.onSoftKeyRight ();
	}

	protected void destroyApp (boolean unconditional)
	{
		PuzzleGame.saveState ();
	}

	public void run ()
	{
		PuzzleGame.loadMenu ();
		while (running)
		{
			long ms = System.currentTimeMillis ();
			PuzzleGame.updateState ();
			// A release only sets leftUp, and leftHeld is cleared after the next update. A press
			// and release within one 50 ms frame is therefore still seen as held by one
			// updateState.
			if (leftUp)
				leftHeld = leftUp = false;
			if (rightUp)
				rightHeld = rightUp = false;
			canvas.repaintNow ();
			// Sleeps what is left of a 50 ms frame; a 12 ms frame sleeps 38 ms. A frame of 50 ms
			// or more gives zero or less, which sleep skips.
			sleep (50 - (System.currentTimeMillis () - ms));
		}
		// Clearing running ends the loop, and then the state is saved and the MIDlet destroyed
		// from this thread.
		PuzzleGame.saveState ();
		notifyDestroyed ();
	}

	private static void loadSettings (String name)
	{
		try
		{
			DataInputStream is = openStream (name);
			String line;
			while ((line = readLine (is)) != null)
			{
				int i = line.indexOf ('=');
				// Only lines with a non-empty key before the first '=' and no leading '#' are
				// kept. " speed = 5" stores "speed" to "5". Later '=' signs stay in the value, and
				// a repeated key overwrites the earlier one.
				if (i > 0 && !line.startsWith ("#"))
					settings.put (line.substring (0, i).trim (), line.substring (i + 1).trim ());
			}
			is.close ();
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}

	public static void clearKeys ()
	{
		upPressed = downPressed = firePressed = leftSoftPressed = rightSoftPressed = false;
		num7Pressed = cheatKeyPressed = skipKeyPressed = anyKeyPressed = false;
	}

	public static String getString (String key)
	{
		return (String) settings.get (key);
	}

	public static int getInt (String key, int def)
	{
		try
		{
			// A missing key (null) or a non-number both end here and give def.
			return Integer.parseInt (getString (key));
		}
		catch (Exception e)
		{
			return def;
		}
	}

	public static boolean getBoolean (String key, boolean def)
	{
		String s = getString (key);
		// Only "1" and "true" count as true; any other value that is present, "TRUE" included,
		// gives false.
		return s == null ? def : s.equals ("1") || s.equals ("true");
	}

	/** Splits s at every sep, trimming the parts when asked. */
	public static String [] split (String s, boolean trim, char sep)
	{
		Vector parts = new Vector ();
		// The loop runs once more after the last separator, so n separators give n+1 parts and
		// empty parts are kept. split("a,,b", false, ',') gives "a", "", "b", and "" gives one
		// empty part.
		for (int i = 0, j; i <= s.length (); i = j + 1)
		{
			if ((j = s.indexOf (sep, i)) < 0)
				j = s.length ();
			parts.addElement (trim ? s.substring (i, j).trim () : s.substring (i, j));
		}
		String [] arr = new String [parts.size ()];
		parts.copyInto (arr);
		return arr;
	}

	/** @return The next line without its end, null at the end of the stream. */
	public static String readLine (DataInputStream is)
	{
		StringBuffer sb = new StringBuffer ();
		int c = -1;
		try
		{
			// Each byte becomes one char, and '\r' is dropped so CRLF and LF files read alike.
			while ((c = is.read ()) >= 0 && c != '\n')
				if (c != '\r')
					sb.append ((char) c);
		}
		catch (Exception e)
		{
		}
		// A last line without '\n' is still returned, and a blank line gives "". Null comes only
		// when the stream ends before any character.
		return c < 0 && sb.length () == 0 ? null : sb.toString ();
	}

	/** @return The jar resource, null when missing. */
	public static DataInputStream openStream (String name)
	{
		InputStream is = GameMain.class.getResourceAsStream ("/" + name);
		return is == null ? null : new DataInputStream (is);
	}

	/** Closes the connection, if any, ignoring errors. */
	public static void close (Connection conn)
	{
		try
		{
			if (conn != null)
				conn.close ();
		}
		catch (Exception e)
		{
		}
	}

	public static void sleep (long ms)
	{
		// Zero or negative waits return at once, which the frame loop uses when a frame overruns.
		if (ms <= 0)
			return;
		try
		{
			Thread.sleep (ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	public static void drawString (int font, String text, int x, int y, int anchor)
	{
		GameScreen.graphics.setFont (fonts [font]);
		GameScreen.graphics.setColor (fontColors [font]);
		GameScreen.graphics.drawString (text, x, y, anchor);
	}

	public static int stringWidth (int font, String text)
	{
		return fonts [font].stringWidth (text);
	}

	public static int fontHeight (int font)
	{
		return fonts [font].getHeight ();
	}

}

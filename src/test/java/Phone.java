import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Runs GameMain in MicroEmulator's headless device, presses its keys and reads the game's fields. */
public final class Phone
{
	public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static Vector shown = new Vector (); // What MicroEmulator was asked to show, the URLs handed to the phone among it.

	/** Starts the game as MicroEmulator does (again after an Exit) and waits for the main menu. */
	public static void start () throws Exception
	{
		// Each start skips the splash and goes from state 0 to the menu.
		GameMain.splashTime = 0;
		PuzzleGame.screenState = 0;
		// The first call launches the headless emulator. Later calls start the MIDlet again in it.
		Field f = Common.class.getDeclaredField ("instance");
		f.setAccessible (true);
		if (f.get (null) == null)
		{
			// Added only on the first launch, so each message is recorded once.
			Message.addListener (new MessageListener ()
			{
				public void showMessage (int level, String title, String text, Throwable e)
				{
					shown.addElement (text);
				}
			});
			Headless.main (new String [] { "--usesystemclassloader", "GameMain" });
		}
		else
			((Common) f.get (null)).initMIDlet (true);
		waitState (1);
	}

	/** Exits through the menu and starts the game again, as a player would restart it; the given
	 * fields of class c are set in between, as a new program would have them. */
	public static void restart (Class c, Object [] fields) throws Exception
	{
		pick (6);
		// Waits until the MIDlet is destroyed, after saveState has run.
		while (!((Boolean) get (javax.microedition.midlet.MIDlet.class, "destroyed", GameMain.midlet)).booleanValue ())
			GameMain.sleep (20);
		// Statics outlive the MIDlet in this JVM. Setting them here gives start the values a new
		// program would see.
		for (int i = 0; i < fields.length; i += 2)
			set (c, (String) fields [i], fields [i + 1]);
		start ();
	}

	/** Leaves whatever screen is up for the main menu. */
	public static void menu ()
	{
		GameMain.clearKeys ();
		// Forces the main menu whatever screen was up.
		PuzzleGame.screenState = 1;
		GameMain.sleep (100);
	}

	/** Holds the game loop on a screen that updates nothing, so that a test can set up the game. */
	public static void hold ()
	{
		// State 12 updates nothing, so the test's changes are not overwritten.
		PuzzleGame.screenState = 12;
		GameMain.sleep (100);
	}

	/** Sets PuzzleGame's fields, name and value, and lets the held game go on. */
	public static void play (Object [] fields)
	{
		for (int i = 0; i < fields.length; i += 2)
			set (PuzzleGame.class, (String) fields [i], fields [i + 1]);
		// State 3 lets the game play on with the set fields.
		PuzzleGame.screenState = 3;
	}

	/** @return The filled cells of the board. */
	public static int filled ()
	{
		boolean [][] board = (boolean [][]) get (PuzzleGame.class, "board");
		int n = 0;
		for (int i = 0; i < board.length; i ++)
			for (int j = 0; j < board [0].length; j ++)
				n += board [i] [j] ? 1 : 0;
		return n;
	}

	/** Presses and releases a key: a game action (UP ... FIRE) or a key code. */
	public static void key (int key)
	{
		// Canvas game actions are small numbers from 1 to 9. Keypad codes are 35 and up and soft
		// keys are negative, so the range tells the two apart.
		int code = key > 0 && key < 10 ? GameMain.canvas.getKeyCode (key) : key;
		GameMain.canvas.keyPressed (code);
		// 120 ms is longer than the 50 ms frame, so the loop sees the press before the release.
		GameMain.sleep (120);
		GameMain.canvas.keyReleased (code);
		GameMain.sleep (120);
	}

	/** Picks the main menu item of the given action. */
	public static void pick (int action)
	{
		int [] actions = (int []) get (GameMenu.class, "menuActions");
		// Gives up after one DOWN per item, so a missing action cannot loop forever.
		for (int i = 0; actions [((Integer) get (GameMenu.class, "menuIndex")).intValue ()] != action; i ++)
			if (i < actions.length)
				key (DOWN);
			else
				throw new AssertionError ("no menu item " + action + " in state " + PuzzleGame.screenState);
		key (FIRE);
	}

	public static void waitState (int state)
	{
		// Fails after 15 s rather than hanging the run.
		for (long end = System.currentTimeMillis () + 15000; PuzzleGame.screenState != state; GameMain.sleep (20))
			if (System.currentTimeMillis () > end)
				throw new AssertionError ("state " + PuzzleGame.screenState + ", wanted " + state);
	}

	/** Plays from the menu until a level's board is ready. */
	public static void newGame ()
	{
		pick (0);
		// Answers the saved-game question when a game is in progress.
		if (PuzzleGame.screenState == 8)
			key (SOFT_RIGHT);
		waitState (7);
		key (FIRE);
		waitState (16);
		key (FIRE);
		waitState (3);
		waitPlay (2);
	}

	public static void waitPlay (int state)
	{
		for (long end = System.currentTimeMillis () + 15000; PuzzleGame.playState != state; GameMain.sleep (20))
			if (System.currentTimeMillis () > end)
				throw new AssertionError ("play state " + PuzzleGame.playState + ", wanted " + state);
	}

	/** Fills the given number of the board's cells, row by row from the bottom. */
	public static void fill (int cells)
	{
		boolean [][] board = (boolean [][]) get (PuzzleGame.class, "board");
		for (int i = board.length - 1; i >= 0; i --)
			for (int j = 0; j < board [0].length; j ++)
				board [i] [j] = cells -- > 0;
	}

	public static Object get (Class c, String name)
	{
		return get (c, name, null);
	}

	public static Object get (Class c, String name, Object o)
	{
		try
		{
			Field f = c.getDeclaredField (name);
			f.setAccessible (true);
			return f.get (o);
		}
		catch (Exception e)
		{
			throw new RuntimeException (e);
		}
	}

	public static void set (Class c, String name, Object value)
	{
		try
		{
			Field f = c.getDeclaredField (name);
			f.setAccessible (true);
			// Static fields only. No instance is passed.
			f.set (null, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException (e);
		}
	}

	public static int getInt (String name)
	{
		return ((Integer) get (PuzzleGame.class, name)).intValue ();
	}

	/** Calls a private static method of PuzzleGame. */
	public static Object call (String name, Class [] types, Object [] args)
	{
		try
		{
			Method m = PuzzleGame.class.getDeclaredMethod (name, types);
			m.setAccessible (true);
			return m.invoke (null, args);
		}
		catch (Exception e)
		{
			throw new RuntimeException (e);
		}
	}
}

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs GameMain in MicroEmulator's headless device, presses its keys and reads the game's fields. */
public final class Phone
{
	public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the game as MicroEmulator does (again after an Exit) and waits for the main menu. */
	public static void start () throws Exception
	{
		GameMain.splashTime = 0;
		PuzzleGame.screenState = 0;
		Field f = Common.class.getDeclaredField ("instance");
		f.setAccessible (true);
		if (f.get (null) == null)
			Headless.main (new String [] { "--usesystemclassloader", "GameMain" });
		else
			((Common) f.get (null)).initMIDlet (true);
		waitState (1);
	}

	/** Presses and releases a key: a game action (UP ... FIRE) or a key code. */
	public static void key (int key)
	{
		int code = key > 0 && key < 10 ? GameMain.canvas.getKeyCode (key) : key;
		GameMain.canvas.keyPressed (code);
		sleep (120);
		GameMain.canvas.keyReleased (code);
		sleep (120);
	}

	/** Picks the main menu item of the given action. */
	public static void pick (int action)
	{
		int [] actions = (int []) get (GameMenu.class, "menuActions");
		while (actions [((Integer) get (GameMenu.class, "menuIndex")).intValue ()] != action)
			key (DOWN);
		key (FIRE);
	}

	public static void waitState (int state)
	{
		for (long end = System.currentTimeMillis () + 15000; PuzzleGame.screenState != state; sleep (20))
			if (System.currentTimeMillis () > end)
				throw new AssertionError ("state " + PuzzleGame.screenState + ", wanted " + state);
	}

	/** Plays from the menu until a level's board is ready. */
	public static void newGame ()
	{
		pick (0);
		if (PuzzleGame.screenState == 8)
			key (SOFT_RIGHT);
		waitState (7);
		key (FIRE);
		waitState (16);
		key (FIRE);
		waitState (3);
		while (PuzzleGame.playState != 2)
			sleep (20);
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
		try
		{
			Field f = c.getDeclaredField (name);
			f.setAccessible (true);
			return f.get (null);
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

	public static void sleep (long ms)
	{
		try
		{
			Thread.sleep (ms);
		}
		catch (InterruptedException e)
		{
		}
	}
}

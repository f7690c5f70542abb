import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Full-screen canvas: paints through PuzzleGame and turns keys into GameMain's key state. */
public final class GameScreen extends Canvas
{

	public static int width = 0;
	public static int height = 0;
	public static Graphics graphics = null; // Graphics of the paint in progress.

	public GameScreen ()
	{
		// Size is read after switching to full screen, so width and height are the full-screen
		// ones.
		setFullScreenMode (true);
		width = getWidth ();
		height = getHeight ();
	}

	protected void paint (Graphics g)
	{
		// Stored for GameMain.drawString, which is only meant for this paint.
		graphics = g;
		PuzzleGame.updateDisplay ();
	}

	public void repaintNow ()
	{
		repaint ();
		// Blocks until paint has run, so each loop frame paints once before it sleeps.
		serviceRepaints ();
	}

	protected void sizeChanged (int w, int h)
	{
		width = w;
		height = h;
		PuzzleGame.sizeChanged = true;
	}

	/** Maps a key to its game action; the keypad digits act as on a phone. */
	private int action (int keyCode)
	{
		switch (keyCode)
		{
		case KEY_NUM2: return UP;
		case KEY_NUM8: return DOWN;
		case KEY_NUM4: return LEFT;
		case KEY_NUM6: return RIGHT;
		case KEY_NUM5: return FIRE;
		// Soft keys, 7, * and # map to no action, so getGameAction cannot also make them a move or
		// fire.
		case -6: case -7: case KEY_NUM7: case KEY_STAR: case KEY_POUND: return 0;
		default: return getGameAction (keyCode);
		}
	}

	protected void keyPressed (int keyCode)
	{
		GameMain.anyKeyPressed = true;
		switch (keyCode)
		{
		case -6: GameMain.leftSoftPressed = true; break;
		case -7: GameMain.rightSoftPressed = true; break;
		case KEY_NUM7: GameMain.num7Pressed = true; break;
		case KEY_STAR: GameMain.cheatKeyPressed = true; break;
		case KEY_POUND: GameMain.skipKeyPressed = true; break;
		default: break;
		}
		switch (action (keyCode))
		{
		case UP: GameMain.upPressed = true; break;
		case DOWN: GameMain.downPressed = true; break;
		case FIRE: GameMain.firePressed = true; break;
		// A new press cancels a release not yet applied, so the key stays held.
		case LEFT: GameMain.leftHeld = true; GameMain.leftUp = false; break;
		case RIGHT: GameMain.rightHeld = true; GameMain.rightUp = false; break;
		default: break;
		}
	}

	/**
	 * Only left and right track release. The other keys are one-shot flags.
	 */
	protected void keyReleased (int keyCode)
	{
		switch (action (keyCode))
		{
		case LEFT: GameMain.leftUp = true; break;
		case RIGHT: GameMain.rightUp = true; break;
		default: break;
		}
	}

	/** Hands the URL to the phone.
	 * @return True when the MIDlet must close for it. */
	public static boolean openUrl (String url)
	{
		try
		{
			// platformRequest reports whether the MIDlet has to exit for the request. Any failure
			// gives false.
			return GameMain.midlet.platformRequest (url);
		}
		catch (Exception e)
		{
			return false;
		}
	}

}

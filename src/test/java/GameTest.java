/*
 * Drives the running game through Phone. Keys are pressed with pauses long enough for the 50 ms
 * loop, the tests wait for PuzzleGame's screen and play states, and private fields are read or set
 * by reflection. The game is started once per class and shared, and each test begins at the main
 * menu. Some tests put back what they change. restart exits through the menu and relaunches the
 * MIDlet, to check what survives in storage.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the game, played through GameMain as MicroEmulator runs it. */
public class GameTest
{
	@BeforeClass
	public static void startGame () throws Exception
	{
		Phone.start ();
	}

	@Before
	public void toMenu ()
	{
		Phone.menu ();
	}

	private static String dialog (String field)
	{
		return (String) Phone.get (GameMenu.class, field);
	}

	@Test
	public void startShowsTheMenuWithMusic ()
	{
		assertEquals (9, ((Integer) Phone.get (GameMenu.class, "menuCount")).intValue ());
		assertEquals ("Continue", ((String []) Phone.get (GameMenu.class, "menuTexts")) [0]);
		// Music playing means the current player is the first loaded sound.
		assertSame (((Object []) Phone.get (SoundPlayer.class, "players")) [0], Phone.get (SoundPlayer.class, "current"));
	}

	@Test
	public void menuMovesAndRunsThePickedItem ()
	{
		int at = ((Integer) Phone.get (GameMenu.class, "menuIndex")).intValue ();
		Phone.key (Phone.DOWN);
		// DOWN wraps, so the expected index is taken modulo the nine items.
		assertEquals ((at + 1) % 9, ((Integer) Phone.get (GameMenu.class, "menuIndex")).intValue ());
		Phone.key (Phone.UP);
		assertEquals (at, ((Integer) Phone.get (GameMenu.class, "menuIndex")).intValue ());
		Phone.pick (4);
		Phone.waitState (13);
		assertEquals ("About", dialog ("title"));
	}

	@Test
	public void newGameAsksForTheSavedGameThenDifficultyAndBrief ()
	{
		// With a game in progress, New Game first shows state 8; the right soft key goes on to the
		// difficulty list, state 7.
		PuzzleGame.gameInProgress = true;
		Phone.pick (0);
		Phone.waitState (8);
		Phone.key (Phone.SOFT_RIGHT);
		Phone.waitState (7);
		// The second difficulty is expected to give bonusLevel 1 and a 65% target in the brief.
		Phone.key (Phone.DOWN);
		Phone.key (Phone.FIRE);
		Phone.waitState (16);
		assertEquals (1, Phone.getInt ("bonusLevel"));
		assertTrue (dialog ("text"), dialog ("text").indexOf ("65%") > 0);
		Phone.key (Phone.FIRE);
		Phone.waitPlay (2);
		assertEquals (3, PuzzleGame.screenState);
		assertEquals (10, ((boolean [][]) Phone.get (PuzzleGame.class, "board")).length);
	}

	@Test
	public void shapesMoveTurnDropAndAFullTopRowEndsTheLevel ()
	{
		Phone.newGame ();
		// Waits for the first shape, then holds the loop so shapeType can be set before play
		// resumes.
		while (Phone.get (PuzzleGame.class, "fallingShape") == null)
			GameMain.sleep (20);
		Phone.hold ();
		Phone.play (new Object [] { "shapeType", new Integer (0) });
		int col = Phone.getInt ("shapeCol");
		Phone.key (Phone.RIGHT);
		assertEquals (col + 1, Phone.getInt ("shapeCol"));
		Object shape = Phone.get (PuzzleGame.class, "fallingShape");
		Phone.key (Phone.UP);
		// Turning replaces the fallingShape object rather than changing it.
		assertNotSame (shape, Phone.get (PuzzleGame.class, "fallingShape"));
		Phone.key (Phone.FIRE);
		// Lets the dropped shape land, so cells and score have been set when they are checked.
		GameMain.sleep (800);
		assertTrue (Phone.filled () > 0);
		assertTrue (Phone.getInt ("score") > 0);
		// Fills 110 cells from the bottom row up, after which play state 4 is expected.
		Phone.fill (110);
		GameMain.sleep (200);
		assertEquals (4, PuzzleGame.playState);
	}

	@Test
	public void levelResultPassesAtTheTargetAndEndsTheGameUnder ()
	{
		Phone.newGame ();
		Phone.hold ();
		// A 65% fill is expected to pass: FIRE leads to play state 7.
		Phone.play (new Object [] { "fillPercent", new Integer (65), "playState", new Integer (4), "maxLevelReached", new Integer (-1) });
		Phone.key (Phone.FIRE);
		assertEquals (7, PuzzleGame.playState);
		// loadState reads the saved game back, so level 1 shows the pass was saved.
		Phone.call ("loadState", new Class [0], new Object [0]);
		assertEquals (1, Phone.getInt ("level"));
		Phone.key (Phone.FIRE);
		Phone.waitState (16);
		assertTrue (dialog ("text"), dialog ("text").indexOf ("67%") > 0);
		Phone.key (Phone.FIRE);
		Phone.waitPlay (2);
		Phone.hold ();
		// 66% is under the 67% target of the next level, so FIRE ends the game in state 14 and
		// level goes back to 0.
		Phone.play (new Object [] { "fillPercent", new Integer (66), "playState", new Integer (4) });
		Phone.key (Phone.FIRE);
		Phone.waitState (14);
		assertEquals (0, Phone.getInt ("level"));
	}

	@Test
	public void gameOverTakesTheNameAndTheTableKeepsIt () throws Exception
	{
		Phone.newGame ();
		Phone.hold ();
		Phone.play (new Object [] { "fillPercent", new Integer (10), "score", new Integer (40), "playState", new Integer (4) });
		// The entry starts at "A"; UP makes it "B" and RIGHT appends "A", giving "BA".
		GameMenu.playerName = "";
		Phone.key (Phone.FIRE);
		Phone.waitState (14);
		Phone.key (Phone.UP);
		Phone.key (Phone.RIGHT);
		Phone.key (Phone.FIRE);
		Phone.waitState (5);
		assertTrue (dialog ("text"), dialog ("text").indexOf ("BA 44") > 0);
		Phone.menu ();
		// With scoreNames null, the relaunched game reads the table from its record store, so the
		// entry must have been saved.
		Phone.restart (GameMenu.class, new Object [] { "scoreNames", null });
		Phone.pick (2);
		Phone.waitState (5);
		assertTrue (dialog ("text"), dialog ("text").indexOf ("BA 44") > 0);
	}

	@Test
	public void continueBringsTheSavedGameBackAfterARestart () throws Exception
	{
		Phone.newGame ();
		Phone.set (PuzzleGame.class, "level", new Integer (2));
		Phone.set (PuzzleGame.class, "totalScore", new Integer (50));
		Phone.menu ();
		// The restart zeroes these fields, so the level and score seen after Continue (action 7)
		// come from the saved game.
		Phone.restart (PuzzleGame.class, new Object [] { "level", new Integer (0), "totalScore", new Integer (0), "playState", new Integer (0) });
		assertTrue (PuzzleGame.gameInProgress);
		Phone.pick (7);
		Phone.waitState (3);
		Phone.waitPlay (2);
		assertEquals (2, Phone.getInt ("level"));
		assertEquals (50, Phone.getInt ("totalScore"));
	}

	@Test
	public void soundTogglesShowsItAndIsKept () throws Exception
	{
		boolean on = SoundPlayer.isEnabled ();
		Phone.pick (1);
		GameMain.sleep (200);
		assertEquals (!on, SoundPlayer.isEnabled ());
		// The restart puts the old value back, so the toggled value seen after it comes from
		// storage. The third menu item's state must show it.
		Phone.restart (SoundPlayer.class, new Object [] { "enabled", Boolean.valueOf (on) });
		assertEquals (!on, SoundPlayer.isEnabled ());
		assertEquals (on ? 0 : 1, ((int []) Phone.get (GameMenu.class, "menuStates")) [2]);
		// Picks the item again so later tests run with the original setting.
		Phone.pick (1);
	}

	@Test
	public void helpScrollsAndAboutCloses ()
	{
		Phone.pick (3);
		Phone.waitState (13);
		// One DOWN scrolls by one line, so the help text must be longer than a page.
		Phone.key (Phone.DOWN);
		assertEquals (1, ((Integer) Phone.get (GameMenu.class, "scrollY")).intValue ());
		Phone.key (Phone.SOFT_LEFT);
		Phone.waitState (1);
		Phone.pick (4);
		Phone.waitState (13);
		Phone.key (Phone.FIRE);
		Phone.waitState (1);
	}

	@Test
	public void secretCodeEnablesTheCheatAndSkipKeys ()
	{
		Phone.pick (3);
		Phone.waitState (13);
		// Typed on the help dialog, the code must not leave it.
		int [] code = { Canvas.KEY_STAR, Canvas.KEY_NUM7, Phone.UP, Phone.DOWN, Phone.FIRE, Phone.RIGHT };
		for (int i = 0; i < code.length; i ++)
			Phone.key (code [i]);
		assertEquals (13, PuzzleGame.screenState);
		assertTrue (((Boolean) Phone.get (PuzzleGame.class, "konamiDone")).booleanValue ());
		Phone.menu ();
		Phone.newGame ();
		// With the code entered, the star key fills the board to 100%. On an empty board the pound
		// key skips to level 4.
		Phone.key (Canvas.KEY_STAR);
		assertEquals (100, Phone.getInt ("fillPercent"));
		GameMain.clearKeys ();
		Phone.hold ();
		Phone.fill (0);
		Phone.play (new Object [] { "playState", new Integer (2) });
		Phone.key (Canvas.KEY_POUND);
		assertEquals (4, Phone.getInt ("level"));
	}

	@Test
	public void galleryIsEmptyUntilALevelIsPassed ()
	{
		PuzzleGame.maxLevelReached = -1;
		// -1 means no level passed, so the gallery shows the empty text. With 1 it opens in state
		// 21, FIRE moves to index 1 and the right soft key back to 0.
		Phone.pick (8);
		Phone.waitState (13);
		assertEquals (GameMain.getString ("__textGalEmpty"), dialog ("text"));
		Phone.menu ();
		PuzzleGame.maxLevelReached = 1;
		Phone.pick (8);
		Phone.waitState (21);
		Phone.key (Phone.FIRE);
		assertEquals (1, PuzzleGame.galleryIndex);
		Phone.key (Phone.SOFT_RIGHT);
		assertEquals (0, PuzzleGame.galleryIndex);
		Phone.key (Phone.SOFT_LEFT);
		Phone.waitState (1);
	}

	@Test
	public void anotherScreenHeightShowsTheResizeNotice ()
	{
		Phone.newGame ();
		// A height other than backBufferH (220) brings up the resize notice. With the setting
		// removed any height is accepted and play goes on; the setting and height are put back
		// afterwards.
		GameMain.canvas.sizeChanged (176, 200);
		Phone.waitState (13);
		assertEquals (GameMain.getString ("__textResize"), dialog ("text"));
		GameMain.canvas.sizeChanged (176, 220);
		Phone.key (Phone.FIRE);
		Phone.waitState (3);
		GameMain.settings.remove ("backBufferH");
		GameMain.canvas.sizeChanged (176, 200);
		GameMain.sleep (200);
		assertEquals (3, PuzzleGame.screenState);
		GameMain.settings.put ("backBufferH", "220");
		GameMain.canvas.sizeChanged (176, 220);
	}

	@Test
	public void pauseGoesToTheMenuAndResumePlaysMusic ()
	{
		Phone.newGame ();
		// Called directly as the platform would call it. startApp on the same MIDlet then takes
		// the resume path, and the music starts again.
		GameMain.midlet.pauseApp ();
		assertEquals (1, PuzzleGame.screenState);
		assertNull (Phone.get (SoundPlayer.class, "current"));
		GameMain.midlet.startApp ();
		assertSame (((Object []) Phone.get (SoundPlayer.class, "players")) [0], Phone.get (SoundPlayer.class, "current"));
	}

	@Test
	public void exitSavesAndDestroysTheMidlet () throws Exception
	{
		PuzzleGame.maxLevelReached = 3;
		// The restart sets the field to -1, so 3 afterwards shows it was saved on exit.
		Phone.restart (PuzzleGame.class, new Object [] { "maxLevelReached", new Integer (-1) });
		assertEquals (3, PuzzleGame.maxLevelReached);
	}
}

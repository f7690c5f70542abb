/*
 * Runs a picture-revealing falling-block game on a MIDP device, with all its state kept in static
 * fields that every method shares. updateState reads the key flags on GameMain and moves
 * screenState through menus, dialogs, scoring and SMS steps. While screenState is 3 it also calls
 * updateGame, which advances playState. updateDisplay paints whatever the current screenState and
 * playState call for. In play, shapes fall onto a boolean board and each filled cell shows the
 * matching part of the level picture, so a full board shows the whole picture; liquid shapes and
 * five bonus kinds fill cells in their own animated ways. loadMenu must run first, because it
 * loads the sounds, builds the menu and restores what saveState writes to the "config" record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, so methods talk to each other through the fields below rather than
 * through arguments; a method that reads a field usually depends on another method having set it
 * earlier in the same tick.
 */
public final class PuzzleGame
{

	public static Random random = new Random (); // Application-wide random generator
	/**
	 * Set when a difficulty is chosen and cleared when a game ends; loadState also sets it when
	 * the saved level is not 0. PLAY asks whether to abort while it is set, and CONTINUE only
	 * resumes when it is set.
	 */
	public static boolean gameInProgress = false;
	/**
	 * Which screen updateState and updateDisplay handle: 1 menu, 3 game, 4 game over, 5 score
	 * table, 7 difficulty, 8 abort question, 9 new game setup, 12 splash, 13 text dialogs, 14 name
	 * entry, 15 and 16 level brief, 17 and 18 SMS scoring, 19 upload, 21 gallery, 22 back to menu,
	 * 23 to 25 SMS billing. 10 and 20 are only set briefly around a repaint.
	 */
	public static int screenState = 0;
	/**
	 * Screen to go back to once a dialog closes. Some values also act as markers: 2 makes state 13
	 * open the online score link, and 17 or 19 tell state 18 whether the dialog came from an SMS
	 * send or an upload.
	 */
	public static int returnState = 0;
	/**
	 * Set outside this class when the screen size changes; the next updateState calls
	 * handleResize, which clears it again.
	 */
	public static boolean sizeChanged = false;
	/**
	 * True while the screen height differs from the configured backBufferH. While it is set, the
	 * game and gallery are not painted, and the game screen keeps showing the resize dialog.
	 */
	public static boolean resizePending = false;

	public static int galleryIndex = 0;

	/**
	 * Highest level index passed. -1 means none, and then the gallery shows its empty message. It
	 * is saved with the rest of the state, so the gallery survives restarts.
	 */
	public static int maxLevelReached = -1;

	/**
	 * When true, a game over skips name entry and the local score table.
	 */
	public static boolean noScores = false;

	/**
	 * Sound indices are positions in the name array that loadMenu hands to SoundPlayer.load. They
	 * are not final because loadMenu points them at index 1 or 0 when fewer sound files are
	 * loaded.
	 */
	private static int soundMusic = 0;
	private static int soundClick = 1;
	private static int soundEraser = 2;
	private static int soundSpray = 3;
	private static int soundBucket = 4;
	private static int soundLiquid = 5;
	private static int soundWin = 6;
	private static int soundLevelNext = 7;
	private static int soundOver = 8;

	/**
	 * SMS billing texts filled by initSmsBilling. smsEnabled allows the pay-to-continue offer
	 * after a failed level, and smsSent limits that offer to once per level load.
	 */
	private static String smsCostText;
	private static String smsNumber;
	private static String smsText;
	private static boolean smsEnabled = false;
	private static boolean smsSent = false;

	/**
	 * True only while setProgress forces a repaint; it tells updateDisplay to draw the loading
	 * dialog and the bar instead of leaving the frame as it is.
	 */
	public static boolean busy = false;
	/**
	 * Loading progress in percent. While above 0, updateDisplay paints nothing else, and after it
	 * paints the value 100 it resets this to 0 so normal painting comes back.
	 */
	public static int progressValue = 0;
	private static int [] konamiCode = { 7, 2, 8, 5, 6 }; // Secret key sequence.
	/**
	 * Set once the secret sequence has been typed in state 13. From then on, during play, the
	 * cheat key fills the board and the skip key fills it and jumps ahead four levels.
	 */
	private static boolean konamiDone = false;
	private static int konamiPos = 0;
	/**
	 * Background, border and bar colours of the progress bar. loadMenu replaces them when the
	 * "progressColor" setting holds exactly three comma-separated integers.
	 */
	private static int [] progressColor = { 0x2277, 0x55AA, 0xDDBB22 };

	public static boolean clearKeysPending = false; // When set, the keys are cleared after the next state update.
	public static boolean leftKeyHeld = false;
	public static boolean rightKeyHeld = false;
	public static String emptyText = "";

	/**
	 * Each 9-character string is read row by row into a 3x3 grid, with '1' marking a filled cell.
	 * randomShape draws from the first 10 codes on easy, the first 13 on normal and all 17 on
	 * hard.
	 */
	private final static String [] shapeCodes = { // 3x3 shape bitmaps, row by row.
		"000111000", "010110000", "110011000", "011110000",
		"110110000", "000111001", "001111000", "010111000",
		"010111010", "101111000", "001111100", "100111001",
		"010010111", "101111101", "111101101", "111111000",
		"111100100"};
	/**
	 * Read the same way as shapeCodes. The string lengths 25, 16 and 9 match the square sizes that
	 * randomShape builds from them.
	 */
	private final static String [] shapeBitStrings = { // Liquid shape bitmaps (5x5, 4x4, 3x3).
		"0010001110111110111000100", "0110111111110110", "010111010"};
	/**
	 * Indexed with level modulo the table length, so after the twentieth level the targets start
	 * again from 65.
	 */
	private final static int [] levelTargets = { // Area percentage to pass on each level.
		65, 67, 69, 70, 71, 72, 73, 74, 75, 76,
		77, 78, 79, 80, 81, 82, 83, 84, 85, 85};
	/**
	 * The chosen entry becomes rowHeight, the number of drop ticks per row; levels past the end of
	 * the table keep the last entry.
	 */
	private final static int [] dropSpeeds = { // How fast shapes drop from top, the more the slower they go.
		16, 15, 14, 13, 12, 12, 11, 10, 9, 8,
		8, 8, 7, 7, 6, 6, 6, 5, 5, 4 };

	public static int playState = 0; // 0=none, 1=load level, 2=play, 3=liquid, 4=level done, 6=bonus, 7=level passed.

	/**
	 * loadMenu holds the splash here and then drops it. buildBackground rebuilds the game backdrop
	 * only while this is null and reuses it afterwards.
	 */
	private static Image backBuffer = null; // This is used for level and score display to ease gameplay drawing.
	private static Image levelTile = null; // Tile with decorations, model, etc. for level #level.
	private static int [][] dressPositions = null; // Positions of all possible optional decorative images.
	private static int tileOffsetX = 0; // Offsets of tile on screen in pixels (vertical and horizontal).
	private static int tileOffsetY = 0;
	private static int boardX = 0; // Offsets of game board on screen in pixels.
	private static int boardY = 0;
	private static int startCol = 0;
	private static int startRow = 0;

	private static GameSprite boxSprite; // Normal cell image.
	private static GameSprite boxDownSprite; // Cell image drawn over the revealed picture.

	private static GameSprite [] liquidFrames; // Liquid drawing frames.

	private static GameSprite [][] bonusFrames; // Bonus animation frames.
	private static GameSprite [] bonusIcons; // Bonus preview icons.
	private static GameSprite rollerTile;

	private static GameSprite [] starFrames; // Frames for bonus effects.
	private static GameSprite [] explosionFrames;

	private static Image menuSprite = null; // Menu soft key image.

	/**
	 * Indexed [row][col]. buildBackground sizes it from how many whole box images fit over the
	 * visible part of the level picture.
	 */
	private static boolean [][] board = null; // Game board, set cell to true when there's box block there. 
	private static boolean [][] fallingShape = null; // Shape which now drops from the top.  If null then no shape is dropping yet/now. 
	private static boolean [][] nextShape = null; // Shape which follows fallingShape.  If null then this shape will be reset automatically.

	/**
	 * shapeRow is negative while the shape is still above the board; a new shape starts at
	 * startRow minus its height.
	 */
	private static int shapeCol = 0; // Falling shape col and row on the board.
	private static int shapeRow = 0;
	/**
	 * Sub-row progress in ticks. Painting turns it into pixels as dropOffset * cellHeight /
	 * rowHeight; for example 8 of 16 ticks with 16-pixel cells gives an 8-pixel shift.
	 */
	private static int dropOffset = 0; // Drop progress within a row, counts up to rowHeight.
	private static int dropSpeed = 1; // How fast falling shape moves.
	private static int rowHeight = 16; // Ticks needed to drop one row.
	private static int shapeType = 0; // 0=normal, 1=liquid, 2=bonus.
	private static int nextType = 0;

	private static int frameIndex = 0; // Animating frames switch.
	private static int fillPercent = 0; // Filled part of the board in percent.
	private static int level = 0; // Current level.
	private static int score = 0; // Blocks added on current level (or bonus items).
	private static int totalCells = 0; // Total cells count on current level.
	private static int bonusLevel = 0; // Difficulty: 0=easy, 1=normal, 2=hard.
	private static int totalScore = 0; // Score for all levels.

	/**
	 * Each entry is {column, row, direction}. The direction is one of the codes used by
	 * directionDx and directionDy, or -1 for a cell that could not move.
	 */
	private static int [][] fallingCells = null; // Liquid cells, [0]=col, [1]=row, [2]=direction (-1 when stuck)
	private static int bonusKind = 0; // 0=roller, 1=eraser, 2=bucket, 3=spray, 4=jin
	/**
	 * Counts down each play tick. A blocked shape restarts it at 5 and is fixed only when it
	 * reaches 0, which leaves a few ticks to slide the shape sideways.
	 */
	private static int dropTimer = 0; // Delay before a landed shape is fixed.

	/**
	 * Shrunk by loadLevelTile when the picture file for a level is missing, so later levels wrap
	 * around to the pictures that exist.
	 */
	private static int pictureCount = 20; // Number of level pictures in simple mode.

	/**
	 * Count how many ticks the left or right key has been held; updateGame turns them into the
	 * leftRepeat and rightRepeat move flags.
	 */
	private static int leftHoldTicks = 0; // These are to prevent falling shape displacing too fast (or slow)...
	private static int rightHoldTicks = 0;
	private static boolean leftRepeat = false;
	private static boolean rightRepeat = false;

	public static boolean filterRepeat = true;

	private static int rollerState = 0; // 0=idle, 1=marking, 2=painting.
	/**
	 * One flag per board column, used by rollerStep to spread the roller outwards one column per
	 * side each tick.
	 */
	private static boolean [] rollerCells;
	private static int explodeState = 0; // 0=blast, 1=fall, 2=spread.
	private static int explodeIndex = 0;
	/**
	 * 0 sets up the jin burst and 1 runs it; updateBurst sets it back to 0 when the burst is over.
	 */
	private static int burstState = 0;
	private static int burstTicks = 0;
	private static int burstX = 0;
	private static int burstY = 0;
	/**
	 * Positions and speeds are 16.16 fixed-point in cell units. Once a spark has burst (state 1),
	 * index 2 is reused as its explosion frame counter.
	 */
	private static int [][] sparks; // [0]=x, [1]=y, [2]=dx, [3]=dy, [4]=state
	/**
	 * Indices 2 and 3 first hold the target and are then replaced by the per-step speed. Index 4
	 * is the phase: 0 flying, 1 exploding, 2 filling its column.
	 */
	private static int [][] debris; // [0]=x, [1]=y, [2]=tx, [3]=ty, [4]=state, [5]=ticks
	private static boolean [] debrisUsed;
	private static int debrisCount;

	/**
	 * Recomputed for every jin burst in updateBurst, depending on how deep the bonus landed.
	 */
	private static int gravity = fixedDiv (1, 2); // Gravity in fixed point.

	/**
	 * Holds sine for 0 to 90 degrees with 65536 as 1.0; sin folds every other angle onto this
	 * quadrant. Entry 30 is 32767, which is about 0.5.
	 */
	private static final int sinTable[] = { // Sin() lookup table in fixed point. 
		0,1143,2287,3429,4571,5711,6850,7986,9120,10252,
		11380,12504,13625,14742,15854,16961,18064,19160,20251,21336,
		22414,23485,24550,25606,26655,27696,28729,29752,30767,31772,
		32767,33753,34728,35693,36647,37589,38521,39440,40347,41243,
		42125,42995,43852,44695,45525,46340,47142,47929,48702,49460,
		50203,50931,51643,52339,53019,53683,54331,54963,55577,56175,
		56755,57319,57864,58392,58903,59395,59870,60326,60763,61183,
		61583,61965,62328,62672,62997,63302,63589,63856,64103,64331,
		64540,64729,64898,65047,65176,65286,65376,65446,65496,65526,65536
	};

	/**
	 * Sets up the pay-to-continue SMS only when an "SBLNum" setting exists. The cost text is built
	 * by splitting STR_SBL_Text on '{', dropping the first two characters of the second piece and
	 * placing the cost between the two pieces.
	 */
	private static void initSmsBilling ()
	{
		if (GameMain.settings.get ("SBLNum") != null) // SMS billing
		{
			String smsc = (String) GameMain.settings.get ("SBL_SMSC");
			if (smsc != null && smsc.equals ("n/a"))
				smsc = null;

			// An absent or "n/a" SBL_SMSC means every device gets the single number, text and
			// cost.
			if (smsc == null) // No SMSC filter.
			{
				String cost = GameMain.getString ("SBLCost");
				String [] arr = GameMain.split (GameMain.getString ("STR_SBL_Text"), false, '{');
				arr [1] = arr [1].substring (2);
				smsCostText = arr [0] + cost + arr [1];
				smsNumber = GameMain.getString ("SBLNum");
				smsText = GameMain.getString ("SBLText");
				smsEnabled = true;
			}
			else
			{
				String [] filters = GameMain.split (smsc, false, '|');
				// The device's SMS centre number, with one leading '+' removed, is matched against
				// each '|'-separated prefix. If the property is absent, startsWith throws, and the
				// catch in loadMenu leaves billing off.
				String smsc1 = System.getProperty ("wireless.messaging.sms.smsc"); // remove first '+'
				if (smsc1.startsWith ("+"))
					smsc1 = smsc1.substring (1);
				// Every matching prefix overwrites the earlier values, so the last match wins.
				// Number and text lists are used per prefix only when they have one entry per
				// filter; otherwise the whole setting is used.
				for (int i = 0; i < filters.length; i ++)
					if (smsc1.startsWith (filters [i]))
					{
						String [] nums = GameMain.split (GameMain.getString ("SBLNum"), false, '|');
						String [] texts = GameMain.split (GameMain.getString ("SBLText"), false, '|');
						String [] costs = GameMain.split (GameMain.getString ("SBLCost"), false, '|');
						String [] arr = GameMain.split (GameMain.getString ("STR_SBL_Text"), false, '{');

						arr [1] = arr [1].substring (2);
						smsCostText = arr [0] + costs [i] + arr [1];
						if (nums.length == filters.length)
							smsNumber = nums [i];
						else
							smsNumber = GameMain.getString ("SBLNum");
						if (texts.length == filters.length)
							smsText = texts [i];
						else
							smsText = GameMain.getString ("SBLText");
						smsEnabled = true;
					}
			}
		}
	}

	/** Loads the sounds, draws the splash screen, builds the main menu and restores the saved state. */
	public static void loadMenu () 
	{ 
		// Three sound sets: all nine effects, four files with the remaining effects played as the
		// click, or music only with every index set to 0. The order of the names must match the
		// sound index fields.
		String soundFiles [] = null;
		if (GameMain.getInt ("_OnlyMusic", 0) == 0)
		{
			if (GameMain.getInt ("_initSndAll", 1) == 1)
				soundFiles = new String [ ] {
					"music", "click", "lastic", "spray", "bucket",
						"liquid", "win", "levNext", "over" };
			else
			{
				soundFiles = new String [ ] {
					"music", "click", "lastic", "spray" };
				soundOver = soundLevelNext = soundWin = soundLiquid = soundBucket = soundClick;
			}
		}
		else
		{
			soundFiles = new String [ ] { "music" };
			soundOver = soundLevelNext = soundWin = soundLiquid = soundBucket = soundSpray = soundEraser = soundClick = soundMusic = 0;
		}
		SoundPlayer.load (soundFiles);

		String colorList; // Progress bar colors.
		String [] arr;
		// The colours are parsed with Integer.parseInt, so they must be plain decimal numbers.
		if ((colorList = GameMain.getString ("progressColor")) != null)
			if ((arr = GameMain.split (colorList, false, ',')).length == 3)
			{
				progressColor [0] = Integer.parseInt (arr [0]);
				progressColor [1] = Integer.parseInt (arr [1]);
				progressColor [2] = Integer.parseInt (arr [2]);
			}

		int h = 0;
		// A configured backBufferH sets the buffer height. If it differs from the real screen
		// height, resizePending is set so the game waits for a matching size.
		if ((h = GameMain.getInt ("backBufferH", 0)) == 0)
			h = GameScreen.height;
		else
			resizePending = GameScreen.height != GameMain.getInt ("backBufferH", 0);
		backBuffer = Image.createImage (GameScreen.width, h);
		Graphics g = backBuffer.getGraphics ();

		Image backFill = null, girlTop = null, logo = null;

		// simpleGirls shows one vertically centred splash image, with an optional logo placed at
		// logoX and logoY, by default 5 pixels from the top right corner.
		if (GameMain.getInt ("simpleGirls", 0) == 1)
		{
			Image splash = GameSprite.loadImage ("splash");
			g.drawImage (splash, 0, (GameScreen.height - splash.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
			if ((splash = GameSprite.loadImage ("mlogo")) != null)
				g.drawImage (splash, GameMain.getInt ("logoX", GameScreen.width - 5 - splash.getWidth ()), GameMain.getInt ("logoY", 5), Graphics.TOP | Graphics.LEFT);
		}
		else // Tiled background with the girl and the logo:
		{
			backFill = GameSprite.loadPackedImage ("menu.pack", "tile");
			// Tiles the whole buffer, then stacks the lower and upper girl images at the bottom
			// left and puts the logo beside them.
			for (int i = 0; i < backBuffer.getHeight (); i += backFill.getHeight ())
				for (int j = 0; j < backBuffer.getWidth (); j += backFill.getWidth ())
					g.drawImage (backFill, j, i, 0);

			backFill = GameSprite.loadPackedImage ("menu.pack", "girl_03");
			int sy = GameScreen.height - backFill.getHeight ();
			g.drawImage (backFill, 0, sy, 0);

			girlTop = GameSprite.loadPackedImage ("menu.pack", "girl_01");
			int sx = girlTop.getWidth ();
			g.drawImage (girlTop, 0, sy - girlTop.getHeight (), 0);

			// The logo sits right of the upper girl image but at least 10 pixels inside the right
			// edge, and is centred vertically in the height of that image. For example, an
			// 80-pixel image and a 40-pixel logo give y = 20; a taller logo is placed at y = 5.
			sy = girlTop.getHeight ();
			logo = GameSprite.loadPackedImage ("menu.pack", "logo");
			if (sx > GameScreen.width - logo.getWidth () - 10)
				sx = GameScreen.width - logo.getWidth () - 10;
			if ((sy -= logo.getHeight ()) >> 1 < 0)
				sy = 5;
			else
				sy >>= 1;
			g.drawImage (logo, sx, sy, Graphics.TOP | Graphics.LEFT);
		}

		// Start time, used to keep the splash on screen for GameMain.splashTime in total.
		long ms = System.currentTimeMillis ();

		// State 12 makes updateDisplay copy backBuffer to the screen during this synchronous
		// repaint. The buffer is dropped right after, because buildBackground only builds the game
		// backdrop while it is null.
		screenState = 12;
		GameMain.canvas.repaintNow (); // Instant repaint!
		backBuffer = null;

		GameMain.sleep (10L);

		// The score item is left out only when local tables are off and no online score URL is
		// set; the menu capacity shrinks by one to match.
		boolean noScoreItem = GameMain.getInt ("noTableScores", 0) == 1 && GameMain.settings.get ("OSURL") == null;

		// Prepare menu items:
		GameMenu.create (8 + GameMain.getInt ("WAP", 0) - (noScoreItem ? 1 : 0));
		noScores = GameMain.getBoolean ("noTableScores", false) && !GameMain.getBoolean ("newIFREE", false);
		// Must run before the sound item is added, so that item shows the restored sound setting.
		loadState (); // Read from memory.
		// The second argument is the action number that getSelectedAction later returns to the
		// main menu switch in updateState; the third is the item's initial state.
		GameMenu.addItem (GameMain.getString ("_mnuCont"), 7, 0);
		GameMenu.addItem (GameMain.getString ("_mnuPlay"), 0, 0);
		GameMenu.addItem (GameMain.getString ("_mnuSound"), 1, SoundPlayer.isEnabled () ? 1 : 0);
		if (!noScoreItem)
			GameMenu.addItem (GameMain.getString ("_mnuScore"), 2, 0);
		GameMenu.addItem (GameMain.getString ("_mnuHelp"), 3, 0);
		GameMenu.addItem (GameMain.getString ("_mnuAbout"), 4, 0);
		GameMenu.addItem (GameMain.getString ("_mnuGallery"), 8, 0);
		if (GameMain.getInt ("_WAP", 0) != 0)
			GameMenu.addItem (GameMain.getString ("_mnuWap"), 5, 0);
		GameMenu.addItem (GameMain.getString ("_mnuExit"), 6, 0);

		try
		{
			initSmsBilling ();
		}
		catch (Exception e)
		{
		}

		// Waits out whatever is left of splashTime after loading took its share.
		GameMain.sleep (GameMain.splashTime - (System.currentTimeMillis () - ms));

		playSound (soundMusic, true);

		screenState = 1;
	}

	/**
	 * Does nothing while sound is off. With the OnlyMusic setting, every sound is looped and the
	 * current one is stopped first.
	 */
	private static void playSound (int sound, boolean loop)
	{
		if (SoundPlayer.isEnabled ())
		{
			if (GameMain.getInt ("OnlyMusic", 0) == 1) 
			{
				loop = true;
				SoundPlayer.stop ();
			}
			SoundPlayer.play (sound, loop);
		}
	}

	/** Shows the progress bar at the given value and repaints at once. */
	private static void setProgress (int value)
	{
		// The short sleep and the immediate repaint let the bar be seen during blocking loads.
		// busy is on only for this one repaint.
		GameMain.sleep (5L);

		progressValue = value;
		busy = true;
		GameMain.canvas.repaintNow ();
		busy = false;
	}

	private static void drawProgressBar (Graphics g)
	{
		// The bar width is the largest multiple of 100 that fits, so each percent is sz pixels.
		// For example, a 240-pixel screen gives sz 2, w 200, x 20, and 50 percent fills 98 pixels.
		int sz = GameScreen.width / 100, w = sz * 100, h = GameScreen.height / 20;  
		int x = GameScreen.width - w >> 1, y = GameScreen.height - h >> 1;
		g.setColor (progressColor [0]);
		g.fillRect (x - 1, y - 1, w + 2, h + 2);
		g.setColor (progressColor [1]);
		g.drawRect (x - 1, y - 1, w + 2, h + 2);
		g.setColor (progressColor [2]);
		g.fillRect (x + 1, y + 1, progressValue * sz - 2, h - 1);
	}

	/** Paints the current screen. */
	public static void updateDisplay ()
	{
		Graphics g = GameScreen.graphics;

		// While loading, the screen is painted only when busy is set; other paints leave the last
		// progress frame in place.
		if (progressValue > 0)
		{
			if (busy)
			{
				GameMenu.paintDialog (g);
				drawProgressBar (g);
			}
			if (progressValue == 100)
				progressValue = 0;
			return;
		}

		switch (screenState)
		{
		case 0: // Splash
			break;
		case 3: // Game.
			if (!resizePending) paintGame (g);
			break;
		case 1: // Main menu.
			GameMenu.paintMenu (g);
			break;
		case 12: // Splash screen.
			// Splash: shows backBuffer while loadMenu still holds it, then resets the clip for
			// whatever is drawn next.
			if (backBuffer != null)
				g.drawImage (backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip (0, 0, GameScreen.width, GameScreen.height);
			break;
		case 21: // Gallery.
			if (!resizePending) drawGameOverlay (g);
			break;
		case 4:
			break;
		case 5: // Dialogs.
		case 7:
		case 8:
		case 10:
		case 13:
		case 14:
		case 16:
		case 17:
		case 18:
		case 20:
		case 24:
		case 25:
			GameMenu.paintDialog (g);
			break;
		default:
			break;
		}
	}

	private static void handleResize ()
	{
		// Without a backBufferH setting the default equals the screen height, so no resize is
		// pending.
		resizePending = GameScreen.height != GameMain.getInt ("backBufferH", GameScreen.height);

		switch (screenState)
		{
		case 1: // Main menu.
			GameMenu.layoutMenu ();
			break;
		case 5: // Dialogs.
		case 7:
		case 8:
		case 10:
		case 13:
		case 14:
		case 16:
		case 17:
		case 18:
		case 20:
			GameMenu.layoutDialog ();
			break;
		default:
			break;
		}

		sizeChanged = false;
	}

	/** Process gui navigation, logic and go to next state/menu if needed. */
	public static void updateState  ()
	{
		if (sizeChanged)
			handleResize ();

		switch ( screenState ) 
		{
		case 1: /* Main menu */ 
			switch ( GameMenu.getSelectedAction () )
			{
			case 0: /* PLAY */ 
				// Stops the music unless only music is played. Without a game in progress it goes
				// straight to new game setup; otherwise it asks first, and a yes leads through
				// state 6 to the same setup.
				GameMain.clearKeys ();  
				if (GameMain.getInt ("_OnlyMusic", 0) == 0)
					SoundPlayer.stop ();
				if (!gameInProgress)
				{
					screenState = 9;
					break;
				}
				GameMenu.showDialog (GameMain.getString ("__titleAbort"), GameMain.getString ("strNo"), GameMain.getString ("strYes"), GameMain.getString ("__textAbort"), null, GameMenu.selectedIndex);
				screenState = 8; // Abort the saved game?
				break;
			case 1: /* SOUND */
				// Stops before switching off so no sound keeps playing, saves at once so the
				// choice persists, then restarts the music if sound is now on.
				if (SoundPlayer.isEnabled ())
					SoundPlayer.stop ();
				SoundPlayer.setEnabled (!SoundPlayer.isEnabled ());
				GameMenu.setSoundState (SoundPlayer.isEnabled () ? 1 : 0);
				saveState ();
				if (SoundPlayer.isEnabled ())
					playSound (soundMusic, true);
				break;
			case 2: /* SCORES */
				// Without the SMS setting, the local table opens in state 5. Otherwise a scoring
				// text opens in state 13, and when an online score URL exists, returnState 2 makes
				// that dialog offer to open it.
				if (!GameMain.getBoolean ("SMS", false))
				{
					saveState ();
					returnState = screenState;
					GameMenu.showScores (true);
					screenState = 5;
					break;
				}
				returnState = screenState;
				if (GameMain.settings.get ("OSURL") != null)
				{
					GameMenu.showDialog (GameMain.getString ("__titleScore"), GameMain.getString ("strYes"), GameMain.getString ("strNo"), GameMain.getString ("__textScoring"), null, GameMenu.selectedIndex);
					returnState = 2;
				}
				else
					GameMenu.showDialog (GameMain.getString ("__titleScore"), GameMain.getString ("strMenu"), null, GameMain.getString ("__textScoring"), null, GameMenu.selectedIndex);
				screenState = 13; // scoring
				break;
			case 3: /* HELP */
				returnState = screenState;
				GameMenu.showDialog (GameMain.getString ("__titleHelp"), GameMain.getString ("strMenu"), null, GameMain.getString ("__textHelp"), null, GameMenu.selectedIndex);
				screenState = 13; // help
				break;

			case 4: /* ABOUT */
				returnState = screenState;
				GameMenu.showAbout ();
				screenState = 13; // about
				break;
			case 5: /* WAP */
			{
				String url;
				// A URL of the form "JAD_PARAM;name" names an application property that holds the
				// real address. The main loop stops when openUrl returns true.
				if ((url = GameMain.getString ("URL")).startsWith ("JAD_PARAM"))
				{
					String arr [] = GameMain.split (url, false, ';');
					url = GameMain.midlet.getAppProperty (arr [1]);
				}
				SoundPlayer.stop ();
				GameMain.running = !GameScreen.openUrl (url);
				break;
			}
			case 6: /* EXIT */
				GameMain.running = false;
				return;
			case 7: /* CONTINUE */
				GameMain.clearKeys ();  
				if (GameMain.getInt ("_OnlyMusic", 0) == 0)
					SoundPlayer.stop ();
				if (gameInProgress)
					screenState = 3;
				break;
			case 8: /* GALLERY */
				// With no level passed there is nothing to show, so a message dialog opens instead
				// of the gallery.
				if (maxLevelReached < 0)
				{
					returnState = screenState;
					GameMenu.showDialog (GameMain.getString ("__titleGallery"), GameMain.getString ("strMenu"), null, GameMain.getString ("__textGalEmpty"), null, GameMenu.selectedIndex);
					screenState = 13;
					break; // Empty gallery!
				}

				// The gallery starts at the first picture. buildBackground only builds if nothing
				// is built yet, and leaving the gallery reloads the current level's picture.
				galleryIndex = 0;
				loadLevelTile (galleryIndex);
				buildBackground ();
				loadSprites (); 

				returnState = screenState;
				screenState = 21; // gallery
				break;
			default:
				break;
			}
			break;

		case 3: /* Game */
			// For a pending load, progressValue 1 keeps updateDisplay from painting the game
			// before loadLevel fills the board; with a resize pending it stays 0 so the resize
			// dialog can be seen.
			if (playState == 1)
			{
				if (resizePending)
					progressValue = 0;
				else
					progressValue = 1;
			}

			// The dialog returns to state 3, which shows it again until the height matches.
			if (resizePending)
			{
				returnState = 3;
				GameMenu.showDialog (GameMain.getString ("__titleResize"), GameMain.getString ("__strOk"), null, GameMain.getString ("__textResize"), null, GameMenu.selectedIndex);
				screenState = 13;
				break;
			}
			else if (GameMain.leftSoftPressed)
			{
				GameMain.leftSoftPressed = false;
				screenState = 1;
				if (SoundPlayer.isEnabled ())
					playSound (soundMusic, true);
				GameMenu.layoutMenu ();
			}

			updateGame ();
			break;

		case 4: /* Game over */
			// Game over: name entry unless local scores are off, then an SMS score offer if
			// enabled, or a direct restart through state 6.
			GameMenu.scrollTo (0, 0, true);
			if (!noScores)
			{
				GameMenu.enterName (score);
				screenState = 14;
			}
			else if (GameMain.getInt ("SMS", 0) == 1)
			{
				returnState = 6;
				GameMenu.showDialog (GameMain.getString ("__titleSMS"), GameMain.getString ("strNo"), GameMain.getString ("strYes"), GameMain.getString ("SMS_STR"), null, GameMenu.selectedIndex);
				screenState = 17;
				gameInProgress = false;
			}
			else
			{
				returnState = 6;
				screenState = 6;
				gameInProgress = false;
			}
			if (GameMain.getInt ("_OnlyMusic", 0) == 0)
				playSound (soundOver, false);
			break;

		case 5: /* Score table */
		{
			// -1 and -3 close the table; -2 starts the upload in state 19.
			int key = GameMenu.dialogKey (false);
			if (key == -1 || key == -3)
				screenState = returnState;
			if (key == -2)
				screenState = 19;
			break;
		}

		// Clears the game and goes on to new game setup.
		case 6:
			screenState = 9;
			gameInProgress = false;
			break;

		case 7: /* Difficulty selection */
		{
			// The index of the chosen difficulty item, 0 to 2, becomes bonusLevel and sets shape
			// sets, bonus odds and score weighting.
			int key = GameMenu.dialogKey (true);
			if (key == -1) /* BACK */
			{
				screenState = 1; /* MAIN */ 
				playSound (soundMusic, true);
			}
			if (key == -2 || key == -3) /* PLAY */
			{
				gameInProgress = true;
				bonusLevel = GameMenu.selectedIndex;
				screenState = 15; /* BRIEF */ 
				if (GameMain.getInt ("_OnlyMusic", 0) == 0)
					playSound (soundClick, false);
			}
			break;
		}

		case 8: /* Abort the saved game? */
		{
			int key = GameMenu.dialogKey (false);
			if (key == -1)
				screenState = 1;
			if (key == -2)
				screenState = 6;
			break;
		}

		// Shows the difficulty dialog and resets totals to level 0. playState 1 makes the first
		// game tick load that level.
		case 9: /* Level selection start. */
			GameMenu.showDialog (GameMain.getString ("__mnuTitleLevel"), GameMain.getString ("strMenu"), GameMain.getString ("strPlay"), "", new String [ ] { GameMain.getString ("__mnuItemEASY"), GameMain.getString ("__mnuItemNORM"), GameMain.getString ("__mnuItemHARD")}, GameMenu.selectedIndex);

			playState = 1; // Reload level.
			totalScore = 0;
			score = 0;
			level = 0;
			GameMenu.scrollTo (0, 0, true);
			screenState = 7;
			break;

		case 13: /* Help, about, scores and messages */
			// Scoring dialog with an online score URL: -1 or -3 opens the URL, -2 skips, and both
			// return to the menu.
			if (returnState == 2 && GameMain.settings.get ("OSURL") != null)
			{
				int key = GameMenu.dialogKey (false);
				if (key == -1 || key == -3)
				{
					String url = "" + GameMain.settings.get ("OSURL");
					GameMain.running = !GameScreen.openUrl (url);
					screenState = 1;
					GameMain.clearKeys ();
				}
				if (key == -2) /* Skip */
				{
					screenState = 1;
					GameMain.clearKeys ();
				}
				return;
			}

			// Each key maps to one digit of konamiCode: 7 is the 7 key, 2 up, 8 down, 5 fire and 6
			// right. A wrong key ends input and resets the position; a full match sets konamiDone.
			if (GameMain.codeInput && GameMain.anyKeyPressed) // Secret key sequence.
			{
				int key = -1;
				if (GameMain.num7Pressed) key = 7;
				if (GameMain.upPressed) key = 2;
				if (GameMain.downPressed) key = 8;
				if (GameMain.firePressed) key = 5;
				if (GameMain.rightHeld) key = 6;

				GameMain.clearKeys ();

				if (konamiCode [konamiPos] != key)
				{
					GameMain.codeInput = false;
					konamiPos = 0;
				}
				else if (++konamiPos == konamiCode.length)
				{
					konamiDone = true;
					GameMain.codeInput = false;
					konamiPos = 0;
				}
			}

			// Outside code input, the cheat key starts code input, and the dialog closes normally
			// on -1 or -3.
			if (!GameMain.codeInput)
			{
				if (GameMain.cheatKeyPressed)
				{
					GameMain.codeInput = true;
					GameMain.clearKeys ();
				}

				int key = GameMenu.dialogKey (false);
				if (key == -1 || key == -3)
				{
					screenState = returnState;
					GameMain.clearKeys ();
				}
			}
			break;

		case 14: // Name entry for the score table.
			// Once the name is entered, the score goes either to the SMS offer or straight into
			// the local table.
			if (GameMenu.isNameDone ())
			{
				if (GameMain.getInt ("SMS", 0) == 1)
				{
					returnState = screenState;
					GameMenu.showDialog (GameMain.getString ("__titleSMS"), GameMain.getString ("strNo"), GameMain.getString ("strYes"), GameMain.getString ("SMS_STR"), null, GameMenu.selectedIndex);
					screenState = 17; /* Sms saving */
					gameInProgress = false;
				}
				else
				{
					returnState = 22;
					GameMenu.showScores (true);
					GameMenu.addScore (GameMenu.playerName, score);

					screenState = 5; // scores
					playSound (soundMusic, true);
					gameInProgress = false;
				}
			}
			GameMain.clearKeys ();
			break;

		case 15: /* Level brief view */
			// Levels are split into pages of 4 pictures, or 3 with bab3. For example, level 5 with
			// 4 per page shows "2-2" and target 72 percent.
			if (!GameMain.getBoolean ("altBrief", false))
			{
				int perPage = 4 - (GameMain.getInt ("bab3", 0) == 0 ? 0 : 1);
				int briefPage = 1 + level / perPage;
				int briefLevel = level % perPage;

				GameMenu.showDialog (GameMain.getString ("__titleBrief"), GameMain.getString ("strMenu"), GameMain.getString ("strPlay"), 
					GameMain.getString ("__textBrief0") + " " + briefPage + "-" + (briefLevel + 1) + 
					GameMain.getString ("__textBrief1") + " " + levelTargets [level % levelTargets.length] + GameMain.getString ("__textBrief2"), null, GameMenu.selectedIndex);
			}
			else
			{
				// briefIdx picks one text per level by position. When the level wraps past its
				// length (x is 0 on a later level), an extra text is put first and difficulty
				// rises by one, up to hard.
				String b = GameMain.getString ("briefIdx");
				int x = level % b.length ();
				GameMenu.showDialog (GameMain.getString ("__titleBrief"), 
					GameMain.getString ("strMenu"), GameMain.getString ("strPlay"), 
					(x < level && x == 0 ? GameMain.getString ("__txtAltBriefZ") : "") + GameMain.getString ("__txtAltBrief" + b.charAt (x)),
					null, GameMenu.selectedIndex);
				if (x < level && x == 0 && bonusLevel < 2)
					bonusLevel ++;
			}
			screenState = 16; /* Level brief */
			if (GameMain.getInt ("_OnlyMusic", 0) == 0)
				playSound (soundLevelNext, false);
			break;

		// -1 returns to the menu; -2 or -3 enters the game, and progressValue 1 keeps the game
		// unpainted until the level has loaded.
		case 16: /* Level brief */
		{
			int key = GameMenu.dialogKey (false);
			if (key == -1)
				screenState = 1; // The BACK menu:

			if (key == -2 || key == -3)
			{
				screenState = 3; // Game screen
				progressValue = 1;
			}
			break;
		}

		// -1 skips sending and adds the score locally; -2 sends the score by SMS and reports the
		// result in state 18.
		case 17: /* SMS to send results */
		{
			int key = GameMenu.dialogKey (false);
			if (key == -1) // No (cancel sms scoring).
			{ 
				returnState = 6;
				GameMenu.showScores (true);
				GameMenu.addScore (GameMenu.playerName, score);
				screenState = noScores || GameMain.getBoolean ("newIFREE", false) ? 6 : 5;
			}

			if (key == -2) // Yes (send sms).
			{
				returnState = 17;

				boolean ok = SmsSender.sendScore (score, GameMain.getString ("SMS_NUM"), GameMain.getString ("SMS_PREFIX"), GameMenu.playerName);
				GameMenu.showDialog (GameMain.getString ("__titleSMS"), GameMain.getString ("__strOk"), null, GameMain.getString (ok ? "__textSMSOk" : "__textSMSError"), null, GameMenu.selectedIndex);
				screenState = 18; /* SMS send info */
			}
			GameMain.clearKeys ();
			break;
		}

		case 18: /* SMS info */
		{
			int key = GameMenu.dialogKey (false);
			if (key == -1 || key == -3)
			{
				GameMenu.showScores (true);
				// returnState 17 means the score came from an SMS send and is added to the table
				// now.
				if (returnState == 17)
					GameMenu.addScore (GameMenu.playerName, score);

				// After SMS, the table is shown, or the game goes to state 22 when local scores
				// are off. After an upload (19), the table returns to the main menu.
				if (returnState != 19) // SMS
				{
					returnState = 22; // Minimize
					screenState = noScores || GameMain.getBoolean ("newIFREE", false) ? 22 : 5; // scores
				}
				else // Upload
				{
					returnState = 1;
					screenState = 5; // scores
				}
			}
			GameMain.clearKeys ();
			break;
		}

		case 19: /* Result uploading */
		{
			// State 20 is set only for this repaint, so the "sending" dialog stays on screen while
			// the blocking upload runs.
			GameMenu.showDialog (GameMain.getString ("__titleUpload"), null, null, GameMain.getString ("__textUpload"), null, GameMenu.selectedIndex);
			screenState = 20; /* Sending... */
			GameMain.canvas.repaintNow ();
			screenState = 19;

			boolean ok = GameMenu.uploadScores ();
			GameMenu.showDialog (GameMain.getString ("__titleUpload"), GameMain.getString ("__strOk"), null, GameMain.getString (ok ? "__textUploadOk" : "__textUploadEr"), null, GameMenu.selectedIndex);

			returnState = 19;
			screenState = 18; /* SMS info */
			GameMain.clearKeys ();
			break;
		}

		case 21: // Gallery.
			// Steps to the next passed picture and wraps to the first after maxLevelReached.
			if (GameMain.rightSoftPressed || GameMain.firePressed)
			{
				GameMain.firePressed = false;
				GameMain.rightSoftPressed = false;
				galleryIndex ++;
				if (galleryIndex > maxLevelReached)
					galleryIndex = 0;
				loadLevelTile (galleryIndex);
			}

			if (GameMain.leftSoftPressed)
			{
				GameMain.leftSoftPressed = false;
				loadLevelTile (level);
				buildBackground ();
				loadSprites (); 
				GameMenu.layoutMenu ();
				screenState = returnState;
			}
			break;

		case 22: // Back to the menu.
			screenState = 1;
			gameInProgress = false;
			break;

		case 23: // SMS billing?!
			// Offers to continue the failed level for the SMS cost text.
			GameMenu.showDialog (GameMain.getString ("__titleSMS"), GameMain.getString ("strYes"), GameMain.getString ("strNo"), smsCostText, null, GameMenu.selectedIndex);
			screenState = 24;
			break;

		case 24: // SMS billing.
		{
			int key = GameMenu.dialogKey (false);
			// Here -1 is yes. A successful send reloads the same level, since level is unchanged.
			// On failure, or on a no, play returns with playState still 4 and smsSent set, so the
			// next confirm ends the game.
			if (key == -1) // Yes (send sms).
			{
				boolean sent = false;
				if (GameMain.getBoolean ("newIFREE", false))
					sent = SmsSender.sendScore (0, smsNumber, smsText, "");
				else
					sent = SmsSender.send (smsNumber, smsText);
				if (sent)
				{
					screenState = 3;
					playState = 1;
				}
				else
				{
					GameMenu.showDialog (GameMain.getString ("__titleSMS"), GameMain.getString ("__strOk"), null, GameMain.getString ("__textSMSError"), null, GameMenu.selectedIndex);
					screenState = 25; // Wait for 'OK'
				}
				smsSent = true;
			}
			else if (key == -2) // No (cancel sending).
			{
				screenState = 3; 
				smsSent = true;
			}
			GameMain.clearKeys ();
			break;
		}

		case 25: // SMS error shown.
			if (GameMenu.dialogKey (false) == -1)
				screenState = 3; // The game loop
			break;

		default:
			break;
		} 

		// Clearing after the whole switch lets every branch above still see this tick's keys.
		if (clearKeysPending)
		{
			GameMain.clearKeys ();
			clearKeysPending = false;
		}
	}

	/**
	 * Loads a level while drawing progress: picture, backdrop, sprites, then a cleared board.
	 * State 10 is set only for the dialog repaint.
	 */
	private static void loadLevel ()
	{
		GameMain.sleep (10L);
		GameMenu.showDialog (GameMain.getString ("strLoading"), null, null, "", null, GameMenu.selectedIndex);
		screenState = 10;
		GameMain.canvas.repaintNow ();
		screenState = 3;

		setProgress (1);

		loadLevelTile (level);

		setProgress (30);

		buildBackground ();

		setProgress (60);

		loadSprites ();

		setProgress (90);

		for (int i = 0; i < board.length; i ++)
			for (int j = 0; j < board [0].length; j ++)
				board [i] [j] = false;
		fallingShape = nextShape = null;

		fillPercent = score = 0;
		// Scaled by 1 + bonusLevel to match the weighting in countFilled, so the jin threshold in
		// randomShape compares like with like. For example, 120 cells on hard give 360.
		totalCells = board.length * board [0].length * (1 + bonusLevel);
		// Slow devices start level 0 at the second entry (15 instead of 16); otherwise the entry
		// at the level index is used, and the last entry from the twentieth level on.
		int speedIndex = GameMain.getInt ("slowDevice", 0) == 1 ? level % dropSpeeds.length < 1 ? 1 : level % dropSpeeds.length : level % dropSpeeds.length;
		rowHeight = dropSpeeds [level < dropSpeeds.length ? speedIndex : dropSpeeds.length - 1];

		setProgress (100);
		GameMain.sleep (10L);

		playState = 2;
	}

	private static void buildBackground ()
	{
		// Built once. The board size comes from here, so a new board is only created when
		// backBuffer has been dropped.
		if (backBuffer != null)
			return; // No need to rebuild it once again. 

		backBuffer = Image.createImage (GameScreen.width, GameScreen.height);

		Image boxImg = GameSprite.loadPackedImage ("gfx.pack", "box");
		int boxW = boxImg.getWidth (), boxH = boxImg.getHeight ();

		if (menuSprite == null) 
			menuSprite = GameSprite.loadPackedImage ("back.pack", "menu");
		GameSprite.openPack ("back.pack");
		GameSprite tileBackGr = GameSprite.get ("tile_back_gr");
		GameSprite tileBackGrL = GameSprite.get ("tile_back_gr_l");
		GameSprite tileBackBl = GameSprite.get ("tile_back_bl");
		GameSprite tileFrmV = GameSprite.get ("tile_frm_v");
		GameSprite tileFrmH = GameSprite.get ("tile_frm_h");
		GameSprite herb = GameSprite.get ("herb");
		GameSprite katUp = GameSprite.get ("kat_up");

		int w1 = levelTile.getWidth (); // Doesn't render more than fits on screen.
		int h1 = levelTile.getHeight (); // Doesn't render more than fits on screen.

		if (w1 >= GameScreen.width)
			w1 = GameScreen.width;

		if (h1 >= GameScreen.height)
			h1 = GameScreen.height;

		// The board covers as many whole box cells as fit in the part of the picture that is on
		// screen.
		int cols = w1 / boxW, rows = h1 / boxH;

		// Starting at minus half the remainder cuts each tiled row equally at both edges. For
		// example, a 176-pixel screen and 48-pixel tiles leave 32 and start at -16.
		int x1 = - ((GameScreen.width % tileBackBl.width) >> 1); 
		int x2 = - ((GameScreen.width % tileBackGrL.width) >> 1);
		int x3 = - ((GameScreen.width % tileBackGr.width) >> 1);

		// The picture is centred horizontally and sits on the bottom edge of the screen.
		tileOffsetX = (GameScreen.width - levelTile.getWidth ()) >> 1;

		tileOffsetY = GameScreen.height - levelTile.getHeight ();

		// The board is centred inside the visible picture width, and its top is the top of the
		// picture.
		boardX = (w1 - (cols * boxW)) >> 1;

		boardY = tileOffsetY;

		// Moves the picture up by half the height left below the last whole row, so the cut is
		// split between top and bottom. For example, a 150-pixel picture with 16-pixel cells has 9
		// rows, leaves 6 pixels and moves up 3.
		tileOffsetY = GameScreen.height - levelTile.getHeight () - ((h1 - (rows * boxH)) >> 1);

		// New shapes appear near the middle column.
		startCol = (cols >> 1) - 1;

		// The number of whole cells above the board, as a negative row. Shapes start above it, so
		// they are visible over the backdrop before entering; for example, boardY 60 with 16-pixel
		// cells gives -3.
		startRow = - (boardY/boxH);

		board = new boolean [rows] [cols];

		Graphics g = backBuffer.getGraphics ();

		// Fills the picture band with one tile, puts a single edge row above it, and tiles upward
		// from there to the top of the screen.
		for (int i = x1; i < GameScreen.width; i += tileBackBl.width)
			for (int j = GameScreen.height - levelTile.getHeight (); j < GameScreen.height; j += tileBackBl.height)
				tileBackBl.draw (g, i, j);
		for (int i = x2; i < GameScreen.width; i += tileBackGrL.width)
			tileBackGrL.draw (g, i, GameScreen.height - levelTile.getHeight () - tileBackGrL.height);
		for (int i = x3; i < GameScreen.width; i += tileBackGr.width)
			for (int j = GameScreen.height - levelTile.getHeight () - tileBackGrL.height - tileBackGr.height; j + tileBackGr.height > 0; j -= tileBackGr.height)
				tileBackGr.draw (g, i, j);

		// Optional decorations: herb centred in the picture band, kat_up centred above the board
		// and pushed further up when it does not fit.
		if (herb != null)
			herb.draw (g, GameScreen.width - herb.width >> 1, boardY + (GameScreen.height - boardY - herb.height >> 1));
		if (katUp != null)
		{
			int yy = boardY - katUp.height >> 1;
			if (yy < 0)
				yy *= 2;
			katUp.draw (g, GameScreen.width - katUp.width >> 1, yy);
		}

		// Frame columns run the full screen height on both sides of the board, and a frame row
		// runs under its last row.
		for (int i = boardX - tileFrmV.width, j = boardX + ((board [0].length) * boxW), y = 0; y < GameScreen.height; y += tileFrmV.height)
		{
			tileFrmV.draw (g, i, y);
			tileFrmV.draw (g, j, y);
		}
		for (int i = boardX - tileFrmH.width, j = boardY + ((board.length) * boxH); i < GameScreen.width; i += tileFrmH.width)
			tileFrmH.draw (g, i, j);

		GameSprite.closePack (); // Free resources!
	}

	/** Loads the picture of the given level and puts its dress layers on it. */
	private static void loadLevelTile (int level)
	{
		// Closes any open pack before loading single images. perPage and the other values below
		// select the picture and its decoration layers.
		GameSprite.closePack ();
		int perPage = 4 - (GameMain.getInt ("bab3", 0) == 0 ? 0 : 1);
		int tileLevel = level % perPage;
		// Layer count falls by one per page and cycles every 5 pages. For example, level 9 with 4
		// per page is picture 1 on page 2 and gets 2 layers.
		int dressLayers = 4 - (level / perPage % 5); 
		// Simple mode loads the picture named by number with no layers. If it is missing,
		// pictureCount is cut (to half the briefIdx length, or to the level) and the picture is
		// chosen again; for example, a missing level 7 with count 7 uses picture 0.
		if (GameMain.getInt ("simpleGirls", 0) == 1)
		{
			int x = level % pictureCount;
			levelTile = GameSprite.loadImage (x + "");
			if (levelTile == null)
			{
				pictureCount = GameMain.getBoolean ("altBrief", false) ? GameMain.getString ("briefIdx").length () >> 1 : level;
				x = level % pictureCount;
				levelTile = GameSprite.loadImage (x + "");
			}
			return;
		}

		// The "dressed" setting keeps at least 2 layers on every page.
		if (GameMain.getInt ("dressed", 0) == 1)
			if (dressLayers < 2)
				dressLayers = 2;

		if (dressPositions == null)
			loadDressPositions ();
		Image tile = GameSprite.loadImage (tileLevel + "");
		// levelTile is created once, 4 pixels shorter than the picture, and later levels draw into
		// the same image.
		if (levelTile == null)
			levelTile = Image.createImage (tile.getWidth (), tile.getHeight () - 4);
		Graphics g = levelTile.getGraphics ();
		g.drawImage (tile, 0, 0, 0);
		GameMain.sleep (5L);
		// Layer positions are read from dressPositions row tileLevel * 4 + layer, so 16 rows cover
		// 4 pictures of 4 layers. A missing layer image is skipped.
		for (int i = tileLevel * 4, layer = 0; layer < dressLayers; i ++, layer ++)
		{
			if ((tile = GameSprite.loadPackedImage ("dress.pack", tileLevel + "" + layer)) != null)
				g.drawImage (tile, dressPositions [i] [0], dressPositions [i] [1], 0);
			System.gc ();
		}
	}

	private static void loadDressPositions ()
	{
		// Rows not read from the file stay at 0,0.
		dressPositions = new int [16] [2];
		try
		{
			DataInputStream is = GameMain.openStream ("dress.dat");
			if (is != null)
			{
				try
				{
					// Each line holds "x;y". A parse error stops reading but keeps the rows
					// already read.
					for (int i = 0; i < 16; i ++)
					{
						String line = null;
						if ((line = GameMain.readLine (is)) != null)
						{
							String [] arr = GameMain.split (line, false, ';');
							dressPositions [i] [0] = Integer.parseInt (arr [0]);
							dressPositions [i] [1] = Integer.parseInt (arr [1]);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace ();
				}
				is.close ();
				System.gc ();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}

	private static void loadSprites ()
	{
		GameSprite.openPack ("gfx.pack");
		boxSprite = GameSprite.get ("box");
		boxDownSprite = GameSprite.get ("box_down");
		rollerTile = GameSprite.get ("roller_tile");
		liquidFrames = loadFrames ("box_liq", false);
		// Array indices follow bonusKind: 0 roller, 1 eraser, 2 bucket, 3 spray, 4 jin.
		bonusFrames = new GameSprite [5] [];
		bonusIcons = new GameSprite [5];
		bonusFrames [0] = loadFrames ("roller", true);
		bonusIcons [0] = GameSprite.get ("rolleri");
		bonusFrames [1] = loadFrames ("lastic", true);
		bonusIcons [1] = GameSprite.get ("lastici");
		bonusFrames [2] = loadFrames ("buck", true);
		bonusIcons [2] = GameSprite.get ("bucki");
		bonusFrames [3] = loadFrames ("spray", true);
		bonusIcons [3] = GameSprite.get ("sprayi");
		bonusFrames [4] = loadFrames ("jin", true);
		bonusIcons [4] = GameSprite.get ("jini");
		starFrames = loadFrames ("stars", false);
		explosionFrames = loadFrames ("expl", false);
	}

	/** Loads numbered frames; with ping the frames are played back and forth. */
	private static GameSprite [] loadFrames (String prefix, boolean ping)
	{
		GameSprite [] loaded = new GameSprite [10];
		int count = 0;
		// Frames are named prefix0, prefix1 and so on, up to 10; the first missing number ends the
		// run.
		for (int i = 0; i < loaded.length; i ++)
		{
			loaded [i] = GameSprite.get (prefix + i);
			if (loaded [i] == null)
				i = loaded.length;
			else
				count ++;
		}
		// For ping-pong the run goes up and then back without repeating the first frame. With 4
		// frames the order is 0,1,2,3,2,1 (6 frames). Runs of 2 or fewer frames are not mirrored.
		int n = (count << 1) - 2;
		GameSprite [] frames = new GameSprite [count > 2 && ping ? n : count];
		for (int i = 0; i < count; i ++)
			frames [i] = loaded [i];
		// Fills the mirrored tail from the second-to-last frame back to frame 1.
		for (int i = count, x = 0; i < frames.length; i ++, x ++)
			frames [i] = loaded [count - x - 2];
		return frames;
	}

	/**
	 * Paints the fully revealed picture clipped to the board. In the gallery it first draws the
	 * backdrop and adds a menu label.
	 */
	private static void drawGameOverlay (Graphics g)
	{
		if (screenState == 21 && backBuffer != null)
			g.drawImage (backBuffer, 0, 0, 0);
		g.setClip (boardX, boardY, board [0].length * boxSprite.width, board.length * boxSprite.height);
		g.drawImage (levelTile, tileOffsetX, tileOffsetY, 0);
		g.setClip (0, 0, GameScreen.width, GameScreen.height);

		// The blinking next label is hidden only in a gallery with a single picture.
		if ((screenState == 21 && maxLevelReached > 0) || screenState != 21)
		{
			// Bit 0x200 of the clock switches about every half second, so the label alternates
			// between two styles.
			boolean blink = ((System.currentTimeMillis () & 0x200) > 256);
			GameMain.drawString (blink ? 0 : 1, GameMain.getString ("strNext"), GameScreen.width - 2, GameScreen.height, Graphics.BOTTOM | Graphics.RIGHT);
		}

		if (screenState == 21)
		{
			GameMain.drawString (1, GameMain.getString ("strMenu"), 2, GameScreen.height, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	private static void paintGame (Graphics g)
	{ 
		// One counter shared by every animation below; each use wraps it to the length of its own
		// frame list.
		frameIndex ++;

		if (backBuffer != null && playState != 0 && playState != 1)
			g.drawImage (backBuffer, 0, 0, 0);

		switch (playState)
		{
		case 2: // Play state
			{
			paintRevealed (g);
			paintNextShape (g);

			if (fallingShape != null)
			{
				// The pixel position includes the sub-row drop, worked out as dropOffset *
				// cellHeight / rowHeight through the fixed-point helpers.
				int offX = shapeCol * boxSprite.width + boardX;
				int offY = shapeRow * boxSprite.height + fixedToInt (fixedDiv (dropOffset * boxSprite.height, rowHeight)) + boardY;
				if (shapeType != 2)
				{
					for (int r = 0, y = offY; r < fallingShape.length; r ++, y += boxSprite.height)
						for (int c = 0, x = offX; c < fallingShape [0].length; c ++, x += boxSprite.width)
						{
							if (fallingShape [r] [c])
							{
								// Rows above row -1 are drawn as plain boxes. Rows on the board
								// show the picture with the box_down overlay. A row at -1 is
								// partly on the board, so the picture is clipped to start at
								// boardY.
								if (shapeType == 0)
								{
									g.setClip (x, y, boxSprite.width, boxSprite.height);
									if (shapeRow + r < -1)
										boxSprite.draw (g, x, y);
									else if (shapeRow + r > -1)
									{
										g.drawImage (levelTile, tileOffsetX, tileOffsetY, 0);
										boxDownSprite.draw (g, x, y); 
									}
									else
									{
										boxSprite.draw (g, x, y);
										g.setClip (x, boardY, boxSprite.width, y + boxSprite.height - boardY);
										g.drawImage (levelTile, tileOffsetX, tileOffsetY, 0);
										boxDownSprite.draw (g, x, y); 
									}
								}
								if (shapeType == 1)
								{
									// Liquid cells wobble sideways by up to a quarter cell, with a
									// sine of their screen y. For example, 16-pixel cells at y 20
									// give angle 320 and a shift of about -3 pixels.
									int xShift = fixedToInt(sin ((y << 8) / boxSprite.height % 360) * (boxSprite.width >> 2));
									if (frameIndex >= liquidFrames.length)
										frameIndex = 0;
									liquidFrames [frameIndex].draw (g, x + xShift, y);
								}
							}
						}
					g.setClip (0, 0, GameScreen.width, GameScreen.height); // Full clip reset!
				}
				else // Bonus
				{
					if (frameIndex >= bonusFrames [bonusKind].length)
						frameIndex = 0;
					// The bucket is centred over its two columns, and every bonus frame is aligned
					// to the bottom of two cell heights.
					if (bonusKind == 2) // Bucket is two cells wide.
						offX += (boxSprite.width << 1) - bonusFrames [bonusKind] [frameIndex].width >> 1;
					else
						offX += (boxSprite.width - bonusFrames [bonusKind] [frameIndex].width) >> 1;
					offY += (boxSprite.height << 1) - bonusFrames [bonusKind] [0].height;
					bonusFrames [bonusKind] [frameIndex].draw (g, offX, offY);
				}
			}

			// The percentage blinks only once the level target is reached. Screens 132 pixels wide
			// or narrower stack percent and score on the left.
			boolean highlight = ((System.currentTimeMillis () & 0x200) <= 256);
			if (highlight && fillPercent >= levelTargets [level % levelTargets.length])
				highlight = true;
			else
				highlight = false;
			if (GameScreen.width <= 132)
			{
				GameMain.drawString (highlight ? 1 : 0, fillPercent + "%", 5, 0, 0);
				GameMain.drawString (0, score + "", 5, GameMain.fontHeight (0), 0);
			}
			else
			{
				GameMain.drawString (highlight ? 1 : 0, fillPercent + "%", 5, 5, 0);
				GameMain.drawString (0, score + "", GameScreen.width - 5, 5, Graphics.RIGHT);
			}

			// While a bonus falls, the right soft key hint tells that it can be cancelled.
			if (shapeType == 2)
			{
				boolean blink = ((System.currentTimeMillis () & 0x200) > 256);
				GameMain.drawString (blink ? 0 : 1, GameMain.getString ("strBonCancel"), GameScreen.width - 2, GameScreen.height, Graphics.BOTTOM | Graphics.RIGHT);
			}

			}
			break;

		case 4: // Level done.
			paintRevealed (g);
			int ly = tileOffsetY + (levelTile.getHeight () >> 1) - 2 * (GameMain.fontHeight (0) + 2);
			int cx = GameScreen.width >> 1;

			// The bonus is fill percent of the level score, doubled at 100 percent. In the total,
			// the shift binds after the addition: score 200 at 75 percent adds 350, and at 100
			// percent it adds (200 + 200) << 1 = 800.
			int areaScore = fillPercent * score / 100;
			areaScore <<= (fillPercent == 100 ? 1 : 0);

			int total = totalScore + (score + fillPercent * score / 100 << (fillPercent == 100 ? 1 : 0));

			GameMain.drawString (1, GameMain.getString ("resultScore") + " " + score, cx, ly, Graphics.HCENTER);
			ly += (GameMain.fontHeight (0) + 2);
			GameMain.drawString (1, GameMain.getString ("resultArea") + " " + fillPercent + "%", cx, ly, Graphics.HCENTER);
			ly += (GameMain.fontHeight (0) + 2);
			GameMain.drawString (1, GameMain.getString ("resultBonus") + " " + areaScore, cx, ly, Graphics.HCENTER);
			ly += (GameMain.fontHeight (0) + 2);
			GameMain.drawString (1, GameMain.getString ("resultTotal") + " " + total, cx, ly, Graphics.HCENTER);

			boolean blink = ((System.currentTimeMillis () & 0x200) > 256);
			GameMain.drawString (blink ? 0 : 1, GameMain.getString ("strNext"), GameScreen.width - 2, GameScreen.height, Graphics.BOTTOM | Graphics.RIGHT);
			break;

		case 3: // Liquid state.
			paintRevealed (g);
			paintNextShape (g);

			int ox, oy, dx, dy;
			for (int i = fallingCells.length - 1; i >= 0; i --)
			{
				// Each liquid cell is drawn part of the way toward its next cell along its
				// direction, using the same sub-row pixel offset as a falling shape.
				ox = fallingCells [i] [0] * boxSprite.width + fixedToInt (fixedDiv (dropOffset * (boxSprite.height), rowHeight)) * (dx = directionDx (fallingCells [i] [2])) + boardX;
				oy = fallingCells [i] [1] * boxSprite.height + fixedToInt (fixedDiv (dropOffset * (boxSprite.height), rowHeight)) * (dy = directionDy (fallingCells [i] [2])) + boardY;
				g.setClip (ox, oy, boxSprite.width, boxSprite.height);
				g.drawImage (levelTile, tileOffsetX, tileOffsetY, 0);
				boxDownSprite.draw (g, ox, oy); 
			}
			g.setClip (0, 0, GameScreen.width, GameScreen.height);
			break;

		case 6: // Bonus animating state.
			paintRevealed (g);
			boolean highlight = ((System.currentTimeMillis () & 0x200) <= 256);
			if (highlight && fillPercent >= levelTargets [level % levelTargets.length])
				highlight = true;
			else
				highlight = false;
			if (GameScreen.width <= 132)
			{
				GameMain.drawString (highlight ? 1 : 0, fillPercent + "%", 5, 0, 0);
				GameMain.drawString (0, score + "", 5, GameMain.fontHeight (0), 0);
			}
			else
			{
				GameMain.drawString (highlight ? 1 : 0, fillPercent + "%", 5, 5, 0);
				GameMain.drawString (0, score + "", GameScreen.width - 5, 5, Graphics.RIGHT);
			}

			paintNextShape (g);
			switch (bonusKind)
			{
			// Roller and eraser both draw the roller tile over every column currently marked in
			// rollerCells on the bonus row.
			case 0: // Roller
				if (rollerState != 0)
					for (int i = 0, x = boardX, y = shapeRow * (boxSprite.height) + boardY; i < rollerCells.length; i ++, x += boxSprite.width)
						if (rollerCells [i])
							rollerTile.draw (g, x, y);
				break;
			case 1: // Eraser
				if (rollerState != 0)
					for (int i = 0, x = boardX, y = shapeRow * (boxSprite.height) + boardY; i < rollerCells.length; i ++, x += boxSprite.width)
						if (rollerCells [i])
							rollerTile.draw (g, x, y);
				break;
			case 2: // Bucket
				ox = shapeCol * boxSprite.width + boardX;
				oy = shapeRow * boxSprite.height + boardY;

				// Bucket: the picture is revealed in a two-column strip below the bucket that
				// grows with dropOffset, and the stars move with the front of that strip.
				g.setClip (ox, oy + (boxSprite.height << 1), boxSprite.width << 1, fixedToInt (fixedDiv(dropOffset * (boxSprite.height), rowHeight)));
				g.drawImage (levelTile, tileOffsetX, tileOffsetY, 0);
				g.setClip (0, 0, GameScreen.width, GameScreen.height);

				if (frameIndex >= starFrames.length)
					frameIndex = 0;
				bonusFrames [bonusKind] [0].draw (g, ox + ((boxSprite.width << 1) - bonusFrames [bonusKind] [0].width >> 1),
					oy + ((boxSprite.height << 1) - bonusFrames [bonusKind] [0].height));
				starFrames [frameIndex].draw (g, ox + ((boxSprite.width << 1) - starFrames [frameIndex].width >> 1),
					oy + ((boxSprite.height << 1) - starFrames [0].height) + fixedToInt(fixedDiv(dropOffset * (boxSprite.height), rowHeight)));
				break;
			case 3: // Spray
				// Spray phases: a blast under the bonus, then stars falling while a target is
				// sought, then explosions on every cell of the current ring in fallingShape.
				if (explodeState == 0)
				{
					ox = shapeCol * boxSprite.width + boardX;
					oy = shapeRow * boxSprite.height + boardY;
					explosionFrames [explodeIndex].draw (g, ox + ((boxSprite.width - explosionFrames [explodeIndex].width) >> 1), 
						boxSprite.height + oy + ((boxSprite.height - explosionFrames [explodeIndex].height)));
				}
				if (explodeState == 1)
				{
					ox = shapeCol * boxSprite.width + boardX;
					oy = shapeRow * boxSprite.height + boardY;
					if (frameIndex >= starFrames.length)
						frameIndex = 0;
					starFrames [frameIndex].draw (g, ox + ((boxSprite.width - starFrames [frameIndex].width) >> 1),
						oy + ((boxSprite.height << 1) - starFrames [0].height) + fixedToInt(fixedDiv(dropOffset * (boxSprite.height), rowHeight)));
				}
				// Here x walks rows and y walks columns, because fallingShape is board-sized and
				// indexed [row][col].
				if (explodeState == 2) // Explode
					for (int x = 0, ox0 = boardX, oy0 = boardY; x < board.length; x ++, oy0 += boxSprite.height)
						for (int y = 0, ox1 = ox0; y < board [0].length; y ++, ox1 += boxSprite.width)
							if (fallingShape [x] [y])
								explosionFrames [frameIndex].draw (g, ox1 + ((boxSprite.width - explosionFrames [frameIndex].width) >> 1),
									oy0 + ((boxSprite.height - explosionFrames [frameIndex].height) >> 1));
				break;
			case 4: // Jin
				paintEffects (g);
				break;
			default:
				break;
			}
			break;

		case 7: // Level passed.
			drawGameOverlay (g);
			break;

		default:
			break;
		}

		if (menuSprite == null)
		{
			GameMain.drawString (1, GameMain.getString ("strMenu"), 2, GameScreen.height, Graphics.BOTTOM | Graphics.LEFT);
			return;
		}

		// Bobbing offset of the menu image.
		int menuSpriteY = Math.abs ((int) System.currentTimeMillis () % 500);

		// The milliseconds modulo 500 are cut into 100 ms bands giving offsets -1, 0, 1, 0, -1, so
		// the menu image bobs by one pixel. abs is needed because the int cast can be negative.
		if (menuSpriteY >= 0 && menuSpriteY < 100)
			menuSpriteY = -1;
		else if (menuSpriteY >= 100 && menuSpriteY < 200)
			menuSpriteY = 0;
		else if (menuSpriteY >= 200 && menuSpriteY < 300)
			menuSpriteY = 1;
		else if (menuSpriteY >= 300 && menuSpriteY < 400)
			menuSpriteY = 0;
		else
			menuSpriteY = -1;
		g.drawImage (menuSprite, menuSprite.getWidth () >> 1, GameScreen.height - menuSprite.getHeight () - (menuSprite.getHeight () >> 1) + menuSpriteY, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws the picture under the filled cells, one clip per run of filled cells in a row. */
	private static void paintRevealed (Graphics g)
	{
		// Draws the picture once per horizontal run of filled cells rather than once per cell.
		int y = boardY;
		boolean inRun = false;
		int clipX = 0, clipW = 0;

		for (int i = 0; i < board.length; i ++, y += boxSprite.height)
		{
			for (int x = 0, cellX = boardX; x < board [0].length; x ++, cellX += boxSprite.width)
			{
				if (!inRun)
				{
					if (board [i] [x])
					{
						inRun = true;
						clipX = cellX;
						clipW = boxSprite.width;

						// A run that starts on the last column ends at once, so it is drawn here.
						if (x == board [0].length - 1)
						{
							inRun = false;
							g.setClip (clipX, y, clipW, boxSprite.height);
							g.drawImage (levelTile, tileOffsetX, tileOffsetY, 0);
						}
					}
				}
				else 
				{
					if (board [i] [x])
						clipW += boxSprite.width;

					// A run ends at the first empty cell or at the last column. For row 01101,
					// cells 1 and 2 are drawn with one clip, and cell 4 with another.
					if (!board [i] [x] || x == board [0].length - 1)
					{
						inRun = false;
						g.setClip (clipX, y, clipW, boxSprite.height);
						if (levelTile != null)
							g.drawImage (levelTile, tileOffsetX, tileOffsetY, 0);
					}
				}
			}
		}
		g.setClip (0, 0, GameScreen.width, GameScreen.height);
	}

	/** Draws the preview of the next shape. */
	private static void paintNextShape (Graphics g)
	{
		if (nextShape != null)
		{
			if (nextType == 2)
			{
				// The preview sits in a square as wide as boardY at the top right. A bonus shows
				// its icon; shapes are drawn at half cell size, magenta for normal and orange for
				// liquid.
				int x = GameScreen.width - boardY + ((boardY - bonusIcons [bonusKind].width) >> 1);
				int y = boardY - bonusIcons [bonusKind].height >> 1;
				bonusIcons [bonusKind].draw (g, x, y);
			}
			else
			{
				int cell = boxSprite.width >> 1;
				int x0 = GameScreen.width - boardY + ((boardY - nextShape [0].length * cell) >> 1);
				int y = (boardY - nextShape.length * cell) >> 1;
				for (int ii = 0; ii < nextShape.length; ii ++, y += cell)
					for (int jj = 0, x = x0; jj < nextShape [0].length; jj ++, x += cell)
					{
						if (nextType == 0)
							g.setColor (0xFF00FF);
						if (nextType == 1)
							g.setColor (0xFFBB44);
						if (nextShape [ii] [jj])
						{
							g.fillRect (x, y, cell, cell);
							g.setColor (0x555555);
							g.drawRect (x, y, cell, cell);
						}
					}
			}
		}
	}

	private static void updateGame ()
	{
		// Filter the repeat of held left and right keys.
		if (filterRepeat)
		{
			// With filtering, a held key moves on the first tick, pauses for ticks 2 to 4, then
			// moves every tick from tick 5 on. Without filtering it moves every tick it is held.
			if (GameMain.leftHeld)
			{
				leftHoldTicks ++;
				leftRepeat = leftHoldTicks < 2 || leftHoldTicks > 4;
			}
			else
			{
				leftHoldTicks = 0;
				leftRepeat = false;
			}

			if (GameMain.rightHeld)
			{
				rightHoldTicks ++;
				rightRepeat = rightHoldTicks < 2 || rightHoldTicks > 4;
			}
			else
			{
				rightHoldTicks = 0;
				rightRepeat = false;
			}
		}
		else
		{
			leftRepeat = GameMain.leftHeld;
			rightRepeat = GameMain.rightHeld;
		}

		switch (playState)
		{
		// smsSent is reset so the pay-to-continue offer is available again for each loaded level.
		case 0: case 1: // Loading level images.
			loadLevel ();
			smsSent = false;
			break;

		case 3: // Liquid. Drop every cell one-by-one.
			// Liquid moves a quarter row per tick, so each cell takes 4 ticks to step into its
			// next cell before new directions are chosen.
			dropOffset += rowHeight >> 2;
			if (dropOffset >= rowHeight)
			{
				dropOffset = 0;

				// Update cells coordinates...
				for (int i = 0; i < fallingCells.length; i ++)
				{
					fallingCells [i] [ 0] += directionDx (fallingCells [i] [2]);
					fallingCells [i] [ 1] += directionDy (fallingCells [i] [2]);
				}

				// When no cell can move, the cells become board cells. A cell still above the
				// board means the board overflowed, which ends the level.
				if (!stepFalling ())
				{
					boolean gotBeyond = false;
					for (int i = 0; i < fallingCells.length; i ++)
					{
						if (fallingCells [i] [ 1] >= 0)
							board [fallingCells [i] [ 1]] [fallingCells [i] [ 0]] = true;
						else
							gotBeyond = true;
					}
					fallingShape = null;
					updateFillPercent (); // After cell moves.

					if (gotBeyond)
						playState = 4;
					else
						playState = 2;
					break;
				}

				if (GameMain.getInt ("_OnlyMusic", 0) == 0)
					playSound (soundLiquid, false);
			}
			break; // liquid

		case 4: // Level done.
			// A fill below the target ends the game, unless the one-time SMS offer applies.
			// Otherwise the level total is added and the next level is set up.
			if (GameMain.firePressed || GameMain.rightSoftPressed)
			{
				GameMain.clearKeys ();

				// Target area not passed: game over.
				if (fillPercent < levelTargets [level % levelTargets.length])
				{
					// Offer to continue for an SMS, once.
					if (!smsSent && smsEnabled)
					{
						screenState = 23; // Show billing message
						break;
					}

					// Game over keeps the final total in score for name entry. The doubling shift
					// is 0 here, because failing means the fill is below a target of at most 85.
					screenState = 4;
					playState = 1;
					level = 0;

					score = totalScore + score + fillPercent * score / 100 << (fillPercent == 100 ? 1 : 0);
					break;
				}

				// Same formula as shown in the level result, so the displayed total matches.
				totalScore += score + fillPercent * score / 100 << (fillPercent == 100 ? 1 : 0);
				playState = 7; // Level passed.
				level ++;
				// Passing a new level unlocks its picture in the gallery and saves it at once.
				if (maxLevelReached < level - 1)
				{
					maxLevelReached = level - 1;
					saveState ();
				}
				if (level % 5 == 0)
					if (GameMain.getInt ("_OnlyMusic", 0) == 0)
						playSound (soundWin, false);
			}
			break;

		case 5:
			if (GameMain.firePressed)
			{
				screenState = 4;
				playState = 1;
			}
			break;

		// Confirming goes to the next level's brief and reloads the level.
		case 7: // Level passed.
			if (GameMain.firePressed || GameMain.rightSoftPressed)
			{
				GameMain.clearKeys ();
				playState = 1;
				screenState = 15; // Next brief
				break;
			}
			break;

		case 2: // Drop, drop, drop (continue shape dropping, update cursor keys state and fall/liquid/bonus/next level)...
			// A full top row ends the level, because no shape can enter any more.
			int maxFill = 0;
			for (int i = 0; i < board [0].length; i ++)
				if (board [0] [i])
					maxFill ++;
			if (maxFill == board [0].length) // Top row full.
			{
				playState = 4; // level done!
				break;
			}

			// The preview becomes the falling shape. shapeType must take nextType before the new
			// preview is drawn, since randomShape overwrites nextType.
			if (fallingShape == null)
			{
				if (nextShape != null)
				{
					fallingShape = nextShape;
					shapeType = nextType;
				}
				else
				{
					fallingShape = randomShape ();
					shapeType = nextType;
				}
				nextShape = randomShape ();

				shapeCol = startCol;
				// Starts fully above row startRow, so the shape slides into view from the top.
				shapeRow = startRow - fallingShape.length;

				dropOffset = 0;
			}

			// rotateShape is called with toRight false, which turns the shape counterclockwise.
			if (GameMain.upPressed) // Rotate, only if resulting shape can be moved there; a bonus stays upright.
			{
				GameMain.upPressed = false;
				boolean [][] newShape = rotateShape (fallingShape, false);
				if (shapeType != 2 && canPlaceShape (newShape, shapeCol, shapeRow))
					fallingShape = newShape;
			}

			// Between rows (dropOffset not 0) the shape covers two rows, so a side move needs room
			// in both; on a whole row only the current row is checked.
			if ((leftRepeat && ((canPlaceShape (fallingShape, shapeCol - 1, shapeRow + 1) && dropOffset != 0 && canPlaceShape (fallingShape, shapeCol - 1, shapeRow))|| (canPlaceShape (fallingShape, shapeCol - 1, shapeRow) && dropOffset == 0))))
				shapeCol --;
			if ((rightRepeat && ((canPlaceShape (fallingShape, shapeCol + 1, shapeRow + 1) && dropOffset != 0 && canPlaceShape (fallingShape, shapeCol + 1, shapeRow)) || (canPlaceShape (fallingShape, shapeCol + 1, shapeRow) && dropOffset == 0))))
				shapeCol ++;

			// Drop down.
			if (GameMain.downPressed || GameMain.firePressed)
			{
				// Fire drops to the lowest free row. With altControl, down moves one row only.
				// Either way the row is stepped back by one with a full row of offset, so the
				// shape is drawn at the row it reached while the normal fall below moves the row
				// index on.
				dropOffset = rowHeight;

				if (GameMain.getBoolean ("altControl", false) && !GameMain.firePressed)  // Only move down for one row.
				{
					if (canPlaceShape (fallingShape, shapeCol, shapeRow + 1))
						shapeRow ++;
					else
					{
						GameMain.firePressed = false;
						GameMain.downPressed = false;
					}
				}
				else
				{
					GameMain.firePressed = false;
					GameMain.downPressed = false;
					while (canPlaceShape (fallingShape, shapeCol, shapeRow + 1))
						shapeRow ++;
				}

				shapeRow --;
			}

			// Cancelling drops the bonus without effect; the preview falls next.
			if (GameMain.rightSoftPressed && shapeType == 2) // Cancel the bonus.
			{
				fallingShape = null;
				break;	
			}

			// After the secret sequence, the cheat key fills the board to 100 percent, and the
			// skip key does the same and adds 4 levels to the one being passed.
			if (konamiDone)
			{
				if (GameMain.cheatKeyPressed)
				{
					fallingShape = null;
					for (int i = 0; i < board.length; i ++)
						for (int j = 0; j < board [0].length; j ++)
							board [i] [j] = true;
					updateFillPercent ();
					return;
				}
				if (GameMain.skipKeyPressed)
				{
					fallingShape = null;
					for (int i = 0; i < board.length; i ++)
						for (int j = 0; j < board [0].length; j ++)
							board [i] [j] = true;
					updateFillPercent ();
					level += 4;
					return;
				}
			}

			// Put shape, got bonus - handle, got liquid - handle, continue dropping:
			dropTimer --;
			// A shape that cannot go lower restarts the timer at 5 if it is not already running,
			// and is fixed when the count reaches 0. Falling resumes only after the timer has gone
			// below 0.
			if (!canPlaceShape (fallingShape, shapeCol, shapeRow + 1))
				if (dropTimer < 0)
					dropTimer = 5;
			if (!canPlaceShape (fallingShape, shapeCol, shapeRow + 1) && dropTimer == 0)
			{
				if (shapeType == 2)
				{
					dropOffset = 0;
					playState = 6; // Bonus apply
					if (bonusKind == 2)
						if (GameMain.getInt ("_OnlyMusic", 0) == 0)
							playSound (soundBucket, false);
					break;
				}

				// Score counts cells weighted by difficulty, as in countFilled.
				score += countFilled (fallingShape);

				if (shapeType == 1) // Liquid 
				{
					playState = 3;
					if (GameMain.getInt ("_OnlyMusic", 0) == 0)
						playSound (soundClick, false);
					startFalling (fallingShape, shapeCol, shapeRow);
					break;
				}

				// placeShape fails when part of the shape is still above the board; that ends the
				// level.
				if (!placeShape (fallingShape, shapeCol, shapeRow)) // Lost?
				{
					playState = 4;
					GameMain.sleep (5L);
				}

				fallingShape = null;

				updateFillPercent (); // After shape fall.
				if (GameMain.getInt ("_OnlyMusic", 0) == 0)
					playSound (soundClick, false);
			}

			if (fallingShape != null)
				if (dropTimer < 0)
				{
					dropOffset += dropSpeed;
					if (dropOffset >= rowHeight)
					{
						shapeRow ++;
						dropOffset -= rowHeight;
					}
				}
			break; // Play state done.

		case 6: // Bonus -- check if bonus done.
			switch (bonusKind)
			{
			case 0: // Roller
				// Roller (fill true) paints the bonus's two rows across the board; it becomes a
				// normal shape step again when done.
				if (updateRoller (shapeCol, shapeRow, true))
				{
					playState = 2; // Roller done!
					fallingShape = null;
					updateFillPercent ();
				}
				break;

			case 1: // Eraser
				// Eraser clears the two rows. Everything above them is lifted off the board and
				// falls as liquid. startFalling runs after each copied row, and the call after the
				// last row covers all copied cells.
				if (updateRoller (shapeCol, shapeRow, false))
				{
					fallingShape = null;
					playState = 3;
					updateFillPercent ();

					// Everything above the erased row falls down as liquid.
					if (shapeRow > 0)
					{
						fallingShape = new boolean [shapeRow] [board [0].length];
						for (int y = 0; y < shapeRow; y ++)
						{
							for (int x = 0; x < board [0].length; x ++)
							{
								fallingShape [y] [x] = board [y] [x];
								board [y] [x] = false;
							}
							startFalling (fallingShape, 0, 0);
							playState = 3;
						}
					}
					else
						playState = 2;
				}
				break;

			case 2: // Bucket
				// First tick: records which cells below the bucket's two columns are empty,
				// starting two rows down. Later ticks pour a quarter row per tick; once the front
				// passes the bottom, exactly those empty cells are filled.
				if (dropOffset == 0)
				{
					// Take the free cells below the bucket.
					if (shapeRow + 2 < board.length)
					{
						fallingShape = new boolean [board.length - (shapeRow + 1)] [2];
						int y = 0;
						for (int i = shapeRow + 2; i < board.length; i ++, y ++)
						{
							int x = 0;
							for (int j = shapeCol; x < 2; j ++, x ++)
								fallingShape [y] [x] = ! (board [i] [j]);
						}
						dropOffset += rowHeight >> 2;
					}
					else
					{
						playState = 2; // Nothing below.
						fallingShape = null;
					}
				}
				else // Pour till the bottom is reached, then fill:
				{
					dropOffset += rowHeight >> 2;
					// For example, with 10 rows and the bucket at row 3, rows 5 to 9 are poured,
					// and the fill happens once 5 rows of offset have built up, after 20 ticks.
					if (shapeRow + 2 + (dropOffset / rowHeight) >= board.length)
					{
						int y = 0;
						for (int i = shapeRow + 2; i < board.length; i ++, y ++)
						{
							int x = 0;
							for (int j = shapeCol; x < 2; j ++, x ++)
								if (fallingShape [y] [x])
									board [i] [j] = true;
						}
						playState = 2;
						fallingShape = null;
					}
				}
				break;

			case 3: // Spray
				// Spray and jin run their own state machines and report true when their animation
				// is over.
				if (updateSpray ())
				{
					playState = 2;
					fallingShape = null;
				}
				break;

			case 4: // Jin
				if (updateBurst ())
				{
					playState = 2;
					fallingShape = null;
				}
				break;

			default:
				break;
			}
			break; // Play state done.

		default:
			break;
		} // PlayState end.
	}

	/** Count all those 1s in shape, hah! */
	private static int countFilled (boolean [][] shape)
	{
		// Each cell counts 1 + bonusLevel, so a 4-cell shape scores 4 on easy and 12 on hard.
		int sum = 0;
		for (int i = 0; i < shape.length; i ++)
			for (int j = 0; j < shape [0].length; j ++)
				sum += shape [i] [j] ? 1 + bonusLevel : 0;
		return sum;
	}

	/** Picks the next random shape: a normal, a liquid or a bonus one. */
	private static boolean [][] randomShape ()
	{
		// Clears the right soft key flag so a press meant for something else does not cancel a
		// bonus that is about to appear.
		GameMain.rightSoftPressed = false;

		boolean [][] shape = null;
		// Roll 0 to 99. Below 70 on easy (80 otherwise) gives a normal shape, up to 89 liquid and
		// 90 to 99 a bonus.
		int sel = Math.abs (random.nextInt () % 100);

		// Liquid or bonus is offered only while the current shape is normal. So when a bonus is
		// falling, the preview is normal, and the bonusKind set when the bonus was first previewed
		// stays unchanged.
		if (sel >= (bonusLevel == 0 ? 70 : 80) && shapeType == 0)
		{
			if (sel < 90) // Liquid
			{
				// Two low bits choose the size: 0 gives 5x5, 1 gives 4x4, and 2 or 3 give 3x3.
				if ((sel = Math.abs (random.nextInt () % 100) & 3) == 0)
				{
					shape = new boolean [5] [5];
					for (int c = 0, i = 0; i < 5; i ++)
						for (int j = 0; j < 5; j ++, c ++)
							shape [i] [j] = shapeBitStrings [0].charAt (c) == '1';			
				}
				else if (sel == 1)
				{
					shape = new boolean [4] [4];
					for (int c = 0, i = 0; i < 4; i ++)
						for (int j = 0; j < 4; j ++, c ++)
							shape [i] [j] = shapeBitStrings [1].charAt (c) == '1';			
				}
				else
				{
					shape = new boolean [3] [3];
					for (int c = 0, i = 0; i < 3; i ++)
						for (int j = 0; j < 3; j ++, c ++)
							shape [i] [j] = shapeBitStrings [2].charAt (c) == '1';			
				}
				nextType = 1;
			}
			else // Bonus!
			{
				bonusKind = Math.abs (random.nextInt ());
				// Jin, kind 4, becomes possible only once the weighted score reaches 70 percent of
				// totalCells.
				bonusKind %= score < 70 * totalCells / 100 ? 4 : 5;
				if (bonusKind == 2) // Bucket is two cells wide.
				{
					shape = new boolean [2] [2];
					shape [0] [0] = shape [0] [1] = shape [1] [0] = shape [1] [1] = true;
				}
				else
				{
					shape = new boolean [2] [1];
					shape [0] [0] = shape [1] [0] = true;
				}
				nextType = 2;
			}
		}
		else
		{
			shape = new boolean [3] [3];
			// Easy uses the first 10 codes, normal 13 and hard all of them.
			int codeIndex = Math.abs(random.nextInt () % (bonusLevel == 0 ? 10 : bonusLevel == 1 ? 13 : shapeCodes.length));
			for (int c = 0, i = 0; i < 3; i ++)
				for (int j = 0; j < 3; j ++, c ++)
					shape [i] [j] = shapeCodes [codeIndex].charAt (c) == '1';			
			nextType = 0;
		}

		// Bonus shapes are returned untrimmed; they are already their final size.
		if (nextType == 2)
			return shape;

		return trimShape (shape);
	}

	/**
	 * toRight false turns counterclockwise (the top-right cell moves to the top left); toRight
	 * true turns clockwise. The result swaps width and height.
	 */
	private static boolean [][] rotateShape (boolean [][] shape, boolean toRight)
	{
		boolean [][] newShape = new boolean [shape [0].length] [shape.length];
		if (!toRight)
		{
			for (int i = 0; i < shape.length; i ++)
				for (int j = 0; j < shape [0].length; j ++)
					newShape [shape [0].length - 1 - j] [i] = shape [i] [j];
		}
		else
		{
			for (int i = 0; i < shape.length; i ++)
				for (int j = 0; j < shape [0].length; j ++)
					newShape [j] [shape.length - 1 - i] = shape [i] [j];
		}
		return newShape;
	}

	/** Cuts the empty border of a shape unless it is much longer than wide. */
	private static boolean [][] trimShape (boolean [][] shape)
	{
		// The bounds start at 1, so row and column 1 are always kept in the box; in a 3x3 grid
		// that is the centre.
		int minX = 1, maxX = 1, minY = 1, maxY = 1;
		for (int i = 0; i < shape.length; i ++)
			for (int j = 0; j < shape [0].length; j ++)
				if (shape [i] [j])
				{
					if (minX > j)
						minX = j;
					if (minY > i)
						minY = i;
					if (maxX < j)
						maxX = j;
					if (maxY < i)
						maxY = i;
				}

		int w = maxX - minX, h = maxY - minY;

		boolean [][] newShape = null;
		if (Math.abs (h - w) < 2)
		{
			newShape = new boolean [h + 1] [w + 1];
			for (int i = 0, k = minY; i < newShape.length; i ++, k ++)
				for (int j = 0, l = minX; j < newShape [0].length; j ++, l ++)
					newShape [i] [j] = shape [k] [l];
		}

		return newShape == null ? shape : newShape;
	}

	/** Adds shape to board. */
	private static boolean placeShape (boolean [][] shape, int xOffset, int yOffset)
	{
		// Writes only filled cells. It returns false if any filled cell lies above the board, but
		// still writes the rest.
		boolean ok = true;
		for (int i = 0; i < shape.length; i ++)
			for (int j = 0; j < shape [0].length; j ++)
				if (shape [i] [j])
				if (i + yOffset < 0)
					ok = false;
				else
					board [i + yOffset] [j + xOffset] = shape [i] [j];
		return ok;
	}

	/**
	 * A shape fits when none of its filled cells overlaps a filled board cell, a side wall or the
	 * floor; rows above the board count as free.
	 */
	private static boolean canPlaceShape (boolean [][] shape, int xOffset, int yOffset)
	{
		for (int i = 0; i < shape.length; i ++)
			for (int j = 0; j < shape [0].length; j ++)
				if (isBoardFilled (j + xOffset, i + yOffset) && cellAt (shape, j, i))
					return false;
		return true;
	}

	/**
	 * Bounds-safe lookup; positions outside the shape read as empty.
	 */
	private static boolean cellAt (boolean [][] shape, int xOffset, int yOffset)
	{
		return xOffset < 0 || xOffset >= shape [0].length || yOffset < 0 || yOffset >= shape.length ? false : shape [yOffset] [xOffset];
	}

	/**
	 * Outside the sides or below the bottom counts as filled; above the top counts as empty.
	 */
	private static boolean isBoardFilled (int xOffset, int yOffset)
	{
		return xOffset < 0 || xOffset >= board [0].length || yOffset >= board.length ? true : yOffset < 0 ? false : board [yOffset] [xOffset];
	}

	/**
	 * Same rule as isBoardFilled for any grid. stepFalling uses it on its grid of taken cells.
	 */
	private static boolean cellOrEmpty (boolean [][] shape, int xOffset, int yOffset)
	{
		return xOffset < 0 || xOffset >= shape [0].length || yOffset >= shape.length ? true : yOffset < 0 ? false : shape [yOffset] [xOffset];
	}

	/**
	 * Outside the grid on any side counts as empty.
	 */
	private static boolean cellInside (boolean [][] shape, int xOffset, int yOffset)
	{
		return xOffset < 0 || xOffset >= shape [0].length || yOffset >= shape.length || yOffset < 0 ? false : shape [yOffset] [xOffset];
	}

	/**
	 * Integer percent, rounded down. For example, 119 of 120 cells give 99, so 100 percent needs
	 * every cell filled.
	 */
	private static void updateFillPercent ()
	{
		int total = board.length * board [0].length;
		int fill = 0;
		for (int i = 0; i < board.length; i ++)
			for (int j = 0; j < board [0].length; j ++)
				if (board [i] [j])
					fill ++;
		fillPercent = fill * 100 / total;
	}

	/** Starts the cells of the given shape falling one by one from the given offset. */
	private static void startFalling (boolean [][] shape, int xOffset, int yOffset)
	{
		// Counts cells first so fallingCells has exactly one entry per filled cell, each at its
		// board position and heading straight down.
		int count = 0;
		for (int i = 0; i < shape.length; i ++)
			for (int j = 0; j < shape [0].length; j ++)
				if (shape [i] [j])
					count ++;

		fallingCells = new int [count] [3];
		for (int c = 0, i = 0; i < shape.length; i ++)
			for (int j = 0; j < shape [0].length; j ++)
				if (shape [i] [j])
				{
					fallingCells [c] [0] = xOffset + j;
					fallingCells [c] [1] = yOffset + i;
					fallingCells [c] [2] = 4; // Straight down.
					c ++;
				}
		// Picks the first moves at once, so the liquid state starts with cells already heading
		// somewhere.
		stepFalling ();
	}

	/** Chooses the next direction of every falling cell.
	 * @return True if any cell can still move. */
	private static boolean stepFalling ()
	{
		boolean anyFalling = false;

		// taken starts as the board plus every liquid cell; each move reserves its target so no
		// two cells pick the same cell in one step.
		boolean [] [] taken = new boolean [board.length] [board [0].length];

		int x = 0, y = 0, dx, dy;

		for (int i = 0; i < board.length; i ++)
			for (int j = 0; j < board [0].length; j ++)
				taken [i] [j] = board [i] [j];

		for (int i = fallingCells.length - 1; i >= 0; i --)
			if (fallingCells [i] [1] >= 0)
				taken [fallingCells [i] [1]] [fallingCells [i] [0]] = true;

		for (int i = fallingCells.length - 1; i >= 0; i--)
		{
			// Directions ease back toward straight down by one step per move, and stuck cells try
			// straight down again.
			if (fallingCells [i] [2] < 0)
				fallingCells [i] [2] = 4; // All fall straight down.
			else if (fallingCells [i] [2] < 4)
				fallingCells [i] [2] ++;
			else if (fallingCells [i] [2] > 4)
				fallingCells [i] [2] --;

			boolean again = false;

			// A cell frees its own spot before looking around, so the cell behind it may move in.
			if (fallingCells [i] [1] >= 0)
				taken [fallingCells [i] [1]] [fallingCells [i] [0]] = false;
			x = fallingCells [i] [0];
			y = fallingCells [i] [1];

			int direction = fallingCells [i] [2] < 0 ? 4 : fallingCells [i] [2];
			dx = directionDx (direction);
			dy = directionDy (direction);

			// Tries the current direction first. The side directions are then tried in a random
			// order; a cell that finds none is marked stuck with -1.
			if (!cellOrEmpty (taken, x + dx, y + dy)) // Try keep direction.
			{
				again = true;
				if (y + dy >= 0)
					taken [y + dy] [x + dx] = true;
				anyFalling = true;
			}

			if (!again & fallingCells [i] [2] == -1)
				again = true;

			// Random side to try first.
			boolean left = (random.nextInt () & 0x10) != 0;

			// For example, a cell falling straight down with the cell below taken tries direction
			// 5 (down-left) or 3 (down-right), depending on the random left flag.
			if (!again)
			{
				dx = directionDx (left ? nextDirection (direction) : prevDirection (direction));
				dy = directionDy (left ? nextDirection (direction) : prevDirection (direction));

				if (!cellOrEmpty (taken, x + dx, y + dy))
				{
					fallingCells [i] [2] = left ? nextDirection (direction) : prevDirection (direction);
					again = true;
					anyFalling = true;
					if (y + dy >= 0)
						taken [y + dy] [x + dx] = true;
				}
			}

			if (!again)
			{
				dx = directionDx (!left ? nextDirection (direction) : prevDirection (direction));
				dy = directionDy (!left ? nextDirection (direction) : prevDirection (direction));

				if (!cellOrEmpty (taken, x + dx, y + dy))
				{
					again = true;
					fallingCells [i] [2] = !left ? nextDirection (direction) : prevDirection (direction);
					anyFalling = true;
					if (y + dy >= 0)
						taken [y + dy] [x + dx] = true;
				}
			}

			// A stuck cell keeps its own spot reserved so others do not move into it this step.
			if (!again)
			{
				fallingCells [i] [2] = -1; // Stuck.
				if (fallingCells [i] [1] >= 0)
					taken [fallingCells [i] [1]] [fallingCells [i] [0]] = true;
			}
		}

		return anyFalling;
	}

	/** Directions run clockwise from 0 (up); 4 is straight down.
	 * @return Next direction, kept between 5 and 6 at most. */
	private static int nextDirection (int direction)
	{
		// Turns one step clockwise, but wraps to 5 past 6 (sideways left), so a cell never turns
		// upward.
		return direction + 1 > 6 ? 5 : direction + 1;
	}

	/**
	 * Turns one step counterclockwise, but returns 3 below 2 (sideways right); with nextDirection
	 * this keeps liquid directions between 2 and 6.
	 */
	private static int prevDirection (int direction)
	{
		return direction - 1 < 2 ? 3 : direction - 1;
	}

	/**
	 * Eight directions clockwise from 0 (up): 1 to 3 head right, 5 to 7 head left.
	 */
	private static int directionDx (int direction)
	{
		int dx = 0;
		switch (direction)
		{
		case 1:
		case 2:
		case 3:
			dx = 1;
			break;
		case 5:
		case 6:
		case 7:
			dx = -1;
			break;
		default:
			break;
		}
		return dx;
	}

	/**
	 * 0, 1 and 7 head up; 3 to 5 head down; 2 and 6 are level.
	 */
	private static int directionDy (int direction)
	{
		int dy = 0;
		switch (direction)
		{
		case 0:
		case 1:
		case 7:
			dy = -1;
			break;
		case 3:
		case 4:
		case 5:
			dy = 1;
			break;
		default:
			break;
		}
		return dy;
	}

	/**
	 * Runs the roller as start, marking pass and painting pass, one step per tick; it returns true
	 * only on the tick the painting pass ends.
	 */
	private static boolean updateRoller (int col, int row, boolean fill)
	{	
		boolean done = false;
		switch (rollerState)
		{
		case 0: // Start roller
			rollerState = 1;
			rollerCells = new boolean [board [0].length];
			if (GameMain.getInt ("_OnlyMusic", 0) == 0)
				playSound (soundEraser,  false);
			break;
		case 1: // Marking pass
			if (rollerStep (col, row, fill, false))
				rollerState = 2;
			break;
		case 2: // Painting pass
			if ((done = rollerStep (col, row, fill, true)))
			{
				rollerState = 0;
				rollerCells = null;
				GameMain.sleep (10L);
			}
			break;

		default:
			break;
		}
		return done;
	}

	/** Moves the roller one step outwards from its column.
	 * @return True when there is nothing left to change in this pass. */
	private static boolean rollerStep (int col, int row, boolean fill, boolean paint)
	{
		// Marking (paint false) and painting (paint true) spread the same way. The bonus column
		// goes first, then each tick the nearest unchanged column next to a changed one on each
		// side. Returns true once neither side changes.
		boolean done = true;

		// The roller first handles its own column. In the marking pass (paint false) it only marks.
		// In the painting pass it sets two board rows to fill.
		if (rollerCells [col] == paint)
		{
			rollerSet (row, fill, paint, col);
			done = false;
		}
		else // Seek the next cell on both sides.
		{
			int left = col - 1;
			int right = col;
			boolean doneLeft = false, doneRight = false;

			// For example, with the bonus at column 3 of 8: tick 1 marks column 3, tick 2 marks
			// columns 2 and 4, tick 3 marks columns 1 and 5, and so on.
			for (int i = left; i >= 0 && !doneLeft; i --)
				if (i >= 0 && rollerCells [i] == paint && rollerCells [i + 1] != paint)
				{
					rollerSet (row, fill, paint, i);
					done = false;
					doneLeft = true;
				}
			for (int i = right; i < rollerCells.length && !doneRight; i ++)
				if (i < rollerCells.length && rollerCells [i] == paint && rollerCells [i - 1] != paint)
				{
					rollerSet (row, fill, paint, i);
					done = false;
					doneRight = true;
				}
		}

		return done;
	}

	/**
	 * Flips the column's mark. In the painting pass it also sets the two rows the 2x1 bonus
	 * covers; rows above the board are skipped.
	 */
	private static void rollerSet (int row, boolean fill, boolean paint, int col)
	{
		rollerCells [col] = !paint;
		if (paint)
		{
			if (row >= 0)
				board [row] [col] = fill;
			if (row + 1 >= 0)
				board [row + 1] [col] = fill;
		}
	}

	/**
	 * Spray: a blast, then a search down the bonus column for an empty cell in a closed area, then
	 * that area filled ring by ring. Returns true when the effect is over.
	 */
	private static boolean updateSpray ()
	{
		switch (explodeState)
		{
		case 0: // Explosion down.
			explodeIndex ++;
			if (explodeIndex >= explosionFrames.length)
			{
				// A bonus resting in the bottom two rows has nothing below to fill.
				if (shapeRow + 2 >= board.length)
				{
					explodeIndex = 0;
					return true;
				}
				frameIndex = -1;
				dropOffset = 0;
				explodeState = 1;
				explodeIndex = 0;
			}
			if (GameMain.getInt ("_OnlyMusic", 0) == 0)
				playSound (soundSpray, false);
			break;

		case 1: // Fall
			// The search front moves a quarter row per tick from two rows below the bonus;
			// reaching the floor ends the effect with nothing filled.
			dropOffset += rowHeight >> 2;
			if (dropOffset > 0)
			{
				int scanRow;
				if ((scanRow = shapeRow + 2 + dropOffset / rowHeight) >= board.length)
				{
					dropOffset = 0;
					explodeState = 0;
					return true;
				}

				// The spray burst waits for the first empty cell below whose empty region is
				// enclosed. isEnclosed decides that by flood filling.
				if (!board [scanRow] [shapeCol] && isEnclosed (scanRow))
				{
					// fallingShape becomes a board-sized mask holding the first ring, here only
					// the seed cell.
					dropOffset = 0;
					fallingShape = new boolean [board.length] [board [0].length];
					fallingShape [scanRow] [shapeCol] = true;
					explodeState = 2;
					
					frameIndex = -1;
				}
			}
			break;

		case 2: // Explosion spreading.
			// Halfway through the explosion frames, the current ring is written into the board.
			if (frameIndex + 1 >= explosionFrames.length >> 1)
				for (int row = 0; row < fallingShape.length; row ++)
					for (int col = 0; col < fallingShape [0].length; col ++)
						board [row] [col] |= fallingShape [row] [col];
			if (frameIndex + 1 >= explosionFrames.length)
			{
				frameIndex = -1;

				// The next ring is every empty board cell next to the current ring on one of the
				// four sides; an empty ring ends the fill.
				boolean [][] ring = new boolean [board.length] [board [0].length];
				boolean done = true;
				for (int row = 0; row < fallingShape.length; row ++)
					for (int col = 0; col < fallingShape [0].length; col ++)
						if (!board [row] [col])
						if (cellInside (fallingShape, col - 1, row) ||
							cellInside (fallingShape, col + 1, row) ||
							cellInside (fallingShape, col,     row - 1) ||
							cellInside (fallingShape, col,     row + 1))
						{
							done = false;
							ring [row] [col] = true;
						}
				if (done)
				{
					dropOffset = 0;
					explodeState = 0;
					return true;
				}

				fallingShape = ring;
			}
			break;

		default:
			break;
		}
		return false;
	}

	/** @return True if the empty area around the given cell is closed: it reaches neither the top row nor the bonus. */
	private static boolean isEnclosed (int row)
	{
		// Flood fills the empty area from the seed, repeating full sweeps until one adds nothing.
		// Reaching the bonus's own cell or the top row means the area is open.
		boolean [][] fill = new boolean [board.length] [board [0].length];
		fill [row] [shapeCol] = true;
		boolean done = false;
		while (!done)
		{
			done = true;
			for (int i = 0; i < fill.length; i ++)
				for (int j = 0; j < fill [0].length; j ++)
					if (!board [i] [j] && !cellInside (fill, j, i))
					if (cellInside (fill, j - 1, i) || cellInside (fill, j + 1, i) || cellInside (fill, j, i - 1) || cellInside (fill, j, i + 1))
					{
						fill [i] [j] = true;
						if (j == shapeCol && i == shapeRow)
							return false;
						done = false;
					}
		}
		for (int x = 0; x < fill [0].length; x ++)
			if (fill [0] [x])
				return false;
		return true;
	}

	private static boolean updateBurst ()
	{
		switch (burstState)
		{
		case 0: // Init
			// The burst is centred in the cell under the bonus's top cell, in screen pixels.
			burstX = boardX + (shapeCol * boxSprite.width) + (boxSprite.width >> 1);
			burstY = boardY + ((shapeRow + 1) * boxSprite.height) + (boxSprite.height >> 1);
			burstTicks = 0;

			// triangle is 1 + 2 + ... + 25 = 325. gravity is (25 - (shapeRow + 3) / 2) / 325 cells
			// per tick squared; for example, shapeRow 5 gives 21 / 325, about 4234 in 16.16.
			int triangle = 0; for (int i = 0; i < 25; i ++) triangle += i + 1;
			int one = intToFixed (1);
			gravity = fixedDiv (fixedMul (intToFixed (25), one) - intToFixed ((shapeRow + 3) >> 1), intToFixed (triangle));

			// One spark per 4 columns.
			sparks = new int [board [0].length >> 2] [5]; // 1 spark per 4 cells
			// Horizontal speeds are spread evenly around 0. For example, 12 columns and 10 rows
			// give 3 sparks with speeds of about -0.2, 0 and 0.2 cells per tick.
			int xIncr = fixedDiv (board [0].length, board.length << 2) / sparks.length;
			int xCur = -xIncr * (sparks.length - 1);

			for (int i = 0; i < sparks.length; i ++, xCur += xIncr << 1)
			{
				frameIndex = 0;
				sparks [i] [0] = intToFixed (shapeCol) + (intToFixed (1) >> 1); // Center
				sparks [i] [1] = intToFixed (shapeRow + 1) + (intToFixed (1) >> 1); // Center
				sparks [i] [2] = xCur; // dx
				// Upward speed between 1 and about 1.125 cells per tick.
				sparks [i] [3] = -one - Math.abs (random.nextInt () % 8191); // dy
				sparks [i] [4] = 0; // State
			}

			// One debris slot per column; debrisUsed keeps each column from being assigned twice.
			debris = new int [board [0].length] [];
			debrisUsed = new boolean [board [0].length];
			debrisCount = 0;

			burstState = 1;

			if (GameMain.getInt ("_OnlyMusic", 0) == 0)
				playSound (soundSpray, false);
			break;

		case 1: // Update
			burstTicks ++;
			if (updateDebris ())
			{
				updateFillPercent ();
				burstState = 0;
				return true;
			}
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Draws the burst explosion until its frames run out, then live or fading sparks, then debris
	 * in flight or exploding, and stars at the front of each column being filled.
	 */
	private static void paintEffects (Graphics g)
	{
		if (frameIndex < explosionFrames.length)
			explosionFrames [frameIndex].draw (g, burstX - (explosionFrames [frameIndex].width >> 1), burstY - (explosionFrames [frameIndex].height >> 1));

		if (sparks != null)
			for (int i = 0; i < sparks.length; i ++)
				if (sparks [i] != null)
					explosionFrames [sparks [i] [4] == 0 ? 0 : sparks [i] [2]].draw (g, boardX + fixedToInt(sparks [i] [0] * boxSprite.width), boardY + fixedToInt(sparks [i] [1] * boxSprite.height));

		if (debris != null)
			for (int i = 0; i < debris.length; i ++)
				if (debris [i] != null)
					switch (debris [i] [4])
					{
					case 0:  case 1:
						int idx = debris [i] [4] == 0 ? 0 : debris [i] [5];
						explosionFrames [idx].draw (g, boardX + fixedToInt (debris [i] [0] * boxSprite.width) - explosionFrames [idx].width, 
							boardY + fixedToInt (debris [i] [1] * boxSprite.height) - explosionFrames [idx].height);
						break;
					case 2: // Debris blocks fall-in.
						if (burstTicks >= starFrames.length)
							burstTicks = 0;
						// In the fill phase debris positions are plain cell indices, and the star
						// drops half a cell between the two ticks of each step.
						starFrames [burstTicks].draw (g, boardX + (debris [i] [0] * boxSprite.width), 
							boardY + (debris [i] [1] * boxSprite.height) + (debris [i] [5] == 0 ? 0 : boxSprite.height >> 1) - starFrames [burstTicks].height);
						break;
					default:
						break;
					}
	}

	/**
	 * Moves sparks and debris one tick. Returns true once every column has been assigned debris
	 * and filled to the bottom.
	 */
	private static boolean updateDebris ()
	{
		int done = 0;
		int builtAll = 0;
		if (sparks != null)
		{
			for (int i = 0; i < sparks.length; i ++)
			{
				if (sparks != null)
				{
					if (sparks [i] != null)
					{
						if (sparks [i] [4] == 0) // Scatter.
						{
							// Sparks bounce off the side walls by undoing the step and reversing
							// their horizontal speed.
							sparks [i] [0] += sparks [i] [2];
							if (sparks [i] [0] < 0 || fixedToInt(sparks [i] [0]) >= board [0].length)
							{
								sparks [i] [0] -= sparks [i] [2];
								sparks [i] [2] = -sparks [i] [2];
							}
							sparks [i] [1] += sparks [i] [3];
							sparks [i] [3] += gravity;
							// A spark bursts once it is falling again and above 3 rows over the
							// top of the board; it then releases debris toward random unused
							// columns.
							if (sparks [i] [3] > 0 && fixedToInt (sparks [i] [1]) > -3) // Falling back near the top: burst.
							{
								sparks [i] [4] = 1;
								sparks [i] [2] = 0; // Frame index from now on.
								if (GameMain.getInt ("_OnlyMusic", 0) == 0)
									playSound (soundSpray, false);
								int alive = 0;
								for (int j = 0; j < sparks.length; j ++)
									if (sparks [j] != null && sparks [j] [4] == 0)
										alive ++;
								// While other sparks still fly, each burst takes cols / (cols / 4)
								// columns, 4 for 12 columns; the last spark takes every column
								// left.
								int cols = alive > 0 ? board [0].length / (board [0].length >> 2) : board [0].length - debrisCount;
								for (int j = 0; j < cols; j ++)
								{
									int x;
									// Picks random columns until one is unused; the column count
									// above keeps this within the columns still free.
									do
									{
										x = Math.abs (random.nextInt () % board [0].length);
									}
									while (debrisUsed [x]);
									debris [x] = new int [6];
									debris [x] [0] = sparks [i] [0];
									debris [x] [1] = sparks [i] [1];
									debris [x] [2] = intToFixed (x) + (intToFixed (1) >> 1); // Target column.
									debris [x] [3] = -(fixedToInt (1) >> 1);
									// Divided into 10 equal steps; the flying phase then snaps to
									// the exact target on step 10.
									int tx = (debris [x] [2] - debris [x] [0]) / 10; // 10 steps to the target.
									int ty = (debris [x] [3] - debris [x] [1]) / 10;
									debris [x] [2] = tx; // dx
									debris [x] [3] = ty; // dy
									debris [x] [4] = 0; // State
									debris [x] [5] = 0; // Frame index
									debrisUsed [x] = true;
									debrisCount ++;
								}
							}
						}
						else // Fade out.
						{
							// Fading sparks step through the explosion frames and are removed
							// after the last one.
							sparks [i] [2] ++;
							if (sparks [i] [2] >= explosionFrames.length)
								sparks [i] = null;
						}
					}
					else
						done ++;
				}
			}
			// Sparks are dropped as a group only when every slot is empty.
			if (done == sparks.length)
				sparks = null;
		}

		for (int i = 0; i < debris.length; i ++)
			if (debris [i] != null)
				switch (debris [i] [4])
				{
				case 0: // Fly towards grid.
					// Phases run in turn: fly 10 steps, play the explosion frames, then fill the
					// column top-down one cell every 2 ticks.
					if ((++ debris [i] [5]) < 10)
					{
						debris [i] [0] += debris [i] [2];
						debris [i] [1] += debris [i] [3];
					}
					else
					{
						debris [i] [0] = intToFixed (i) + (intToFixed (1) >> 1);
						debris [i] [1] = 0;
						debris [i] [4] = 1;
						debris [i] [5] = 0;
					}
					break;
				case 1: // Explode to pieces
					// From here the debris position is a plain column and row, not fixed-point,
					// because the fill writes board cells directly.
					if ((++ debris [i] [5]) >= explosionFrames.length)
					{
						debris [i] [0] = i;
						debris [i] [1] = 0;
						debris [i] [4] = 2; // Fill the column downwards, a cell per 2 steps.
						debris [i] [5] = 0;
					}
					break;
				case 2: // Hop down.
					// The slot is cleared after the bottom row, and that column counts as built.
					debris [i] [5] ++;
					if (debris [i] [5] >= 2)
					{
						board [debris [i] [1]] [i] = true;
						debris [i] [5] = 0;
						debris [i] [1] ++;
						if (debris [i] [1] >= board.length)
						{
							debris [i] = null;
							builtAll ++;
						}
					}
					break;
				default:
					break;
				}
			else
				builtAll ++;

		// Both counts must equal the column count, so the effect cannot end before every column
		// has received debris.
		if (builtAll == board [0].length && debrisCount == board [0].length)
			return true;
		return false;
	}

	/** Get sin value for given angle (in degrees, integer) in fixed-point.
	 * @return Value for it's sin. -65536 <= result <= 65536 */
	public static int sin (int angle)
	{
		// Folds each quadrant onto the table; angles outside 0 to 359 return 0. For example,
		// sin(200) is -sinTable[20] = -22414, about -0.342.
		if (angle >= 0 & angle < 90)
			return sinTable [angle];
		else if (angle >= 90 & angle < 180)
			return sinTable [180 - angle];
		else if (angle >= 180 & angle < 270)
			return -sinTable [angle - 180];
		else if (angle >= 270 & angle < 360)
			return -sinTable [360 - angle];
		return 0;
	}

	/** 16.16 fixed-point multiplication. */
	private static int fixedMul (int x1, int x2)
	{
		// The product is taken in long so it does not overflow before the shift. For example, 1.5
		// * 2 is 98304 * 131072 >> 16 = 196608, which is 3.0.
		return (int) ((long) x1 * x2 >> 16);
	}

	/** 16.16 fixed-point division. */
	private static int fixedDiv (int x1, int x2)
	{
		// Works out x1 * 65536 / x2, so the scale of the arguments cancels: two plain ints give a
		// 16.16 result, as in fixedDiv(1, 2) = 32768. x2 must not be 0, or the long division
		// throws ArithmeticException.
		return (int) (((long) x1 << 32) / x2 >> 16);
	}

	/** 16.16 fixed point to integer. */
	public static int fixedToInt (int x)
	{
		// Arithmetic shift, so negatives round down: -0.5 becomes -1.
		return x >> 16;
	}

	/** Integer to 16.16 fixed point. */
	private static int intToFixed (int n)
	{
		// Only valid for values within the 16 integer bits.
		return n << 16;
	}

	/** Read game state with score and so on. */
	private static boolean loadState  ()
	{
		// Record 1 holds, in this order: difficulty byte, sound flag, player name, level, total
		// score and highest passed level. saveState must write the same order.
		DataInputStream is = null;
		boolean ok = false;
		RecordStore rs = null;

		try
		{
			// Opening with true creates the store when it does not exist, so a first run returns
			// false with every default kept.
			rs = RecordStore.openRecordStore ("config", true );

			if ( rs.getNumRecords () != 0 )
			{
				is = new DataInputStream (new ByteArrayInputStream (rs.getRecord (1)));

				bonusLevel = is.read ();
				SoundPlayer.setEnabled (is.readBoolean ());
				GameMenu.playerName = is.readUTF ();
				level = is.readInt ();
				// A saved level other than 0 marks a game in progress, which CONTINUE can resume.
				gameInProgress = level != 0;
				totalScore = is.readInt ();
				maxLevelReached = is.readInt ();

				is.close ();

				ok = true;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace ();
		}
		finally 
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore ();
				}
				catch ( Exception e )
				{
				}
				GameMain.sleep (10L);
			}
		}
		return ok;
	}

	/** Writes the game state to the record store. */
	public static void saveState  ()
	{
		RecordStore rs = null;
		try
		{
			// The whole state is written into one byte array; the first save adds record 1 and
			// later saves overwrite it.
			rs = RecordStore.openRecordStore ("config", true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream ();
			DataOutputStream os = new DataOutputStream (baos);

			os.write (bonusLevel);
			os.writeBoolean (SoundPlayer.isEnabled ());
			os.writeUTF (GameMenu.playerName);
			os.writeInt (level);
			os.writeInt (totalScore);
			os.writeInt (maxLevelReached);

			byte [] buffer = baos.toByteArray();

			if (rs.getNumRecords () != 0)
				rs.setRecord (1, buffer, 0, buffer.length);
			else
				rs.addRecord (buffer, 0, buffer.length);
			os.close ();
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore ();
				}
				catch ( Exception e )
				{
				}
				GameMain.sleep (10L);
			}
		}
	}

	/**
	 * Returning to the menu restarts the looping music; the key flags are cleared either way.
	 */
	public static void onSoftKeyLeft ()
	{
		if (screenState == 1)
			playSound (soundMusic, true);
		GameMain.clearKeys ();
	}

	/**
	 * Pausing only returns to the menu and stops the sound; gameInProgress stays set, so CONTINUE
	 * resumes the game.
	 */
	public static void onSoftKeyRight ()
	{
		if (screenState == 3) // Pause game.
		{
			screenState = 1;
			SoundPlayer.stop ();
		}
		GameMain.clearKeys ();
	}

}

/*
 * Holds the main menu, a single shared dialog with wrapped, scrollable text and an optional list,
 * a letter-by-letter name entry and a five-entry high-score table. The table is kept in a record
 * store and can be posted over HTTP. All state is static. create and addItem build the menu, and
 * showDialog and its wrappers replace the current dialog. getSelectedAction, dialogKey and
 * isNameDone are polled once per frame; each reads GameMain's key flags and clears the ones it
 * uses. paintMenu and paintDialog draw from that state with GameMain's font helpers and
 * GameScreen's size. The score table is loaded on first use and rewritten whole after each
 * addScore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** The main menu, the dialogs, the name entry and the high-score table. */
public final class GameMenu
{

	public static int selectedIndex = 0; // Highlighted item of a dialog list.
	public static String playerName = "";

	private static final int BACK_COLOR = 0x102040;
	private static final int MAX_SCORES = 5;
	/**
	 * The name entry cycles through these in order and wraps at both ends. Because playerName is
	 * trimmed, the trailing space can blank letters at the ends.
	 */
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";

	private static String [] menuTexts; // Main menu items.
	/**
	 * Parallel to menuTexts. The item with action 1 is the sound item, and its state, 1 or 0,
	 * appends the on or off text.
	 */
	private static int [] menuActions;
	private static int [] menuStates;
	private static int menuCount = 0;
	private static int menuIndex = 0;
	private static int menuY = 0;

	private static String title, leftSoft, rightSoft, text; // The current dialog.
	private static String [] items;
	private static String [] lines; // Text wrapped to the screen.
	private static int scrollY = 0; // First line shown.
	private static int pageLines = 1; // Lines that fit on the screen.
	private static boolean scoreTable = false;

	private static boolean nameEntry = false;
	private static StringBuffer name;
	private static int cursor = 0;
	private static boolean leftWasHeld, rightWasHeld;

	private static String [] scoreNames = null; // High-score table, best first.
	private static int [] scores;
	private static int scoreCount = 0;

	public static void create (int count)
	{
		// The arrays have the fixed size given here, so create must come first with the full item
		// count; addItem past it throws ArrayIndexOutOfBoundsException.
		menuTexts = new String [count];
		menuActions = new int [count];
		menuStates = new int [count];
		menuCount = menuIndex = 0;
	}

	public static void addItem (String text, int action, int state)
	{
		menuTexts [menuCount] = text;
		menuActions [menuCount] = action;
		menuStates [menuCount ++] = state;
		// Re-centring after each item keeps menuY right for the current count.
		layoutMenu ();
	}

	/** @return The picked item's action once, -1 while nothing is picked. */
	public static int getSelectedAction ()
	{
		if (GameMain.upPressed)
			menuIndex = (menuIndex + menuCount - 1) % menuCount;
		if (GameMain.downPressed)
			menuIndex = (menuIndex + 1) % menuCount;
		// Direction flags are cleared on every poll, so one press moves one step. Only a pick
		// clears all keys, so the action is returned once.
		GameMain.upPressed = GameMain.downPressed = false;
		if (!GameMain.firePressed)
			return -1;
		GameMain.clearKeys ();
		return menuActions [menuIndex];
	}

	/** Shows the sound item (action 1) on (1) or off (0). */
	public static void setSoundState (int state)
	{
		for (int i = 0; i < menuCount; i ++)
			if (menuActions [i] == 1)
				menuStates [i] = state;
	}

	public static void layoutMenu ()
	{
		// >> binds looser than -, so the whole difference is halved. For height 220, 9 items and a
		// 15 px bold font: (220 - 9 * 17) >> 1 = 33.
		menuY = GameScreen.height - menuCount * (GameMain.fontHeight (1) + 2) >> 1;
	}

	public static void paintMenu (Graphics g)
	{
		g.setColor (BACK_COLOR);
		g.fillRect (0, 0, GameScreen.width, GameScreen.height);
		for (int i = 0, y = menuY; i < menuCount; i ++, y += GameMain.fontHeight (1) + 2)
		{
			String s = menuTexts [i];
			if (menuActions [i] == 1)
				s += " " + GameMain.getString (menuStates [i] == 1 ? "strOn" : "strOff");
			GameMain.drawString (i == menuIndex ? 1 : 0, s, GameScreen.width >> 1, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static void showDialog (String title, String leftSoft, String rightSoft, String text, String [] items, int selected)
	{
		GameMenu.title = title;
		GameMenu.leftSoft = leftSoft;
		GameMenu.rightSoft = rightSoft;
		GameMenu.text = text;
		GameMenu.items = items;
		selectedIndex = selected;
		scrollY = 0;
		// Each new dialog starts at the top and leaves table and name-entry mode; enterName and
		// showScores set their flag after this call.
		scoreTable = nameEntry = false;
		layoutDialog ();
	}

	public static void showAbout ()
	{
		showDialog (GameMain.getString ("__titleAbout"), GameMain.getString ("strMenu"), null, GameMain.getString ("__textAbout"), null, selectedIndex);
	}

	/** Wraps the dialog's text to the screen. */
	public static void layoutDialog ()
	{
		Vector v = new Vector ();
		// Each '\n' starts a new line, and inside a paragraph words are joined while the line fits
		// width - 8. That matches the 4 px left margin used by paintDialog.
		String [] paras = GameMain.split (text, false, '\n');
		for (int p = 0; p < paras.length; p ++)
		{
			String line = "";
			String [] words = GameMain.split (paras [p], false, ' ');
			for (int i = 0; i < words.length; i ++)
			{
				String s = line.length () == 0 ? words [i] : line + " " + words [i];
				// The check needs a non-empty line, so a word is never split; a first word wider
				// than the screen still gets its own line.
				if (line.length () > 0 && GameMain.stringWidth (0, s) > GameScreen.width - 8)
				{
					v.addElement (line);
					s = words [i];
				}
				line = s;
			}
			// An empty paragraph adds an empty line, so blank lines in the text stay.
			v.addElement (line);
		}
		lines = new String [v.size ()];
		v.copyInto (lines);
		int h = GameMain.fontHeight (0);
		// Plain-font lines left after the title, soft-key row and margins, minus a row per list
		// item and one for the name. For height 220, bold 15, plain 13 and no items: (220 - 45 -
		// 8) / 13 = 12.
		pageLines = (GameScreen.height - 3 * GameMain.fontHeight (1) - 8) / h - (items == null ? 0 : items.length) - (nameEntry ? 1 : 0);
	}

	public static void scrollTo (int x, int y, boolean now)
	{
		// Only y is used. It is stored without the clamping that dialogKey applies.
		scrollY = y;
	}

	/** @return -1 left soft key, -2 right soft key, -3 fire, 0 for none of them. */
	public static int dialogKey (boolean list)
	{
		// +1 for down, -1 for up, 0 for both or neither.
		int d = (GameMain.downPressed ? 1 : 0) - (GameMain.upPressed ? 1 : 0);
		GameMain.upPressed = GameMain.downPressed = false;
		// A list moves the selection within the items, and plain text scrolls so the last page
		// ends at the last line. When the text fits one page, lines.length - pageLines is negative
		// and max keeps scrollY at 0.
		if (list)
			selectedIndex = Math.max (0, Math.min (items.length - 1, selectedIndex + d));
		else
			scrollY = Math.max (0, Math.min (lines.length - pageLines, scrollY + d));
		// When several are set, left soft wins over right soft, and right soft over fire; any of
		// them clears all key flags.
		int key = GameMain.leftSoftPressed ? -1 : GameMain.rightSoftPressed ? -2 : GameMain.firePressed ? -3 : 0;
		if (key != 0)
			GameMain.clearKeys ();
		return key;
	}

	public static void paintDialog (Graphics g)
	{
		int w = GameScreen.width, h = GameMain.fontHeight (0);
		g.setColor (BACK_COLOR);
		g.fillRect (0, 0, w, GameScreen.height);
		GameMain.drawString (1, title, w >> 1, 2, Graphics.TOP | Graphics.HCENTER);
		int y = GameMain.fontHeight (1) + 6;
		for (int i = scrollY; i < lines.length && i < scrollY + pageLines; i ++, y += h)
			GameMain.drawString (0, lines [i], 4, y, Graphics.TOP | Graphics.LEFT);
		if (nameEntry)
		{
			// Centres the name, then moves x by the width of the text before the cursor so the bar
			// sits under the edited character.
			int x = w - GameMain.stringWidth (1, name.toString ()) >> 1;
			GameMain.drawString (1, name.toString (), x, y, Graphics.TOP | Graphics.LEFT);
			x += GameMain.stringWidth (1, name.toString ().substring (0, cursor));
			// Needs cursor < name.length(), which isNameDone keeps by appending a letter when the
			// cursor reaches the end.
			g.fillRect (x, y + GameMain.fontHeight (1), GameMain.stringWidth (1, name.toString ().substring (cursor, cursor + 1)), 2);
		}
		for (int i = 0; items != null && i < items.length; i ++, y += h)
			GameMain.drawString (i == selectedIndex ? 1 : 0, items [i], w >> 1, y, Graphics.TOP | Graphics.HCENTER);
		if (leftSoft != null)
			GameMain.drawString (1, leftSoft, 2, GameScreen.height, Graphics.BOTTOM | Graphics.LEFT);
		if (rightSoft != null)
			GameMain.drawString (1, rightSoft, w - 2, GameScreen.height, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/** Starts the name entry for the score table. */
	public static void enterName (int score)
	{
		showDialog (GameMain.getString ("__titleName"), null, null, GameMain.getString ("__textName") + " " + score, null, selectedIndex);
		nameEntry = true;
		// Starts from the last name entered, or from "A" so the cursor has a character to edit.
		name = new StringBuffer (playerName.length () > 0 ? playerName : "A");
		cursor = 0;
		// Laid out again after nameEntry is set, so pageLines leaves the row the name takes.
		layoutDialog ();
	}

	/** Edits the name from the keys.
	 * @return True once fire ends the entry; playerName is then set. */
	public static boolean isNameDone ()
	{
		// Up steps to the next letter and down to the previous, wrapping: down from 'A' gives ' ',
		// up from ' ' gives 'A'. A character not in LETTERS reads as -1 and becomes ' ' on the
		// next poll.
		int c = LETTERS.indexOf (name.charAt (cursor)) + (GameMain.upPressed ? 1 : 0) - (GameMain.downPressed ? 1 : 0);
		name.setCharAt (cursor, LETTERS.charAt ((c + LETTERS.length ()) % LETTERS.length ()));
		// Acts only on the change from up to held since the last poll, so a held key moves one
		// place. cursor stays within 0..7, so names have at most 8 characters.
		if (GameMain.leftHeld && !leftWasHeld && cursor > 0)
			cursor --;
		if (GameMain.rightHeld && !rightWasHeld && cursor < 7)
			if (++ cursor == name.length ())
				name.append ('A');
		leftWasHeld = GameMain.leftHeld;
		rightWasHeld = GameMain.rightHeld;
		if (!GameMain.firePressed)
			return false;
		playerName = name.toString ().trim ();
		nameEntry = false;
		return true;
	}

	/** Shows the high-score table, with the upload on the right soft key when asked. */
	public static void showScores (boolean upload)
	{
		showDialog (GameMain.getString ("__titleScores"), GameMain.getString ("strMenu"), upload ? GameMain.getString ("strUpload") : null, scoreText (), null, selectedIndex);
		scoreTable = true;
	}

	/** Puts the entry into the table and keeps the table in its record store. */
	public static void addScore (String name, int score)
	{
		loadScores ();
		int i = scoreCount;
		// Walks up past every lower score, so an equal score goes below the existing one; with 90,
		// 50, 50 a new 50 gets i = 3.
		while (i > 0 && scores [i - 1] < score)
			i --;
		// A full table of scores at least as high leaves the entry out.
		if (i >= MAX_SCORES)
			return;
		// On a full table the shift starts at MAX_SCORES - 1, so the last entry drops off.
		for (int j = Math.min (scoreCount, MAX_SCORES - 1); j > i; j --)
		{
			scoreNames [j] = scoreNames [j - 1];
			scores [j] = scores [j - 1];
		}
		scoreNames [i] = name;
		scores [i] = score;
		scoreCount = Math.min (scoreCount + 1, MAX_SCORES);

		RecordStore rs = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream ();
			DataOutputStream os = new DataOutputStream (baos);
			os.writeInt (scoreCount);
			for (int j = 0; j < scoreCount; j ++)
			{
				os.writeUTF (scoreNames [j]);
				os.writeInt (scores [j]);
			}
			byte [] buffer = baos.toByteArray ();
			// The table is a single record, id 1, replaced once it exists. Its layout is the
			// count, then a UTF name and an int score for each entry, which is the order
			// loadScores reads.
			rs = RecordStore.openRecordStore ("scores", true);
			if (rs.getNumRecords () != 0)
				rs.setRecord (1, buffer, 0, buffer.length);
			else
				rs.addRecord (buffer, 0, buffer.length);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore ();
			}
			catch (Exception e)
			{
			}
		}
		// An open table is wrapped again so it shows the new entry at once.
		if (scoreTable)
		{
			text = scoreText ();
			layoutDialog ();
		}
	}

	/** Reads the table from its record store the first time. */
	private static void loadScores ()
	{
		// The arrays double as the loaded flag, so the store is read once; setting scoreNames to
		// null makes the next call read it again.
		if (scoreNames != null)
			return;
		scoreNames = new String [MAX_SCORES];
		scores = new int [MAX_SCORES];
		try
		{
			RecordStore rs = RecordStore.openRecordStore ("scores", true);
			if (rs.getNumRecords () != 0)
			{
				DataInputStream is = new DataInputStream (new ByteArrayInputStream (rs.getRecord (1)));
				scoreCount = is.readInt ();
				for (int i = 0; i < scoreCount; i ++)
				{
					scoreNames [i] = is.readUTF ();
					scores [i] = is.readInt ();
				}
			}
			rs.closeRecordStore ();
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}

	/** @return The table as text, a line per entry. */
	private static String scoreText ()
	{
		loadScores ();
		StringBuffer sb = new StringBuffer ();
		for (int i = 0; i < scoreCount; i ++)
			sb.append (i + 1).append (". ").append (scoreNames [i]).append (' ').append (scores [i]).append ('\n');
		return sb.toString ();
	}

	/** Posts the table as plain text to the OSURL setting.
	 * @return True when the server answers 200. */
	public static boolean uploadScores ()
	{
		String url = GameMain.getString ("OSURL");
		HttpConnection conn = null;
		try
		{
			// getBytes uses the platform's default encoding.
			byte [] data = scoreText ().getBytes ();
			conn = (HttpConnection) Connector.open (url);
			conn.setRequestMethod (HttpConnection.POST);
			conn.setRequestProperty ("Content-Type", "text/plain");
			OutputStream os = conn.openOutputStream ();
			os.write (data);
			os.close ();
			// Any exception while connecting, writing or reading the response code gives false.
			return conn.getResponseCode () == HttpConnection.HTTP_OK;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			// Runs on every path, after the response code has been read.
			GameMain.close (conn);
		}
	}

}

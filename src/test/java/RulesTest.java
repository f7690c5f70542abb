/*
 * Checks PuzzleGame's board rules by writing its private fields through the Phone helper and then
 * letting the game loop run. Setup starts the phone once with sound off and a new game, and each
 * test begins from hold with a fill of zero. Tests place cells, falling liquid or a bonus, then
 * check the filled-cell count and chosen cells. Cells index as board()[row][col], and a full board
 * counts 110 cells in rows 0 to 9 and columns 0 to 10.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The board's rules: liquid, bonuses and animations, run by the game's own loop. */
public class RulesTest
{
	@BeforeClass
	public static void startLevel () throws Exception
	{
		Phone.start ();
		SoundPlayer.setEnabled (false);
		Phone.newGame ();
	}

	@Before
	public void holdGame ()
	{
		Phone.hold ();
		Phone.fill (0);
	}

	private static boolean [][] board ()
	{
		// Tests write into the returned array to place cells before the game runs.
		return (boolean [][]) Phone.get (PuzzleGame.class, "board");
	}

	private static void runBonus (int kind, int col, int row)
	{
		// Places bonus kind 0 to 4 at the given column and row with no drop offset, then enters
		// play state 6.
		Phone.play (new Object [] { "bonusKind", new Integer (kind), "shapeCol", new Integer (col), "shapeRow", new Integer (row),
			"dropOffset", new Integer (0), "playState", new Integer (6) });
		Phone.waitPlay (2);
	}

	@Test
	public void pingPongFramesGoBackWithoutRepeatingTheTop ()
	{
		GameSprite.openPack ("gfx.pack");
		Object [] f = (Object []) Phone.call ("loadFrames", new Class [] { String.class, boolean.class }, new Object [] { "roller", Boolean.TRUE });
		// Six entries where f[4] and f[5] repeat f[2] and f[1] mean the top frame f[3] shows once,
		// as in 0,1,2,3,2,1.
		assertEquals (6, f.length);
		assertSame (f [2], f [4]);
		assertSame (f [1], f [5]);
	}

	@Test
	public void liquidFlowsSidewaysAndSettles ()
	{
		board () [9] [5] = true;
		// Each falling cell is {column, row, direction}, and direction 4 points down in the dx/dy
		// table below.
		Phone.set (PuzzleGame.class, "fallingCells", new int [] [] { { 5, 0, 4 } });
		Phone.play (new Object [] { "playState", new Integer (3) });
		Phone.waitPlay (2);
		assertEquals (2, Phone.filled ());
		assertTrue (board () [9] [4] || board () [9] [6]);
	}

	@Test
	public void liquidCellsDoNotFlowIntoOneTopRowCell ()
	{
		Phone.fill (99);
		board () [0] [1] = board () [0] [2] = true;
		// Two cells above the top row, at columns 1 and 0, both point down.
		int [][] cells = { { 1, -1, 4 }, { 0, -1, 4 } };
		Phone.set (PuzzleGame.class, "fallingCells", cells);
		Phone.call ("stepFalling", new Class [0], new Object [0]);
		int [] dx = { 0, 1, 1, 1, 0, -1, -1, -1 }, dy = { -1, -1, 0, 1, 1, 1, 0, -1 };
		// A negative direction marks a cell that did not move, and 4 only keeps the index in
		// range; the check fails only if both moved to the same target.
		int d0 = cells [0] [2] < 0 ? 4 : cells [0] [2], d1 = cells [1] [2] < 0 ? 4 : cells [1] [2];
		boolean moved0 = cells [0] [2] >= 0, moved1 = cells [1] [2] >= 0;
		assertFalse ("both into one cell", moved0 && moved1 && cells [0] [0] + dx [d0] == cells [1] [0] + dx [d1]
			&& cells [0] [1] + dy [d0] == cells [1] [1] + dy [d1]);
	}

	@Test
	public void rollerFillsTwoRows ()
	{
		runBonus (0, 3, 7);
		// Rows 7 and 8 of 11 columns give 22 cells, checked at their two far corners.
		assertEquals (22, Phone.filled ());
		assertTrue (board () [7] [0] && board () [8] [10]);
		Phone.hold ();
		Phone.play (new Object [] { "fallingShape", new boolean [] [] { { true }, { true } }, "shapeType", new Integer (2), "shapeRow", new Integer (0), "playState", new Integer (2) });
		Phone.key (Phone.UP);
		assertEquals (2, ((boolean [][]) Phone.get (PuzzleGame.class, "fallingShape")).length);
	}

	@Test
	public void eraserClearsTwoRowsAndDropsWhatWasAbove ()
	{
		Phone.fill (110);
		runBonus (1, 3, 5);
		// Clearing two full rows leaves 110 - 22 = 88 cells, and rows 0 and 1 end empty once the
		// rows above drop.
		assertEquals (88, Phone.filled ());
		assertFalse (board () [0] [0] || board () [1] [10]);
		assertTrue (board () [2] [0] && board () [9] [10]);
	}

	@Test
	public void bucketFillsTheEmptyCellsBelowIt ()
	{
		board () [9] [3] = true;
		runBonus (2, 3, 2);
		// The one placed cell grows to 12, including (4,3) in the bucket's column and (9,4) beside
		// the placed cell.
		assertEquals (12, Phone.filled ());
		assertTrue (board () [4] [3] && board () [9] [4]);
	}

	@Test
	public void sprayFillsAnEnclosedHoleOnly ()
	{
		Phone.fill (110);
		board () [7] [5] = board () [8] [5] = false;
		runBonus (3, 5, 3);
		// Two cleared cells leave 108, so 110 means both holes were filled; on the 44-cell board
		// the count must not change.
		assertEquals (110, Phone.filled ());
		Phone.hold ();
		Phone.fill (44);
		runBonus (3, 5, 3);
		assertEquals (44, Phone.filled ());
	}

	@Test
	public void jinFillsEveryColumnFromTheTop ()
	{
		runBonus (4, 5, 2);
		assertEquals (110, Phone.filled ());
	}
}

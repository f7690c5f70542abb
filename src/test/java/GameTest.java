import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest
{
	@BeforeClass
	public static void startGame () throws Exception
	{
		Phone.start ();
	}

	@Test
	public void startShowsMenu ()
	{
		assertEquals (1, PuzzleGame.screenState);
		Phone.newGame ();
		assertEquals (110, ((boolean [][]) Phone.get (PuzzleGame.class, "board")).length * 11);
	}
}

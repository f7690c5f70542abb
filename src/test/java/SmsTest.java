/*
 * Walks the SMS menu paths with SMS set to 1, on a phone where each send fails. Setup puts the SBL
 * number, text and cost before start and sets SMS after it, and each test begins at the menu.
 * failLevel starts a new game, holds it and enters play state 4 at 10 percent fill. Each test then
 * steps through numbered menu states by waiting and pressing keys, and checks the menu text.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Settings with SMS=1 and the SMS continue offer; the phone has no SMS, so each send fails. */
public class SmsTest
{
	@BeforeClass
	public static void startGame () throws Exception
	{
		GameMain.settings.put ("SBLNum", "5555");
		GameMain.settings.put ("SBLText", "CONTINUE");
		GameMain.settings.put ("SBLCost", "2 EUR");
		Phone.start ();
		GameMain.settings.put ("SMS", "1");
	}

	@Before
	public void toMenu ()
	{
		Phone.menu ();
	}

	private static void failLevel (boolean smsSent)
	{
		Phone.newGame ();
		Phone.hold ();
		// smsSent true leads to state 14 and false to the continue offer in state 24.
		Phone.play (new Object [] { "fillPercent", new Integer (10), "smsSent", Boolean.valueOf (smsSent), "playState", new Integer (4) });
		Phone.key (Phone.FIRE);
	}

	private static String text ()
	{
		return (String) Phone.get (GameMenu.class, "text");
	}

	@Test
	public void scoreBySmsFailsWithTheErrorThenShowsTheTable ()
	{
		failLevel (true);
		// The path runs 14, FIRE to 17, SOFT_RIGHT to 18 with the SMS error, then FIRE to the
		// score table in state 5, which must list the player's name.
		Phone.waitState (14);
		Phone.key (Phone.FIRE);
		Phone.waitState (17);
		Phone.key (Phone.SOFT_RIGHT);
		Phone.waitState (18);
		assertEquals (GameMain.getString ("__textSMSError"), text ());
		Phone.key (Phone.FIRE);
		Phone.waitState (5);
		assertTrue (text (), text ().indexOf (GameMenu.playerName + " ") > 0);
	}

	@Test
	public void scoresOfferTheOnlinePage ()
	{
		// Item 2 leads to state 13 with the scoring text, and FIRE to state 1, which must show the
		// OSURL setting while the game keeps running.
		Phone.pick (2);
		Phone.waitState (13);
		assertEquals (GameMain.getString ("__textScoring"), text ());
		Phone.key (Phone.FIRE);
		Phone.waitState (1);
		GameMain.sleep (300);
		assertTrue (Phone.shown.toString (), Phone.shown.toString ().indexOf (GameMain.getString ("OSURL")) > 0);
		assertTrue (GameMain.running);
	}

	@Test
	public void failedLevelOffersAnSmsContinueThatIsNotPaid ()
	{
		failLevel (false);
		Phone.waitState (24);
		// The offer must show the SBLCost value, and SOFT_LEFT twice goes through the error to
		// state 3 and then state 14.
		assertTrue (text (), text ().indexOf ("costs 2 EUR.") > 0);
		Phone.key (Phone.SOFT_LEFT);
		Phone.waitState (25);
		assertEquals (GameMain.getString ("__textSMSError"), text ());
		Phone.key (Phone.SOFT_LEFT);
		Phone.waitState (3);
		Phone.key (Phone.FIRE);
		Phone.waitState (14);
	}
}

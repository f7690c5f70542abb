/*
 * Checks the score upload and the WAP menu item in the running game. upload opens the table,
 * presses the right soft key, takes the result dialog's text in state 18 and goes back. With
 * nothing listening the error text is expected. With ScoreServer on port 18080 the success text is
 * expected, and the OSURL page must list the added entry. WAP must hand the URL setting to the
 * phone and keep the loop running.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/** Uploading the score table to the score server stand-in, and the WAP link. */
public class OnlineTest
{
	@BeforeClass
	public static void startGame () throws Exception
	{
		Phone.start ();
	}

	private static String upload ()
	{
		Phone.menu ();
		Phone.pick (2);
		Phone.waitState (5);
		Phone.key (Phone.SOFT_RIGHT);
		Phone.waitState (18);
		String text = (String) Phone.get (GameMenu.class, "text");
		Phone.key (Phone.FIRE);
		Phone.waitState (5);
		return text;
	}

	@Test
	public void uploadSaysOkAndTheServerListsTheTable () throws Exception
	{
		assertEquals (GameMain.getString ("__textUploadEr"), upload ());
		GameMenu.addScore ("ZED", 99);
		com.sun.net.httpserver.HttpServer server = ScoreServer.start (18080);
		try
		{
			assertEquals (GameMain.getString ("__textUploadOk"), upload ());
			InputStream is = new URL (GameMain.getString ("OSURL")).openStream ();
			assertTrue (new java.util.Scanner (is, "UTF-8").useDelimiter ("\\A").next ().indexOf ("ZED 99") >= 0);
		}
		finally
		{
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop (0);
		}
	}

	@Test
	public void wapHandsItsUrlToThePhone ()
	{
		Phone.menu ();
		Phone.pick (5);
		GameMain.sleep (300);
		assertTrue (Phone.shown.toString (), Phone.shown.toString ().indexOf (GameMain.getString ("URL")) > 0);
		assertTrue (GameMain.running);
	}
}

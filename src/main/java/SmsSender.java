import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** Sends text SMS through the Wireless Messaging API. */
public final class SmsSender
{

	/** @return True when sent, false on any failure. */
	public static boolean send (String number, String text)
	{
		MessageConnection conn = null;
		try
		{
			// Throwable, not Exception, so errors such as missing messaging classes also give
			// false.
			conn = (MessageConnection) Connector.open ("sms://" + number);
			TextMessage msg = (TextMessage) conn.newMessage (MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText (text);
			conn.send (msg);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
		finally
		{
			GameMain.close (conn);
		}
	}

	/** Sends the score SMS: prefix, player's name and score. */
	public static boolean sendScore (int score, String number, String prefix, String name)
	{
		// For example, prefix "TOP", name "BA" and score 44 give "TOP BA 44".
		return send (number, prefix + " " + name + " " + score);
	}

}

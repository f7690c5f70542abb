// Stand-in for the game's online score server (OSURL in settings.txt): a small Java SE program
// that keeps each posted score table and lists them all on GET. It also answers the WAP link (URL).
// Start: java -cp target/classes ScoreServer 18080
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer implements HttpHandler
{

	private final StringBuffer posted = new StringBuffer ();

	public static HttpServer start (int port) throws Exception
	{
		HttpServer server = HttpServer.create (new InetSocketAddress ("127.0.0.1", port), 0);
		server.createContext ("/", new ScoreServer ());
		server.start ();
		return server;
	}

	public static void main (String [] args) throws Exception
	{
		start (Integer.parseInt (args [0]));
		System.out.println ("Score server on port " + args [0]);
	}

	public void handle (HttpExchange ex) throws java.io.IOException
	{
		if (ex.getRequestMethod ().equals ("POST"))
		{
			InputStream is = ex.getRequestBody ();
			ByteArrayOutputStream body = new ByteArrayOutputStream ();
			for (int c; (c = is.read ()) >= 0; )
				body.write (c);
			synchronized (posted)
			{
				posted.append (body.toString ("UTF-8"));
			}
		}
		byte [] out;
		synchronized (posted)
		{
			out = posted.toString ().getBytes ("UTF-8");
		}
		ex.getResponseHeaders ().set ("Content-Type", "text/plain");
		ex.sendResponseHeaders (200, out.length);
		OutputStream os = ex.getResponseBody ();
		os.write (out);
		os.close ();
	}

}

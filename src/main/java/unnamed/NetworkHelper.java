package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Platform details of opening HTTP connections.
 */
public final class NetworkHelper
{
	/** The URL to open; this platform needs no suffix (such as ";deviceside=true"). */
	public static String buildUrl(String url)
	{
		return url;
	}

	/** Headers every request carries: what the browser accepts, and no persistent connection. */
	public static void prepare(HttpConnection connection) throws IOException
	{
		// An Accept header the caller already set is kept; only a missing one gets the catch-all
		// value.
		if (connection.getRequestProperty("Accept") == null)
		{
			connection.setRequestProperty("Accept", "*/*");
		}
		connection.setRequestProperty("Connection", "close");
	}
}

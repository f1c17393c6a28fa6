package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Platform details of opening HTTP connections.
 */
public final class NetworkHelper
{
	/** Appended to every URL opened, e.g. ";deviceside=true" on platforms that need it; empty here. */
	public static String urlSuffix = "";

	public static String buildUrl(String url)
	{
		if (url == null || urlSuffix.length() == 0)
		{
			return url;
		}
		return url + urlSuffix;
	}

	/** Headers every request carries: what the browser accepts, and no persistent connection. */
	public static void prepare(HttpConnection connection) throws IOException
	{
		if (connection.getRequestProperty("Accept") == null)
		{
			connection.setRequestProperty("Accept", "*/*");
		}
		connection.setRequestProperty("Connection", "close");
	}
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Open reply streams by id (RequestData.connectionId), so a reader elsewhere
 * (RequestBuilder.readBody) can take a stream a worker opened. Ids start at 1; -1 means none.
 */
public final class ConnectionManager
{
	private static final Hashtable streams = new Hashtable();
	private static int nextId = 1;

	/** Keeps the stream and returns its id. */
	public static synchronized int register(InputStream in)
	{
		int id = nextId++;
		streams.put(new Integer(id), in);
		return id;
	}

	public static synchronized InputStream getInputStream(int id)
	{
		return (InputStream) streams.get(new Integer(id));
	}

	/** Closes the stream and forgets the id; an unknown id is ignored. */
	public static synchronized void close(int id)
	{
		InputStream in = (InputStream) streams.remove(new Integer(id));
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				// already gone
			}
		}
	}
}

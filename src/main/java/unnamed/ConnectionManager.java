package unnamed;

import java.io.InputStream;

/**
 * Reply streams by id (RequestData.connectionId) for RequestBuilder.readBody. Workers read their
 * replies themselves (Worker.read) and keep no stream here, so every id is unknown.
 */
public final class ConnectionManager
{
	/** The stream kept under id: none is kept, so null. */
	public static InputStream getInputStream(int id)
	{
		// Every id gives null, so a caller must cope with having no stream.
		return null;
	}

	/** Closes the stream kept under id; there is none to close. */
	public static void close(int id)
	{
	}
}

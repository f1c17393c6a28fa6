package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

/**
 * One file handle of FileManager: the handle id, the resolved file URL and its connection, with
 * at most one input stream opened on it.
 */
public final class OpenFile
{
	public final int id;
	/** Resolved URL, e.g. "file:///c/a.txt". */
	public final String name;
	public final FileConnection connection;
	private DataInputStream input;

	public OpenFile(int id, String name, FileConnection connection)
	{
		this.id = id;
		this.name = name;
		this.connection = connection;
	}

	/**
	 * Opens the input stream once and returns it on every call; null when it cannot be opened.
	 */
	public final DataInputStream openStream()
	{
		// Opened once and cached, so every caller shares one stream and its read position.
		if (input == null) {
			try {
				input = connection.openDataInputStream();
			} catch (Exception e) {
				// A failure is not cached; the next call tries to open the stream again.
				return null;
			}
		}
		return input;
	}

	/** Closes the stream, if open, and the connection. */
	public final void close() throws IOException
	{
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				// the connection is closed below anyway
			}
			// Cleared even when close failed, so a second close does not close the stream again.
			input = null;
		}
		connection.close();
	}
}

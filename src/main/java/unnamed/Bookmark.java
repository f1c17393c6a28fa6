/*
 * Stores a bookmark's title and address as PacketBuffer fields, written and read back under the
 * same tags.
 */
package unnamed;

import java.io.IOException;

/** One bookmark of a {@link BookMarkList}: 0 title, 1 url. */
public final class Bookmark extends StructBase
{
	/**
	 * Both start empty, so a bookmark that was never read still has strings to write.
	 */
	public String title = "";
	public String url = "";

	public final String getTypeName()
	{
		return "MTT.Bookmark";
	}

	public final void writeTo(PacketBuffer out) throws IOException
	{
		out.write(title, 0);
		out.write(url, 1);
	}

	public final void readFrom(PacketBuffer in) throws IOException
	{
		title = in.readString(0, false);
		url = in.readString(1, true);
	}
}

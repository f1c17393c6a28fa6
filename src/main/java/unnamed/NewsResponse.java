/*
 * Holds a news reply's five fields and moves them through PacketBuffer; writeTo emits tags 0 to 4
 * in ascending order, as the forward search in readFrom requires.
 */
package unnamed;

import java.io.IOException;

/**
 * Reply of GetFBNews (value "stFBNewsRsp"). Tags: 0 code (200 = ok), 1 content, 2 count,
 * 3 newsStamp, 4 friendStamp.
 */
public final class NewsResponse extends StructBase
{
	public int code;
	public String content = "";
	public int count;
	public String newsStamp = "";
	public String friendStamp = "";

	public final String getTypeName()
	{
		return "MTT.FBNewsRsp";
	}

	public final void writeTo( PacketBuffer out ) throws IOException
	{
		out.write(code, 0);
		out.write(content, 1);
		out.write(count, 2);
		out.write(newsStamp, 3);
		out.write(friendStamp, 4);
	}

	public final void readFrom( PacketBuffer in ) throws IOException
	{
		// The long is cast to int, so a value outside int range wraps; absent fields read as 0 or
		// null.
		code = (int)in.readLong(0, false);
		content = in.readString(1, false);
		count = (int)in.readLong(2, false);
		newsStamp = in.readString(3, false);
		friendStamp = in.readString(4, false);
	}
}

/*
 * Holds a news request's four fields and moves them through PacketBuffer, writing tags 0 to 3 in
 * the ascending order that the reader's forward search needs.
 */
package unnamed;

import java.io.IOException;

/**
 * Request of GetFBNews (servant "openid", value "stReq"). Tags: 0 type, 1 token, 2 appId, 3 target.
 */
public final class NewsRequest extends StructBase
{
	public int type;
	public String token = "";
	public String appId = "";
	public String target = "";

	public final String getTypeName()
	{
		return "MTT.FBNewsReq";
	}

	public final void writeTo( PacketBuffer out ) throws IOException
	{
		out.write(type, 0);
		out.write(token, 1);
		out.write(appId, 2);
		out.write(target, 3);
	}

	public final void readFrom( PacketBuffer in ) throws IOException
	{
		// Every field is optional: an absent int reads as 0, and an absent string reads as null.
		type = (int)in.readLong(0, false);
		token = in.readString(1, false);
		appId = in.readString(2, false);
		target = in.readString(3, false);
	}
}

package unnamed;

import java.io.IOException;

/**
 * A struct of the server protocol, carried by {@link PacketBuffer} as tagged fields. Structs that
 * the client only ever receives keep the empty writeTo.
 */
public abstract class StructBase
{
	/** The struct's protocol name, e.g. "MTT.LiteRsp". */
	public abstract String getTypeName();

	/** Reads the fields in ascending tag order. */
	public abstract void readFrom(PacketBuffer in) throws IOException;

	/** Writes the fields in ascending tag order. */
	public void writeTo(PacketBuffer out) throws IOException
	{
	}
}

package unnamed;

import java.io.IOException;

/** The optional payload of a BrokerTransferResponse (tag 10): 0 data. The client keeps it unread. */
public final class BrokerPayload extends StructBase
{
	/**
	 * Starts as an empty array, not null, so a payload written before any read still has data.
	 */
	public byte[] data = new byte[0];

	public final String getTypeName()
	{
		return "MTT.BrokerPayload";
	}

	public final void writeTo(PacketBuffer out) throws IOException
	{
		out.write(data, 0);
	}

	public final void readFrom(PacketBuffer in) throws IOException
	{
		data = (byte[]) in.readBytes((byte) 0, 0, false);
	}
}

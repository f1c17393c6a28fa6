package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * The offline-message poll (type 101), both ways. Request: a ServicePacket to server "9" with
 * service "SP", function "getOffLineMsg" and value "SPReq" = {serverId, codes = the message ids}.
 * Reply: {"": 0, "SPRsp": ProtocolInfo} with payloads such as "OffLineMsgNum=N".
 * Wire format, PacketBuffer tags: 0 serverId (int), 1 codes (list of int; any non-zero code
 * aborts), 2 payloads (list of bytes).
 */
public final class ProtocolInfo extends StructBase
{
	public int serverId;
	public int[] codes;
	public Vector payloads;

	public final String getTypeName()
	{
		return "MTT.SPRsp";
	}

	public final void writeTo(PacketBuffer out) throws IOException
	{
		out.write(serverId, 0);
		Vector list = new Vector();
		// Null codes write an empty list, so tag 1 is always present.
		for (int i = 0; codes != null && i < codes.length; i++)
		{
			list.addElement(new Integer(codes[i]));
		}
		out.write(list, 1);
		// Tag 2 is likewise always present.
		out.write(payloads != null ? payloads : new Vector(), 2);
	}

	public final void readFrom(PacketBuffer in) throws IOException
	{
		// Narrowed to int, which drops the high bits of a larger value.
		serverId = (int) in.readLong(0, false);
		Vector list = in.read(new Vector(), 1, false);
		// An absent list gives zero codes, never null.
		codes = new int[list != null ? list.size() : 0];
		for (int i = 0; i < codes.length; i++)
		{
			codes[i] = toInt(list.elementAt(i));
		}
		payloads = in.read(new Vector(), 2, false);
		// Absent payloads become an empty Vector, so readers need no null check.
		if (payloads == null)
		{
			payloads = new Vector();
		}
	}

	/** The body of a type-101 request: the poll for the given server and message ids. */
	static byte[] encodeRequest(HttpRequest request)
	{
		ProtocolInfo poll = new ProtocolInfo();
		poll.serverId = request.serverId;
		// Null ids give a poll with no codes.
		poll.codes = new int[request.ids != null ? request.ids.length : 0];
		for (int i = 0; i < poll.codes.length; i++)
		{
			poll.codes[i] = request.ids[i];
		}
		ServicePacket packet = new ServicePacket();
		packet.setServiceName("SP");
		packet.setMethodName("getOffLineMsg");
		packet.setRequestId(StringUtils.nextRequestId());
		try
		{
			packet.put("SPReq", poll);
			// Returns null if encoding fails, so callers must check.
			return packet.encode();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** An int from a list element, which the codec gives as Integer or Long. */
	static int toInt(Object value)
	{
		if (value instanceof Integer)
		{
			return ((Integer) value).intValue();
		}
		if (value instanceof Long)
		{
			// A Long keeps only its low 32 bits. Any other type reads as 0.
			return (int) ((Long) value).longValue();
		}
		if (value instanceof Short)
		{
			return ((Short) value).shortValue();
		}
		if (value instanceof Byte)
		{
			return ((Byte) value).byteValue();
		}
		return 0;
	}
}

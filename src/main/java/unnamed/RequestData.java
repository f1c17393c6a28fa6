package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * What the page proxy (server "10") needs to fetch a page for the client: sent as the value
 * "BrokerTransferRequest" of a ServicePacket (RequestBuilder.serializeObject).
 * Wire format, PacketBuffer tags: 0 clientId, 1 clientVersion, 2 channel, 3 platform, 4 language,
 * 5 networkType, 6 connectTimeout, 7 url, 8 requestType (always 5), 9 headers (request line
 * "METHOD / HTTP/1.1", header lines, blank line), 10 charset, 11 compress, 12 deviceInfo,
 * 13 mimeHigh, 14 mimeLow, 15 useProxy, 16 flags, 17 secureFlag, 18 body (bytes, POST only),
 * 19 nodeIds (list of int), 20 nodeValues (list of bytes). The server reads them back with readFrom.
 */
public final class RequestData extends StructBase
{
	/** Name of the service, method and value in the envelope. */
	public static final String NAME = "BrokerTransferRequest";

	/**
	 * Strings default to empty, so writeTo can write every string tag without a null check.
	 */
	public String clientId = "";
	public String clientVersion = "";
	public String channel = "";
	public int platform;
	public String language = "";
	public int networkType;
	public int connectTimeout;
	public String url = "";
	public int requestType;
	public String headers = "";
	/**
	 * Defaults to utf-8, the value RequestOptions uses for an empty or null charset.
	 */
	public String charset = "utf-8";
	public byte compress;
	public String deviceInfo = "";
	public int mimeHigh;
	public int mimeLow;
	public byte useProxy;
	public int flags;
	public byte secureFlag;
	public byte[] body;
	public int[] nodeIds;
	public byte[][] nodeValues;

	/** Local only: the ConnectionManager id of the open reply stream, and its length. */
	public int connectionId = -1;
	/**
	 * Like connectionId, this is never written to or read from the wire; a connectionId of -1
	 * means no stream.
	 */
	public int contentLength;

	public final String getTypeName()
	{
		return "MTT.BrokerTransferRequest";
	}

	public final void writeTo(PacketBuffer out) throws IOException
	{
		out.write(clientId, 0);
		out.write(clientVersion, 1);
		out.write(channel, 2);
		out.write(platform, 3);
		out.write(language, 4);
		out.write(networkType, 5);
		out.write(connectTimeout, 6);
		out.write(url, 7);
		out.write(requestType, 8);
		out.write(headers, 9);
		out.write(charset, 10);
		out.write(compress, 11);
		out.write(deviceInfo, 12);
		out.write(mimeHigh, 13);
		out.write(mimeLow, 14);
		out.write(useProxy, 15);
		out.write(flags, 16);
		out.write(secureFlag, 17);
		// Tag 18 is left out when there is no body, and readFrom turns an empty body back into
		// null.
		if (body != null)
		{
			out.write(body, 18);
		}
		// Both arrays are needed, and nodeValues must be at least as long as nodeIds. A null entry
		// goes out as empty bytes.
		if (nodeIds != null && nodeValues != null)
		{
			Vector ids = new Vector(nodeIds.length);
			Vector values = new Vector(nodeValues.length);
			for (int i = 0; i < nodeIds.length; i++)
			{
				ids.addElement(new Integer(nodeIds[i]));
				values.addElement(nodeValues[i] != null ? nodeValues[i] : new byte[0]);
			}
			out.write(ids, 19);
			out.write(values, 20);
		}
	}

	public final void readFrom(PacketBuffer in) throws IOException
	{
		clientId = in.readString(0, false);
		clientVersion = in.readString(1, false);
		channel = in.readString(2, false);
		platform = (int) in.readLong(3, false);
		language = in.readString(4, false);
		networkType = (int) in.readLong(5, false);
		connectTimeout = (int) in.readLong(6, false);
		url = in.readString(7, true);
		requestType = (int) in.readLong(8, false);
		headers = in.readString(9, false);
		charset = in.readString(10, false);
		compress = (byte) in.readLong(11, false);
		deviceInfo = in.readString(12, false);
		mimeHigh = (int) in.readLong(13, false);
		mimeLow = (int) in.readLong(14, false);
		useProxy = (byte) in.readLong(15, false);
		flags = (int) in.readLong(16, false);
		secureFlag = (byte) in.readLong(17, false);
		byte[] data = (byte[]) in.readBytes((byte) 0, 18, false);
		body = data != null && data.length > 0 ? data : null;
		Vector ids = in.read(new Vector(), 19, false);
		Vector values = in.read(new Vector(), 20, false);
		// Lists of different sizes are dropped whole, which leaves nodeIds and nodeValues as they
		// were.
		if (ids != null && values != null && ids.size() == values.size())
		{
			nodeIds = new int[ids.size()];
			nodeValues = new byte[ids.size()][];
			for (int i = 0; i < nodeIds.length; i++)
			{
				// Ids may arrive as Integer or Long, so toInt converts them.
				nodeIds[i] = ProtocolInfo.toInt(ids.elementAt(i));
				nodeValues[i] = (byte[]) values.elementAt(i);
			}
		}
	}
}

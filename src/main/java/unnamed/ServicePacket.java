package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The envelope of every call to and reply from the server: a request id, the servant and function
 * called, and named values.
 *
 * <pre>
 * PACKET := L:I32 BODY                            L counts the whole packet, its own 4 bytes too
 * BODY   := PacketBuffer fields                   0 requestId (int), 1 servant (string),
 *                                                 2 function (string), 3 values (map string-&gt;bytes)
 * </pre>
 *
 * Each value is the PacketBuffer encoding of one field with tag 0 (a struct, int, string or
 * bytes). A reply holds its result code under "" (0 = OK) and echoes the request id. Bytes after
 * L are ignored.
 */
public final class ServicePacket
{
	private int requestId;
	private String servant = "";
	private String function = "";
	private String encoding = "UTF-8";
	private Hashtable values = new Hashtable();

	public final void setServant(String servant)
	{
		this.servant = servant;
	}

	public final void setServiceName(String servant)
	{
		setServant(servant);
	}

	public final void setFunction(String function)
	{
		this.function = function;
	}

	public final void setMethodName(String function)
	{
		setFunction(function);
	}

	public final void setRequestId(int requestId)
	{
		this.requestId = requestId;
	}

	public final int getRequestId()
	{
		return requestId;
	}

	/** Charset of string values, UTF-8 unless set. */
	public final void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public final void put(String name, Object value) throws IOException
	{
		// Each value is encoded on its own as field tag 0, which is the tag get reads it back
		// with.
		PacketBuffer b = buffer(null, 0);
		b.write(value, 0);
		values.put(name, b.toByteArray());
	}

	/** The value stored under name, shaped like the template (see PacketBuffer.read); null if absent. */
	public final Object get(Object template, String name) throws IOException
	{
		byte[] v = (byte[]) values.get(name);
		if (v == null) {
			return null;
		}
		return buffer(v, 0).read(template, 0, false);
	}

	public final byte[] encode() throws IOException
	{
		PacketBuffer b = buffer(null, 0);
		b.write(requestId, 0);
		b.write(servant, 1);
		b.write(function, 2);
		b.writeMap(values, 3);
		byte[] body = b.toByteArray();
		// The length prefix counts itself, so a 20-byte body gives L = 24, stored big-endian in
		// bytes 0 to 3.
		byte[] packet = new byte[4 + body.length];
		int l = packet.length;
		packet[0] = (byte) (l >> 24);
		packet[1] = (byte) (l >> 16);
		packet[2] = (byte) (l >> 8);
		packet[3] = (byte) l;
		System.arraycopy(body, 0, packet, 4, body.length);
		return packet;
	}

	/** Reads a packet from the start of data; throws IOException when L does not fit. */
	public final void decode(byte[] data) throws IOException
	{
		// Fewer than 4 bytes gives -1 so the check below rejects it. An L under 4 cannot cover its
		// own prefix, and an L over data.length would read past the array.
		int l = data.length < 4 ? -1 : Bytes.readInt(data, 0);
		if (l < 4 || l > data.length) {
			throw new IOException("packet length " + l);
		}
		PacketBuffer in = buffer(data, 4);
		// Reading stops at L, so any bytes after the packet are never read.
		in.end = l;
		requestId = (int) in.readLong(0, false);
		servant = in.readString(1, false);
		function = in.readString(2, false);
		Hashtable template = new Hashtable();
		// The template shapes the map as string keys to raw bytes. Values therefore stay encoded
		// until get reads one with its own template.
		template.put("", new byte[0]);
		values = in.readMap(template, 3, false);
		// A missing map reads as null. An empty table keeps get and encode working on such a
		// packet.
		if (values == null) {
			values = new Hashtable();
		}
	}

	/** A buffer writing (data null) or reading data from offset, in this packet's charset. */
	private PacketBuffer buffer(byte[] data, int offset)
	{
		PacketBuffer b = data == null ? new PacketBuffer() : new PacketBuffer(data, offset);
		b.charset = encoding;
		return b;
	}
}

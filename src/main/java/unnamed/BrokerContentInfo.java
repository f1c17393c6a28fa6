package unnamed;

import java.io.IOException;

/**
 * Stores broker content metadata.
 */
public final class BrokerContentInfo extends StructBase {
	
	private short version;
	
	/**
	 * Broker entry type.
	 */
	public byte type;
	
	/**
	 * Current processing status.
	 */
	public byte status;
	
	/**
	 * Control flags for entry behavior.
	 */
	private short flags;
	
	/**
	 * Entry title.
	 */
	public String title;
	
	/**
	 * Source URL.
	 */
	public String url;
	
	/**
	 * Size in bytes.
	 */
	public int size;
	
	/**
	 * Processing priority.
	 */
	public short priority;
	
	private byte reserved;

	/** Reply headers, "HTTP/1.1 200 OK\r\nName: value\r\n..." (tag 8); cache checksum of an image (tag 10). */
	public String headers;
	public int cacheHash;

	/**
	 * Returns the type name used for serialization.
	 * @return Class name string "MTT.BrokerContentInfo".
	 */
	@Override
	public final String getTypeName()
	{
		return "MTT.BrokerContentInfo";
	}

	/**
	 * Writes this object to an output stream.
	 * @param out Output stream to write to.
	 * @throws IOException if write fails.
	 */
	@Override
	public final void writeTo( PacketBuffer out ) throws IOException
	{
		out.write( this.version, 0 );
		out.write( this.type, 1 );
		out.write( this.status, 2 );
		out.write( this.flags, 3 );
		out.write( this.title, 4 );
		out.write( this.url, 5 );
		out.write( this.size, 6 );
		out.write( this.priority, 7 );
		out.write( this.headers != null ? this.headers : "", 8 );
		out.write( this.reserved, 9 );
		out.write( this.cacheHash, 10 );
	}

	/**
	 * Reads this object from an input stream.
	 * @param in Input stream to read from.
	 * @throws IOException if read fails.
	 */
	@Override
	public final void readFrom( PacketBuffer in ) throws IOException
	{
		// Tags 0 to 6 are required on read, while priority and reserved are optional.
		this.version = (short) in.readNumber( 0, true );
		this.type = (byte) in.readNumber( 1, true );
		this.status = (byte) in.readNumber( 2, true );
		this.flags = (short) in.readNumber( 3, true );
		this.title = in.readString( 4, true );
		this.url = in.readString( 5, true );
		this.size = (int) in.readNumber( 6, true );
		this.priority = (short) in.readNumber( 7, false );
		this.headers = in.readString( 8, false );
		this.reserved = (byte) in.readNumber( 9, false );
		this.cacheHash = (int) in.readNumber( 10, false );
	}
}

/*
 * Maps the getLite request fields to PacketBuffer tags in both directions. writeTo emits each
 * field under its tag, and readFrom reads each tag back into the matching field, so the two
 * methods must keep the same tag-to-field pairing. Number fields are always written, while
 * strings, byte arrays and lists go out only when non-null. sample builds the element-type
 * templates that readFrom passes to the list reader.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Body of a getLite request (UpdateHandler.sendRequest), encrypted with AppConfig.requestKey
 * before it goes out as value "cb". Fields are written in tag order, tags 0-36 as declared;
 * which ones are filled depends on the policy bits (see UpdateHandler); unset objects are left out.
 */
public final class RequestBody extends StructBase
{
	public int policy;
	public String account;
	public String channel;
	public int platform;
	public int screenType;
	public String version;
	public String build;
	public int networkType;
	public short language;
	public byte[] identity;
	public int identityType;
	public Vector ipList;
	public int protocolVersion;
	public byte columnCount;
	public String deviceId;
	public int displayWidth;
	public byte displayFlag;
	public int fontWidth;
	public int clientFlag;
	public byte option;
	public int maxCount;
	public int startIndex;
	public int themeId;
	public int redirectCount;
	public int errorCode;
	public byte[] features;
	public int statusCode;
	public int headerCount;
	public String contentType;
	public String contentEncoding;
	public String query;
	public String history;
	public Vector ipNames;
	public long itemSequence;
	/**
	 * These two lists start empty rather than null, so tags 34 and 35 are written as empty lists
	 * by default. They are left out only when a caller sets them to null.
	 */
	public Vector fileNames = new Vector(2);
	public Vector fileVersions = new Vector(2);
	public int fetchMode;

	public final String getTypeName()
	{
		return "MTT.LiteReq";
	}

	/**
	 * readFrom looks fields up by tag, so a field added here needs the same tag number there.
	 * Otherwise its value is read into a different field or skipped.
	 */
	public final void writeTo( PacketBuffer out ) throws IOException
	{
		out.write(policy, 0);
		if( account != null )
			out.write(account, 1);
		if( channel != null )
			out.write(channel, 2);
		out.write(platform, 3);
		out.write(screenType, 4);
		if( version != null )
			out.write(version, 5);
		if( build != null )
			out.write(build, 6);
		out.write(networkType, 7);
		out.write(language, 8);
		if( identity != null )
			out.write(identity, 9);
		out.write(identityType, 10);
		if( ipList != null )
			out.write(ipList, 11);
		out.write(protocolVersion, 12);
		out.write(columnCount, 13);
		if( deviceId != null )
			out.write(deviceId, 14);
		out.write(displayWidth, 15);
		out.write(displayFlag, 16);
		out.write(fontWidth, 17);
		out.write(clientFlag, 18);
		out.write(option, 19);
		out.write(maxCount, 20);
		out.write(startIndex, 21);
		out.write(themeId, 22);
		out.write(redirectCount, 23);
		out.write(errorCode, 24);
		if( features != null )
			out.write(features, 25);
		out.write(statusCode, 26);
		out.write(headerCount, 27);
		if( contentType != null )
			out.write(contentType, 28);
		if( contentEncoding != null )
			out.write(contentEncoding, 29);
		if( query != null )
			out.write(query, 30);
		if( history != null )
			out.write(history, 31);
		if( ipNames != null )
			out.write(ipNames, 32);
		out.write(itemSequence, 33);
		if( fileNames != null )
			out.write(fileNames, 34);
		if( fileVersions != null )
			out.write(fileVersions, 35);
		out.write(fetchMode, 36);
	}

	public final void readFrom( PacketBuffer in ) throws IOException
	{
		// Every number is read as a long and then cast to its field type, so a value outside the
		// field's range keeps only its low bits.
		policy = (int)in.readLong(0, false);
		account = in.readString(1, false);
		channel = in.readString(2, false);
		platform = (int)in.readLong(3, false);
		screenType = (int)in.readLong(4, false);
		version = in.readString(5, false);
		build = in.readString(6, false);
		networkType = (int)in.readLong(7, false);
		language = (short)in.readLong(8, false);
		identity = (byte[])in.readBytes((byte)0, 9, false);
		identityType = (int)in.readLong(10, false);
		// ipList is read as a list of byte arrays, while ipNames, fileNames and fileVersions are
		// read as lists of strings. Each element type comes from the one-element template that
		// sample builds.
		ipList = in.read(sample(new byte[0]), 11, false);
		protocolVersion = (int)in.readLong(12, false);
		// Casting to byte keeps only the low 8 bits. For example, 300 on the wire becomes 44 here,
		// because 300 & 0xFF = 44.
		columnCount = (byte)in.readLong(13, false);
		deviceId = in.readString(14, false);
		displayWidth = (int)in.readLong(15, false);
		displayFlag = (byte)in.readLong(16, false);
		fontWidth = (int)in.readLong(17, false);
		clientFlag = (int)in.readLong(18, false);
		option = (byte)in.readLong(19, false);
		maxCount = (int)in.readLong(20, false);
		startIndex = (int)in.readLong(21, false);
		themeId = (int)in.readLong(22, false);
		redirectCount = (int)in.readLong(23, false);
		errorCode = (int)in.readLong(24, false);
		features = (byte[])in.readBytes((byte)0, 25, false);
		statusCode = (int)in.readLong(26, false);
		headerCount = (int)in.readLong(27, false);
		contentType = in.readString(28, false);
		contentEncoding = in.readString(29, false);
		query = in.readString(30, false);
		history = in.readString(31, false);
		ipNames = in.read(sample(""), 32, false);
		// itemSequence is the only field kept at the full 64-bit width of readLong.
		itemSequence = in.readLong(33, false);
		// Whatever read returns replaces the empty default Vectors. If that result is null, a
		// later writeTo skips tags 34 and 35.
		fileNames = in.read(sample(""), 34, false);
		fileVersions = in.read(sample(""), 35, false);
		fetchMode = (int)in.readLong(36, false);
	}

	/** A one-element template telling the reader the element type (HostCache reads its lists with it too). */
	static Vector sample( Object element )
	{
		Vector template = new Vector(1);
		template.addElement(element);
		return template;
	}
}

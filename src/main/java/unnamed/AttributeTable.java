package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stores attribute values as a compact byte array.
 * <p>
 * Each entry holds an attribute ID followed by its value; string values
 * carry a length field, integer values do not.
 * </p>
 */
public final class AttributeTable extends LayoutNode
{

	public String message;

	/**
	 * Raw byte array containing the encoded attribute data.
	 */
	private byte[] data;

	/**
	 * Constructs an AttributeTable from raw byte data.
	 * @param source Source passed to the base node.
	 * @param data Raw byte array containing the encoded attribute data.
	 */
	public AttributeTable(Document source, byte[] data)
	{
		super(source);
		this.message = null;
		this.data = data;
	}

	/**
	 * Retrieves a boolean attribute value.
	 * 
	 * @param attrId Attribute ID to retrieve
	 * @return Boolean value of the attribute (false if not found)
	 */
	public final boolean getBoolAttr(short attrId)
	{
		int pos = 0;
		while( pos < data.length )
		{
			short id = Bytes.readId( data, pos );
			pos += Bytes.idLength( data, pos );
			if( attrId == id )
			{
				// The value width depends on the type of the ID: 0 is length-prefixed, 1 is one
				// byte, 2 is a short, 3 is a length-coded int and 4 is an int.
				switch( Bytes.typeOf( attrId ) )
				{
					case 0:
						int len = Bytes.readLength( data, pos );
						int offset = pos + Bytes.lengthSize( data, pos );
						// A string-type value counts as true only when it is exactly one nonzero
						// byte.
						if( len == 1 )
						{
							if( data[offset] != 0x00 )
							{
								return true;
							}
							return false;
						}
						return false;
					case 1:
						if( data[pos] != 0x00 )
						{
							return true;
						}
						return false;
					case 2:
						int i = Bytes.readShortValue( data, pos );
						if( i != 0 )
						{
							return true;
						}
						return false;
					case 3:
						return Bytes.readLength( data, pos ) != 0;
					case 4:
						long l = Bytes.readIntValue( data, pos );
						if( l != 0 )
						{
							return true;
						}
						return false;
				}
			}
			else
			{
				// Non-matching entries are skipped by their encoded size, so a malformed size
				// misaligns all later reads.
				pos += Bytes.valueSize( data, id, pos );
			}
		}
		return false;
	}

	/**
	 * Retrieves a string attribute value.
	 * 
	 * @param attrId Attribute ID to retrieve
	 * @return String value of the attribute, or null if not found or not a string type
	 */
	public final String getStringAttr(short attrId)
	{
		// Only string-type IDs are looked up; any other type returns null without scanning.
		if( Bytes.typeOf(attrId) == 0 )
		{
			for(int pos = 0; pos < data.length;)
			{
				short id = Bytes.readId(data, pos);
				pos += Bytes.idLength(data, pos);
				if( attrId == id )
				{
					int length = Bytes.readLength(data, pos);
					int offset = pos + Bytes.lengthSize(data, pos);
					byte[] buffer = new byte[length];
                    System.arraycopy(data, offset, buffer, 0, length);
                    // The copied bytes are decoded in place before UTF-8 conversion, so the stored
                    // data is left unchanged.
                    Bytes.decode(buffer);
					String result = "";
					try
					{
						result = new String( buffer, "UTF-8" );
					}
					catch (UnsupportedEncodingException e1)
					{
					}
					// An empty string means the ID was found but could not be converted.
					return result;
				}
				pos += Bytes.valueSize(data, id, pos);
			}
		}
		return null;
	}

	/**
	 * Retrieves an integer attribute value.
	 * 
	 * @param attrId Attribute ID to retrieve
	 * @return Integer value of the attribute
	 */
	public final int getIntAttr(short attrId)
	{
		// Attribute 157 on node type 50 always reads as 0, whatever is stored.
		if( tag == 50 && attrId == 157)
		{
			return 0;
		}
		return Bytes.getIntValue(tag, attrId, 0, data.length, data);
	}

	/**
	 * Encodes a hashtable of attributes into the binary format.
	 * 
	 * <p>Hashtable key/value pairs:</p>
	 * <ul>
	 *   <li>Key: String representation of the attribute ID</li>
	 *   <li>Value: String representation of the attribute value</li>
	 * </ul>
	 * <p>Values are automatically converted based on their type.</p>
	 * 
	 * @param attributes Hashtable containing attributes to encode
	 * @return Byte array in AttributeTable format, or null on failure
	 */
	public static byte[] encode(Hashtable attributes)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		try
		{
			Enumeration enumeration = attributes.keys();
			while( enumeration.hasMoreElements() )
			{
				Object key = enumeration.nextElement();
				short attrId = Short.parseShort(key + "");
				String value = (String)attributes.get(key);
				// The ID is written as one byte, so IDs outside the byte range are truncated.
				output.writeByte((byte)attrId);
				switch( Bytes.typeOf(attrId) )
				{
					case 0:
						byte[] bytes = value.getBytes( "UTF-8" );
						int length = bytes.length;
						// Types 0 and 3 write a -1 marker byte before the 4-byte length or value.
						output.writeByte((byte)-1);
						output.writeInt(length);
						output.write(bytes);
						break;
					case 1:
						byte b0 = (byte) Integer.parseInt(value);
						output.writeByte(b0);
						break;
					case 2:
						short s = (short) Integer.parseInt(value);
						output.writeShort(s);
						break;
					case 3:
						int i = Integer.parseInt(value);
						output.writeByte((byte)-1);
						output.writeInt(i);
						break;
					case 4:
						int j = Integer.parseInt(value);
						output.writeInt(j);
						break;
				}
			}
			// IDs of any other type write only the ID byte, with no value.
			return buffer.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try { output.close(); } catch (Exception e) { /* ignore */ }
			try { buffer.close(); } catch (Exception e) { /* ignore */ }
		}
		return null;
	}
}

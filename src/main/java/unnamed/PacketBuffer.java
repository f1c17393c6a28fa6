package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tagged fields that carry their own type, so a reader can step over fields it does not ask for.
 * Big-endian throughout.
 *
 * <pre>
 * FIELD := tag:U8 (0-254) VALUE                   a struct's fields are written in tag order
 * VALUE := type:U8 payload
 *   1 int     8-byte integer (byte, short, int and long all travel as this)
 *   2 string  U32 length + bytes in the charset (UTF-8)
 *   3 bytes   U32 length + raw bytes
 *   4 list    U32 count, then count VALUEs
 *   5 map     U32 count, then count pairs of VALUEs (key, value)
 *   6 struct  its FIELDs, then 0xFF
 * </pre>
 *
 * To read tag T the reader skips fields with smaller tags; a larger tag, 0xFF or the end of the
 * data means T is absent, and nothing is consumed. An absent required field throws IOException;
 * an absent optional one reads as 0, null, or an empty byte array for bytes. Collections are read
 * with a template whose one sample element (or entry) tells the Java types to produce; the
 * template itself is never returned. A top-level buffer (a stored blob, a packet body) is a
 * struct without the closing 0xFF.
 */
public final class PacketBuffer
{
	public static final int INT = 1, STRING = 2, BYTES = 3, LIST = 4, MAP = 5, STRUCT = 6;
	private static final int STOP = 0xFF;

	/** Charset of string values. */
	String charset = "UTF-8";

	private ByteArrayOutputStream bytes;
	private DataOutputStream out;

	private byte[] data;
	private int pos;
	/** Reading stops here (exclusive). */
	int end;

	/** A buffer to write into. */
	public PacketBuffer()
	{
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
	}

	/** A buffer reading data from offset to its end. */
	public PacketBuffer(byte[] data, int offset)
	{
		this.data = data;
		this.pos = offset;
		this.end = data.length;
	}

	public final byte[] toByteArray()
	{
		return bytes.toByteArray();
	}

	// ------------------------------------------------------------------ writing

	/**
	 * Writes value under tag: Integer, Long, Short, Byte and Boolean as int, String, byte[],
	 * Vector, Hashtable or a StructBase. A null value writes nothing (the field is absent).
	 */
	public final void write(Object value, int tag) throws IOException
	{
		if (value == null) {
			return;
		}
		// 0xFF is the struct terminator, so tags are limited to 0-254.
		if (tag < 0 || tag >= STOP) {
			throw new IOException("tag " + tag);
		}
		out.writeByte(tag);
		writeValue(value);
	}

	/** Writes byte, short, int and long values (they widen to long). */
	public final void write(long value, int tag) throws IOException
	{
		// Boxed as Long so the Object overload writes it as an 8-byte int.
		write(new Long(value), tag);
	}

	public final void writeInt(int value, int tag) throws IOException
	{
		write((long) value, tag);
	}

	public final void writeVector(Vector value, int tag) throws IOException
	{
		write((Object) value, tag);
	}

	public final void writeMap(Hashtable value, int tag) throws IOException
	{
		write((Object) value, tag);
	}

	private void writeValue(Object v) throws IOException
	{
		if (v instanceof String) {
			out.writeByte(STRING);
			// The length counts encoded bytes, not characters: "é" in UTF-8 is 1 character but 2
			// bytes.
			byte[] b = ((String) v).getBytes(charset);
			out.writeInt(b.length);
			out.write(b);
		} else if (v instanceof byte[]) {
			out.writeByte(BYTES);
			out.writeInt(((byte[]) v).length);
			out.write((byte[]) v);
		} else if (v instanceof Vector) {
			Vector list = (Vector) v;
			out.writeByte(LIST);
			out.writeInt(list.size());
			for (int i = 0; i < list.size(); i++) {
				writeValue(list.elementAt(i));
			}
		} else if (v instanceof Hashtable) {
			Hashtable map = (Hashtable) v;
			out.writeByte(MAP);
			out.writeInt(map.size());
			// Hashtable enumeration order is unspecified, so equal maps can be written with their
			// entries in different orders.
			for (Enumeration e = map.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				writeValue(key);
				writeValue(map.get(key));
			}
		} else if (v instanceof StructBase) {
			out.writeByte(STRUCT);
			((StructBase) v).writeTo(this);
			out.writeByte(STOP);
		} else {
			out.writeByte(INT);
			out.writeLong(toLong(v));
		}
	}

	private static long toLong(Object v) throws IOException
	{
		if (v instanceof Integer) {
			return ((Integer) v).intValue();
		} else if (v instanceof Long) {
			return ((Long) v).longValue();
		} else if (v instanceof Short) {
			return ((Short) v).shortValue();
		} else if (v instanceof Byte) {
			return ((Byte) v).byteValue();
		} else if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? 1 : 0;
		}
		throw new IOException("cannot write " + v.getClass().getName());
	}

	// ------------------------------------------------------------------ reading

	/**
	 * Moves to the payload of field tag and returns true, checking its type; returns false,
	 * consuming nothing, when it is absent and not required.
	 */
	private boolean find(int tag, int type, boolean required) throws IOException
	{
		while (pos < end) {
			// Tags and types are read unsigned, so 0xFF compares as 255.
			int t = data[pos] & 0xFF;
			// Tags ascend, so a larger tag or STOP means the wanted one is absent. pos stays on
			// it, so a later read of a larger tag can still find it.
			if (t == STOP || t > tag) {
				break;
			}
			int ty = data[pos + 1] & 0xFF;
			if (t == tag) {
				if (ty != type) {
					throw new IOException("field " + tag + " has type " + ty + ", not " + type);
				}
				pos += 2;
				return true;
			}
			// Skipped fields are consumed, so a struct's fields must be read in ascending tag
			// order.
			pos = skip(ty, pos + 2);
		}
		if (required) {
			throw new IOException("field " + tag + " missing");
		}
		return false;
	}

	/** The position after a payload of the given type starting at p. */
	private int skip(int type, int p) throws IOException
	{
		switch (type) {
		case INT:
			return p + 8;
		case STRING:
		case BYTES:
			// No bounds checks while skipping. Running off the data raises a RuntimeException,
			// which the public read methods turn into IOException.
			return p + 4 + Bytes.readInt(data, p);
		case LIST: {
			int n = Bytes.readInt(data, p);
			p += 4;
			for (int i = 0; i < n; i++) {
				p = skip(data[p] & 0xFF, p + 1);
			}
			return p;
		}
		case MAP: {
			// Each map entry is two VALUEs, a key and a value.
			int n = 2 * Bytes.readInt(data, p);
			p += 4;
			for (int i = 0; i < n; i++) {
				p = skip(data[p] & 0xFF, p + 1);
			}
			return p;
		}
		case STRUCT:
			// Walks the nested fields (tag byte, type byte, payload) until the STOP byte.
			while ((data[p] & 0xFF) != STOP) {
				p = skip(data[p + 1] & 0xFF, p + 2);
			}
			// Steps past the STOP byte itself.
			return p + 1;
		default:
			throw new IOException("type " + type);
		}
	}

	public final long readLong(int tag, boolean required) throws IOException
	{
		try {
			if (!find(tag, INT, required)) {
				return 0;
			}
			// With a null template an INT value comes back as a Long.
			return ((Long) readValue(INT, null)).longValue();
		} catch (RuntimeException e) {
			throw new IOException("malformed field " + tag);
		}
	}

	public final long readNumber(int tag, boolean required) throws IOException
	{
		return readLong(tag, required);
	}

	public final String readString(int tag, boolean required) throws IOException
	{
		return (String) read("", STRING, tag, required);
	}

	/** A byte array; an absent field reads as an empty one. The byte argument is not used. */
	public final Object readBytes(byte unused, int tag, boolean required) throws IOException
	{
		Object b = read(null, BYTES, tag, required);
		return b == null ? new byte[0] : b;
	}

	public final Hashtable readMap(Hashtable template, int tag, boolean required) throws IOException
	{
		return (Hashtable) read(template, MAP, tag, required);
	}

	public final Hashtable readInto(Hashtable template, int tag, boolean required) throws IOException
	{
		return readMap(template, tag, required);
	}

	/**
	 * Reads a value of the template's kind: a Vector or Hashtable with one sample element, a
	 * StructBase (a new one of its class is filled), a String, a byte[] or an Integer/Long/Short/
	 * Byte/Boolean. Null when absent.
	 */
	public final Object read(Object template, int tag, boolean required) throws IOException
	{
		return read(template, typeFor(template), tag, required);
	}

	/** A list whose elements are shaped like the template's sample element; null when absent. */
	public final Vector read(Vector template, int tag, boolean required) throws IOException
	{
		return (Vector) read(template, LIST, tag, required);
	}

	private Object read(Object template, int type, int tag, boolean required) throws IOException
	{
		try {
			if (!find(tag, type, required)) {
				return null;
			}
			return readValue(type, template);
		} catch (RuntimeException e) {
			throw new IOException("malformed field " + tag);
		}
	}

	private static int typeFor(Object template)
	{
		if (template instanceof String) {
			return STRING;
		} else if (template instanceof byte[]) {
			return BYTES;
		} else if (template instanceof Vector) {
			return LIST;
		} else if (template instanceof Hashtable) {
			return MAP;
		} else if (template instanceof StructBase) {
			return STRUCT;
		}
		return INT;
	}

	/** Reads the payload of a value of the given type at pos, shaped like the template. */
	private Object readValue(int type, Object template) throws IOException
	{
		switch (type) {
		case INT: {
			// The low half is masked so its sign cannot spill into the high half: high 0 and low
			// 0xFFFFFFFF give 4294967295, not -1.
			long v = ((long) Bytes.readInt(data, pos) << 32) | (Bytes.readInt(data, pos + 4) & 0xFFFFFFFFL);
			pos += 8;
			// Narrowing keeps only the low bits: 300 read with a Byte template gives 44.
			if (template instanceof Integer) {
				return new Integer((int) v);
			} else if (template instanceof Short) {
				return new Short((short) v);
			} else if (template instanceof Byte) {
				return new Byte((byte) v);
			} else if (template instanceof Boolean) {
				return new Boolean(v != 0);
			}
			return new Long(v);
		}
		case STRING:
		case BYTES: {
			int n = Bytes.readInt(data, pos);
			// Unlike skip, the length is checked: it must not be negative or reach past end.
			if (n < 0 || pos + 4 + n > end) {
				throw new IOException("length " + n);
			}
			pos += 4;
			byte[] b = new byte[n];
			System.arraycopy(data, pos, b, 0, n);
			pos += n;
			return type == STRING ? (Object) new String(b, charset) : b;
		}
		case LIST: {
			// Only the template's first element is used. With an empty or non-Vector template,
			// ints read as Long and structs as null.
			Object sample = template instanceof Vector && ((Vector) template).size() > 0
					? ((Vector) template).elementAt(0) : null;
			int n = Bytes.readInt(data, pos);
			pos += 4;
			// A count taken from the data only sizes the initial capacity up to 1024; the loop
			// still reads all n elements.
			Vector list = new Vector(n > 0 && n < 1024 ? n : 4);
			for (int i = 0; i < n; i++) {
				// Every element carries its own type byte.
				list.addElement(readValue(data[pos++] & 0xFF, sample));
			}
			return list;
		}
		case MAP: {
			Object keySample = null, valueSample = null;
			if (template instanceof Hashtable && ((Hashtable) template).size() > 0) {
				// The sample is whichever entry the enumeration yields first, so the template
				// should hold exactly one entry.
				keySample = ((Hashtable) template).keys().nextElement();
				valueSample = ((Hashtable) template).get(keySample);
			}
			int n = Bytes.readInt(data, pos);
			pos += 4;
			Hashtable map = new Hashtable();
			for (int i = 0; i < n; i++) {
				Object key = readValue(data[pos++] & 0xFF, keySample);
				// A later duplicate key replaces the earlier value. A struct value read without a
				// sample is null, which Hashtable.put rejects, so it surfaces as IOException.
				map.put(key, readValue(data[pos++] & 0xFF, valueSample));
			}
			return map;
		}
		case STRUCT: {
			// The struct's end is found first, so pos moves past it however much of it the nested
			// reader consumed.
			int stop = skip(STRUCT, pos);
			Object result = null;
			if (template instanceof StructBase) {
				StructBase s;
				try {
					// The template's class needs a public no-argument constructor.
					s = (StructBase) template.getClass().newInstance();
				} catch (Exception e) {
					throw new IOException("cannot make " + template.getClass().getName());
				}
				PacketBuffer in = new PacketBuffer(data, pos);
				// stop - 1 is the position of the STOP byte, so the nested reader cannot see the
				// outer fields.
				in.end = stop - 1;
				in.charset = charset;
				s.readFrom(in);
				result = s;
			}
			// Without a StructBase template the struct is stepped over and null is returned.
			pos = stop;
			return result;
		}
		default:
			throw new IOException("type " + type);
		}
	}
}

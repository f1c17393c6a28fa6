package unnamed;

/**
 * A growable array used two ways: as a list of objects (the page's node list, history and queue
 * snapshots) or, when made with type 1, as a byte buffer filled by {@link #write}.
 */
public final class ByteWriter
{
	/** Type of a byte buffer; any other type holds objects. */
	public static final byte BYTES = 1;

	private final byte type;
	private Object[] items;
	private byte[] bytes;
	private int count;

	/** An object list. */
	public ByteWriter()
	{
		// Any type other than BYTES makes an object list; 8 is one such value.
		this((byte) 8, 10);
	}

	public ByteWriter(byte type)
	{
		this(type, type == BYTES ? 256 : 10);
	}

	public ByteWriter(byte type, int capacity)
	{
		this.type = type;
		// A zero or negative capacity becomes 1, so the array is never created with a negative
		// size.
		if (capacity < 1) {
			capacity = 1;
		}
		if (type == BYTES) {
			bytes = new byte[capacity];
		} else {
			items = new Object[capacity];
		}
	}

	/** Number of objects, or of bytes written. */
	public final int size()
	{
		return count;
	}

	private void ensure(int needed)
	{
		if (type == BYTES) {
			if (needed > bytes.length) {
				// Doubling keeps appends cheap, and the max covers a write larger than the buffer.
				// For example, 256 bytes holding 200 and a write of 600 grow to 800.
				byte[] b = new byte[Math.max(needed, bytes.length * 2)];
				System.arraycopy(bytes, 0, b, 0, count);
				bytes = b;
			}
		} else if (needed > items.length) {
			Object[] o = new Object[Math.max(needed, items.length * 2)];
			System.arraycopy(items, 0, o, 0, count);
			items = o;
		}
	}

	public final void add(Object o)
	{
		ensure(count + 1);
		// Object methods need items, which a byte buffer does not have, so they fail on a byte
		// buffer.
		items[count++] = o;
	}

	public final Object get(int index)
	{
		if (index < 0 || index >= count) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return items[index];
	}

	public final void set(int index, Object o)
	{
		if (index < 0 || index >= count) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		items[index] = o;
	}

	/** Inserts before the object now at index; index == size() appends. */
	public final void insert(int index, Object o)
	{
		if (index < 0 || index > count) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		ensure(count + 1);
		// Shifts the tail right by one; when index equals count nothing moves.
		System.arraycopy(items, index, items, index + 1, count - index);
		items[index] = o;
		count++;
	}

	/** Index of the object itself (identity), or -1. */
	public final int indexOf(Object o)
	{
		for (int i = 0; i < count; i++) {
			if (items[i] == o) {
				return i;
			}
		}
		return -1;
	}

	public final Object remove(int index)
	{
		Object o = get(index);
		System.arraycopy(items, index + 1, items, index, count - index - 1);
		// Clears the freed slot so the list no longer holds the removed object.
		items[--count] = null;
		return o;
	}

	public final void clear()
	{
		// A byte buffer only resets count; the old bytes stay and the next write overwrites them.
		if (items != null) {
			for (int i = 0; i < count; i++) {
				items[i] = null;
			}
		}
		count = 0;
	}

	public final Object[] toArray()
	{
		Object[] o = new Object[count];
		System.arraycopy(items, 0, o, 0, count);
		return o;
	}

	/** Appends len bytes of b from off (byte buffers only). */
	public final void write(byte[] b, int off, int len)
	{
		// Byte buffers only; on an object list bytes is null.
		ensure(count + len);
		System.arraycopy(b, off, bytes, count, len);
		count += len;
	}

	/** A copy of the bytes written so far. */
	public final byte[] toBytes()
	{
		byte[] b = new byte[count];
		System.arraycopy(bytes, 0, b, 0, count);
		return b;
	}
}

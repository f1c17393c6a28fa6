package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Key/value stores kept in RMS, one record store each: config (also {@link #getInstance()}, the
 * settings store), session, cache (also the home store), stats, bookmark, history and form. Each
 * key is one record, [key:I32][value]; ints are 4 bytes, longs 8, booleans 1, chars UTF-8 and
 * Vectors a PacketBuffer list at tag 0. Values are cached in memory and written at once.
 * <p>
 * An absent key reads as 0, false or null. The session store is used as numbered records
 * 1, 2, 3... through {@link #readRecord}/{@link #writeRecord}.
 * </p>
 */
public final class PrefStore
{
	/**
	 * The index into NAMES is the store index used by store(). Config is 0, and cache and home
	 * share 2.
	 */
	private static final String[] NAMES = { "cfg", "session", "cache", "stats", "bookmark", "history", "form" };
	/**
	 * Each name gets one instance, made on first use and shared by all callers; reset drops them.
	 */
	private static final PrefStore[] STORES = new PrefStore[NAMES.length];

	/** Vector element types of {@link #getVector}. */
	public static final int INTEGERS = 2, BYTE_ARRAYS = 3;

	private final String name;
	private RecordStore records;
	/** Integer key -> byte[] value, loaded on first use. */
	private Hashtable values;
	/** Integer key -> Integer record id. */
	private Hashtable ids;

	private PrefStore(String name)
	{
		this.name = name;
	}

	/**
	 * Synchronized so that two threads asking at once get the same instance.
	 */
	private static synchronized PrefStore store(int index)
	{
		if (STORES[index] == null) {
			STORES[index] = new PrefStore(NAMES[index]);
		}
		return STORES[index];
	}

	public static PrefStore getConfigStore()
	{
		return store(0);
	}

	/**
	 * The same instance as getConfigStore.
	 */
	public static PrefStore getInstance()
	{
		return store(0);
	}

	public static PrefStore getSessionStore()
	{
		return store(1);
	}

	public static PrefStore getCacheStore()
	{
		return store(2);
	}

	/**
	 * The same store as getCacheStore, so home and cache keys share one key space.
	 */
	public static PrefStore getHomeStore()
	{
		return store(2);
	}

	public static PrefStore getStatsStore()
	{
		return store(3);
	}

	public static PrefStore getBookmarkStore()
	{
		return store(4);
	}

	public static PrefStore getHistoryStore()
	{
		return store(5);
	}

	public static PrefStore getFormStore()
	{
		return store(6);
	}

	/** Drops every store from memory (they are read again from RMS on next use). */
	static synchronized void reset()
	{
		// Each live store is released before it is dropped, so its record store gets closed.
		for (int i = 0; i < STORES.length; i++) {
			if (STORES[i] != null) {
				STORES[i].release();
			}
			STORES[i] = null;
		}
	}

	// ------------------------------------------------------------------ raw records

	/** Record recordId of the named record store, or null if there is none. */
	public static byte[] read(String store, int recordId)
	{
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			// Ids at or past getNextRecordID read as absent. A deleted id below it throws, which
			// also gives null.
			if (recordId < rs.getNextRecordID()) {
				return rs.getRecord(recordId);
			}
		} catch (RecordStoreException e) {
			// absent or unreadable
		} finally {
			// Opens and closes the store on every call; these raw calls bypass the cached
			// instances.
			close(rs);
		}
		return null;
	}

	/** Stores data as record recordId of the named record store, adding records up to it. */
	public static boolean write(byte[] data, String store, int recordId)
	{
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			// RMS hands out ids in sequence, so filler records make the next addRecord get exactly
			// recordId.
			while (rs.getNextRecordID() < recordId) {
				rs.addRecord(new byte[0], 0, 0);
			}
			if (recordId < rs.getNextRecordID()) {
				// data must not be null.
				rs.setRecord(recordId, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			return true;
		} catch (RecordStoreException e) {
			return false;
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs)
	{
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				// already closed
			}
		}
	}

	// ------------------------------------------------------------------ key/value core

	private void load()
	{
		// Loads once; later calls use the tables until release() clears them.
		if (values != null) {
			return;
		}
		values = new Hashtable();
		ids = new Hashtable();
		try {
			open();
			RecordEnumeration e = records.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				int id = e.nextRecordId();
				byte[] r = records.getRecord(id);
				// Records shorter than the 4-byte key prefix are skipped.
				if (r != null && r.length >= 4) {
					Integer key = new Integer(Bytes.readInt(r, 0));
					byte[] v = new byte[r.length - 4];
					System.arraycopy(r, 4, v, 0, v.length);
					// If two records carry the same key, the one enumerated last wins in both
					// tables.
					values.put(key, v);
					ids.put(key, new Integer(id));
				}
			}
			e.destroy();
		} catch (RecordStoreException e) {
			// unreadable store: start empty
		}
	}

	private void open() throws RecordStoreException
	{
		if (records == null) {
			records = RecordStore.openRecordStore(name, true);
		}
	}

	private synchronized byte[] get(int key)
	{
		load();
		return (byte[]) values.get(new Integer(key));
	}

	/** Stores value under key (null removes it); false if it could not be written to RMS. */
	public synchronized boolean put(int key, byte[] value)
	{
		// A null value deletes the key and always reports success.
		if (value == null) {
			remove(key);
			return true;
		}
		load();
		Integer k = new Integer(key);
		// The memory copy changes before the write. If RMS fails, the cache still holds value and
		// false is returned.
		values.put(k, value);
		byte[] r = new byte[4 + value.length];
		System.arraycopy(StringUtils.intToBytes(key), 0, r, 0, 4);
		System.arraycopy(value, 0, r, 4, value.length);
		try {
			open();
			// Reusing the known record id keeps each key to one record.
			Integer id = (Integer) ids.get(k);
			if (id != null) {
				records.setRecord(id.intValue(), r, 0, r.length);
			} else {
				// The new id is remembered, so the next put of this key overwrites instead of
				// adding.
				ids.put(k, new Integer(records.addRecord(r, 0, r.length)));
			}
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	public synchronized void remove(int key)
	{
		load();
		Integer k = new Integer(key);
		values.remove(k);
		// Both tables drop the key even if the record delete then fails.
		Integer id = (Integer) ids.remove(k);
		if (id != null) {
			try {
				open();
				records.deleteRecord(id.intValue());
			} catch (RecordStoreException e) {
				// already gone
			}
		}
	}

	// ------------------------------------------------------------------ typed values

	public final byte[] getBytes(int key)
	{
		return get(key);
	}

	public final boolean putBytes(int key, byte[] value)
	{
		return put(key, value);
	}

	public final int getInt(int key)
	{
		byte[] v = get(key);
		// Only a value of exactly 4 bytes counts; any other length reads as 0.
		return v != null && v.length == 4 ? Bytes.readInt(v, 0) : 0;
	}

	public final boolean putInt(int key, int value)
	{
		return put(key, StringUtils.intToBytes(value));
	}

	public final long getLong(int key)
	{
		byte[] v = get(key);
		// The low word is masked so its sign does not fill the high word. Any length but 8 gives
		// 0.
		return v != null && v.length == 8 ? ((long) Bytes.readInt(v, 0) << 32) | (Bytes.readInt(v, 4) & 0xFFFFFFFFL) : 0;
	}

	public final boolean putLong(int key, long value)
	{
		byte[] v = new byte[8];
		StringUtils.writeLong(v, 0, value);
		return put(key, v);
	}

	public final boolean getBoolean(int key)
	{
		byte[] v = get(key);
		return v != null && v.length == 1 && v[0] != 0;
	}

	public final boolean put(int key, boolean value)
	{
		return put(key, new byte[] { (byte) (value ? 1 : 0) });
	}

	public final char[] getChars(int key)
	{
		byte[] v = get(key);
		return v == null ? null : StringUtils.bytesToString(v, 0, v.length).toCharArray();
	}

	public final boolean putChars(int key, char[] value)
	{
		return put(key, value == null ? null : StringUtils.toUtf8Bytes(new String(value)));
	}

	/**
	 * Same as putChars; a null array removes the key.
	 */
	public final boolean put(int key, char[] value)
	{
		return putChars(key, value);
	}

	/** A stored list whose elements are of elemType (1 strings, {@link #INTEGERS}, {@link #BYTE_ARRAYS}). */
	public final Vector getVector(int key, int elemType)
	{
		byte[] v = get(key);
		if (v == null) {
			return null;
		}
		Vector template = new Vector(1);
		// The element only tells the decoder the element type. Any elemType other than 2 or 3
		// reads strings.
		template.addElement(elemType == INTEGERS ? (Object) new Integer(0) : elemType == BYTE_ARRAYS ? (Object) new byte[0] : "");
		try {
			// A value that does not decode as a list reads as null.
			return new PacketBuffer(v, 0).read(template, 0, false);
		} catch (IOException e) {
			return null;
		}
	}

	public final boolean putVector(int key, Vector value)
	{
		try {
			PacketBuffer b = new PacketBuffer();
			b.write(value, 0);
			// A null Vector removes the key.
			return put(key, value == null ? null : b.toByteArray());
		} catch (IOException e) {
			return false;
		}
	}

	// ------------------------------------------------------------------ records and housekeeping

	/** Numbered record n (1-based) of the session store, or null. */
	public final byte[] readRecord(int n)
	{
		// Record n is simply key n of this store, in the same key space as put.
		return get(n);
	}

	public final boolean writeRecord(int n, byte[] data)
	{
		return put(n, data);
	}

	/** Bytes RMS can still take in this store, or 0 if unknown. */
	public synchronized int getAvailableSize()
	{
		try {
			open();
			// Opens the store if needed; it stays open until commit or closeRecords.
			return records.getSizeAvailable();
		} catch (RecordStoreException e) {
			return 0;
		}
	}

	/** Closes the record store; everything is already written, and it reopens on next use. */
	public synchronized void commit()
	{
		// Every put was already written, so closing is all that is left.
		closeRecords();
	}

	public synchronized void closeRecords()
	{
		close(records);
		records = null;
	}

	/** Frees the cached values and closes the record store; they are read again on next use. */
	public synchronized void release()
	{
		// The tables go too, so the next get reloads from RMS.
		closeRecords();
		values = null;
		ids = null;
	}
}

package unnamed;

public class ResourceStore
{
	// Static URL helpers (implemented in UrlUtils).

	public static String resolve(String url, String base)
	{
		return UrlUtils.resolve(url, base);
	}

	public static int getScheme(String url)
	{
		return UrlUtils.getScheme(url);
	}

	public static String getHost(String url)
	{
		return UrlUtils.getHost(url);
	}

	public static String escape(String s, boolean utf8)
	{
		return UrlUtils.escape(s, utf8);
	}

	public static String unescape(String s, boolean utf8)
	{
		return UrlUtils.unescape(s, utf8);
	}

	public static String getFileName(String url, boolean decode)
	{
		return UrlUtils.getFileName(url, decode);
	}

	public static String normalizeUrl(String url, boolean dropFragment)
	{
		return UrlUtils.normalize(url, dropFragment);
	}

	public static String hostPrefix(boolean withSlash, String url)
	{
		return UrlUtils.hostPrefix(withSlash, url);
	}

	public static String hostKey(String url)
	{
		return UrlUtils.hostKey(url);
	}

	/** The key a page request is cached and registered under: the URL without its fragment. */
	public static String cacheKey(String url, int unused)
	{
		// unused is ignored, so two URLs that differ only in their fragment share one key.
		return UrlUtils.normalize(url, true);
	}

	/** The scheme code of a cache key (see UrlUtils.getScheme): 1, 5 and 9 can be loaded. */
	public static short getSchemeCode(String key)
	{
		return (short) UrlUtils.getScheme(key);
	}

	/*
	 * Instance part: a memory cache of ListData records, one store for images and one for pages
	 * (EntryStore.resources, EntryStore.pageResources).
	 * Image record: key = image src, title = CacheEntry.buildKey of its page, body = the bytes,
	 * flags = the server's checksum; the decoded Image is kept beside it until release(src).
	 * Page record (offline copy for back/forward): title = CacheEntry.buildKey(tab, url, body),
	 * key = the tab, url = the requested address, body = the page bytes, kind = the reply status.
	 * Records put with keep (those of the home tab "1") stay; the others go oldest first once
	 * the store holds more than maxBytes or maxCount records, or when purged.
	 */
	private final boolean pageRecords;
	/**
	 * records and order always hold the same keys, with order running oldest first.
	 */
	private final java.util.Hashtable records = new java.util.Hashtable(16);
	private final java.util.Hashtable images = new java.util.Hashtable(8);
	private final java.util.Vector order = new java.util.Vector(16, 16);
	/**
	 * Keys in kept are never evicted by add.
	 */
	private final java.util.Vector kept = new java.util.Vector(4, 4);
	/**
	 * The sum of the body lengths of all records, pinned ones included.
	 */
	private long bytes;
	long maxBytes = Config.maxCacheBytes;
	int maxCount = Config.maxSessions;
	/** false while the stores are not to take new records (EntryStore.setMode 2 / low memory) */
	boolean caching = true;

	/** pages true for the page store, false for the image store */
	ResourceStore( boolean pages )
	{
		this.pageRecords = pages;
	}

	public final synchronized boolean contains( String key )
	{
		return key != null && records.containsKey(key);
	}

	public final synchronized ListData get( String key )
	{
		return key == null ? null : (ListData)records.get(key);
	}

	/** The stored page (or image) record under key, or null. */
	public final ListData load( String key )
	{
		return get(key);
	}

	/** Adds a page record under its title; keep pins it. */
	public final void putEntry( ListData data, boolean keep )
	{
		// Page records are keyed by title and image records by key.
		if( data != null )
			add(pageRecords ? data.title : data.key, data, keep);
	}

	/** Stores the bytes of image src, which belongs to the page stored under page. */
	public final void store( String page, String src, short checksum, byte[] data, boolean keep )
	{
		if( src == null || data == null )
			return;
		// The page key becomes the record's title, which purge reads to find the owner.
		ListData record = new ListData((byte)2, src, page, src, data);
		record.flags = checksum;
		synchronized( this )
		{
			// The old decoded image goes, so getImage decodes the new bytes.
			images.remove(src);
		}
		add(src, record, keep);
	}

	private synchronized void add( String key, ListData data, boolean keep )
	{
		// While caching is off, only pinned records are taken.
		if( key == null || !caching && !keep )
			return;
		// A replaced key is removed first, which keeps bytes exact and moves the key to newest.
		remove(key);
		records.put(key, data);
		order.addElement(key);
		if( keep )
			kept.addElement(key);
		bytes += size(data);
		// Evicts the oldest unpinned records and skips pinned ones and the new key. With maxCount
		// 3 and order a (pinned), b, c, d, only b goes. If only skipped keys remain, the store
		// stays over its limits.
		for( int i = 0; i < order.size() && (bytes > maxBytes || order.size() > maxCount); )
		{
			String old = (String)order.elementAt(i);
			if( kept.contains(old) || old.equals(key) )
				i++;
			else
				remove(old);
		}
	}

	private static int size( ListData data )
	{
		return data.body == null ? 0 : data.body.length;
	}

	/** Drops the record under key and its decoded image. */
	synchronized void remove( String key )
	{
		// An absent key changes nothing.
		ListData old = (ListData)records.remove(key);
		if( old != null )
			bytes -= size(old);
		order.removeElement(key);
		kept.removeElement(key);
		images.remove(key);
	}

	/** The image src decoded from its stored bytes; null when it is not stored or not an image. */
	public final synchronized javax.microedition.lcdui.Image getImage( String src )
	{
		if( src == null )
			return null;
		javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image)images.get(src);
		ListData data;
		// Decoded on first request and kept until release or remove.
		if( image == null && (data = (ListData)records.get(src)) != null && data.body != null )
		{
			try
			{
				image = javax.microedition.lcdui.Image.createImage(data.body, 0, data.body.length);
				images.put(src, image);
			}
			catch( Exception e )
			{
				// bytes that are no image
			}
		}
		return image;
	}

	/** Frees the decoded image of src; its bytes stay for the next getImage. */
	public final synchronized void release( String src )
	{
		if( src != null )
			images.remove(src);
	}

	/** Drops the page records of tab requested from url. */
	synchronized void removeCopies( String tab, String url )
	{
		// Walks backwards because remove shrinks order.
		for( int i = order.size() - 1; i >= 0; i-- )
		{
			String key = (String)order.elementAt(i);
			ListData data = (ListData)records.get(key);
			if( tab != null && tab.equals(data.key) && url != null && url.equals(data.url) )
				remove(key);
		}
	}

	/**
	 * Drops records: those whose tab (the part of the page key before '|', or the key of a page
	 * record) is tab, or with tab null every record not pinned and not of the tab keepTab. Decoded
	 * images go in either case.
	 */
	synchronized void purge( String tab, String keepTab )
	{
		// Every decoded image goes first, whether or not its record matches.
		images.clear();
		for( int i = order.size() - 1; i >= 0; i-- )
		{
			String key = (String)order.elementAt(i);
			ListData data = (ListData)records.get(key);
			// The owner is the key of a page record, or, for an image, its page key up to '|'.
			String owner = pageRecords ? data.key : data.title;
			if( owner != null && !pageRecords && owner.indexOf('|') >= 0 )
				owner = owner.substring(0, owner.indexOf('|'));
			// When tab is given, its pinned records go too.
			if( tab != null ? tab.equals(owner) : !kept.contains(key) && (keepTab == null || !keepTab.equals(owner)) )
				remove(key);
		}
	}
}

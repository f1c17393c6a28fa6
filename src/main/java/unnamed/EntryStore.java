package unnamed;

/**
 * The cache registry held in CacheManager.entryStore: the image store (resources) and the store of
 * offline page copies (pageResources), and the tab that is on screen.
 */
public final class EntryStore
{
	private static EntryStore instance;

	/** Most records each store holds (CacheManager passes Config.maxSessions). */
	public int maxRecords = Config.maxSessions;
	public PageLoader2 loader;
	public final ResourceStore resources = new ResourceStore(false);
	public final ResourceStore pageResources = new ResourceStore(true);

	private String activeUrl;
	private int mode = 1;
	/** bit 2: memory ran out; no new records are taken until a new page starts */
	private int flags;

	private EntryStore()
	{
	}

	/**
	 * Synchronized so threads asking at the same time share one store.
	 */
	public static synchronized EntryStore getInstance()
	{
		if( instance == null )
			instance = new EntryStore();
		return instance;
	}

	/** 1: records are cached; 2: cached records are dropped and no new ones taken. */
	public final void setMode( int mode )
	{
		this.mode = mode;
		if( mode == 2 )
			purge(2, true);
		updateCaching();
	}

	/** The tab on screen; purge keeps its records. */
	public final void setActiveUrl( String url )
	{
		this.activeUrl = url;
	}

	/** Sets or clears flag bit (2 = memory ran out: drop what other tabs hold and take nothing new). */
	public final void setFlag( int bit, boolean on )
	{
		if( on )
			flags |= bit;
		else
			flags &= ~bit;
		// Only turning bit 2 on purges; clearing it lets caching start again.
		if( on && bit == 2 )
			purge(2, false);
		updateCaching();
	}

	private void updateCaching()
	{
		// Caching needs both mode 1 and a clear bit 2; either one alone stops new records.
		boolean caching = mode == 1 && (flags & 2) == 0;
		resources.caching = caching;
		pageResources.caching = caching;
		// maxRecords is copied only here, so a new value takes effect at the next setMode or
		// setFlag.
		resources.maxCount = pageResources.maxCount = maxRecords;
	}

	/**
	 * Frees memory: level 1 drops decoded images, 2 also the unpinned records of tabs not on
	 * screen, 3 every unpinned record; all also takes the tab on screen.
	 */
	public final void purge( int level, boolean all )
	{
		if( level >= 2 )
		{
			// A null keep spares no tab.
			String keep = all || level >= 3 ? null : activeUrl;
			resources.purge(null, keep);
			pageResources.purge(null, keep);
		}
		else
		{
			// no tab is named "", so only the decoded images go
			resources.purge("", null);
		}
		// Runs at every level, right after the stores let go of their records.
		System.gc();
	}

	/** Drops everything stored for tab (a closed tab). */
	public final void remove( String tab )
	{
		// A null tab is ignored, because purge with a null tab reaches every tab's records.
		if( tab == null )
			return;
		resources.purge(tab, null);
		pageResources.purge(tab, null);
	}

	/** A value a page handed over (PageLoader2.storeCookie); nothing reads it back, so it is not kept. */
	public final void put( String name, String value )
	{
	}

	/** The Referer the stored page of tab was loaded with; nothing reads it back, so it is not kept. */
	public final void setReferer( String tab, String referer )
	{
	}
}

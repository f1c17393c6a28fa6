package unnamed;

/**
 * Limits of the back/forward history: entries per tab, and the history entries of all tabs
 * together beyond which entries are dropped instead of being kept stale (the page store keeps
 * as many offline copies, EntryStore.maxRecords).
 */
public final class HistoryLimits
{
	/**
	 * Read once when the class loads; later changes to Config are not seen here.
	 */
	public static int maxHistory = Config.maxEntries;
	public static int maxCachedPages = Config.maxSessions;

	private HistoryLimits()
	{
	}
}

package unnamed;

/**
 * Matches queued items: compare orders two items, matches tests a queued item against a key;
 * 0 means a match.
 */
public interface EntryMatcher
{
	public int compare( Object a, Object b );

	/**
	 * Any value but 0 means the queued item does not match key.
	 */
	public int matches( Object queued, Object key );
}

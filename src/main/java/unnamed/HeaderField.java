package unnamed;

/**
 * A header carried inside a page (Content-Type charset, Refresh); kept in Document.headers until
 * the loader has applied it.
 */
public final class HeaderField {
	public String name;
	/**
	 * Both fields start null; nothing here checks them.
	 */
	public String value;
}

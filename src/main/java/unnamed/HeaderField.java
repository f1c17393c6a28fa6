package unnamed;

/**
 * A header carried inside a page (Content-Type charset, Refresh); kept in Document.headers until
 * the loader has applied it.
 */
public final class HeaderField implements Bytes.Part {
	public String name;
	public String value;

	/** fields: {name, value}, as the parser reads them. */
	public void parsed(Document document, Object[] fields) {
		name = (String) fields[0];
		value = (String) fields[1];
	}
}

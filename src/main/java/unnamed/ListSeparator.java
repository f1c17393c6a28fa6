package unnamed;

/**
 * An option group label in a select list. It is drawn in italics and the gap items that follow
 * it are indented.
 * Fields: text (the group label), gap (how many following items belong to the group).
 */
public final class ListSeparator {
	public String text;
	/**
	 * The number of children of the option group; each became an item.
	 */
	public int gap;

	public ListSeparator(String text, int gap) {
		this.text = text;
		this.gap = gap;
	}
}

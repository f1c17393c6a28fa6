package unnamed;

/**
 * A link a card asks the loader to follow without user action.
 * type: 1 ontimer (after the card timer), 2 onenterforward, 3 onenterbackward.
 */
public final class PageLink {
	public final byte type;
	public final String url;

	/**
	 * Takes type and url as given; neither is checked or copied.
	 */
	public PageLink(byte type, String url) {
		this.type = type;
		this.url = url;
	}
}

package unnamed;

/**
 * Payload of the loader's events.
 * Page event (104): document (root is the same document), url, pageName, title, encoding,
 * fontSize (-1 keeps the view's size), complete (the page is fully loaded), response.
 * Stream events (102, 105): data, finished, url, resourceName.
 * response is the event that carried the server's reply for the page: its content (raw body),
 * status and statusText; a loader that has no separate reply sets it to the event itself.
 */
public final class ContentEvent {
	public Document document;
	public LayoutNode root;
	public String url;
	public String pageName;
	public String title;
	public String encoding;
	public byte fontSize = -1;
	public boolean complete;
	/**
	 * Readers can always take content and status through response, since a loader without a
	 * separate reply points it at this event.
	 */
	public ContentEvent response;
	public byte[] content;
	public int status;
	public String statusText;

	public byte[] data;
	public boolean finished;
	public String resourceName;
}

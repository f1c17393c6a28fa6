package unnamed;

/**
 * One page load of one tab, kept by CacheManager under its tab key until the load ends.
 */
public class CacheEntry
{
	/** Set when the loader closes the entry. */
	public boolean closed;

	/*
	 * appId is the tab key ("1" is the home tab); sessionId the page token of this load.
	 * requestUrl/altRequestUrl: what was asked for; pageUrl: the address of the page (the final
	 * one after redirects); baseUrl: the base its links are resolved against.
	 */
	public String appId;
	/** a fresh token unless the loader names the load (offline and buffered pages) */
	public String sessionId = StringUtils.newToken();
	public String requestUrl, altRequestUrl, pageUrl, baseUrl, pendingUrl, title, charset;
	public Document document;
	/** PageLinks found by PageLoader.parseCards */
	public final java.util.Vector links = new java.util.Vector(2);
	/** requests of this page by resource key (CacheManager.attachResource) */
	public final java.util.Hashtable requests = new java.util.Hashtable(4);
	public boolean pending, buffered, fromCache, hasContent, forceReload, autoLoad;
	public boolean needsReferer, needsReport, notifyUrl, pairPending;
	/** the load is closed by CacheManager.onTimer after this time */
	public long expireTime = System.currentTimeMillis() + Config.pageTimeout;
	public LayoutNode currentNode, pairNode;
	public int shiftY, priority, eventCount, sequence;
	public byte status = -1;

	private HttpRequest request;
	private boolean stalled, loaded, expired;

	/** The key of a stored page: tab, address and, for a POST, its body. */
	public static String buildKey( String tab, String url, byte[] body )
	{
		// Tab "1", url "x" and body {1, 2} give hash 31*1+2 = 33, so the key is "1|x|21.2". Body
		// bytes are added signed, and the hash may wrap.
		StringBuffer key = new StringBuffer().append(tab).append('|').append(url);
		// An empty body counts as no body, so an empty POST shares its key with a GET.
		if( body != null && body.length > 0 )
		{
			// a hash of the posted body tells two POSTs to one address apart
			int hash = 0;
			for( int i = 0; i < body.length; i++ )
				hash = 31 * hash + body[i];
			key.append('|').append(Integer.toHexString(hash)).append('.').append(body.length);
		}
		return key.toString();
	}

	public final String getName()
	{
		return sessionId;
	}

	public final void setName( String name )
	{
		// A null name keeps the current token.
		if( name != null )
			sessionId = name;
	}

	public final void setTitle( String title )
	{
		this.title = title;
	}

	/** The network request of the page; its address is the page's until the reply tells another. */
	public final void setRequest( HttpRequest request )
	{
		this.request = request;
		// A null request leaves pageUrl as it was.
		if( request != null )
			this.pageUrl = request.url;
	}

	/** The last reply (or the final one) has been handled. */
	public final boolean isStalled()
	{
		return stalled;
	}

	public final void setStalled( boolean stalled )
	{
		this.stalled = stalled;
	}

	public final void setExpired( boolean expired )
	{
		this.expired = expired;
	}

	/** A page built locally (home page, session restore) is complete at once. */
	public final void setLoaded( boolean loaded )
	{
		this.loaded = loaded;
		if( loaded )
			settleAddress();
	}

	/** Body bytes have been parsed into document; fixes the page's address and base. */
	public final void markContentReady()
	{
		hasContent = true;
		// A redirect's final address replaces the address of the request.
		if( request != null && request.finalUrl != null )
			pageUrl = request.finalUrl;
		settleAddress();
	}

	private void settleAddress()
	{
		// Fills only what is still unset, so an address or base set earlier is kept.
		if( pageUrl == null )
			pageUrl = requestUrl;
		if( baseUrl == null )
			baseUrl = pageUrl;
	}

	/** The page as the tab shows it (event 104). */
	public final ContentEvent getContent()
	{
		ContentEvent event = new ContentEvent();
		event.document = document;
		event.root = document;
		event.url = pageUrl != null ? pageUrl : requestUrl;
		event.pageName = event.url;
		event.title = title;
		event.encoding = charset;
		// Any one of these marks the page complete.
		event.complete = stalled || loaded || expired || request != null && request.isFinal();
		if( buffered && request != null )
			event.fontSize = request.bufferType;
		// The event refers to itself as its own response.
		event.response = event;
		event.content = document != null ? document.content : null;
		return event;
	}

	/** Moves a node and its children by dy pixels. */
	public final void shiftNode( LayoutNode node, int dy )
	{
		PageLoader2.shiftItem(node, dy);
	}

	/** Ends the load: the parser stops, and the page's requests and links are dropped. */
	public final void release()
	{
		// Marks the entry closed first; the document is kept and only requests, links and node
		// references are cleared.
		closed = true;
		requests.clear();
		links.removeAllElements();
		currentNode = pairNode = null;
		request = null;
	}
}

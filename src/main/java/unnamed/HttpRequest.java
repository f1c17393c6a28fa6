package unnamed;

import java.util.Hashtable;

/**
 * One network request and, once answered, its reply. Request and reply headers share
 * {@link #headers}. A reply arrives through {@link #appendData} one chunk at a time; the current
 * chunk is {@link #getData()}, and {@link #isFinal()} tells whether it was the last one.
 * Types: 50 navigation, 51 probe, 52 image, 54 file offered, 55 page, 56 file transfer, 57 silent
 * POST, 100 RPC to server "9", 101 offline-message poll.
 */
public class HttpRequest
{
	public int type;
	/** The type the request was made with (RequestBuilder copies it); type itself may change. */
	public int originalType;
	public String url;
	public String method = "GET";
	public Hashtable headers = new Hashtable();
	public byte[] body;

	public int priority;
	public int retries;
	public int timeout;
	public int flags;

	public boolean silent;
	public boolean cacheable;
	public boolean needsAuth;
	public boolean authRequired;
	public boolean keepAlive;
	public boolean encoded;
	public boolean background;
	public boolean persistent;
	public boolean prefetch;
	public boolean preload;
	public boolean trusted;
	public boolean cancelled;
	public boolean fromCache;

	public String requestId;
	public String requestKey;
	/** The tab key ("1", "2"...). */
	public String pageUrl;
	/** The page token of one load. */
	public String pageName;
	/** The key the page pipeline registers this request under. */
	public String resourceUrl;
	public String resourceKey;
	public String resourceName;
	public String requestUrl;
	public String finalUrl;
	public String altUrl;
	public String targetUrl;
	public String target;
	public String listKey;
	public String mimeType;
	public String name;
	public String sessionKey;

	public short language;
	public byte languageCode;

	public RequestData requestData;
	/** Decoded reply object (ProtocolInfo for type 101). */
	public Object response;
	public byte[] responseBody;
	public byte[] responseData;
	public byte[] contentData;
	public Hashtable responseHeaders;

	public int contentLength;
	public int totalBytes;
	public int loadedBytes;
	public int sequence;
	/** Error page code that replaces the error code when 0 or more. */
	public int overrideCode = -1;
	public int serverId;
	/** -1 while in progress, 0 when answered, 1 when failed. */
	public byte status = -1;
	public long lastActive;
	public int size;

	public short[] ids;
	public int[] nodeIds;
	public byte[][] nodeValues;
	public ProtocolInfo protocolInfo;
	public byte bufferType;

	/** pageName, pageUrl, resourceUrl, requestId and flags of the page that a reply part (an image) belongs to. */
	public String contextTag;
	public String contextGroup;
	public String contextSource;
	public String contextId;
	public int contextFlag;

	/**
	 * A fresh request is not final until appendData is told no more chunks follow.
	 */
	private boolean more = true;

	/** A navigation (type 50) GET. */
	public HttpRequest(String url)
	{
		this(50, url, null);
	}

	public HttpRequest(int type, String url, byte[] body)
	{
		this.type = type;
		this.originalType = type;
		this.url = url;
		this.body = body;
		// requestUrl keeps any #fragment: for "a.html#top" it stays "a.html#top" while resourceUrl
		// becomes "a.html".
		this.requestUrl = url;
		// without the #fragment: CacheManager.attachResource indexes it before setCacheKey drops
		// that, and the reply comes back under the key without it
		this.resourceUrl = url != null && url.indexOf('#') >= 0 ? url.substring(0, url.indexOf('#')) : url;
		this.lastActive = System.currentTimeMillis();
	}

	public final void setHeader(String name, String value)
	{
		// Null is ignored rather than handed to Hashtable.put, which throws on it.
		if (name != null && value != null)
		{
			headers.put(name, value);
		}
	}

	/** Looks the name up as given, then without regard to case. */
	public final String getHeader(String name)
	{
		Object value = headers.get(name);
		if (value == null)
		{
			// Walks every header, and only when the exact name misses; among several case-blind
			// matches any one may win.
			java.util.Enumeration keys = headers.keys();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				if (key.equalsIgnoreCase(name))
				{
					value = headers.get(key);
					break;
				}
			}
		}
		// A value that is not a String comes back through toString.
		return value == null ? null : value.toString();
	}

	/** Takes len bytes at off as the current chunk; more is false for the last chunk. */
	public final void appendData(byte[] data, int off, int len, boolean more)
	{
		// A negative len gives an empty chunk; a null data with len above 0 gives len zero bytes,
		// which loadedBytes counts.
		byte[] chunk = new byte[len < 0 ? 0 : len];
		if (data != null && len > 0)
		{
			System.arraycopy(data, off, chunk, 0, len);
		}
		this.contentData = chunk;
		if (prefetch)
		{
			// a prefetched reply is kept whole: PageLoader2.fetchResource replays it as responseData
			int had = responseData == null ? 0 : responseData.length;
			// Each chunk copies the whole reply so far: three 4 KB chunks copy 4, 8 and then 12
			// KB.
			byte[] all = new byte[had + chunk.length];
			if (had > 0)
				System.arraycopy(responseData, 0, all, 0, had);
			System.arraycopy(chunk, 0, all, had, chunk.length);
			responseData = all;
		}
		this.loadedBytes += chunk.length;
		this.more = more;
		this.lastActive = System.currentTimeMillis();
		if (!more)
		{
			// Only the last chunk marks the request answered; status never becomes 1 here.
			this.status = 0;
		}
	}

	public final boolean isFinal()
	{
		return !more;
	}

	public final boolean isStreamed()
	{
		return prefetch;
	}

	/** The current chunk as received. */
	public final byte[] getData()
	{
		return contentData;
	}

	public final byte[] getRawBody()
	{
		return contentData;
	}

	/** The chunk once {@link #prepareBody()} took it, else null. */
	public final byte[] getBodyBytes()
	{
		return responseBody;
	}

	public final void prepareBody()
	{
		// Shares the array, not a copy: a later appendData moves contentData on, while
		// responseBody keeps the old chunk.
		this.responseBody = contentData;
	}

	/** Puts the current chunk into {@link #body}. */
	public final void prepare()
	{
		// Overwrites the request body with the reply chunk, sharing the array.
		this.body = contentData;
	}

	/**
	 * Replays a stored reply: len bytes at off become the one and last chunk. It stays a fresh
	 * reply (fromCache unset), so the page it brings gets its title and cards (PageLoader success).
	 */
	public final void setResponse(byte[] data, int off, int len, Hashtable replyHeaders)
	{
		if (replyHeaders != null)
		{
			this.responseHeaders = replyHeaders;
			java.util.Enumeration keys = replyHeaders.keys();
			while (keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				// Reply headers are merged over the request headers, replacing any under the same
				// key.
				headers.put(key, replyHeaders.get(key));
			}
		}
		// contentLength is len, whatever Content-Length the reply headers give.
		this.contentLength = len;
		appendData(data, off, len, false);
	}

	public final void setCacheKey(String key)
	{
		// Replaces the fragment-free key the constructor set.
		this.resourceUrl = key;
		this.resourceKey = key;
	}

	/** The tab key, which the page pipeline looks its entry up by. */
	public final String getUrl()
	{
		return pageUrl;
	}

	public final String getRequestedUrl()
	{
		return resourceUrl;
	}

	/** The address the reply came from (CurUrl when the proxy gave one); event 801 passes it on as the next page's URL. */
	public final String getReplyUrl()
	{
		return url;
	}

	public final String getId()
	{
		return requestId;
	}

	/** The page token; for an image (52) its src, for an offered file (54) its URL. */
	public final String getName()
	{
		// Type 52 or 54 gives url even when pageName is set.
		return pageName != null && type != 52 && type != 54 ? pageName : url;
	}

	public final int getType()
	{
		return type;
	}

	public final long getContentLength()
	{
		return contentLength;
	}

	/** CacheManager.onResponse marks each reply it takes; nothing reads the mark. */
	public final void markHandled()
	{
	}

	/** Workers drop a cancelled request and stop reading its reply. */
	public final void cancel()
	{
		this.cancelled = true;
	}

	/** Copies the page fields into the context fields, so parts of the reply can take them. */
	final void saveContext()
	{
		// Tag, group, source and id take pageName, pageUrl, resourceUrl and requestId, in that
		// order.
		contextTag = pageName;
		contextGroup = pageUrl;
		contextSource = resourceUrl;
		contextId = requestId;
		contextFlag = flags;
	}

	/** The reverse of saveContext, for a request made from a reply part. */
	final void applyContext()
	{
		pageName = contextTag;
		pageUrl = contextGroup;
		resourceUrl = contextSource;
		requestId = contextId;
		flags = contextFlag;
	}
}

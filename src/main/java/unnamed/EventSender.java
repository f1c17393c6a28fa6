package unnamed;

public class EventSender
{
	// Bus A: network replies for the PageActions registered under keys "1" (page pipeline),
	// "2" (UpdateHandler) and "3" (downloads). Workers post; one thread delivers in order.

	/** Listeners by key. */
	private final java.util.Hashtable listeners = new java.util.Hashtable();
	/** Takes the events of keys nobody registered. */
	private PageActions defaultListener;
	/** The active page (Dispatcher2.setHost). */
	public String host;
	private final MessageQueue events = new MessageQueue();
	private volatile Thread deliverer;
	private volatile boolean delivering;

	public final void register(String key, PageActions listener)
	{
		if (key != null && listener != null)
		{
			// A later register under the same key replaces the earlier listener.
			listeners.put(key, listener);
		}
	}

	public final void register(PageActions listener)
	{
		defaultListener = listener;
	}

	/** Removes the listener from every key it is registered under. */
	public final void removeListener(PageActions listener)
	{
		// Keys are gathered first and removed afterwards, so the table does not change while its
		// keys are enumerated.
		java.util.Vector keys = new java.util.Vector();
		for (java.util.Enumeration e = listeners.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			if (listeners.get(key) == listener)
			{
				keys.addElement(key);
			}
		}
		for (int i = 0; i < keys.size(); i++)
		{
			listeners.remove(keys.elementAt(i));
		}
		if (defaultListener == listener)
		{
			defaultListener = null;
		}
	}

	/** Starts the delivery thread; a second call does nothing. */
	public final synchronized void start()
	{
		if (deliverer != null)
		{
			return;
		}
		delivering = true;
		deliverer = new Thread(new Runnable()
		{
			public void run()
			{
				// Comparing with deliverer lets a thread left over from stop end on its next turn,
				// even after start has made a new one.
				while (delivering && deliverer == Thread.currentThread())
				{
					Object[] event = (Object[]) events.take(500, null, 0);
					if (event != null)
					{
						deliver(event);
					}
				}
			}
		});
		deliverer.start();
	}

	/** Stops delivery; events not yet delivered are dropped. */
	public final synchronized void stop()
	{
		delivering = false;
		deliverer = null;
		events.clear();
	}

	/**
	 * Queues an event for the listener under key: code 0 is a reply (onResponse); 5000-5003 and
	 * 6009 carry a Vector (onRangeError); other codes are errors with a message (onError).
	 */
	public final void post(String key, int code, HttpRequest request, Object info)
	{
		events.enqueue(new Object[] {key, new Integer(code), request, info}, 5);
	}

	/**
	 * Posts a reply chunk and waits (at most 30 s) until the listener has taken it, since the
	 * worker puts the next chunk into the same request.
	 */
	public final void postChunk(String key, HttpRequest request)
	{
		Object[] event = new Object[] {key, new Integer(0), request, null};
		// The event is locked before it is queued, so deliver cannot set event[3] and notify
		// before this thread is waiting.
		synchronized (event)
		{
			events.enqueue(event, 5);
			try
			{
				long end = System.currentTimeMillis() + 30000L;
				// Gives up after 30 s or when delivery stops; event[3] becomes non-null only in
				// deliver.
				while (delivering && event[3] == null && System.currentTimeMillis() < end)
				{
					// Waking every 500 ms rechecks delivering and the deadline.
					event.wait(500L);
				}
			}
			catch (InterruptedException e)
			{
				// go on without the hand-over
			}
		}
	}

	private void deliver(Object[] event)
	{
		PageActions listener = (PageActions) listeners.get(event[0]);
		if (listener == null)
		{
			// Keys nobody registered fall back to the default listener.
			listener = defaultListener;
		}
		int code = ((Integer) event[1]).intValue();
		HttpRequest request = (HttpRequest) event[2];
		try
		{
			if (listener == null)
			{
				// nobody listens under this key
			}
			else if (code == 0)
			{
				listener.onResponse(request);
			}
			else if ((code >= 5000 && code <= 5003) || code == 6009)
			{
				listener.onRangeError(code, request, (java.util.Vector) event[3]);
			}
			else
			{
				listener.onError(code, request, (String) event[3]);
			}
		}
		catch (Throwable t)
		{
			// a failing listener must not stop the bus
		}
		// Marked even when the listener threw or was missing, so postChunk does not wait out the
		// 30 s for them.
		if (code == 0)
		{
			synchronized (event)
			{
				// marks the reply delivered for postChunk
				event[3] = Boolean.TRUE;
				event.notifyAll();
			}
		}
	}

	/*
	 * Page bus B (CacheManager.eventSender): page events of the loading pipeline go to the tab that
	 * registered under its key (BrowserController.instanceKey). Of the two String arguments of
	 * send, one is the tab key and the other the page token or request id, in either order; the
	 * one registered picks the listener and the other is passed on as key. tracker maps the token
	 * of each live page to its tab (filled by load-started events 510/600/710); a token taken out
	 * of it is no longer routed by token. Events are delivered on the sending thread.
	 */
	private final java.util.Hashtable tabs = new java.util.Hashtable(4);
	public final java.util.Hashtable tracker = new java.util.Hashtable(8);

	public final void register( String key, TaskListener listener )
	{
		if( key != null && listener != null )
			tabs.put(key, listener);
	}

	public final void unregister( TaskListener listener )
	{
		for( java.util.Enumeration e = tabs.keys(); e.hasMoreElements(); )
		{
			Object key = e.nextElement();
			if( tabs.get(key) == listener )
				tabs.remove(key);
		}
	}

	/**
	 * Sends page event code to the tab named by a or b. payload: a Vector, a String text or null;
	 * priority is kept for the callers (always 5). Returns false when no tab takes it.
	 */
	public final boolean send( int code, String a, String b, Object payload, int priority )
	{
		String tab = null, key = null;
		// A registered tab key wins over a tracked token, and a is tried before b in each step.
		if( a != null && tabs.containsKey(a) )
		{
			tab = a;
			key = b;
		}
		else if( b != null && tabs.containsKey(b) )
		{
			tab = b;
			key = a;
		}
		else if( a != null && tracker.containsKey(a) )
		{
			tab = (String)tracker.get(a);
			key = a;
		}
		else if( b != null && tracker.containsKey(b) )
		{
			tab = (String)tracker.get(b);
			key = b;
		}
		TaskListener listener = tab == null ? null : (TaskListener)tabs.get(tab);
		if( listener == null )
			return false;
		// Load-started events record the token, so later events that carry only the token still
		// reach the tab.
		if( (code == 510 || code == 600 || code == 710) && key != null )
			tracker.put(key, tab);
		// 518 and 5009 end routing by that token.
		if( (code == 518 || code == 5009) && key != null )
			tracker.remove(key);
		java.util.Vector list = payload instanceof java.util.Vector ? (java.util.Vector)payload : null;
		switch( code )
		{
		case 104:
			// the page is read from its cache entry, which carries the parsed document
			CacheEntry entry = CacheManager.getInstance().findPage(tab);
			// With no stored entry nothing is delivered, yet the event counts as taken.
			if( entry != null )
				listener.onEvent(code, key, entry.getContent());
			return true;
		case 101:
		case 102:
		case 105:
			// A Vector payload hands over its first element; an empty Vector is handed over whole.
			listener.onEvent(code, key, list != null && list.size() > 0 ? list.elementAt(0) : payload);
			return true;
		case 1004:
			// [name (the file's URL), file name, size, Referer]
			if( list != null && list.size() >= 4 )
			{
				java.util.Hashtable headers = new java.util.Hashtable(2);
				if( list.elementAt(3) != null )
					headers.put("Referer", list.elementAt(3));
				// Argument order: file name, URL, size, headers.
				listener.onDownload((String)list.elementAt(1), (String)list.elementAt(0), (String)list.elementAt(2), headers);
			}
			return true;
		case 1005:
			if( list != null && list.size() >= 2 )
				listener.setStatus((String)list.elementAt(0), (String)list.elementAt(1));
			return true;
		case 1006:
			listener.showNotifications(list);
			return true;
		default:
			// A Vector, or no payload with a code below 5000, is a page event; otherwise the text
			// goes to onStateChanged, so code 5001 with a null payload arrives there with null.
			if( list != null || payload == null && code < 5000 )
				listener.onPageEvent(code, list);
			else
				listener.onStateChanged(code, key, payload == null ? null : payload.toString());
			return true;
		}
	}
}

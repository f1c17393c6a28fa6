package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * One of Dispatcher2's worker threads. It takes a request from the queue, opens it through
 * Dispatcher2, sends the body and reads the reply, and posts the outcome on bus A to the listener
 * keyed by {@link #listenerKey}.
 * Pages (types 50, 55, 57) go to the page proxy, server "10": the request travels as RequestData
 * (RequestBuilder) and the reply stream is read in chunks through a ContentReceiver, whose
 * requests (the page, chunk by chunk, and one type-52 request per image) are posted as they come.
 * Type 101 goes to server "9" as a ProtocolInfo poll. Other types are sent as they are and their
 * whole reply is posted once.
 * Events: 5000 connected, 5001 [KB read, KB total], 5002 [KB total], 5003 done; errors:
 * 6000 no connection, 6001 connect or send failed, 6002 HTTP status not 200/206, 6003 reply broken
 * off, 6004 reply not understood, 6008 out of memory, 6009 server refused the Range.
 */
public class Worker extends Thread
{
	/**
	 * Keys of the request being served, for Dispatcher2.cancel (the tab key, or the request id
	 * of a request outside the tabs such as a download) and Dispatcher2.abort (the tab key; a
	 * next-page prefetch is outside it, since the page that asks for it closes right after).
	 */
	String cacheKey;
	String groupId;
	volatile boolean cancelled;

	private final Dispatcher2 owner;

	public Worker(Dispatcher2 owner)
	{
		this.owner = owner;
	}

	/** "2" UpdateHandler for type 100, "3" downloads for persistent type 56, else "1" the page pipeline. */
	static String listenerKey(HttpRequest request)
	{
		if (request == null || request.type == 100)
		{
			return "2";
		}
		if (request.type == 56 && request.persistent)
		{
			return "3";
		}
		return "1";
	}

	public void run()
	{
		MessageQueue queue = Dispatcher2.getRequestQueue(owner);
		while (Dispatcher2.isActive(owner))
		{
			// A null from take just loops back to the isActive check.
			HttpRequest request = (HttpRequest) queue.take(1000, null, 0);
			// A request cancelled while queued is dropped without any event.
			if (request == null || request.cancelled)
			{
				continue;
			}
			// The flag and keys are reset per request, so a cancel aimed at an earlier request
			// does not stop this one.
			cancelled = false;
			cacheKey = request.pageUrl != null ? request.pageUrl : request.requestId;
			// A prefetch gets no groupId, so aborting the tab does not stop it.
			groupId = request.prefetch ? null : request.pageUrl;
			try
			{
				serve(request);
			}
			catch (OutOfMemoryError e)
			{
				fail(request, 6008, "out of memory");
			}
			catch (Throwable t)
			{
				fail(request, 6004, t.toString());
			}
			// Cleared so that cancel or abort cannot match an idle worker.
			cacheKey = null;
			groupId = null;
		}
	}

	private boolean stopped(HttpRequest request)
	{
		return cancelled || request.cancelled || !Dispatcher2.isActive(owner);
	}

	private void post(HttpRequest request, int code, Object info)
	{
		Dispatcher2.getEventSender(owner).post(listenerKey(request), code, request, info);
	}

	private void fail(HttpRequest request, int code, String message)
	{
		Dispatcher2.setLastErrorTime(System.currentTimeMillis());
		// The status becomes 1 even when stopped; only the event is withheld.
		request.status = 1;
		if (!stopped(request))
		{
			post(request, code, message);
		}
	}

	private static Vector kb(int bytes)
	{
		Vector v = new Vector(1);
		// Integer division: 1535 bytes gives "1".
		v.addElement(String.valueOf(bytes / 1024));
		return v;
	}

	/** The request that goes on the wire for this one. */
	private HttpRequest transportFor(HttpRequest request)
	{
		switch (request.type)
		{
		case 50:
		case 55:
		case 57:
			RequestData data = new RequestData();
			Dispatcher2.getRequestBuilder(owner).fillRequest(data, request, null);
			data.body = request.body;
			data.nodeIds = request.nodeIds;
			data.nodeValues = request.nodeValues;
			// The RequestData also stays on the request, while the listener still gets the
			// original request, not the transport copy.
			request.requestData = data;
			return RequestBuilder.copyWithBody(request, RequestBuilder.serializeObject(null, RequestData.NAME, data));
		case 101:
			HttpRequest poll = new HttpRequest(101, AppConfig.getServer("9"), ProtocolInfo.encodeRequest(request));
			poll.method = "POST";
			poll.setHeader("Content-Type", "text/xml");
			return poll;
		default:
			return request;
		}
	}

	private void serve(HttpRequest request)
	{
		boolean proxied = request.type == 50 || request.type == 55 || request.type == 57;
		HttpRequest transport = transportFor(request);
		// At least one attempt. Waits grow by 500 ms per attempt: with 3 retries, 500 ms then 1000
		// ms.
		int attempts = request.retries > 1 ? request.retries : 1;
		for (int attempt = 1; ; attempt++)
		{
			int code = exchange(request, transport, proxied, attempt == attempts);
			if (code == 0 || attempt >= attempts || stopped(request))
			{
				return;
			}
			try
			{
				Thread.sleep(500L * attempt);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the request without posting anything.
				return;
			}
		}
	}

	/**
	 * One attempt. Returns 0 when done (answered, failed for good or cancelled), or the error
	 * code when a further attempt may help; on the last attempt that error is posted.
	 */
	private int exchange(HttpRequest request, HttpRequest transport, boolean proxied, boolean last)
	{
		HttpConnection connection = null;
		InputStream in = null;
		// Stays 6001 until the status is read, so an IOException counts as send failure before and
		// as broken reply after.
		int stage = 6001;
		try
		{
			if (Dispatcher2.hostLimitReached(owner))
			{
				Dispatcher2.recordHost(owner, null, true);
			}
			Dispatcher2.recordHost(owner, transport.url, false);
			connection = Dispatcher2.connect(owner, transport, Dispatcher2.getConnectionMode(), true, request.type != 51);
			if (connection == null)
			{
				return retry(request, 6000, "no connection", last);
			}
			byte[] body = transport.body;
			if (body != null && "POST".equals(transport.method))
			{
				// Set before the output stream opens, while the connection still accepts request
				// properties.
				connection.setRequestProperty("Content-Length", String.valueOf(body.length));
				OutputStream out = connection.openOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			stage = 6003;
			if (stopped(request))
			{
				// A stop after connecting ends without an event and without a retry.
				return 0;
			}
			String range = request.getHeader("range");
			// 5000 is posted before headers are read and before the status is judged.
			post(request, 5000, new Vector());
			readHeaders(connection, request, transport, proxied);
			// This test comes before the status test, so a 200 to a ranged download yields 6009,
			// not success; page requests are exempt.
			if (range != null && !proxied && status != 206)
			{
				// the server ignored or refused the Range: the listener retries without it
				request.status = 1;
				post(request, 6009, new Vector());
				return 0;
			}
			if (status != 200 && status != 206)
			{
				return retry(request, 6002, "HTTP " + status, last);
			}
			int length = (int) connection.getLength();
			// An unknown length (-1) is stored as 0, and no 5002 is posted.
			request.contentLength = length > 0 ? length : 0;
			if (length > 0)
			{
				post(request, 5002, kb(length));
			}
			in = connection.openInputStream();
			if (proxied)
			{
				readProxied(request, in, length);
			}
			else
			{
				readWhole(request, in, length);
			}
			return 0;
		}
		catch (IOException e)
		{
			// once parts of a page went out, a new attempt would send them again
			return retry(request, stage, e.toString(), last || (proxied && in != null));
		}
		catch (SecurityException e)
		{
			// A refused network permission counts as no connection.
			return retry(request, 6000, e.toString(), last);
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (IOException e)
			{
				// nothing more to release
			}
		}
	}

	private int retry(HttpRequest request, int code, String message, boolean last)
	{
		if (last)
		{
			fail(request, code, message);
			return 0;
		}
		return code;
	}

	/** Reply headers go into the request's headers (and responseHeaders); cookies into the jar. */
	private void readHeaders(HttpConnection connection, HttpRequest request, HttpRequest transport, boolean proxied) throws IOException
	{
		java.util.Hashtable reply = new java.util.Hashtable();
		for (int i = 0; ; i++)
		{
			// Iterates header keys until the first null index.
			String name = connection.getHeaderFieldKey(i);
			if (name == null)
			{
				break;
			}
			String value = connection.getHeaderField(i);
			if (value == null)
			{
				continue;
			}
			if (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-QCookie"))
			{
				owner.cookieJar.store(transport.url, name, value);
			}
			else
			{
				// A repeated header name keeps only its last value.
				reply.put(name, value);
			}
		}
		request.responseHeaders = reply;
		// For proxied pages these are the proxy's headers, so they are not copied onto the
		// request.
		if (!proxied)
		{
			java.util.Enumeration names = reply.keys();
			while (names.hasMoreElements())
			{
				String name = (String) names.nextElement();
				request.setHeader(name, (String) reply.get(name));
			}
		}
	}

	/** Feeds the proxy's reply stream to a ContentReceiver and posts what it makes, chunk by chunk. */
	private void readProxied(HttpRequest request, InputStream in, int length) throws IOException
	{
		// Saved before the receiver starts, since parts made from this request call applyContext
		// on it.
		request.saveContext();
		int total = read(request, in, length, new ContentReceiver(), null);
		if (total < 0)
		{
			// A stopped request ends silently.
			return;
		}
		if (!request.isFinal())
		{
			// The stream ended before the page was whole (or had no page).
			fail(request, total == 0 ? 6003 : 6004, "incomplete reply");
			return;
		}
		request.status = 0;
		post(request, 5003, new Vector());
	}

	/** Moves the cookies the fetched page set (ContentReceiver collects Set-Cookie and Set-QCookie) into the jar. */
	private void storeCookies(ContentReceiver receiver, String url)
	{
		Vector[] cookies = receiver.cookies;
		if (cookies == null || cookies[0] == null)
		{
			return;
		}
		// Names in cookies[0] pair by index with values in cookies[1].
		for (int i = 0; i < cookies[0].size() && i < cookies[1].size(); i++)
		{
			owner.cookieJar.store(url, (String) cookies[0].elementAt(i), (String) cookies[1].elementAt(i));
		}
		// Emptied so the next chunk does not store the same cookies again.
		cookies[0].removeAllElements();
		cookies[1].removeAllElements();
	}

	/** Reads the whole reply and posts it once as the request's one chunk. */
	private void readWhole(HttpRequest request, InputStream in, int length) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 1024);
		if (read(request, in, length, null, out) < 0)
		{
			return;
		}
		byte[] data = out.toByteArray();
		request.appendData(data, 0, data.length, false);
		if (request.type == 101)
		{
			// The poll counts only if the session parses and leaves a response, which becomes the
			// protocolInfo.
			if (RequestBuilder.parseSession(request) == null || request.response == null)
			{
				fail(request, 6004, "bad SPRsp");
				return;
			}
			request.protocolInfo = (ProtocolInfo) request.response;
		}
		// Code 0 with no info reports the whole reply as done.
		post(request, 0, null);
	}

	/**
	 * Reads the reply to its end: into receiver, posting what it makes chunk by chunk, or else
	 * into out. Posts 5001 for each chunk (without a receiver only for downloads of known length).
	 * Returns the bytes read, or -1 once the request is stopped.
	 */
	private int read(HttpRequest request, InputStream in, int length, ContentReceiver receiver, ByteArrayOutputStream out) throws IOException
	{
		byte[] buffer = new byte[Config.bufferSize];
		int total = 0;
		int n;
		HttpRequest page = null;
		// Ends at end of stream (-1) or on a zero-length read.
		while ((n = in.read(buffer)) > 0)
		{
			// Checked after each read, so bytes from a stopped request are never used.
			if (stopped(request))
			{
				return -1;
			}
			total += n;
			if (receiver == null)
			{
				out.write(buffer, 0, n);
			}
			else
			{
				Object[] parts = receiver.process(request, buffer, 0, n, true);
				// cookies first, so that a request the page leads to carries them
				storeCookies(receiver, request.url);
				for (int i = 0; parts != null && i < parts.length; i++)
				{
					HttpRequest part = (HttpRequest) parts[i];
					if (part != request)
					{
						part.applyContext();
					}
					else if (part.isFinal())
					{
						// the page's last part closes it: it goes after the images that follow it
						page = part;
						continue;
					}
					Dispatcher2.getEventSender(owner).postChunk(listenerKey(part), part);
				}
			}
			// Reads as receiver != null || (type 56 && length > 0). With an unknown length the
			// total shows "0".
			if (receiver != null || request.type == 56 && length > 0)
			{
				Vector progress = kb(total);
				progress.addElement(String.valueOf(length / 1024));
				post(request, 5001, progress);
			}
		}
		if (page != null)
		{
			// Posted last so listeners receive every image request before the page is closed.
			Dispatcher2.getEventSender(owner).postChunk(listenerKey(page), page);
		}
		return total;
	}
}

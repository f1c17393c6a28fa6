/*
 * Turns HttpRequest objects into request data and back. fillRequest fills a RequestData from
 * global AppConfig settings and one request, composing a raw HTTP header block with auth and
 * cookies; copyWithBody clones a request as a POST to the configured server, and serializeObject
 * wraps a named value in an encoded ServicePacket. parseSession decodes a response body into a
 * ProtocolInfo, and readBody streams the connection's bytes into a download task. removeEntry
 * clears a pending entry by url.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Constructs HTTP requests from application state.
 */
public final class RequestBuilder
{
	Hashtable cache;

	Hashtable pending;

	CookieJar cookieStore;

	/**
	 * Builds a new request rather than changing source: it targets server entry "10", with "s"
	 * appended when the url has scheme code 5, forces POST with text/xml, and carries over silent,
	 * cacheable, timeout, needsAuth and requestData.
	 */
	static HttpRequest copyWithBody(HttpRequest source, byte[] body)
	{
		String serverUrl = AppConfig.getServer("10");
		if(UrlUtils.getScheme(source.url) == 5)
		{
			serverUrl += "s";
		}

			HttpRequest copy = new HttpRequest(source.originalType, serverUrl, body);
			copy.silent = source.silent;
			copy.cacheable = source.cacheable;
			copy.timeout = source.timeout;
			copy.needsAuth = source.needsAuth;
			copy.requestData = source.requestData;
			copy.method = "POST";
			copy.setHeader("Content-Type", "text/xml");
			return copy;

	}

	public RequestBuilder()
	{
		this.cache = new Hashtable();
		this.pending = new Hashtable();
		this.cookieStore = CookieJar.getInstance();
	}

	/**
	 * Overwrites requestData from AppConfig and source; options may be null, and then the charset
	 * falls back to utf-8.
	 */
	void fillRequest(RequestData requestData, HttpRequest source, RequestOptions options)
	{
		requestData.clientId = AppConfig.clientId;
		requestData.clientVersion = AppConfig.clientVersion;
		requestData.channel = AppConfig.channel;
		requestData.platform = AppConfig.getPlatform();

		byte languageCode;
		// Language and source.languageCode are set only when the configured code maps to a
		// language; otherwise both keep their prior values.
		if(AppConfig.getLanguage(languageCode = AppConfig.languageCode) != null)
		{
			requestData.language = AppConfig.getLanguage(languageCode);
			source.languageCode = languageCode;
		}

		requestData.networkType = AppConfig.getNetworkType();

		if(AppConfig.connectTimeout > 0)
		{
			requestData.connectTimeout = AppConfig.connectTimeout;
		}
		else
		{
			requestData.connectTimeout = 0;
		}

		requestData.url = source.url;
		requestData.requestType = 5;

		StringBuffer headerBuffer = new StringBuffer();
		// The request line always uses path "/"; the url itself travels in requestData.url, and
		// every header line ends with CRLF.
		headerBuffer.append(source.method).append(" / HTTP/1.1\r\n");

		// Only POST gets Content-Length, from the body size or 0 for a null body; a 12-byte body
		// yields "Content-Length: 12".
		if("POST".equals(source.method))
		{
			byte[] postBody = source.body;
			if(postBody != null)
			{
				headerBuffer.append("Content-Length").append(": ").append(
						String.valueOf(postBody.length)).append("\r\n");
			}
			else
			{
				headerBuffer.append("Content-Length").append(": ").append("0").append("\r\n");
			}
		}
		Enumeration keys = source.headers.keys();
		while(keys.hasMoreElements())
		{
			String headerName = (String) keys.nextElement();
			String headerValue = source.getHeader(headerName);
			headerBuffer.append(headerName).append(": ").append(headerValue).append("\r\n");
		}
		if(source.needsAuth)
		{
			headerBuffer.append("Q-AUTH").append(": ").append(AppConfig.authToken).append("\r\n");
		}
		String agent = AppConfig.getUserAgent();
		if(agent != null && agent.length() > 0)
		{
			headerBuffer.append("User-Agent").append(": ").append(agent).append("\r\n");
		}
		Hashtable scopedCookies = this.cookieStore.getCookies(source.url);
		Object cookieValue = scopedCookies.get("Cookie");
		if(cookieValue != null)
		{
			headerBuffer.append("Cookie").append(": ").append(cookieValue.toString()).append("\r\n");
		}
		Object qcookieValue = scopedCookies.get("QCookie");
		if(qcookieValue != null)
		{
			headerBuffer.append("QCookie").append(": ").append(qcookieValue.toString()).append("\r\n");
		}
		// This blank CRLF line ends the header block, so it must stay after every header.
		headerBuffer.append("\r\n");
		requestData.headers = headerBuffer.toString();

		if(options != null && options.charset != null && options.charset.length() > 0)
		{
			requestData.charset = options.charset;
		}
		else
		{
			requestData.charset = "utf-8";
		}

		if(Config.compressEnabled)
		{
			requestData.compress = 1;
		}
		else
		{
			requestData.compress = 0;
		}

		requestData.deviceInfo = AppConfig.deviceInfo;

		// The code splits into two bytes, e.g. 0x0102 gives mimeHigh 1 and mimeLow 2;
		// Integer.MIN_VALUE leaves both fields untouched.
		int mimeCode = StringUtils.getMimeCode(source.mimeType);
		if(mimeCode != Integer.MIN_VALUE)
		{
			requestData.mimeHigh = mimeCode >> 8;
			requestData.mimeLow = mimeCode & 0xFF;
		}

		if(AppConfig.proxyEnabled)
		{
			if(!AppConfig.isDirectHost(UrlUtils.getHost(source.url)))
			{
				requestData.useProxy = 0x01;
			}
			else
			{
				requestData.useProxy = 0x00;
			}
		}
		else
		{
			requestData.useProxy = 0x00;
		}

		requestData.flags = source.flags;
		requestData.secureFlag = (byte) (AppConfig.secureMode ? 1 : 0);
	}

	/**
	 * Both the service and method names are set to name; returns null when encoding throws
	 * IOException.
	 */
	static byte[] serializeObject(String requestId, String name, Object value)
	{
		ServicePacket packet = new ServicePacket();
		packet.setServiceName(name);
		int id;
		if(requestId != null)
		{
			// A non-null requestId must be a decimal number or parseInt throws
			// NumberFormatException; null takes a fresh request id.
			id = Integer.parseInt(requestId);
		}
		else
		{
			id = StringUtils.nextRequestId();
		}
		packet.setRequestId(id);
		packet.setMethodName(name);
		byte[] result = null;
		try
		{
			packet.put(name, value);
			result = packet.encode();
		}
		catch(IOException e)
		{
			// ignore serialization errors
		}
		return result;
	}

	/**
	 * On success returns a one-element array holding source, whose response is the decoded "SPRsp"
	 * ProtocolInfo; any exception yields null.
	 */
	public static Object[] parseSession(HttpRequest source)
	{
		Object[] result = new Object[1];
		source.prepareBody();
		
		try
		{
			ServicePacket packet = new ServicePacket();
			
			packet.setEncoding("UTF-8");
			
			packet.decode(source.responseBody);
			
			ProtocolInfo info = (ProtocolInfo)packet.get(new ProtocolInfo(), "SPRsp");
			source.response = info;
		}
		catch (Exception e)
		{
			return null;
		}
		
		result[0] = source;
		
		return result;
	}

	/**
	 * Returns the bytes written to task.output: -1 on IOException, the partial count on other
	 * Throwables, and 0 when there is no stream or output; cancellation stops the copy before the
	 * current chunk is written.
	 */
	public static int readBody(HttpRequest source, DownloadTask task)
	{
		int totalRead = 0;
		try
		{
			RequestData requestData = source.requestData;
			InputStream responseStream;
			if((responseStream = ConnectionManager.getInputStream(requestData.connectionId)) != null && task.output != null)
			{
				byte[] buffer = new byte[Config.bufferSize];
				int chunkSize = 0;
				while( (chunkSize = responseStream.read(buffer)) > 0 )
				{
					if( task.isCancelled(source) )
					{
						break;
					}
					task.output.write(buffer, 0, chunkSize);
					totalRead += chunkSize;
					// Event 5001 fires only while over 10% remains: with contentLength 10240,
					// after 9216 bytes 1024 is not above 1024, so nothing fires. Sizes are sent as
					// truncated KiB.
					if(requestData.contentLength - totalRead > requestData.contentLength * 0.1D)
					{
						Vector progressInfo = new Vector(1);
						progressInfo.addElement(String.valueOf(totalRead / 1024));
						progressInfo.addElement(String.valueOf(requestData.contentLength / 1024));
						task.fireEvent(5001, source, progressInfo);
					}
				}
			}
		}
		catch(IOException e)
		{
			return -1;
		}
		catch(Throwable e)
		{
			return totalRead;
		}
		finally
		{
			// Runs on every exit path, including the returns inside the catch blocks.
			if(source.requestData != null)
			{
				ConnectionManager.close(source.requestData.connectionId);
				source.requestData.connectionId = -1;
			}
		}
		return totalRead;
	}

	/**
	 * An unknown url does nothing; otherwise the entry's fields are wiped and its task reset
	 * before state 2 is set, so other holders of that object see it emptied.
	 */
	public final void removeEntry(String url)
	{
		BrokerEntry entry;
		if((entry = (BrokerEntry) this.pending.remove(url)) != null)
		{
			// clear the entry and mark it as removed
			entry.id = 0;
			entry.downloaded = 0;
			entry.total = 0;
			entry.url = null;
			entry.fileName = null;
			entry.retries = 0;
			entry.request = null;
			entry.headers = null;
			entry.listener = null;
			entry.buffer = null;
			entry.extra = null;
			entry.task.reset();
			entry.state = 2;
		}
	}
}

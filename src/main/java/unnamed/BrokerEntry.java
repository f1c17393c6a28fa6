package unnamed;

import java.util.Hashtable;

/**
 * A transfer the RequestBuilder keeps in its pending table until removeEntry clears it.
 * state: 0 new, 1 running, 2 removed.
 */
public final class BrokerEntry
{
	public int id;
	public int downloaded;
	public int total;
	public String url;
	public String fileName;
	public int retries;
	public HttpRequest request;
	public Hashtable headers;
	public PageActions listener;
	public byte[] buffer;
	public Object extra;
	public DownloadTask task;
	/**
	 * A new entry starts at 0 (new) because int fields default to zero.
	 */
	public int state;
}

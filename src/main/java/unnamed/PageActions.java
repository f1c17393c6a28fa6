package unnamed;

import java.util.Vector;

/**
 * Listener of network replies, registered with Dispatcher2 under a key (1 page pipeline,
 * 2 UpdateHandler, 3 DownloadManagerPage) and called on the EventSender thread.
 */
public interface PageActions
{
	/** A reply or a chunk of one arrived; the request carries it (see HttpRequest.isFinal). */
	void onResponse(HttpRequest request);

	/** The request failed with code 6000-6008. */
	void onError(int code, HttpRequest request, String message);

	/**
	 * Progress of the request: 5000 connected, 5001 [KB read, KB total], 5002 size, 5003 done;
	 * 6009: the server refused the Range.
	 */
	void onRangeError(int code, HttpRequest request, Vector info);
}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A tab listening on the page bus (CacheManager.eventSender): EventSender.send hands each page event
 * to the method for its kind (see EventSender).
 */
public interface TaskListener
{
	/** Progress and page state with a Vector payload: 5xx, 6xx, 7xx, 801, 1000, 1003 ... */
	void onPageEvent( int eventType, Vector content );

	/** Load state, network message or error code with a text. */
	void onStateChanged( int state, String key, String message );

	/** 104 page ready (ContentEvent), 101 image arrived (its src), 102/105 stream chunk (ContentEvent). */
	void onEvent( int eventType, String key, Object content );

	/** A page built without the network. */
	void onResponse( ContentEvent event );

	/** 1004: a file is offered for download. */
	void onDownload( String name, String url, String info, Hashtable headers );

	/** 1005: title and address of a finished page. */
	void setStatus( String title, String url );

	/** 1006: offline-message counters, short[]{kind, count} each. */
	void showNotifications( Vector notifications );
}

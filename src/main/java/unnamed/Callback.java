package unnamed;

/**
 * Receiver of a timer job run by TaskScheduler: CacheManager (the 2 s housekeeping tick),
 * PageLoader2 (ontimer/Refresh links and the offline-message poll) and BrowserController (hot items).
 */
public interface Callback
{
	/** The job fired; id is the id it was created with. */
	void onTimer( int id, DownloadJob job );
}

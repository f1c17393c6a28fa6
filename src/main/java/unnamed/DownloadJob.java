package unnamed;

/**
 * A timer job (not a download): fires after delay ms, then every period ms, count times in all;
 * count -2147483647 repeats until cancelled. Run by TaskScheduler, which calls
 * callback.onTimer(id, this). The string fields tell the callback what to do: pageUrl is the tab
 * key the job belongs to (TaskScheduler.cancel matches it), pageName the page token,
 * requestUrl the URL to load, referer its Referer; fetchNow loads it at once instead of
 * announcing it with event 1000; tag is a free label.
 */
public final class DownloadJob
{
	/** count value that repeats the job until it is cancelled */
	public static final int FOREVER = -2147483647;

	public final int id;
	public final int delay, period;
	/** runs left; FOREVER for no limit */
	int remaining;
	public final Callback callback;

	public String pageUrl, pageName, requestUrl, referer, tag;
	public boolean fetchNow;

	public DownloadJob( int id, byte type, int delay, int period, int count, Callback callback )
	{
		this.id = id;
		// A negative delay is taken as 0, so the job fires at once; period is kept as given.
		this.delay = delay < 0 ? 0 : delay;
		this.period = period;
		this.remaining = count;
		this.callback = callback;
	}

	/** Counts one run; true when the job is to run again. */
	final boolean countRun()
	{
		if( remaining == FOREVER )
			return period > 0;
		// The count drops before the test: count 3 gives three runs, and a count of 1 or less
		// gives one. A period of 0 or less never repeats.
		return --remaining > 0 && period > 0;
	}
}

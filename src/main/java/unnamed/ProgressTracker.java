package unnamed;

/**
 * Outcome of the tracked transfers of the tabs (BrowserController.finishPending), by handle:
 * finish for success, abort for failure. Nothing in the client reads the outcomes back, so
 * none is kept.
 */
public final class ProgressTracker
{
	private ProgressTracker()
	{
	}

	/**
	 * Does nothing; the handle is accepted and dropped.
	 */
	public static void finish( int handle )
	{
	}

	public static void abort( int handle )
	{
	}
}

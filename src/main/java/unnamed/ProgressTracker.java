package unnamed;

import java.util.Hashtable;

/**
 * Outcome of the tracked transfers of the tabs (BrowserController.finishPending), by handle:
 * finish records success, abort failure (the last outcome per handle is kept).
 */
public final class ProgressTracker
{
	private static final Hashtable results = new Hashtable(4);

	private ProgressTracker()
	{
	}

	public static void finish( int handle )
	{
		record(handle, Boolean.TRUE);
	}

	public static void abort( int handle )
	{
		record(handle, Boolean.FALSE);
	}

	private static void record( int handle, Boolean ok )
	{
		if( handle >= 0 )
			results.put(new Integer(handle), ok);
	}
}

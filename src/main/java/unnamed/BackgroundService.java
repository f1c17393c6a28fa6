package unnamed;

/**
 * The page pipeline's background work that outlives the tabs: at exit stop() ends the
 * PageLoader2 worker (after SessionManager.shutdown has stopped the network, timers and buses).
 */
public final class BackgroundService
{
	private static BackgroundService instance;

	private BackgroundService()
	{
	}

	/**
	 * Synchronized so that two threads calling at once still get one shared instance, made on
	 * first use.
	 */
	public static synchronized BackgroundService getInstance()
	{
		if( instance == null )
			instance = new BackgroundService();
		return instance;
	}

	public final void stop()
	{
		// an exit before the browser started (intro Cancel) has no worker to end
		if( PageLoader2.instance != null )
			PageLoader2.instance.stop();
	}
}

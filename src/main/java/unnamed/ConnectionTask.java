package unnamed;

/**
 * Finds a connection mode that reaches the network: probes mode 1 (direct), then mode 2 (the
 * gateway), and stores the first that answers. Unless forced, a probe is skipped when a mode was
 * found within the last day. Dispatcher2 keeps when a mode was last found (modeFoundTime) and when
 * a probe last failed (probeFailedTime).
 */
public final class ConnectionTask implements Runnable
{
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	 */
	static final long RECHECK = 24L * 60L * 60L * 1000L;

	private final Dispatcher2 dispatcher;
	private final boolean force;
	private volatile boolean cancelled;

	public ConnectionTask(Dispatcher2 dispatcher, Boolean force)
	{
		this.dispatcher = dispatcher;
		this.force = force != null && force.booleanValue();
	}

	/** Stops the probe before it stores anything. */
	public final void cancel()
	{
		cancelled = true;
	}

	public void run()
	{
		try
		{
			long now = System.currentTimeMillis();
			// A mode stored and found less than a day ago is kept without probing; force always
			// probes.
			if (!force && Dispatcher2.getStoredMode() > 0 && now - Dispatcher2.currentModeFoundTime() < RECHECK)
			{
				return;
			}
			int mode = 0;
			if (Dispatcher2.runConnectionTest(dispatcher, 1))
			{
				mode = 1;
			}
			else if (!cancelled && Dispatcher2.runConnectionTest(dispatcher, 2))
			{
				mode = 2;
			}
			// A cancelled probe stores neither a mode nor a failure time; the finally block still
			// clears the running flag.
			if (cancelled)
			{
				return;
			}
			if (mode != 0)
			{
				Dispatcher2.applyConnectionMode(dispatcher, mode);
				Dispatcher2.setStoredMode(mode);
				Dispatcher2.setModeFoundTime(now);
			}
			else
			{
				Dispatcher2.setProbeFailedTime(now);
			}
			Dispatcher2.setSuspended(false);
		}
		finally
		{
			// The running flag is cleared under the lock on every exit, including the early
			// returns and exceptions.
			synchronized (Dispatcher2.getLock())
			{
				Dispatcher2.resetRunning(false);
			}
		}
	}
}

/*
 * Runnable that waits three seconds, ignoring interruption, then clears the owner canvas's busy
 * flag and refreshes the display host.
 */
package unnamed;

final class DelayedStartTask implements Runnable
{
	private final AppCanvas owner;

	DelayedStartTask( AppCanvas canvas )
	{
		this.owner = canvas;
	}

	public final void run()
	{
		try
		{
			Thread.sleep( 3000L );
		}
		catch( InterruptedException e )
		{
		}
		AppCanvas.setBusy( this.owner, false );
		DisplayHost.getInstance().refresh();
	}
}

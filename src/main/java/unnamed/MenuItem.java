package unnamed;

/**
 * One entry of a Menu or a soft-key command. Flag 2 marks it disabled. Choosing it hands its id to
 * the listener: a ProgressListener gets onProgress(id, 0), a Controller handleCommand(id, -1).
 */
public final class MenuItem
{
	public final String label;
	public final int id;
	public final int flags;
	private final Object listener;

	public MenuItem(String label, int id, Object listener, int flags)
	{
		this.label = label;
		this.id = id;
		this.listener = listener;
		this.flags = flags;
	}

	public final boolean isEnabled()
	{
		// Only bit 2 is read here.
		return (flags & 2) == 0;
	}

	/** Hands the id to the listener, unless the item is disabled. */
	public final void activate()
	{
		if (!isEnabled())
			return;
		// ProgressListener is tested first, so a listener that is both only gets onProgress. A
		// listener of neither type gets nothing.
		if (listener instanceof ProgressListener)
			((ProgressListener)listener).onProgress(id, 0);
		else if (listener instanceof Controller)
			((Controller)listener).handleCommand(id, -1);
	}
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen painted on the display host. canvas and repainter are the same host under the two names
 * the screens use.
 */
public abstract class BaseScreen
{
	public Rect bounds;
	public final DisplayHost canvas;
	public final DisplayHost repainter;

	/** Takes the host from DisplayHost.getInstance() and covers the whole screen. */
	protected BaseScreen()
	{
		// Screens made with no argument share the one host, so they repaint and go back through
		// the same display.
		this(DisplayHost.getInstance());
	}

	protected BaseScreen(DisplayHost host)
	{
		canvas = host;
		repainter = host;
		// With no host the bounds are an empty Rect, and refresh does nothing because repainter is
		// null too.
		bounds = host != null ? host.getScreenRect() : new Rect();
	}

	protected abstract void paint(Graphics g);

	/** Takes one input event; returns true when it was used. */
	public boolean handleEvent(WindowMessage msg)
	{
		// A screen that overrides handleEvent instead of handleInput takes over the routing, and
		// handleInput is then not called.
		return handleInput(msg);
	}

	/** The input handler of screens that name it so; handleEvent calls it. */
	public boolean handleInput(WindowMessage msg)
	{
		return false;
	}

	/**
	 * The answer to a MessageDialog shown on this screen: ok is true for OK, false for Cancel. The
	 * dialog has already been removed when this runs.
	 */
	public void onDialogResult(int id, boolean ok)
	{
	}

	/** Repaints this screen's area. */
	public void refresh()
	{
		if (repainter != null)
			repainter.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	/** Called when this screen is shown again after the one above it was closed. */
	protected void onResume()
	{
	}

	/** Leaves this screen. */
	public void goBack()
	{
		repainter.goBack();
	}

	/** Clears transient state and repaints. */
	public void reset()
	{
		refresh();
	}
}

package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The one LCDUI canvas of the program. It holds the MIDlet and a stack of what is shown: the
 * screens painted on this canvas (BaseScreen) and the LCDUI screens (Form, List, TextBox) shown in
 * its place. Keys and pointer events go to the top screen as WindowMessage 257 (key) and 260/261/262
 * (pointer press/drag/release, screen coordinates).
 */
public final class DisplayHost extends Canvas
{
	/** Key codes of the left and right soft keys. */
	public static int leftSoftKey = -6;
	public static int rightSoftKey = -7;

	private static DisplayHost instance;

	private final MIDlet midlet;
	/** Entries below the one shown, each a BaseScreen or a Displayable. */
	private final Vector history = new Vector();
	/** The entry shown: a BaseScreen painted here, or a Displayable shown instead of this canvas. */
	private Object current;
	/** The main screen (the tab container), shown by showMain(). */
	private BaseScreen mainScreen;
	private Timer timer;
	private boolean repaintQueued;

	public DisplayHost(MIDlet midlet)
	{
		this.midlet = midlet;
		instance = this;
	}

	public static DisplayHost getInstance()
	{
		return instance;
	}

	public final MIDlet getMidlet()
	{
		return midlet;
	}

	/** Takes over the display in full-screen mode; the program draws its own soft-key bar. */
	public final void prepare()
	{
		// Full-screen mode hides the platform's soft-key labels.
		setFullScreenMode(true);
		setCurrentDisplayable(this);
	}

	/** Ends the timer used for delayed repaints (at exit). */
	public final synchronized void stop()
	{
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	/** The whole screen. */
	public final Rect getScreenRect()
	{
		return new Rect(0, 0, getWidth(), getHeight());
	}

	/** Same as getScreenRect. */
	public final Rect getBounds()
	{
		return getScreenRect();
	}

	/** Same as getScreenRect. */
	public final Rect getClip()
	{
		return getScreenRect();
	}

	// ---- what is shown ----

	/** Registers the screen that showMain() brings back. */
	final void setMainScreen(BaseScreen screen)
	{
		mainScreen = screen;
	}

	/** The screen painted on top, or null while an LCDUI screen is shown. */
	public final BaseScreen getCurrentPage()
	{
		Object top = current;
		return top instanceof BaseScreen ? (BaseScreen)top : null;
	}

	/** Shows a screen painted on this canvas; with push the one shown now is kept for goBack(). */
	public final void show(BaseScreen screen, boolean push)
	{
		showEntry(screen, push);
	}

	/** Shows an LCDUI screen; with push the one shown now is kept for goBack(). */
	public final void show(Displayable d, boolean push)
	{
		showEntry(d, push);
	}

	/** Shows an LCDUI screen on top of the one shown now. */
	public final void show(Displayable d)
	{
		showEntry(d, true);
	}

	/** Same as show(Displayable, boolean). */
	public final void showScreen(Displayable d, boolean push)
	{
		showEntry(d, push);
	}

	/**
	 * Shows an alert over what is shown; goBack() dismisses it. It goes through the display's queue,
	 * after any screen change queued before it (the emulator's command menu queues its screen's return).
	 */
	public final void showAlert(Alert alert)
	{
		// The alert is not pushed on the history and current stays as it was.
		Display.getDisplay(midlet).setCurrent(alert);
	}

	/** Drops every shown screen and shows the main screen. */
	public final void showMain()
	{
		synchronized (history)
		{
			history.removeAllElements();
			current = mainScreen;
		}
		setCurrentDisplayable(this);
		refresh();
	}

	/** Returns to the entry below the one shown, or to the main screen when there is none. */
	public final void goBack()
	{
		Display display = Display.getDisplay(midlet);
		// While an alert is up, goBack only dismisses it, back to the entry shown before; the
		// history is untouched.
		if (display.getCurrent() instanceof Alert)
		{
			display.setCurrent(current instanceof Displayable ? (Displayable)current : this);
			return;
		}
		Object previous = null;
		synchronized (history)
		{
			if (!history.isEmpty())
			{
				previous = history.lastElement();
				history.removeElementAt(history.size() - 1);
			}
		}
		// An empty history brings back the main screen.
		if (previous == null)
		{
			showMain();
			return;
		}
		current = previous;
		if (previous instanceof BaseScreen)
		{
			setCurrentDisplayable(this);
			((BaseScreen)previous).onResume();
			refresh();
		} else
		{
			setCurrentDisplayable((Displayable)previous);
		}
	}

	/** Same as goBack. */
	public final void popScreen()
	{
		goBack();
	}

	private void showEntry(Object entry, boolean push)
	{
		synchronized (history)
		{
			// Showing the entry already shown pushes nothing, so it never sits twice in a row.
			// Without push the shown entry is replaced and goBack cannot return to it.
			if (push && current != null && current != entry)
				history.addElement(current);
			current = entry;
		}
		if (entry instanceof Displayable)
		{
			setCurrentDisplayable((Displayable)entry);
		} else
		{
			setCurrentDisplayable(this);
			refresh();
		}
	}

	private void setCurrentDisplayable(Displayable d)
	{
		// With no MIDlet nothing is put on the display, but the stack still changes.
		if (midlet != null)
			Display.getDisplay(midlet).setCurrent(d);
	}

	// ---- repaint ----

	/** Repaints the whole screen now. */
	public final void refresh()
	{
		repaint();
	}

	/** Same as refresh. */
	public final void repaintScreen()
	{
		refresh();
	}

	/** Same as refresh. */
	public final void flush()
	{
		refresh();
	}

	/** Same as repaint(x, y, w, h). */
	public final void repaintArea(int x, int y, int w, int h)
	{
		repaint(x, y, w, h);
	}

	/** Asks for a repaint a little later; safe to call from paint (timed tips). */
	public final void requestRepaint()
	{
		repaintLater(200L);
	}

	/** Asks for the next animation frame (scrolling tips). */
	public final void requestAnimationRepaint()
	{
		repaintLater(100L);
	}

	private synchronized void repaintLater(long delay)
	{
		// At most one delayed repaint waits at a time; calls while it waits are merged, so asking
		// on every paint never piles up tasks.
		if (repaintQueued)
			return;
		// The timer is made on first use, and made again after stop().
		if (timer == null)
			timer = new Timer();
		repaintQueued = true;
		timer.schedule(new TimerTask() {
			public void run()
			{
				// The flag is cleared before repainting, so the paint it triggers can queue the
				// next frame.
				repaintQueued = false;
				repaint();
			}
		}, delay);
	}

	/** New data from the server: the main screen is laid out and painted again. */
	public final void onDataUpdated()
	{
		if (mainScreen != null)
			mainScreen.refresh();
		refresh();
	}

	// ---- keys ----

	public final boolean isBackKey(int keyCode)
	{
		return keyCode == rightSoftKey || keyCode == -11;
	}

	public final boolean isFireKey(int keyCode)
	{
		return gameAction(keyCode) == FIRE;
	}

	/** The clear key, which deletes the selected entry in lists. */
	public final boolean isClearKey(int keyCode)
	{
		return keyCode == -8;
	}

	/** getGameAction, or 0 for a key that has no game action. */
	public final int gameAction(int keyCode)
	{
		try
		{
			// getGameAction throws for a code that is not a key; that counts as no action.
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e)
		{
			return 0;
		}
	}

	// ---- Canvas callbacks ----

	protected final void paint(Graphics g)
	{
		BaseScreen top = getCurrentPage();
		// While an LCDUI screen is shown, nothing is painted here.
		if (top == null)
			return;
		// A failing screen paint is printed and does not propagate to the platform's paint call.
		try
		{
			top.paint(g);
		} catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	protected final void keyPressed(int keyCode)
	{
		WindowMessage msg = new WindowMessage(257);
		msg.wParam = keyCode;
		int action = gameAction(keyCode);
		msg.lParam = keyCode;
		// For a key with a game action, lParam is the platform's code for that action, so two keys
		// mapped to FIRE give the same lParam; wParam always keeps the raw code.
		if (action != 0)
		{
			try
			{
				msg.lParam = getKeyCode(action);
			} catch (IllegalArgumentException ignored) { }
		}
		dispatch(msg);
	}

	protected final void keyRepeated(int keyCode)
	{
		// A held key repeats as presses.
		keyPressed(keyCode);
	}

	protected final void pointerPressed(int x, int y)
	{
		dispatchPointer(260, x, y);
	}

	protected final void pointerDragged(int x, int y)
	{
		dispatchPointer(261, x, y);
	}

	protected final void pointerReleased(int x, int y)
	{
		dispatchPointer(262, x, y);
	}

	protected final void sizeChanged(int w, int h)
	{
		// Only an AppCanvas main screen is laid out again; other screens just repaint.
		if (mainScreen instanceof AppCanvas)
			((AppCanvas)mainScreen).layout();
		refresh();
	}

	private void dispatchPointer(int type, int x, int y)
	{
		WindowMessage msg = new WindowMessage(type);
		msg.wParam = x;
		msg.lParam = y;
		dispatch(msg);
	}

	/** Hands an event to the top screen and repaints. */
	public final void dispatch(WindowMessage msg)
	{
		BaseScreen top = getCurrentPage();
		if (top == null)
			return;
		try
		{
			top.handleEvent(msg);
		} catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		// The screen is repainted after every event, even one that threw.
		repaint();
	}
}

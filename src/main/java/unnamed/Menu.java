package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A popup list of MenuItems. UP/DOWN move, FIRE or the left soft key choose, the right soft key
 * closes; a tap chooses the row under it, a tap outside closes.
 */
public final class Menu
{
	private final DisplayHost host;
	private final Vector items = new Vector();
	private int x;
	private int y;
	private int width;
	private int height;
	private int selected;
	private MenuItem chosen;

	public Menu(DisplayHost host)
	{
		this.host = host;
	}

	public final void add(MenuItem item)
	{
		items.addElement(item);
	}

	public final int getCount()
	{
		return items.size();
	}

	private static int rowHeight()
	{
		// Four pixels of padding per row; a 16 px font gives 20 px rows.
		return Fonts.getFont().getHeight() + 4;
	}

	/** Sizes the menu to its labels. */
	public final void pack()
	{
		Font font = Fonts.getFont();
		int w = 0;
		for (int i = 0; i < items.size(); i++)
		{
			int lw = font.stringWidth(((MenuItem)items.elementAt(i)).label);
			if (lw > w)
				w = lw;
		}
		// 12 px of margin; with 20 px rows, three items give a height of 62.
		width = w + 12;
		height = items.size() * rowHeight() + 2;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/** The item chosen when the menu closed, or null when it was dismissed. */
	public final MenuItem getChosen()
	{
		return chosen;
	}

	public final void paint(Graphics g)
	{
		String[] labels = new String[items.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = ((MenuItem)items.elementAt(i)).label;
		BrowserPainter.drawMenu(labels, Fonts.getFont(), selected, x, y - shift(), width, g);
	}

	/** How far a menu taller than the screen is drawn above its place, so the selected row shows above the soft-key bar. */
	private int shift()
	{
		// For example, y 100, selected 4 and 20 px rows put the row's bottom at 202; on a 220 px
		// screen with a 20 px bar the limit is 200, so the shift is 2.
		int below = y + (selected + 1) * rowHeight() + 2 - (host.getScreenRect().height - BrowserPainter.barHeight);
		return below > 0 ? below : 0;
	}

	/** Takes one input event; returns false once the menu has closed. */
	public final boolean handleInput(WindowMessage msg)
	{
		int type = msg.getEType();
		// An empty menu closes on any event.
		if (items.isEmpty())
			return false;
		if (type == 257)
		{
			int key = msg.wParam;
			if (key == DisplayHost.rightSoftKey || host.isBackKey(key))
				return false;
			if (key == DisplayHost.leftSoftKey)
				return choose(selected);
			int action = host.gameAction(key);
			// The selection wraps: UP from the first row goes to the last.
			if (action == Canvas.UP)
				selected = (selected + items.size() - 1) % items.size();
			else if (action == Canvas.DOWN)
				selected = (selected + 1) % items.size();
			else if (action == Canvas.FIRE)
				return choose(selected);
			return true;
		}
		if (type == 260 || type == 262)
		{
			int px = msg.wParam;
			// The menu is drawn at y - shift(), so the shift is added to map the tap into menu
			// coordinates.
			int py = msg.lParam + shift();
			if (px < x || px >= x + width || py < y || py >= y + height)
				return type != 262;
			int row = (py - y) / rowHeight();
			// The press leaves the selection, and so the shift, as they are until the release.
			return row >= items.size() || type == 260 || choose(row);
		}
		return true;
	}

	private boolean choose(int index)
	{
		// An index out of range closes the menu with nothing chosen.
		if (index < 0 || index >= items.size())
			return false;
		MenuItem item = (MenuItem)items.elementAt(index);
		// A disabled item keeps the menu open, and chosen stays null.
		if (!item.isEnabled())
			return true;
		chosen = item;
		return false;
	}
}

package unnamed;

import java.util.Vector;

/**
 * Base of a selectable list of rows drawn inside a page's viewport (ListView). It holds the rows,
 * the top row shown, the selection and the touch state; moving the selection keeps it visible.
 */
public abstract class ViewBase
{
	/** Rows of the list. */
	protected Vector items;
	/** Whether moving past either end of the list wraps to the other end. */
	protected boolean wrap;

	public int itemHeight = 1;
	public int topIndex;
	public int selectedIndex;
	public int visibleCount;
	public int topMargin;
	public int lastY = -1;
	public boolean dragging;
	/** Set while the scroll thumb is to be shown. */
	public boolean needsRedraw;
	/** Time the scroll thumb was first shown, -1 when not shown. */
	public long timerStart = -1;
	public Rect viewport = new Rect();
	protected DisplayHost repainter;

	/**
	 * @param items initial rows (a Vector), or null
	 * @param page page showing the list (not kept)
	 * @param title title of the list (not kept)
	 * @param wrap whether selection wraps at the ends
	 */
	protected ViewBase(Object items, Page page, String title, boolean wrap)
	{
		this.items = (Vector) items;
		this.wrap = wrap;
		this.repainter = DisplayHost.getInstance();
	}

	/** Acts on the selected row. */
	public abstract void activateSelected();

	public final int getSelectedIndex()
	{
		return selectedIndex;
	}

	public final int getTopIndex()
	{
		return topIndex;
	}

	/** Keeps the selected row inside the rows shown and repaints. */
	public final void select()
	{
		// Clamps the selection to 0..n-1, or -1 when there are no rows. Then topIndex scrolls just
		// enough to show it.
		int n = items == null ? 0 : items.size();
		if (selectedIndex >= n) {
			selectedIndex = n - 1;
		}
		if (selectedIndex < 0) {
			selectedIndex = n > 0 ? 0 : -1;
		}
		if (selectedIndex >= 0) {
			if (selectedIndex < topIndex) {
				topIndex = selectedIndex;
			} else if (visibleCount > 0 && selectedIndex >= topIndex + visibleCount) {
				// Puts the selection on the bottom visible row. With visibleCount 5, topIndex 0
				// and selection 7, topIndex becomes 3.
				topIndex = selectedIndex - visibleCount + 1;
			}
		}
		if (topIndex < 0) {
			topIndex = 0;
		}
		if (repainter != null) {
			repainter.flush();
		}
	}

	public final void setSelected(int index)
	{
		selectedIndex = index;
		select();
	}

	public final void selectLast()
	{
		// On an empty list this asks for -1, which select keeps as no selection.
		setSelected(items.size() - 1);
	}

	/** Moves up one row; at the first row it wraps to the last when wrap is set. */
	public final void selectPrevious()
	{
		if (selectedIndex > 0) {
			setSelected(selectedIndex - 1);
		} else if (wrap) {
			selectLast();
		}
	}

	/** Moves down one row; at the last row it wraps to the first when wrap is set. */
	public final void selectNext()
	{
		if (selectedIndex < items.size() - 1) {
			setSelected(selectedIndex + 1);
		} else if (wrap) {
			// On an empty list select turns this 0 back into -1.
			setSelected(0);
		}
	}

	/**
	 * Key message (257): the action ids of Fonts.mapKey move the selection (23/20/25 up, 24/19 down,
	 * 22 first row, 21 last row); FIRE acts on the selected row.
	 *
	 * @return whether the key was used
	 */
	public boolean onKey(WindowMessage msg)
	{
		// The wParam key is tried first, and lParam only when it maps to nothing.
		int action = Fonts.mapKey(msg.wParam);
		if (action == -1) {
			action = Fonts.mapKey(msg.lParam);
		}
		// Mapped action ids are handled before game actions, so a key mapped here never reaches
		// FIRE.
		switch (action) {
			case 20:
			case 23:
			case 25:
				selectPrevious();
				return true;
			case 19:
			case 24:
				selectNext();
				return true;
			case 22:
				setSelected(0);
				return true;
			case 21:
				selectLast();
				return true;
		}
		int game = repainter.getGameAction(msg.wParam);
		if (game == javax.microedition.lcdui.Canvas.UP) {
			selectPrevious();
		} else if (game == javax.microedition.lcdui.Canvas.DOWN) {
			selectNext();
		} else if (game == javax.microedition.lcdui.Canvas.FIRE) {
			activateSelected();
		} else {
			return false;
		}
		return true;
	}
}

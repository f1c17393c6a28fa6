package unnamed;

/**
 * A rectangle in pixels: x, y is the top left corner. A rectangle with a width or height of 0 or
 * less is empty: it contains and meets nothing.
 */
public final class Rect
{
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect()
	{
	}

	public Rect(int x, int y, int width, int height)
	{
		set(x, y, width, height);
	}

	/**
	 * Copies the four fields; later changes to r do not affect this rectangle.
	 */
	public Rect(Rect r)
	{
		set(r.x, r.y, r.width, r.height);
	}

	public final void set(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** True when the point lies inside; the right and bottom edges are outside. */
	public final boolean contains(int px, int py)
	{
		// Half-open: with x 10 and width 5, px 10..14 are inside and 15 is not.
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	/** True when r lies wholly inside this rectangle. */
	public final boolean contains(Rect r)
	{
		// An empty rectangle contains nothing, whatever r is.
		return width > 0 && height > 0 && r.x >= x && r.y >= y
				&& r.x + r.width <= x + width && r.y + r.height <= y + height;
	}

	/** True when the two rectangles share at least one pixel. */
	public final boolean intersects(Rect r)
	{
		return StringUtils.intersects(x, y, width, height, r.x, r.y, r.width, r.height);
	}

	public final String toString()
	{
		return "[" + x + "," + y + " " + width + "x" + height + "]";
	}
}

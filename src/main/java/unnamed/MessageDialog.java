package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A message box painted above the soft-key bar of the screen it is set on. The left soft key or
 * FIRE answers OK, the right soft key or Back answers Cancel; types 3 and 6 label both keys, the
 * others only OK. The answer removes the dialog from the screen shown and is handed to that screen's
 * onDialogResult(id, ok), which passes it on to the code that asked (see AppCanvas, Page).
 * Ids come from nextId(), one counter for the whole program.
 */
public final class MessageDialog
{
	private static int lastId = 0;

	private final DisplayHost host;
	private final String text;
	private final String detail;
	private final int type;
	private final int id;
	private boolean active = true;
	private boolean closed;

	public static synchronized int nextId()
	{
		// Synchronized so that ids stay unique across threads; the first id is 1.
		return ++lastId;
	}

	public MessageDialog(DisplayHost host, String text, int type, int id, boolean show)
	{
		this(host, text, type, id, show, null);
	}

	public MessageDialog(DisplayHost host, String text, int type, int id, boolean show, String detail)
	{
		this.host = host;
		this.text = text != null ? text : "";
		this.type = type;
		this.id = id;
		this.detail = detail;
		if (show && host != null)
			host.refresh();
	}

	/** The id the dialog was opened with. */
	public final int getId()
	{
		return id;
	}

	public final boolean hasCancel()
	{
		return type == 3 || type == 6;
	}

	public final String getOkLabel()
	{
		return LocaleManager.translate("qtj_game_ok");
	}

	public final String getCancelLabel()
	{
		return hasCancel() ? LocaleManager.translate("qtj_game_cancel") : "";
	}

	/** With active false the screen draws the soft-key labels and the dialog only its box. */
	public final void setActive(boolean active)
	{
		this.active = active;
	}

	public final boolean handleInput(WindowMessage msg)
	{
		// Once closed, the dialog passes events on (false).
		if (closed)
			return false;
		int type = msg.getEType();
		if (type == 257)
		{
			int key = msg.wParam;
			if (key == DisplayHost.leftSoftKey)
				close(true);
			else if (key == DisplayHost.rightSoftKey || host.isBackKey(key))
				close(false);
			else if (host.isFireKey(key))
				close(true);
		} else if (type == 262)
		{
			int w = host.getWidth();
			// Only taps in the soft-key bar answer. On a 240 px screen, x below 80 is OK, above
			// 160 is Cancel, and the middle does nothing.
			if (msg.lParam >= host.getHeight() - BrowserPainter.barHeight)
			{
				if (msg.wParam < w / 3)
					close(true);
				else if (msg.wParam > w * 2 / 3)
					close(false);
			}
		}
		// While open, the dialog takes every event, so the screen behind gets none.
		return true;
	}

	/** Answers the dialog as if the user had pressed OK (true) or Cancel (false). */
	public final void close(boolean ok)
	{
		if (closed)
			return;
		// Set before onDialogResult, so a second close, from that handler or a repeated key, does
		// nothing.
		closed = true;
		BaseScreen top = host != null ? host.getCurrentPage() : null;
		if (top instanceof Controller)
		{
			// The field is cleared only while it still holds this dialog, so a newer dialog on the
			// screen is left in place.
			if (((Controller)top).dialog == this)
				((Controller)top).dialog = null;
		} else if (top instanceof DownloadSaveScreen)
		{
			if (((DownloadSaveScreen)top).dialog == this)
				((DownloadSaveScreen)top).dialog = null;
		} else if (top instanceof ImageScreen)
		{
			if (((ImageScreen)top).dialog == this)
				((ImageScreen)top).dialog = null;
		}
		// The answer goes to the screen current at close time.
		if (top != null)
			top.onDialogResult(id, ok);
		if (host != null)
			host.refresh();
	}

	/** Paints the box with its lower edge at bottomY. */
	public final void paint(int bottomY, Graphics g)
	{
		Font font = Fonts.getFont();
		int screenW = host.getWidth();
		// Eight pixels of margin on each side. The text starts at x 12 and wraps at boxW - 8,
		// leaving 4 px of padding.
		int boxW = screenW - 16;
		Vector lines = wrap(text, font, boxW - 8);
		if (detail != null)
		{
			Vector more = wrap(detail, font, boxW - 8);
			for (int i = 0; i < more.size(); i++)
				lines.addElement(more.elementAt(i));
		}
		int lineH = font.getHeight() + 2;
		int boxH = lines.size() * lineH + 8;
		int top = bottomY - boxH - 2;
		// A box taller than the space is pinned to the top, and its lower lines then run past
		// bottomY.
		if (top < 0)
			top = 0;
		BrowserPainter.drawPanel(8, top, boxW, boxH, Fonts.colors[1], Fonts.colors[0], g);
		g.setFont(font);
		g.setColor(Fonts.colors[1]);
		for (int i = 0; i < lines.size(); i++)
			g.drawString((String)lines.elementAt(i), 12, top + 4 + i * lineH, Graphics.LEFT | Graphics.TOP);
		if (active)
		{
			Rect bar = new Rect(0, 0, screenW, bottomY + BrowserPainter.barHeight);
			BrowserPainter.drawTitleBar(bar, getOkLabel(), getCancelLabel(), g);
		}
	}

	/** Breaks text into lines that fit width, at spaces where possible and at '\n'. */
	private static Vector wrap(String text, Font font, int width)
	{
		Vector lines = new Vector();
		int start = 0;
		int len = text.length();
		while (start < len)
		{
			int end = start;
			int lastSpace = -1;
			// The line grows while the text up to and including end fits.
			while (end < len && text.charAt(end) != '\n' && font.substringWidth(text, start, end - start + 1) <= width)
			{
				if (text.charAt(end) == ' ')
					lastSpace = end;
				end++;
			}
			// When width stopped the line, it breaks at the last space. lastSpace > start avoids
			// an empty line at a leading space. For example, "ab cd" at three characters wide
			// gives "ab", then "cd".
			if (end < len && text.charAt(end) != '\n' && lastSpace > start)
				end = lastSpace;
			// A single character wider than the box still takes a line, so the loop always
			// advances.
			if (end == start)
				end++;
			lines.addElement(text.substring(start, end));
			start = end;
			// One newline or space at the break is dropped.
			if (start < len && (text.charAt(start) == '\n' || text.charAt(start) == ' '))
				start++;
		}
		// Empty text still gives one line, so the box keeps a height.
		if (lines.isEmpty())
			lines.addElement("");
		return lines;
	}
}

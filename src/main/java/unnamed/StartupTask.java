/*
 * Builds one of three screens, chosen by kind, on the canvas of the BrowserController2 it is
 * given. For kind 1, the constructor copies the current tab's history URLs once; paint and
 * handleEvent then use only that copy. handleEvent turns key events (257) and pointer events (262)
 * into ok, cancel, up or down. The answered flag makes the intro's accept or exit run at most
 * once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screens of the start and of the tab history, by kind:
 * 0 the splash shown while the browser starts;
 * 2 the first-run intro: OK stores config 65539 = 1 (intro shown) and wakes startBrowser,
 *   Cancel ends the program;
 * 1 the history of the tab shown: UP/DOWN choose, FIRE opens the entry in the tab, Back leaves.
 */
public final class StartupTask extends BaseScreen
{
	private final BrowserController2 app;
	final int kind;
	private final Vector urls = new Vector();
	/**
	 * Index into urls. UP and DOWN keep it within 0..size-1; a touched row sets it directly.
	 */
	private int selected;
	/**
	 * Set by the first OK or Cancel on the intro, so a later accept or Cancel does nothing.
	 */
	private boolean answered;

	public StartupTask(BrowserController2 app, int kind)
	{
		super(app.canvas);
		this.app = app;
		this.kind = kind;
		if (kind == 1)
			loadHistory();
	}

	private void loadHistory()
	{
		// With no page stack, page or controller, urls stays empty and OK on the history screen
		// does nothing.
		Page page = app.pageStack != null ? app.pageStack.getCurrentPage() : null;
		if (page == null || page.controller == null)
			return;
		Vector history = page.controller.history;
		// Newest first.
		for (int i = history.size() - 1; i >= 0; i--)
		{
			PageData entry = (PageData)history.elementAt(i);
			if (entry != null && entry.url != null)
				urls.addElement(entry.url);
		}
	}

	protected final void paint(Graphics g)
	{
		int w = bounds.width;
		int h = bounds.height;
		g.setColor(Fonts.colors[0]);
		g.fillRect(0, 0, w, h);
		g.setColor(Fonts.colors[1]);
		g.setFont(Fonts.getFont());
		if (kind == 0)
		{
			String name = canvas.getMidlet() != null ? canvas.getMidlet().getAppProperty("MIDlet-Name") : null;
			if (name != null)
				g.drawString(name, w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
			return;
		}
		if (kind == 2)
		{
			BrowserPainter.drawListItem(LocaleManager.translate("qtj_mi_about_us"), 0, 0, w, BrowserPainter.alignCenter, g);
			MessageDialog text = new MessageDialog(canvas, LocaleManager.translate("qtj_mi_about_content"), 3, 0, false);
			text.setActive(false);
			text.paint(h - BrowserPainter.barHeight, g);
			BrowserPainter.drawTitleBar(bounds, LocaleManager.translate("qtj_game_ok"), LocaleManager.translate("qtj_game_cancel"), g);
			return;
		}
		BrowserPainter.drawListItem(LocaleManager.translate("qtj_browser_history"), 0, 0, w, BrowserPainter.alignCenter, g);
		String[] items = new String[urls.size()];
		urls.copyInto(items);
		BrowserPainter.drawMenu(items, Fonts.getFont(), selected, 0, BrowserPainter.itemHeight, w, g);
		BrowserPainter.drawTitleBar(bounds, LocaleManager.translate("qtj_mi_open"), LocaleManager.translate("qtj_game_back"), g);
	}

	public final boolean handleEvent(WindowMessage msg)
	{
		// The splash, and any event type other than 257 or 262, returns true without acting.
		if (kind == 0 || msg.getEType() != 257 && msg.getEType() != 262)
			return true;
		boolean ok;
		boolean cancel;
		int action = 0;
		if (msg.getEType() == 257)
		{
			int key = msg.wParam;
			action = canvas.gameAction(key);
			ok = key == DisplayHost.leftSoftKey || action == Canvas.FIRE;
			cancel = key == DisplayHost.rightSoftKey || canvas.isBackKey(key);
		} else
		{
			// The bottom barHeight pixels are the soft-key bar: its left third is OK, its right
			// third is cancel, and its middle does nothing.
			boolean onBar = msg.lParam >= bounds.height - BrowserPainter.barHeight;
			ok = onBar && msg.wParam < bounds.width / 3;
			cancel = onBar && msg.wParam > bounds.width * 2 / 3;
			if (!onBar && kind == 1 && msg.lParam > BrowserPainter.itemHeight)
			{
				// Rows are the font height plus 4 tall. For example, with itemHeight 20 and font
				// height 16, a touch at y 65 gives (65-20)/20 = 2, the third entry; rows past the
				// list are ignored.
				int row = (msg.lParam - BrowserPainter.itemHeight) / (Fonts.getFont().getHeight() + 4);
				if (row < urls.size())
				{
					selected = row;
					ok = true;
				}
			}
		}
		if (kind == 2)
		{
			// OK is checked before cancel, so an event that sets both accepts.
			if (ok)
				accept();
			else if (cancel && !answered)
			{
				answered = true;
				app.exitApp();
			}
			return true;
		}
		if (cancel)
		{
			canvas.goBack();
		} else if (ok)
		{
			if (selected < urls.size())
			{
				String url = (String)urls.elementAt(selected);
				canvas.goBack();
				app.openInCurrentPage(url, null);
			}
		} else if (action == Canvas.UP && selected > 0)
		{
			selected--;
		} else if (action == Canvas.DOWN && selected < urls.size() - 1)
		{
			selected++;
		}
		refresh();
		return true;
	}

	/** Ends the intro: it is stored as shown and the start goes on. */
	public final void accept()
	{
		// Does nothing on the splash or history screens, or once the intro was answered.
		if (kind != 2 || answered)
			return;
		answered = true;
		PrefStore.getConfigStore().putInt(65539, 1);
		app.wakeSession();
	}
}

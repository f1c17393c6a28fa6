package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The main screen: the tabs (Pages), the title bar with the tab strip, the soft-key bar, and the
 * dialog and menu on top. busy means the focus is on the title bar instead of the page: LEFT/RIGHT
 * then switch tabs, DOWN or FIRE give the focus back to the page. The menu reaches the entry points
 * of BrowserController2 (see handleCommand).
 * Modes: 1 full screen (no bars), 2 normal, 3 normal after a tab was opened or restored.
 */
public final class AppCanvas extends Controller implements CommandListener
{
	/** Title of the tab shown, also drawn by the image viewer. */
	public static String caption = "";

	public boolean fullScreen;
	public boolean busy;
	public boolean restored;
	public int mode = 2;
	/**
	 * -1 only while there is no tab; insertPage makes it 0 with the first tab and removePage never
	 * takes it below 0.
	 */
	public int activeIndex = -1;
	public BrowserController2 app;
	/** Where the current page is painted, in screen coordinates. */
	public Rect pageArea;

	private final Vector pages = new Vector();
	/**
	 * The soft-key labels are drawn only while this is true; a dialog's own labels are drawn
	 * either way.
	 */
	private boolean barActive = true;

	// Command ids of the keys (Fonts.mapKey actions) ...
	static final int CMD_FULL_SCREEN = 1;
	static final int CMD_FORWARD = 10;
	static final int CMD_PREVIOUS_TAB = 51;
	static final int CMD_NEXT_TAB = 52;
	static final int CMD_CLOSE_TAB = 53;
	static final int CMD_WINDOW_LIST = 68;
	static final int CMD_MENU = 144;
	static final int CMD_LUMINANCE = 156;
	// ... and of the menu.
	static final int CMD_BACK = 1000;
	static final int CMD_OPEN_ADDRESS = 1001;
	static final int CMD_SEARCH = 1002;
	static final int CMD_BOOKMARKS = 1003;
	static final int CMD_HISTORY = 1004;
	static final int CMD_DOWNLOADS = 1005;
	static final int CMD_SKINS = 1006;
	static final int CMD_COPY_URL = 1007;
	static final int CMD_FREE_COPY = 1008;
	static final int CMD_SAVE_PAGE = 1009;
	static final int CMD_SEND_SMS = 1010;
	static final int CMD_CALL = 1011;
	static final int CMD_CLEAR_DATA = 1012;
	static final int CMD_SETTINGS = 1013;
	static final int CMD_BROWSE = 1014;
	static final int CMD_HELP = 1015;
	static final int CMD_ABOUT = 1016;
	static final int CMD_EXIT = 1017;
	static final int CMD_CHECK_UPDATE = 1018;
	static final int CMD_OPEN_NEW_TAB = 1019;
	static final int CMD_RESET_SETTINGS = 1020;
	static final int CMD_LANGUAGE = 1021;

	TextBox addressBox;
	private List windowList;
	Command okCommand;
	private Command backCommand;

	public AppCanvas(DisplayHost host)
	{
		super(host);
		host.setMainScreen(this);
		// pageArea is built here, and selectPage and paint read it, so this must run before any
		// tab is selected.
		layout();
		buildCommands();
	}

	/** Clears busy on canvas and repaints; DelayedStartTask calls it 3 s after a tab switch. */
	public static void setBusy(AppCanvas canvas, boolean busy)
	{
		canvas.busy = busy;
		canvas.refresh();
	}

	protected final void buildCommands()
	{
		// Built again on a language switch, so the soft-key labels follow the new language.
		leftCommand = new MenuItem(LocaleManager.translate("qtj_mi_menu"), CMD_MENU, this, 0);
		rightCommand = new MenuItem(LocaleManager.translate("qtj_game_back"), CMD_BACK, this, 0);
		okCommand = new Command(LocaleManager.translate("qtj_game_ok"), Command.OK, 1);
		backCommand = new Command(LocaleManager.translate("qtj_game_back"), Command.BACK, 1);
	}

	// ---- tabs ----

	public final void addPage(Page page)
	{
		insertPage(page, pages.size());
	}

	public final void insertPage(Page page, int index)
	{
		// An index past the end appends; a negative one is not clamped and makes insertElementAt
		// throw.
		if (index > pages.size())
			index = pages.size();
		pages.insertElementAt(page, index);
		// A tab inserted at or before the active one shifts it right, so the same tab stays shown:
		// active 2, insert at 1, active 3.
		if (activeIndex >= index && activeIndex >= 0 && pages.size() > 1)
			activeIndex++;
		// The first tab becomes active without selectPage, so it is not entered or laid out here.
		if (activeIndex < 0)
			activeIndex = 0;
	}

	public final Page getPage(int index)
	{
		if (index < 0 || index >= pages.size())
			return null;
		return (Page)pages.elementAt(index);
	}

	public final int getPageCount()
	{
		return pages.size();
	}

	public final int getCurrentIndex()
	{
		return activeIndex;
	}

	public final Page getCurrentPage()
	{
		return getPage(activeIndex);
	}

	/** Closes a tab; tab 0, the start page, stays. */
	public final void removePage(int index)
	{
		// Tab 0 and out-of-range indexes are ignored, so closing the start page does nothing.
		if (index <= 0 || index >= pages.size())
			return;
		Page page = getPage(index);
		// Taken before the removal, since activeIndex moves below.
		boolean wasActive = index == activeIndex;
		pages.removeElementAt(index);
		if (page.controller != null)
			SessionManager.removeSession(page.controller);
		// Tabs after the closed one shift left: active 3, close 1, active 2. Closing the active
		// tab shows the one to its left, and since index is at least 1 this never goes below 0.
		if (activeIndex >= index)
			activeIndex--;
		if (wasActive)
			selectPage(activeIndex);
		refresh();
	}

	public final void selectPage(int index)
	{
		// Out-of-range indexes, including -1 from an empty list selection, are ignored.
		if (index < 0 || index >= pages.size())
			return;
		Page previous = getCurrentPage();
		activeIndex = index;
		Page page = getCurrentPage();
		// Selecting the tab already shown skips onHide but still enters it and lays it out again.
		if (previous != null && previous != page)
		{
			previous.onHide();
			if (previous instanceof DownloadManagerPage)
				((DownloadManagerPage)previous).release();
		}
		caption = page.getTitle();
		page.enter(null);
		if (page instanceof DownloadManagerPage)
			((DownloadManagerPage)page).activate();
		page.layout(pageArea.x, pageArea.y, pageArea.width, pageArea.height);
		refresh();
	}

	/** Closes every tab but the first and shows the start page there (after a login, maybe made in it). */
	public final void reset()
	{
		// Removes from the end so the remaining indexes do not shift; stops at one tab because tab
		// 0 cannot be removed.
		while (pages.size() > 1)
			removePage(pages.size() - 1);
		selectPage(0);
		// app must be set before reset is called.
		app.loadSession(null);
	}

	public final void setMode(int mode)
	{
		this.mode = mode;
		// Only mode 1 drops the bars; modes 2 and 3 lay out the same.
		fullScreen = mode == 1;
		layout();
	}

	/** State 3: the focus is on the title bar. */
	public final void setState(int state)
	{
		// Other states leave busy as it is; nothing here clears it.
		if (state == 3)
			busy = true;
		refresh();
	}

	/** The title/tool bar shown or hidden with its labels. */
	public final void setActive(boolean active)
	{
		barActive = active;
		refresh();
	}

	/** Sizes the page area to the screen less the bars, and the tab shown to it. */
	public final void layout()
	{
		bounds = repainter.getScreenRect();
		int top = fullScreen ? 0 : BrowserPainter.itemHeight;
		int bottom = fullScreen ? 0 : BrowserPainter.barHeight;
		// Example: a 240x320 screen with a 20-pixel title bar and a 30-pixel soft-key bar gives
		// (0, 20, 240, 270); full screen gives the whole screen.
		pageArea = new Rect(0, top, bounds.width, bounds.height - top - bottom);
		// Pages not shown are laid out when they are selected.
		Page page = getCurrentPage();
		if (page != null)
			page.layout(pageArea.x, pageArea.y, pageArea.width, pageArea.height);
		refresh();
	}

	public final void refresh()
	{
		repainter.refresh();
	}

	/** Lets the memory of images a page has just dropped be reclaimed. */
	public final void releaseResources()
	{
		System.gc();
	}

	/** asDialog false: a tip in the bottom bar; true: a message box. */
	public final void showMessage(String text, boolean asDialog)
	{
		if (asDialog)
			dialog = new MessageDialog(repainter, text, 1, BrowserController2.idAlertInfo, true);
		else
			showTip(text, false);
	}

	/** keep true keeps the tip until it is replaced; false shows it for 3 s. */
	public final void showTip(String text, boolean keep)
	{
		// -1 keeps the tip until it is replaced.
		BrowserPainter.showTip(text, keep ? -1L : 3000L);
	}

	/** Shows a result text (SMS sent or failed) to the user. */
	public final void showResult(String text, boolean asTip)
	{
		// asTip true shows a tip, false a message box.
		showMessage(text, !asTip);
	}

	// ---- input ----

	public final boolean handleEvent(WindowMessage msg)
	{
		// An open dialog or menu takes every event before the tabs and shortcuts.
		if (dialog != null || menu != null)
			return super.handleEvent(msg);
		int type = msg.getEType();
		// The soft keys always go to the base class, which runs leftCommand and rightCommand.
		if (type == 257 && (msg.wParam == DisplayHost.leftSoftKey || msg.wParam == DisplayHost.rightSoftKey))
			return super.handleEvent(msg);
		Page page = getCurrentPage();
		// While the page is in state 103, keys go straight to it, so the shortcut keys can be
		// typed as text.
		boolean editing = page != null && page.controller != null && page.controller.state == 103;
		if (type == 257 && !editing)
		{
			int action = Fonts.mapKey(msg.wParam);
			// These shortcuts work whether the focus is on the title bar or on the page.
			if (action == CMD_MENU || action == CMD_WINDOW_LIST || action == CMD_NEXT_TAB || action == CMD_PREVIOUS_TAB
					|| action == CMD_FULL_SCREEN || action == CMD_LUMINANCE)
			{
				handleCommand(action, -1);
				return true;
			}
			// With the focus on the title bar every other key is used there and never reaches the
			// page.
			if (busy)
				return handleBarKey(msg);
		} else if (type >= 260)
		{
			// Pointer events carry x in wParam and y in lParam. Only type 262 in the soft-key bar
			// goes to the base class; other types there fall through to the page.
			if (type == 262 && !fullScreen && msg.lParam >= bounds.height - BrowserPainter.barHeight)
				return super.handleEvent(msg);
			// Pointer events on the title bar are used up; only a tap (262) switches tabs.
			if (!fullScreen && msg.lParam < pageArea.y)
			{
				if (type == 262)
					tapTabStrip(msg.wParam);
				return true;
			}
		}
		if (page == null)
			return false;
		boolean used = page.handleEvent(msg);
		if (page.controller != null && page.controller.exitRequested)
		{
			// The page gave the focus up at its top edge: it moves to the title bar.
			page.controller.exitRequested = false;
			busy = true;
		}
		return used;
	}

	private boolean handleBarKey(WindowMessage msg)
	{
		// Game actions let the arrow keys and keypad digits work alike.
		int action = repainter.gameAction(msg.wParam);
		if (action == Canvas.LEFT)
			handleCommand(CMD_PREVIOUS_TAB, -1);
		else if (action == Canvas.RIGHT)
			handleCommand(CMD_NEXT_TAB, -1);
		else if (action == Canvas.DOWN || action == Canvas.FIRE)
		{
			busy = false;
			Page page = getCurrentPage();
			if (page != null)
				page.onFocus();
		} else if (repainter.isClearKey(msg.wParam))
			handleCommand(CMD_CLOSE_TAB, -1);
		refresh();
		return true;
	}

	/** A tap on the title bar selects the tab under it. */
	private void tapTabStrip(int x)
	{
		int count = pages.size();
		if (count == 0)
			return;
		// The strip is split evenly across the width: 3 tabs, width 240, x 170 gives 510/240 = tab
		// 2. x equal to the width gives count, which selectPage ignores.
		int index = x * count / bounds.width;
		if (index != activeIndex)
			selectPage(index);
	}

	/** The answer of a dialog on this screen goes to the tab shown, which passes it on. */
	public final void onDialogResult(int id, boolean ok)
	{
		Page page = getCurrentPage();
		if (page != null)
			page.onDialogResult(id, ok);
		else if (app != null)
			app.onDialogResult(id, ok);
	}

	// ---- commands ----

	public final void handleCommand(int command, int subcommand)
	{
		Page page = getCurrentPage();
		BrowserController tab = page != null ? page.controller : null;
		switch (command)
		{
		case CMD_MENU:
			// On a task row of the download manager the menu is the task's own.
			if (page instanceof DownloadManagerPage && !busy && DownloadManagerPage.currentState() >= 0)
				page.handleCommand(command, subcommand);
			else
				openMenu();
			return;
		case CMD_BACK:
			if (page != null)
				page.goBack();
			return;
		case CMD_FORWARD:
			if (tab != null)
				tab.goForward();
			return;
		case CMD_PREVIOUS_TAB:
		case CMD_NEXT_TAB:
			if (pages.size() > 1)
			{
				// size - 1 steps back one tab without a negative remainder: 3 tabs, active 0,
				// previous gives (0 + 2) % 3 = 2.
				int step = command == CMD_NEXT_TAB ? 1 : pages.size() - 1;
				selectPage((activeIndex + step) % pages.size());
				// The tab strip keeps the focus for a moment, then gives it back to the page.
				busy = true;
				// DelayedStartTask calls setBusy 3 s later; each switch starts a thread of its
				// own.
				new Thread(new DelayedStartTask(this)).start();
			}
			return;
		case CMD_CLOSE_TAB:
			removePage(activeIndex);
			return;
		case CMD_WINDOW_LIST:
			showWindowList();
			return;
		case CMD_FULL_SCREEN:
			setMode(fullScreen ? 2 : 1);
			// Kept in the settings so the next start opens in the same mode.
			AppConfig.fullScreen = fullScreen;
			BrowserController2.saveSettings();
			return;
		}
		// Everything below needs app; the cases above work without it.
		if (app == null)
			return;
		switch (command)
		{
		case CMD_LUMINANCE:
			app.cycleZoom();
			return;
		case CMD_OPEN_ADDRESS:
			showAddressBox();
			return;
		case CMD_SEARCH:
			app.showSearchForm();
			return;
		case CMD_BOOKMARKS:
			app.showBookmarks();
			return;
		case CMD_HISTORY:
			app.showHistoryPage();
			return;
		case CMD_DOWNLOADS:
			app.showDownloads(0);
			return;
		case CMD_SKINS:
			app.showSkinList();
			return;
		case CMD_COPY_URL:
			if (tab != null && tab.getCurrentUrl() != null)
			{
				Clipboard.getInstance().copy(tab.getCurrentUrl());
				showTip(LocaleManager.translate("qtj_browser_tip_copy_suc"), false);
			}
			return;
		case CMD_FREE_COPY:
			if (tab != null)
			{
				tab.beginSelection();
				showTip(LocaleManager.translate("qtj_free_copy_start"), false);
			}
			return;
		case CMD_SAVE_PAGE:
			if (tab != null && tab.hasDocument())
			{
				DownloadSaveScreen save = new DownloadSaveScreen((byte)4, null, tab.getPageTitle(), tab.getCurrentUrl(), app);
				save.dataId = activeIndex;
				repainter.show(save, true);
			}
			return;
		case CMD_SEND_SMS:
			if (tab != null && tab.hasDocument())
				app.sendSmsPage(tab.getPageTitle(), tab.getCurrentUrl(), "");
			else
				app.showCallPage();
			return;
		case CMD_CALL:
			app.showCallBox("");
			return;
		case CMD_CLEAR_DATA:
			app.showClearData();
			return;
		case CMD_SETTINGS:
			app.openSettings();
			return;
		case CMD_BROWSE:
			app.importFile(0);
			return;
		case CMD_HELP:
			app.showHelp();
			return;
		case CMD_ABOUT:
			app.showAbout();
			return;
		case CMD_CHECK_UPDATE:
			app.updateHandler.checkUpdate();
			return;
		case CMD_OPEN_NEW_TAB:
			PageItem link = tab != null ? tab.getFocusInfo() : null;
			// Only a link (kind 1) opens, and its title is passed as the address.
			if (link != null && link.kind == 1 && link.title != null)
				app.openUrlPage(link.title, false);
			return;
		case CMD_RESET_SETTINGS:
			app.showResetSettings();
			return;
		case CMD_LANGUAGE:
			// English (1) and Bahasa Indonesia (11) swap; the soft keys of this screen are labelled again too.
			LocaleManager.getInstance().setLanguage((short)(LocaleManager.language == 11 ? 1 : 11));
			// The app's commands are relabelled before this screen's soft keys.
			app.initCommands();
			BrowserController2.countEvent("changeLang");
			buildCommands();
			refresh();
			return;
		case CMD_EXIT:
			app.exitApp();
			return;
		}
	}

	/** The options menu, one entry per job, labelled with the existing language keys. */
	private void openMenu()
	{
		Menu m = new Menu(repainter);
		PageItem focus = getCurrentPage() != null && getCurrentPage().controller != null ? getCurrentPage().controller.getFocusInfo() : null;
		m.add(item("qtj_browser_input_url_title", CMD_OPEN_ADDRESS));
		m.add(item("qtj_mi_search", CMD_SEARCH));
		m.add(item("qtj_browser_backford", CMD_BACK));
		m.add(item("qtj_browser_forward", CMD_FORWARD));
		m.add(item("qtj_browser_bookmark", CMD_BOOKMARKS));
		m.add(item("qtj_browser_history", CMD_HISTORY));
		m.add(item("qtj_browser_window_list", CMD_WINDOW_LIST));
		// Offered only while a link has the focus, since CMD_OPEN_NEW_TAB does nothing otherwise.
		if (focus != null && focus.kind == 1)
			m.add(item("qtj_mi_open", CMD_OPEN_NEW_TAB));
		m.add(item("qtj_download_manage", CMD_DOWNLOADS));
		m.add(item("qtj_mi_copy", CMD_COPY_URL));
		m.add(item("qtj_free_copy_start", CMD_FREE_COPY));
		m.add(item("qtj_save_page", CMD_SAVE_PAGE));
		m.add(item("qtj_send_message", CMD_SEND_SMS));
		m.add(item("qtj_make_call", CMD_CALL));
		m.add(item("qtj_mi_browse", CMD_BROWSE));
		m.add(item("qtj_manage_skin", CMD_SKINS));
		m.add(item("qtj_luminance_adjust", CMD_LUMINANCE));
		m.add(item("qtj_browser_open_fullscreen_mode", CMD_FULL_SCREEN));
		m.add(item("qtj_browser_clear_data", CMD_CLEAR_DATA));
		m.add(item("qtj_more_details", CMD_SETTINGS));
		m.add(item("qtj_flux_cleardata", CMD_RESET_SETTINGS));
		// Named in the language it switches to, so it can be found whatever the current one.
		m.add(new MenuItem(LocaleManager.language == 11 ? "English" : "Bahasa Indonesia", CMD_LANGUAGE, this, 0));
		m.add(item("qtj_mi_help", CMD_HELP));
		m.add(item("qtj_mi_about_us", CMD_ABOUT));
		m.add(item("qtj_chkupdt", CMD_CHECK_UPDATE));
		m.add(item("qtj_ibg_end", CMD_EXIT));
		m.pack();
		// The menu sits right above the soft-key bar: height 320, bar 30, menu 200 gives y 90. A
		// menu taller than that is pinned to the top.
		int y = bounds.height - BrowserPainter.barHeight - m.getHeight();
		m.setPosition(0, y < 0 ? 0 : y);
		menu = m;
		refresh();
	}

	private MenuItem item(String key, int id)
	{
		return new MenuItem(LocaleManager.translate(key), id, this, 0);
	}

	/** Asks for an address and opens it in a new tab. */
	private void showAddressBox()
	{
		addressBox = new TextBox(LocaleManager.translate("qtj_browser_input_url_title"), "http://", 512, TextField.URL);
		addressBox.addCommand(okCommand);
		addressBox.addCommand(backCommand);
		// Paste is offered only while the clipboard holds something.
		if (Clipboard.getInstance().hasContent())
			addressBox.addCommand(app.pasteTextCommand);
		addressBox.setCommandListener(this);
		repainter.show(addressBox, true);
	}

	private void showWindowList()
	{
		windowList = new List(LocaleManager.translate("qtj_browser_window_list"), List.IMPLICIT);
		for (int i = 0; i < pages.size(); i++)
			windowList.append(getPage(i).getTitle(), null);
		if (activeIndex >= 0)
			windowList.setSelectedIndex(activeIndex, true);
		windowList.addCommand(backCommand);
		windowList.setCommandListener(this);
		repainter.show(windowList, true);
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == backCommand)
		{
			// Back closes either the address box or the window list.
			repainter.goBack();
			return;
		}
		if (d == addressBox && c == okCommand)
		{
			String url = addressBox.getString();
			repainter.goBack();
			// A blank entry or the untouched prefill is dropped.
			if (url != null && url.trim().length() > 0 && !url.trim().equals("http://"))
				app.openUrlPage(url.trim(), false);
			return;
		}
		if (d == windowList && c == List.SELECT_COMMAND)
		{
			int index = windowList.getSelectedIndex();
			// The main screen is shown again before the tab is selected, so the new tab is laid
			// out and painted there.
			repainter.showMain();
			selectPage(index);
		} else
			app.commandAction(c, d);
	}

	// ---- paint ----

	protected final void paint(Graphics g)
	{
		int w = bounds.width;
		int h = bounds.height;
		Page page = getCurrentPage();
		if (page != null)
		{
			// The page paints in its own coordinates, clipped to pageArea.
			g.translate(pageArea.x, pageArea.y);
			g.setClip(0, 0, pageArea.width, pageArea.height);
			page.paint(g);
			// Undoes whatever translation the page left, not just the one set above.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, w, h);
		} else
		{
			g.setColor(Fonts.colors[0]);
			g.fillRect(0, 0, w, h);
		}
		if (!fullScreen)
		{
			// caption is refreshed on every paint, so it follows title changes made while the page
			// loads.
			caption = page != null ? page.getTitle() : "";
			String title = caption;
			// A counter such as "2/5 " is shown only when there is more than one tab.
			if (pages.size() > 1)
				title = (activeIndex + 1) + "/" + pages.size() + " " + title;
			BrowserPainter.drawListItem(title, 0, 0, w, BrowserPainter.alignCenter, g);
			if (busy)
				BrowserPainter.drawFocusBorder(0, 0, w, BrowserPainter.itemHeight, g);
			String left = barActive && leftCommand != null ? leftCommand.label : "";
			String right = barActive && rightCommand != null ? rightCommand.label : "";
			if (dialog != null)
			{
				// An open dialog's own labels replace the soft-key labels.
				left = dialog.getOkLabel();
				right = dialog.getCancelLabel();
			}
			BrowserPainter.drawTitleBar(bounds, left, right, g);
		}
		paintOverlays(g);
	}
}

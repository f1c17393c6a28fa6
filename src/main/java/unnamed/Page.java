package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One tab of AppCanvas. A browser tab owns a BrowserController (made by SessionManager with this
 * page as its BrowserHost) and drives it by its input state: 101 browsing, 102 list popup open,
 * 103 inline numeric edit. The download manager tab (DownloadManagerPage) has no controller.
 * The controller paints from (0,0); AppCanvas translates and clips to the viewport.
 * Logins sent from a site's form are kept per host and filled in the next time a login field of
 * that site is chosen.
 */
public class Page extends Controller implements BrowserHost, CommandListener, InputListener
{
	public BrowserController controller;
	/** The tab container (an AppCanvas). */
	public Controller appCanvas;
	/** The title/tool bar of the tab container. */
	public AppCanvas menuBar;
	public DisplayHost screen;
	/** Where this page is painted, in screen coordinates. */
	public Rect viewport;

	/** Form store record of the saved logins. */
	private static final int LOGIN_KEY = 1;

	protected final BrowserController2 app;
	private String title;

	private TextBox inputBox;
	private Command inputOk;
	private Command inputBack;

	public Page(String title, BrowserController2 app)
	{
		super(app.canvas);
		this.title = title;
		this.app = app;
		screen = app.canvas;
		appCanvas = app.pageStack;
		menuBar = app.pageStack;
		viewport = app.pageStack != null ? new Rect(app.pageStack.pageArea) : screen.getScreenRect();
		bounds = new Rect(viewport);
		// Only browser tabs get a controller; every controller call below is guarded for the
		// download manager tab.
		if (!(this instanceof DownloadManagerPage))
			controller = SessionManager.createSession(this, viewport.width, viewport.height, 0);
	}

	/** The page's own title when it has one, else the tab's title. */
	public final String getTitle()
	{
		if (controller != null && controller.hasDocument())
		{
			String pageTitle = controller.getPageTitle();
			if (pageTitle != null && pageTitle.length() > 0)
				return pageTitle;
		}
		return title;
	}

	public final void setTitle(String title)
	{
		this.title = title;
		refresh();
	}

	/** Places the page; the controller gets the new size. */
	public void layout(int x, int y, int w, int h)
	{
		viewport.set(x, y, w, h);
		bounds = new Rect(viewport);
		// The controller paints from (0,0), so it only needs the size; the position stays in
		// viewport.
		if (controller != null)
			controller.setSize(w, h, 0);
	}

	/** The tab has become the one shown. */
	public void enter(WindowMessage msg)
	{
		if (controller != null)
			controller.onShow();
		refresh();
	}

	/** The focus has come back to the page or moved to the bar: repaint both. */
	public void onFocus()
	{
		appCanvas.refresh();
	}

	public void refresh()
	{
		if (screen != null)
			screen.repaint(viewport.x, viewport.y, viewport.width, viewport.height);
	}

	public void showMessage(String text, boolean asDialog)
	{
		((AppCanvas)appCanvas).showMessage(text, asDialog);
	}

	public void paint(Graphics g)
	{
		if (controller != null)
			controller.paint(g);
	}

	private int indexInTabs()
	{
		AppCanvas tabs = (AppCanvas)appCanvas;
		for (int i = 0; i < tabs.getPageCount(); i++)
			if (tabs.getPage(i) == this)
				return i;
		return -1;
	}

	/** Back: closes a popup or inline edit, else the previous page, else closes the tab. */
	public void goBack()
	{
		if (controller != null)
		{
			// Back undoes the innermost state first: list popup, then inline edit, then caret
			// selection, then history, and only then closes the tab.
			if (controller.state == 102)
			{
				controller.cancelListSelection();
				return;
			}
			if (controller.state == 103)
			{
				controller.endInlineEdit();
				return;
			}
			if (controller.page.cursorElem >= 0)
			{
				controller.resetSelection();
				return;
			}
			if (controller.goBack())
				return;
		}
		int index = indexInTabs();
		// Index 0 is never removed, so the first tab stays open; -1 means this page is not among
		// the tabs.
		if (index > 0)
			((AppCanvas)appCanvas).removePage(index);
	}

	/** Answers of dialogs shown while this tab is current go to the app controller. */
	public void onDialogResult(int id, boolean ok)
	{
		app.onDialogResult(id, ok);
	}

	public void handleCommand(int command, int subcommand)
	{
		// Not forwarded when the container is this page, which would otherwise call itself.
		if (appCanvas != null && appCanvas != this)
			appCanvas.handleCommand(command, subcommand);
	}

	// ---- input ----

	public boolean handleEvent(WindowMessage msg)
	{
		if (controller == null)
			return false;
		int type = msg.getEType();
		// 257 is a key. From 260 on come pointer events: 260 press, 261 drag, anything higher
		// release.
		if (type == 257)
			return handleKey(msg.wParam, msg.lParam);
		if (type >= 260)
		{
			// Screen coordinates are made relative to the page, whose controller paints from
			// (0,0).
			int x = msg.wParam - viewport.x;
			int y = msg.lParam - viewport.y;
			if (type == 260)
				return controller.onPointerPressed(x, y);
			if (type == 261)
				return controller.onPointerDragged(x, y);
			return controller.onPointerReleased(x, y);
		}
		return false;
	}

	private boolean handleKey(int keyCode, int altCode)
	{
		BrowserController c = controller;
		int action = screen.gameAction(keyCode);
		// During inline edit every key goes to the field and is reported as handled.
		if (c.state == 103)
		{
			if (screen.isClearKey(keyCode))
				c.deleteChar();
			else
				c.onKey(keyCode, action);
			return true;
		}
		// With the list popup open, any key other than up, down or fire cancels it.
		if (c.state == 102)
		{
			if (action == Canvas.UP)
				c.handleCommand(Canvas.UP);
			else if (action == Canvas.DOWN)
				c.handleCommand(Canvas.DOWN);
			else if (action == Canvas.FIRE)
				c.confirmListSelection();
			else
				c.cancelListSelection();
			return true;
		}
		if (c.page.cursorElem >= 0)
			return handleCaretKey(c, action);
		// Shortcut keys are tried before game actions. altCode is tried only when keyCode maps to
		// nothing.
		int mapped = Fonts.mapKey(keyCode);
		if (mapped == -1)
			mapped = Fonts.mapKey(altCode);
		switch (mapped)
		{
		case 22:
			c.moveToTop();
			return true;
		case 21:
			c.moveToBottom();
			return true;
		case 20:
			c.pageDown();
			return true;
		case AppCanvas.CMD_FORWARD:
			c.goForward();
			return true;
		default:
			break;
		}
		switch (action)
		{
		case Canvas.UP:
			c.moveFocusUp();
			return true;
		case Canvas.DOWN:
			c.moveFocusDown();
			return true;
		case Canvas.LEFT:
			c.selectLeft();
			return true;
		case Canvas.RIGHT:
			c.selectRight();
			return true;
		case Canvas.FIRE:
			return c.dispatchSelect();
		default:
			return false;
		}
	}

	/**
	 * Free copy (the caret shown after beginSelection): the arrows move the caret, the first FIRE
	 * fixes the other end, the second copies the text between; any other key ends the selection.
	 */
	private boolean handleCaretKey(BrowserController c, int action)
	{
		if (action == Canvas.UP)
			c.moveCaretUp();
		else if (action == Canvas.DOWN)
			c.moveCaretDown();
		else if (action == Canvas.LEFT)
			c.moveCaretLeft();
		else if (action == Canvas.RIGHT)
			c.moveCaretRight();
		else if (action == Canvas.FIRE && c.page.markElem < 0)
			c.anchorSelection();
		else
		{
			if (action == Canvas.FIRE)
			{
				Clipboard.getInstance().copy(c.page.getSelectedText());
				showMessage(LocaleManager.translate("qtj_browser_tip_copy_suc"), false);
			}
			c.resetSelection();
		}
		return true;
	}

	// ---- BrowserHost ----

	public boolean hasItem(String element)
	{
		return false;
	}

	/** The scroll bars were painted: paint again shortly so they can be hidden. */
	public void repaintLater()
	{
		screen.requestRepaint();
	}

	public void setItems(int command, Vector items)
	{
		refresh();
	}

	public void showEntry(String value, String label, boolean checked, String group, int type)
	{
		refresh();
	}

	public void resume()
	{
		refresh();
	}

	/** The displayed page was swapped: repaint the page and the bar, whose title is the page's. */
	public void onPageSwapped()
	{
		if (screen != null)
			screen.repaint();
	}

	/** Repaints a rectangle given in page coordinates. */
	public void repaintArea(int x, int y, int width, int height)
	{
		// Offsets page coordinates by the viewport's origin to get screen coordinates.
		screen.repaint(viewport.x + x, viewport.y + y, width, height);
	}

	public void repaint()
	{
		refresh();
	}

	/** An error text. */
	public void showUploadError(String text)
	{
		showAlert(text, BrowserController2.idAlertError);
	}

	/** An error text. */
	public void showUploadLimitError(String text)
	{
		showAlert(text, BrowserController2.idAlertError);
	}

	/** Load-state text for the bar; state 100 carries the loader's error page, shown as its text. */
	public void showLoadState(int state, String value)
	{
		if (state == 100 && value != null)
		{
			StringBuffer text = new StringBuffer();
			// Keeps only the text outside tags, and turns a "<p>" after some text into a line
			// break: "<b>Not found</b><p>Retry" gives "Not found\nRetry".
			for (int i = 0, depth = 0; i < value.length(); i++)
			{
				char c = value.charAt(i);
				depth += c == '<' ? 1 : c == '>' ? -1 : 0;
				if (depth == 0 && c != '>' || c == '<' && value.startsWith("<p>", i) && text.length() > 0)
					text.append(depth == 0 ? c : '\n');
			}
			app.showMessage(text.toString().trim(), 1, BrowserController2.idAlertError);
		}
		else if (value != null && value.length() > 0 && isShown())
			((AppCanvas)appCanvas).showTip(value, false);
		// The bar is repainted in every case, since it shows the load state.
		appCanvas.refresh();
	}

	/** HTTP status of the page loaded; errors are shown. */
	public void showHttpStatus(int status, String statusText)
	{
		// Only error statuses, and only on the tab currently shown.
		if (status >= 400 && isShown())
			((AppCanvas)appCanvas).showTip(status + (statusText != null ? " " + statusText : ""), false);
	}

	/** A transfer ended. */
	public void showTransferEnd(int code, String fileName)
	{
		if (fileName != null && isShown())
			((AppCanvas)appCanvas).showTip(fileName, false);
	}

	public void setText(String element, String value)
	{
		if (value != null && isShown())
			((AppCanvas)appCanvas).showTip(value, false);
	}

	/** A number to call. */
	public void offerCall(String number)
	{
		app.showCallBox(number);
	}

	/** An SMS to send: the recipient is filled into the form. */
	public void offerSms(String recipient, String text)
	{
		app.showSmsForm(text);
		app.phoneField.setString(recipient);
	}

	public void showMenu()
	{
		openMenu();
	}

	public void openMenu()
	{
		appCanvas.handleCommand(AppCanvas.CMD_MENU, -1);
	}

	public void hideMenu()
	{
		appCanvas.menu = null;
		appCanvas.refresh();
	}

	public void showDialog(String type, String title, String msg, Hashtable items)
	{
		showAlert(msg, BrowserController2.idAlertInfo);
	}

	public boolean isBusy()
	{
		return ((AppCanvas)appCanvas).busy;
	}

	public boolean confirm(String s1, String s2)
	{
		return false;
	}

	public void clearView()
	{
		refresh();
	}

	/** The focus leaves the page at its top: it moves to the title bar. */
	public void leavePage()
	{
		((AppCanvas)appCanvas).busy = true;
		appCanvas.refresh();
	}

	public void setFlag(String element, boolean flag)
	{
		refresh();
	}

	public void setCount(String element, int incr)
	{
		refresh();
	}

	/** Asks before leaving the browser for an external address. */
	public boolean confirmExternal(String url)
	{
		app.showNotify(url);
		return true;
	}

	public void showAlert(String text, int id)
	{
		app.showMessage(text, 1, id);
	}

	/**
	 * Fills the login fields with the login saved for this site, if there is one and they still
	 * hold what the page gave them (attribute 160); true means they were filled and the field is
	 * not opened for editing. Once filled or typed into, the fields are edited as usual.
	 */
	public boolean offerAutoFill()
	{
		// Logins are keyed by host; an empty host is used when there is no URL or no host.
		String[] login = (String[])loadLogins().get(currentHost());
		InputElement[] fields = controller.page.findLoginFields();
		for (int i = 0; i < fields.length; i++)
			if (fields[i] != null && fields[i].value != null && !fields[i].value.equals(fields[i].getStringAttr((short)160)))
				return false;
		return login != null && controller.fillField(login[0], login[1]);
	}

	/**
	 * Saves the login typed into the site's form for offerAutoFill; returns false, so the form is
	 * sent as usual.
	 */
	public boolean autoLogin(String user, String password)
	{
		Hashtable logins = loadLogins();
		// Replaces any earlier login of this host; then the whole table is written back.
		logins.put(currentHost(), new String[] { user, password });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeInt(logins.size());
			for (Enumeration hosts = logins.keys(); hosts.hasMoreElements();)
			{
				String host = (String)hosts.nextElement();
				String[] login = (String[])logins.get(host);
				out.writeUTF(host);
				out.writeUTF(login[0]);
				out.writeUTF(login[1]);
			}
			out.flush();
		} catch (IOException ignored) { }
		PrefStore.getFormStore().putBytes(LOGIN_KEY, bytes.toByteArray());
		return false;
	}

	/** Forgets every saved login (clear data, form fill). */
	public static void clearLogins()
	{
		PrefStore.getFormStore().remove(LOGIN_KEY);
	}

	private String currentHost()
	{
		String url = controller.getCurrentUrl();
		String host = url != null ? ResourceStore.getHost(url) : null;
		return host != null ? host : "";
	}

	/**
	 * Saved logins, host to {user, password}. Form store record LOGIN_KEY: int count, then host,
	 * user and password (writeUTF) per site.
	 */
	private static Hashtable loadLogins()
	{
		Hashtable logins = new Hashtable();
		byte[] data = PrefStore.getFormStore().getBytes(LOGIN_KEY);
		if (data == null)
			return logins;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try
		{
			int count = in.readInt();
			for (int i = 0; i < count; i++)
				logins.put(in.readUTF(), new String[] { in.readUTF(), in.readUTF() });
		} catch (IOException ignored) { }
		return logins;
	}

	/** Edits a form field in a TextBox; OK hands the text to the controller. */
	public void showInputDialog(String title, String value, boolean password, String format, int maxLength)
	{
		int constraints = TextField.ANY;
		// Any 'n' in the format, in either case, makes the box numeric.
		if (format != null && format.toLowerCase().indexOf('n') >= 0)
			constraints = TextField.NUMERIC;
		if (password)
			constraints |= TextField.PASSWORD;
		// The text is cut to maxLength so the TextBox constructor accepts it; 0 or less means
		// 1024.
		if (maxLength <= 0)
			maxLength = 1024;
		if (value != null && value.length() > maxLength)
			value = value.substring(0, maxLength);
		try
		{
			// TextBox throws IllegalArgumentException when the text breaks the constraints, for
			// example letters in a numeric box; the box then opens empty.
			inputBox = new TextBox(title, value, maxLength, constraints);
		} catch (IllegalArgumentException e)
		{
			inputBox = new TextBox(title, "", maxLength, constraints);
		}
		inputOk = new Command(LocaleManager.translate("qtj_game_ok"), Command.OK, 1);
		inputBack = new Command(LocaleManager.translate("qtj_game_back"), Command.BACK, 1);
		inputBox.addCommand(inputOk);
		inputBox.addCommand(inputBack);
		if (Clipboard.getInstance().hasContent())
			inputBox.addCommand(app.pasteTextCommand);
		inputBox.setCommandListener(this);
		screen.show(inputBox, true);
	}

	/** Edits the focused field's text. */
	public void openInputPicker()
	{
		showInputDialog("", controller.getFocusedText(), false, null, 1024);
	}

	/** Picks a file for an upload field. */
	public void openAttachment()
	{
		app.browseFile(this);
	}

	public void onFileSelected(String name, String dir)
	{
		if (controller != null)
			controller.setFieldText(dir + name);
	}

	/** A link leads to a file: the save screen asks where to put it. */
	public void startDownload(String name, String url, String info, Hashtable headers)
	{
		DownloadSaveScreen save = new DownloadSaveScreen((byte)2, null, name, url, app);
		save.requestHeaders = headers;
		try
		{
			// A null or non-numeric info leaves size as it was.
			save.size = Long.parseLong(info.trim());
		} catch (Exception e)
		{
		}
		screen.show(save, true);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == app.pasteTextCommand)
			app.commandAction(c, d);
		else if (d == inputBox)
		{
			// The text is taken before the box is closed. Back closes it too, but only OK hands
			// the text on.
			String text = inputBox.getString();
			screen.goBack();
			if (c == inputOk && controller != null)
				controller.setFieldText(text);
		}
	}

	private boolean isShown()
	{
		// A tab counts as shown only when it is AppCanvas's current page.
		return appCanvas instanceof AppCanvas && ((AppCanvas)appCanvas).getCurrentPage() == this;
	}
}

/*
 * Clears chosen kinds of stored data and edits the saved bookmark list, both as LCDUI screens
 * whose commands all reach commandAction. build() must run before the list is shown, because
 * commandAction reads list and bookmarks. Each delete or move is applied to the bookmarks Vector
 * and the list rows together, and the Vector is then written back, so the store matches the screen
 * after the command. The static loadBookmarks and saveBookmarks also serve clearSelected, which
 * drops every bookmark by saving an empty Vector.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Two screens of stored data. The clear-data form (BrowserController2.showClearData fills form and
 * options): OK clears what is ticked, in the order history, cache, clipboard, cookies, input history,
 * bookmarks, form fill. The bookmark list (build() and screen): FIRE opens, commands add the page
 * shown, delete and move entries. Bookmarks are kept in the bookmark store, record 1: int count, then title and url
 * (writeUTF) per entry.
 */
public final class ClearDataDialog implements CommandListener
{
	/**
	 * Record id in the bookmark store that holds the whole list.
	 */
	private static final int BOOKMARK_KEY = 1;

	public Form form;
	public ChoiceGroup options;
	public Command okCommand;
	public Command cancelCommand;
	public BrowserController2 app;
	public Displayable screen;

	private List list;
	private Vector bookmarks;
	private Command deleteCommand;
	private Command addCommand;
	private Command upCommand;
	private Command downCommand;

	public ClearDataDialog(BrowserController2 app)
	{
		this.app = app;
		okCommand = new Command(LocaleManager.translate("qtj_game_ok"), Command.OK, 1);
		cancelCommand = new Command(LocaleManager.translate("qtj_game_cancel"), Command.BACK, 1);
	}

	/** Builds the bookmark list into screen. */
	public final void build()
	{
		bookmarks = loadBookmarks();
		list = new List(LocaleManager.translate("qtj_browser_bookmark"), List.IMPLICIT);
		for (int i = 0; i < bookmarks.size(); i++)
			list.append(((String[])bookmarks.elementAt(i))[0], null);
		deleteCommand = new Command(LocaleManager.translate("qtj_mi_del"), Command.SCREEN, 2);
		upCommand = new Command(LocaleManager.translate("qtj_bookmark_moveup"), Command.SCREEN, 3);
		downCommand = new Command(LocaleManager.translate("qtj_bookmark_movedown"), Command.SCREEN, 4);
		addCommand = new Command(LocaleManager.translate("qtj_save"), Command.SCREEN, 1);
		list.addCommand(cancelCommand);
		list.addCommand(addCommand);
		// An empty list never gets delete or move commands, and the list is not rebuilt until
		// build() runs again.
		if (bookmarks.size() > 0)
		{
			list.addCommand(deleteCommand);
			list.addCommand(upCommand);
			list.addCommand(downCommand);
		}
		list.setCommandListener(this);
		screen = list;
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Both OK and Cancel on the form go back first, so the form has left the display before
		// clearSelected runs.
		if (d == form)
		{
			app.canvas.goBack();
			if (c == okCommand)
				clearSelected();
			return;
		}
		if (c == cancelCommand)
		{
			app.canvas.goBack();
			return;
		}
		if (c == addCommand)
		{
			// The page shown is offered as the new bookmark, or an empty form when there is none.
			app.canvas.goBack();
			Page page = app.pageStack.getCurrentPage();
			if (page != null && page.controller != null && page.controller.hasDocument())
				app.openPageText(page.controller.getCurrentUrl(), page.controller.getPageTitle());
			else
				app.showBookmarkForm();
			return;
		}
		// With no entries the index is -1, so FIRE, delete and move end here and nothing is saved.
		int index = list.getSelectedIndex();
		if (index < 0 || index >= bookmarks.size())
			return;
		if (c == List.SELECT_COMMAND)
		{
			app.canvas.goBack();
			app.openUrlPage(((String[])bookmarks.elementAt(index))[1], false);
			return;
		}
		// Example: index 2 with up gives target 1, so the entry is removed at 2 and inserted at 1,
		// the list row moves the same way, and the selection follows it. Up at index 0 or down on
		// the last entry leaves target equal to index, so nothing moves. Delete sets -1 because
		// its removal is already done.
		int target = index;
		if (c == deleteCommand)
		{
			bookmarks.removeElementAt(index);
			list.delete(index);
			target = -1;
		} else if (c == upCommand && index > 0)
			target = index - 1;
		else if (c == downCommand && index < bookmarks.size() - 1)
			target = index + 1;
		if (target >= 0 && target != index)
		{
			Object entry = bookmarks.elementAt(index);
			bookmarks.removeElementAt(index);
			bookmarks.insertElementAt(entry, target);
			list.delete(index);
			list.insert(target, ((String[])entry)[0], null);
			list.setSelectedIndex(target, true);
		}
		// Reached by delete and by every move command, including a move that changed nothing.
		saveBookmarks(bookmarks);
	}

	private void clearSelected()
	{
		// Option 0 clears history in every tab; a page without a controller is skipped.
		AppCanvas tabs = app.pageStack;
		if (options.isSelected(0))
		{
			for (int i = 0; i < tabs.getPageCount(); i++)
				if (tabs.getPage(i).controller != null)
					tabs.getPage(i).controller.clearHistory();
		}
		if (options.isSelected(1))
			AppConfig.clearLocalCache();
		if (options.isSelected(2))
			Clipboard.getInstance().clear();
		if (options.isSelected(3))
			CookieJar.getInstance().clear();
		if (options.isSelected(4))
			CookieJar.inputHistory.removeAllElements();
		if (options.isSelected(5))
			saveBookmarks(new Vector());
		if (options.isSelected(6))
			Page.clearLogins();
		// The tip is shown even when no option is ticked.
		tabs.showTip(LocaleManager.translate("qtj_clear_data_done"), false);
	}

	/** The stored bookmarks, each a String[] {title, url}. */
	public static Vector loadBookmarks()
	{
		// A missing record gives an empty Vector. If the record ends early, the IOException is
		// swallowed and the entries read before it are kept; an entry whose url fails to read is
		// not added.
		Vector result = new Vector();
		byte[] data = PrefStore.getBookmarkStore().getBytes(BOOKMARK_KEY);
		if (data == null)
			return result;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try
		{
			int count = in.readInt();
			for (int i = 0; i < count; i++)
				result.addElement(new String[] { in.readUTF(), in.readUTF() });
		} catch (IOException ignored) { }
		return result;
	}

	public static void saveBookmarks(Vector bookmarks)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			// The count goes first, as loadBookmarks expects. writeUTF throws for a string over
			// 65535 encoded bytes, and the catch still lets putBytes store whatever was written
			// before that point.
			out.writeInt(bookmarks.size());
			for (int i = 0; i < bookmarks.size(); i++)
			{
				String[] entry = (String[])bookmarks.elementAt(i);
				out.writeUTF(entry[0]);
				out.writeUTF(entry[1]);
			}
			out.flush();
		} catch (IOException ignored) { }
		PrefStore.getBookmarkStore().putBytes(BOOKMARK_KEY, bytes.toByteArray());
	}
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestSupport.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Downloads, files, saved pages, the image viewer, calls and SMS through the running program (started
 * headless from its start class), against the stand-in server as HTTP proxy. FileConnection roots
 * c/ and e/ live in a temporary folder (MicroEmulator's file system extension); the SMS stand-in
 * writes to a temporary outbox.
 */
public class DownloadsTest
{
	private static final String BIG = "http://site.example/files/big.bin";
	private static final String MISSING = "http://site.example/files/missing.bin";
	private static final String README = "http://site.example/files/readme.txt";
	private static final String PHONE = "http://site.example/phone.html";

	private static Path root;

	@BeforeClass
	public static void begin() throws Exception
	{
		ensure();
		root = Files.createTempDirectory("downloads-fs");
		Files.createDirectories(root.resolve("c"));
		Map<String, String> fs = new HashMap<String, String>();
		fs.put("fsRoot", root.toString() + "/");
		new org.microemu.cldc.file.FileSystem().registerImplementation(fs);

		// The server must run before the program starts and before served() is called.
		startServer();
		skipIntro();
		startProgram(false);
	}

	/** A program started here is ended here (its state saved), as a user would leave it. */
	@AfterClass
	public static void end()
	{
		stop();
	}

	/** Each test starts on the tabs, with no screen, form or message over them and the focus in the page. */
	@Before
	public void showTabs()
	{
		host().showMain();
		// A test that stopped midway can leave a message open or busy set. Either would swallow
		// the keys of the next test.
		if (tabs().dialog != null)
			tabs().dialog.close(true);
		tabs().busy = false;
	}

	/** The file as the stand-in serves it, fetched past the program. */
	private static byte[] served(String url) throws Exception
	{
		// These bytes are fetched straight from the server through its proxy port, not through the
		// program, to serve as the reference.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
				new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port())));
		try (InputStream in = c.getInputStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
			return out.toByteArray();
		}
	}

	/** A download task of url into c/, in state (0 waiting, 2 paused). */
	private static DownloadTask task(String fileName, String url, int state)
	{
		DownloadTask task = new DownloadTask();
		task.fileName = fileName;
		task.fileUrl = url;
		// localPath is a file URL, with three slashes before the root.
		task.localPath = "file:///c/";
		task.state = state;
		return task;
	}

	@Test
	public void pausedDownloadContinuesWithARangeToTheWholeFile() throws Exception
	{
		byte[] whole = served(BIG);
		// BIG must be served with more than 100000 bytes, since Arrays.copyOf pads a shorter array
		// with zeros.
		Files.write(root.resolve("c/big.bin"), Arrays.copyOf(whole, 100000));
		final DownloadTask task = task("big.bin", BIG, 2); // paused after the first 100000 bytes
		task.totalSize = whole.length;
		// The disk file and downloaded agree, so the continuation must ask from byte 100000 to the
		// end.
		task.downloaded = 100000;

		app().showDownload(6, task);
		DownloadManagerPage page = (DownloadManagerPage) app().pageStack.getCurrentPage();
		ListView list = DownloadManagerPage.getTaskList();
		list.setSelected(list.items.indexOf(task));
		page.handleCommand(181, -1); // the menu's "continue"

		waitFor("the download to finish", () -> task.state == 3);
		assertEquals(whole.length, task.downloaded);
		// A wrong range would leave a file that differs from the served one.
		assertArrayEquals(whole, Files.readAllBytes(root.resolve("c/big.bin")));
	}

	@Test
	public void failedDownloadIsRetriedThreeTimesThenShownFailedAndLogged() throws Exception
	{
		final DownloadTask task = task("missing.bin", MISSING, 0);
		app().showDownload(6, task);

		waitFor("the download to fail", () -> task.state == 4);
		// Three retries come before the failed state.
		assertEquals(3, task.retries);
		// The failure is logged as "fileName=url".
		assertTrue(BrowserController2.historyStack.contains("missing.bin=" + MISSING));
	}

	// ---- helpers for the jobs below ----

	private static String text(MessageDialog d) throws Exception
	{
		return d == null ? null : (String) field(d, "text");
	}

	/** Opens url in a new tab, as the address box does, and waits for its page. */
	private static Page open(String url) throws Exception
	{
		assertTrue(app().openUrlPage(url, false));
		final Page tab = tabs().getCurrentPage();
		// The test waits for both a document and the address, since the tab shows its page before
		// the address switches.
		waitFor(url, () -> tab.controller.hasDocument() && url.equals(tab.controller.getCurrentUrl()));
		return tab;
	}

	/** Puts the focus of tab on the node whose attribute attr is value (110 link, 148 image). */
	private static LayoutNode focus(Page tab, int attr, String value)
	{
		ByteWriter nodes = tab.controller.page.model.nodes;
		for (int i = 0; i < nodes.size(); i++)
		{
			LayoutNode node = find((LayoutNode) nodes.get(i), attr, value);
			// Only focusedItem is set here. The FIRE that follows acts on it.
			if (node != null)
				return tab.controller.page.focusedItem = node;
		}
		throw new AssertionError("no node with " + attr + "=" + value);
	}

	private static LayoutNode find(LayoutNode node, int attr, String value)
	{
		if (value.equals(node.getStringAttr((short) attr)))
			return node;
		LayoutNode found = null;
		for (int i = 0; found == null && node.children != null && i < node.children.length; i++)
			found = node.children[i] == null ? null : find(node.children[i], attr, value);
		return found;
	}

	/** Goes back up to the roots in the directory browser shown. */
	/** A pointer event (260 press, 261 drag, 262 release) at x 10. */
	private static void pointer(int type, int y)
	{
		WindowMessage msg = new WindowMessage(type);
		msg.wParam = 10;
		msg.lParam = y;
		host().dispatch(msg);
	}

	private static void toRoots() throws Exception
	{
		// currentDir is static, and "" is the roots. Key -11 moves up one folder.
		while (!"".equals(field(DirectoryBrowser.class, "currentDir")))
			press(-11);
	}

	/** Moves the directory browser's selection down to the entry name, as the user would. */
	private static void selectEntry(DirectoryBrowser browser, String name) throws Exception
	{
		Vector items = (Vector) field(browser, "items");
		// At most items.size() + 1 presses are made, so a missing entry ends in a failed assert
		// rather than a loop.
		for (int i = 0; i <= items.size() && !name.equals(items.elementAt((Integer) field(browser, "selected"))); i++)
			press(key(Canvas.DOWN));
		assertEquals(name, items.elementAt((Integer) field(browser, "selected")));
	}

	/** Menu > Browse files, from the roots down the folders of path to its last entry, which is selected. */
	private static void browseTo(String... path) throws Exception
	{
		// CMD_BROWSE is the menu's Browse files.
		tabs().handleCommand(AppCanvas.CMD_BROWSE, -1);
		waitFor("the file browser", () -> host().getCurrentPage() instanceof DirectoryBrowser);
		DirectoryBrowser files = (DirectoryBrowser) host().getCurrentPage();
		toRoots();
		for (int i = 0; i < path.length; i++)
		{
			selectEntry(files, path[i]);
			// Every folder on the path is entered. The last entry is only selected.
			if (i < path.length - 1)
				press(key(Canvas.FIRE));
		}
	}

	/** Runs the LCDUI command named field of the application on the screen shown. */
	private static void command(String field, javax.microedition.lcdui.Displayable screen) throws Exception
	{
		app().commandAction((Command) field(app(), field), screen);
	}

	@Test
	public void fileAPageOffersIsCheckedSavedAndKeptOverARestart() throws Exception
	{
		Hashtable headers = new Hashtable();
		headers.put("Referer", "http://site.example/downloads.html");
		// The '?' in the name makes Save refuse it with the file-name error. The size "90" becomes
		// totalSize.
		tabs().getPage(0).startDownload("read?me.txt", README, "90", headers); // as PageLoader's 1004 event
		DownloadSaveScreen save = (DownloadSaveScreen) host().getCurrentPage();
		// A root arrives as the name "c/" with an empty folder.
		save.onFileSelected("c/", ""); // the root c/ as the directory browser hands it over
		press(key(Canvas.DOWN)); // from "open" to "save"
		press(key(Canvas.FIRE));
		assertEquals(LocaleManager.translate("otj_download_filename_error"), text(save.dialog));
		press(key(Canvas.FIRE));
		// The name is corrected and saved again.
		save.fileName = "readme.txt";
		press(key(Canvas.FIRE));

		assertTrue(tabs().getCurrentPage() instanceof DownloadManagerPage);
		final DownloadTask task = (DownloadTask) DownloadManagerPage.tasks.elementAt(0);
		waitFor("the download", () -> task.state == 3);
		assertEquals("file:///c/", task.localPath);
		assertEquals("http://site.example/downloads.html", task.referer);
		assertArrayEquals(served(README), Files.readAllBytes(root.resolve("c/" + task.fileName)));

		// The same address again asks first; OK downloads it under a new name.
		tabs().getPage(0).startDownload("readme.txt", README, "90", headers);
		save = (DownloadSaveScreen) host().getCurrentPage();
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		// The same address a second time asks before saving. OK saves the file under a name with
		// "(1)".
		assertEquals(LocaleManager.translate("otj_download_override_info"), text(save.dialog));
		press(key(Canvas.FIRE));
		// The newest task comes first in the list.
		final DownloadTask again = (DownloadTask) DownloadManagerPage.tasks.elementAt(0);
		assertEquals("readme(1).txt", again.fileName);
		waitFor("the second download", () -> again.state == 3);
		assertTrue(host().getCurrentPage() instanceof AppCanvas);

		// Deleted from the task's own menu, with the question answered OK: task and file go.
		for (int i = 0; i < 20 && DownloadManagerPage.getTaskList().getSelected() != again; i++)
		{
			DownloadTask row = (DownloadTask) DownloadManagerPage.getTaskList().getSelected();
			press(key(row.state == -2 && !ListView.bottomExpanded ? Canvas.FIRE : Canvas.DOWN));
		}
		// The left soft key opens the task's menu. DOWN then FIRE picks delete, and the left soft
		// key then answers OK.
		press(DisplayHost.leftSoftKey);
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		assertEquals(LocaleManager.translate("otj_download_manager_delete_info"), dialogText());
		press(DisplayHost.leftSoftKey);
		assertFalse(DownloadManagerPage.tasks.contains(again));
		assertFalse(Files.exists(root.resolve("c/readme(1).txt")));

		// With the in-memory list dropped, the next access loads the stored one.
		forget(DownloadManagerPage.class, "tasks"); // a restart reads the list back
		assertFalse(DownloadManagerPage.isTaskListFull());
		DownloadTask back = (DownloadTask) DownloadManagerPage.tasks.elementAt(0);
		// The stored task keeps its finished state 3 and the size 90 passed to startDownload.
		assertEquals("readme.txt " + README + " 3 90 file:///c/", back.fileName + " " + back.fileUrl + " "
				+ back.state + " " + back.totalSize + " " + back.localPath);
	}

	@Test
	public void directoryBrowserGoesIntoFoldersAndBackAndPicksAFileOrAFolder() throws Exception
	{
		Files.createDirectories(root.resolve("e/docs"));
		Files.write(root.resolve("e/docs/note.txt"), new byte[] {1});
		final List<String> picked = new ArrayList<String>();
		// Picks are recorded as "dir|name".
		InputListener listener = (name, dir) -> picked.add(dir + "|" + name);

		final DirectoryBrowser files = new DirectoryBrowser(host());
		files.startCopy(listener, "files");
		waitFor("the browser", () -> host().getCurrentPage() == files);
		toRoots();
		selectEntry(files, "e/");
		press(key(Canvas.FIRE));
		selectEntry(files, "docs/");
		press(key(Canvas.FIRE));
		press(-11); // back: up to e/, docs/ selected again
		assertEquals("docs/", ((Vector) field(files, "items")).elementAt((Integer) field(files, "selected")));
		press(key(Canvas.FIRE));
		selectEntry(files, "note.txt");
		press(DisplayHost.leftSoftKey); // choose
		assertEquals("[e/docs/|note.txt]", picked.toString());
		assertFalse(host().getCurrentPage() == files);

		final DirectoryBrowser folders = new DirectoryBrowser(host());
		// The browser starts in e/docs/, where the last one ended. Since folders only are listed,
		// the note file leaves just "..".
		folders.startOpen(listener, "folders"); // starts where the last one was; files are not listed
		waitFor("the folder", () -> host().getCurrentPage() == folders);
		assertEquals("[..]", field(folders, "items").toString());
		press(-11);
		selectEntry(folders, "docs/");
		press(DisplayHost.leftSoftKey);
		// Index 1, because the first pick is still in the list.
		assertEquals("e/|docs/", picked.get(1));
	}

	@Test
	public void savedPageIsWrittenAsRobFileAnIoErrorIsShownAndImportRestoresItInANewTab() throws Exception
	{
		Page tab = open(PHONE);
		tabs().handleCommand(AppCanvas.CMD_SAVE_PAGE, -1);
		DownloadSaveScreen save = (DownloadSaveScreen) host().getCurrentPage();
		Files.createDirectories(root.resolve("c/pages"));
		// The arguments are the folder name and the folder it sits in.
		save.onFileSelected("pages/", "c/"); // as the directory browser hands it over
		press(key(Canvas.FIRE));

		assertTrue(host().getCurrentPage() instanceof AppCanvas);
		// The page is serialized the same way to compare it with the file.
		byte[] page = app().serializePage(tabs().activeIndex);
		String name = save.fileName;
		byte[] file = Files.readAllBytes(root.resolve("c/pages/" + name));
		assertTrue(name.endsWith(".rob"));
		// The file starts with an 8-byte header. Its last two bytes hold the page length high byte
		// first, so 300 gives 0x01, 0x2C, and bytes 4 and 5 must be zero.
		assertArrayEquals(new byte[] {1, 0x2F, 0x0A, (byte) 0xFC, 0, 0, (byte) (page.length >> 8), (byte) page.length},
				Arrays.copyOf(file, 8));
		// The file is the header plus the page, with nothing after it.
		assertEquals(page.length + 8, file.length);

		tabs().handleCommand(AppCanvas.CMD_SAVE_PAGE, -1);
		save = (DownloadSaveScreen) host().getCurrentPage();
		// Saving into a missing folder must show the download error.
		save.onFileSelected("gone/", "c/"); // a folder that is not there
		press(key(Canvas.FIRE));
		assertEquals(LocaleManager.translate("otj_download_manager_download_error"), text(save.dialog));
		press(key(Canvas.FIRE));
		// Leaving the save screen returns to the same tab.
		press(DisplayHost.rightSoftKey);
		assertTrue(tab == tabs().getCurrentPage());

		// the file saved above, opened from the menu's file browser
		int count = tabs().getPageCount();
		browseTo("c/", "pages/", name);
		// FIRE on a .rob file restores it in a new tab.
		press(key(Canvas.FIRE));
		assertEquals(count + 1, tabs().getPageCount());
		assertFalse(tabs().getCurrentPage() == tab);
		assertEquals(PHONE, tabs().getCurrentPage().controller.getCurrentUrl());
	}

	@Test
	public void fireOnAnImageOpensTheViewerWhichTogglesFullScreenAndGoesBack() throws Exception
	{
		Page tab = open("http://site.example/");
		String src = focus(tab, 148, "http://site.example/logo.png").getStringAttr((short) 148);
		// The image must have arrived, or the viewer would have nothing to show.
		waitFor("the page's image", () -> PageLoader2.getInstance().getImage(src) != null);
		press(key(Canvas.FIRE));

		ImageScreen viewer = (ImageScreen) host().getCurrentPage();
		assertNotNull(viewer.image);
		// The viewer shows the loader's own image object.
		assertTrue(viewer.image == PageLoader2.getInstance().getImage(src));
		press(Canvas.KEY_STAR);
		assertTrue(viewer.fullscreen);
		press(DisplayHost.leftSoftKey); // labelled "full screen"
		assertFalse(viewer.fullscreen);
		press(DisplayHost.rightSoftKey);
		assertTrue(host().getCurrentPage() instanceof AppCanvas);
		assertTrue(tab == tabs().getCurrentPage());
	}

	@Test
	public void telLinkAndCallBoxReachPlatformRequestAndAnEmptyNumberGivesATip() throws Exception
	{
		Page tab = open(PHONE);
		focus(tab, 110, "tel:5550100");
		press(key(Canvas.FIRE));
		TextBox box = (TextBox) field(app(), "callBox");
		assertEquals("5550100", box.getString());

		// The phone's side of MIDlet.platformRequest records the addresses it is handed.
		final org.microemu.MicroEmulator real = org.microemu.MIDletBridge.getMicroEmulator();
		final List<String> requests = new ArrayList<String>();
		org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {org.microemu.MicroEmulator.class}, (proxy, m, args) -> {
					if (m.getName().equals("platformRequest"))
						return requests.add((String) args[0]) && false;
					try
					{
						return m.invoke(real, args);
					} catch (java.lang.reflect.InvocationTargetException e)
					{
						// The real exception is passed on, not its reflection wrapper.
						throw e.getCause();
					}
				}));
		try
		{
			command("callCommand", box);
			assertEquals("[tel:5550100]", requests.toString());

			// CMD_CALL opens an empty call box. Calling from it must make no request and show a
			// tip instead.
			tabs().handleCommand(AppCanvas.CMD_CALL, -1); // the menu's call box, left empty
			command("callCommand", (TextBox) field(app(), "callBox"));
			assertEquals(1, requests.size());
			assertEquals(LocaleManager.translate("qtj_number_call_failed"), field(BrowserPainter.class, "tipText"));
		} finally
		{
			// The real emulator is put back even if an assert fails, since later tests share it.
			org.microemu.MIDletBridge.setMicroEmulator(real);
		}
	}

	@Test
	public void smsLinkFillsTheFormWithOrWithoutRecipientAndItsSendGoesOutOrFails() throws Exception
	{
		// The outbox must be set before the send.
		System.setProperty(org.microemu.cldc.sms.Connection.OUTBOX_PROPERTY, root.resolve("outbox.txt").toString());
		Page tab = open(PHONE);
		focus(tab, 110, "sms:?body=hello%20there");
		press(key(Canvas.FIRE));
		assertEquals("|hello there", ((TextField) field(app(), "phoneField")).getString() + "|"
				+ ((TextField) field(app(), "messageField")).getString());
		// Sending with no recipient must fail.
		command("sendSmsCommand", null); // no recipient
		waitFor("the failure", () -> LocaleManager.translate("qtj_sms_sent_failed").equals(dialogText()));
		press(DisplayHost.leftSoftKey);

		focus(tab, 110, "sms:5550100?body=hello%20there");
		press(key(Canvas.FIRE));
		TextField phone = (TextField) field(app(), "phoneField");
		assertEquals("5550100|hello there", phone.getString() + "|" + ((TextField) field(app(), "messageField")).getString());
		command("sendSmsCommand", null);
		waitFor("the message", () -> LocaleManager.translate("qtj_sms_sent_successed").equals(dialogText()));
	}

	@Test
	public void importOfAnotherFileAsksToOpenItOutside() throws Exception
	{
		Files.createDirectories(root.resolve("e/saved"));
		Files.write(root.resolve("e/saved/note.txt"), new byte[] {1});
		browseTo("e/", "saved/", "note.txt");
		press(DisplayHost.leftSoftKey);

		assertEquals(LocaleManager.translate("qtj_browser_notify"), ((javax.microedition.lcdui.Form) field(host(), "current")).getTitle());
		// The file is held as a URL until the user answers.
		assertEquals("file:///e/saved/note.txt", field(app(), "pendingUrl"));
	}

	@Test
	public void aTapOnTheUpperHalfOfATaskRowSelectsThatTask() throws Exception
	{
		final DownloadTask task = task("paused.bin", MISSING, 2);
		app().showDownload(6, task);
		ListView list = DownloadManagerPage.getTaskList();
		// Row 0 is the header of running downloads.
		assertTrue(task == list.items.elementAt(1)); // under the header of running downloads

		// The viewport top plus the header height plus 2 lands in the upper half of row 1.
		pointer(260, tabs().getCurrentPage().viewport.y + ListView.headerRowHeight + 2);
		assertEquals(1, list.selectedIndex);
	}

	/** The page's delete (menu, then OK) removes the selected task and not another one of the same address. */
	@Test
	public void deletingOneOfTwoTasksOfOneAddressRemovesTheSelectedOne() throws Exception
	{
		DownloadTask older = task("twice.bin", MISSING + "?twice", 2);
		DownloadTask newer = task("twice(1).bin", MISSING + "?twice", 2);
		app().showDownload(6, older);
		// The newer task goes in first, so indexOf must be used to find the older one.
		app().showDownload(6, newer); // goes in first in the shared list
		ListView list = DownloadManagerPage.getTaskList();
		list.setSelected(list.items.indexOf(older));
		((DownloadManagerPage) app().pageStack.getCurrentPage()).handleCommand(172, -1);
		press(DisplayHost.leftSoftKey);

		assertFalse(DownloadManagerPage.tasks.contains(older));
		assertTrue(DownloadManagerPage.tasks.contains(newer));
		// The task list is shared by the later tests, so the leftover task is removed.
		DownloadManagerPage.tasks.removeElement(newer);
	}

	/** A press that picks no row (below them), then a short drag: the list stays where it was scrolled to. */
	@Test
	public void aShortDragAfterAPressBelowTheRowsLeavesTheListWhereItWas() throws Exception
	{
		List<DownloadTask> rows = new ArrayList<DownloadTask>();
		for (int i = 0; i < 10; i++)
		{
			rows.add(task("row" + i + ".bin", MISSING + "?row" + i, 2));
			app().showDownload(6, rows.get(i));
		}
		ListView list = DownloadManagerPage.getTaskList();
		int top = tabs().getCurrentPage().viewport.y;
		int bottom = top + tabs().getCurrentPage().viewport.height - 1;
		// This y falls 2 px into the second row under the header.
		int row = top + ListView.headerRowHeight + list.itemHeight + 2;
		pointer(260, row); // a row, dragged up by one row
		// A one-row drag scrolls only when ten rows are more than the view holds. The check is
		// topIndex > 0.
		pointer(261, row - list.itemHeight);
		pointer(262, row - list.itemHeight);
		int scrolled = list.topIndex;
		int selected = list.selectedIndex;
		assertTrue(scrolled > 0);

		// The last pixel row of the viewport is below the rows, so the selection must stay.
		pointer(260, bottom);
		assertEquals(selected, list.selectedIndex);
		// A 4 px drag must not scroll.
		pointer(261, bottom - 4);
		assertEquals(scrolled, list.topIndex);
		pointer(262, bottom - 4);
		// The rows are removed so later tests see the task list they expect.
		DownloadManagerPage.tasks.removeAll(rows);
	}

	/**
	 * A long root scrolled to its end: a short drag after a press below the rows keeps the view, and
	 * back up to the roots the restored selection is in view.
	 */
	@Test
	public void aScrolledFolderKeepsItsViewOnAShortDragAndBackAtTheRootsShowsTheRestoredSelection() throws Exception
	{
		Files.createDirectories(root.resolve("d"));
		for (int i = 0; i < 30; i++)
			Files.write(root.resolve("d/f" + i + ".txt"), new byte[] {1});
		final DirectoryBrowser files = new DirectoryBrowser(host());
		files.startCopy((name, dir) -> { }, "files");
		waitFor("the browser", () -> host().getCurrentPage() == files);
		toRoots();
		selectEntry(files, "d/");
		press(key(Canvas.FIRE));
		// KEY_NUM6 jumps to the last entry. UP then moves the selection off it.
		press(Canvas.KEY_NUM6); // the last entry, at the bottom of the view
		press(key(Canvas.UP));
		int end = (Integer) field(files, "firstRow");
		Object last = field(files, "selected");
		Rect list = (Rect) field(files, "listArea");
		// The last pixel row of the list area is below the rows.
		pointer(260, list.y + list.height - 1); // below the rows
		assertEquals(last, field(files, "selected"));
		pointer(261, list.y + list.height - 4);
		pointer(262, list.y + list.height - 4);
		assertEquals(end, field(files, "firstRow"));
		press(-11);

		int selected = (Integer) field(files, "selected");
		int first = (Integer) field(files, "firstRow");
		assertEquals("d/", ((Vector) field(files, "items")).elementAt(selected));
		// The restored selection must lie within the shown rows. For example, firstRow 3 with 8
		// visible rows allows selected 3 to 10.
		assertTrue(first <= selected && selected < first + (Integer) field(files, "visibleRows"));
		// d/ is removed so the roots of later tests hold only c/ and e/.
		for (int i = 0; i < 30; i++)
			Files.delete(root.resolve("d/f" + i + ".txt"));
		Files.delete(root.resolve("d"));
	}
}

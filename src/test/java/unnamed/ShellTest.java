package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestSupport.*;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The program started from its start class with no display, against the stand-in server as HTTP
 * proxy: start-up and the first-run intro, opening an address through the menu's code path, a link
 * and Back, and dialog answers reaching the code that asked. Tests run in name order; the restart
 * comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest
{
	private static final String INDEX = "http://site.example/index.html";
	private static final String TEXT = "http://site.example/text.html";

	/**
	 * False while nothing has focus. The link is matched by its caption.
	 */
	private static boolean focusedOnTextLink(Page page)
	{
		PageItem item = page.controller.getFocusInfo();
		return item != null && "Text, paragraphs and lists".equals(item.text);
	}

	@BeforeClass
	public static void begin() throws Exception
	{
		clearStores();
		startServer();
	}

	@AfterClass
	public static void end()
	{
		stop();
	}

	@Test
	public void aCancelOnTheIntroEndsTheProgram() throws Exception
	{
		// Cancel on a first start's intro ends the MIDlet, and the intro stays unanswered (65539 stays 0)
		new BrowserMIDlet().startApp();
		waitFor("the intro", () -> host() != null && host().getCurrentPage() instanceof StartupTask
				&& ((StartupTask) host().getCurrentPage()).kind == 2);
		press(DisplayHost.rightSoftKey);
		// No current MIDlet is left once the program has ended.
		assertNull(org.microemu.MIDletBridge.getCurrentMIDlet());
		assertEquals(0, PrefStore.getConfigStore().getInt(65539));
	}

	@Test
	public void aFirstStartShowsTheIntroAndReachesTabZero() throws Exception
	{
		// Runs after the cancel test in name order. 65539 is still 0 then, so the intro comes
		// again.
		startProgram(true);
		assertTrue(tabs().getPageCount() >= 1);
		assertEquals(0, tabs().getCurrentIndex());
		assertNotNull(tabs().getPage(0).controller);
		assertEquals(1, PrefStore.getConfigStore().getInt(65539));
		assertTrue(host().getCurrentPage() instanceof AppCanvas);
	}

	@Test
	public void bAddressFromTheMenuThenALinkThenBack() throws Exception
	{
		AppCanvas tabs = tabs();
		int count = tabs.getPageCount();
		tabs.handleCommand(AppCanvas.CMD_OPEN_ADDRESS, -1);
		assertNotNull(tabs.addressBox);
		tabs.addressBox.setString("site.example/index.html");
		tabs.commandAction(tabs.okCommand, tabs.addressBox);
		// An address from the menu opens in a new tab.
		assertEquals(count + 1, tabs.getPageCount());
		waitFor("the index page", () -> INDEX.equals(currentUrl()));
		final Page page = tabs.getCurrentPage();

		// DOWN moves the focus from link to link; FIRE follows the one to the text page.
		for (int i = 0; i < 30 && !focusedOnTextLink(page); i++)
		{
			press(key(Canvas.DOWN));
			paint();
		}
		assertTrue(focusedOnTextLink(page));
		press(key(Canvas.FIRE));
		waitFor("the text page", () -> TEXT.equals(currentUrl()));

		press(DisplayHost.rightSoftKey);
		waitFor("back on the index page", () -> INDEX.equals(currentUrl()));
		// The same Page object, so Back went back within the tab.
		assertEquals(page, tabs.getCurrentPage());
	}

	@Test
	public void cMaxTabsDialogEitherAnswerOnlyClosesTheMessage() throws Exception
	{
		AppCanvas tabs = tabs();
		BrowserController2 app = app();
		int saved = Config.maxPages;
		try
		{
			// Room for exactly one more tab, then none, so the next openUrlPage is refused with
			// the dialog.
			Config.maxPages = tabs.getPageCount() + 1;
			assertTrue(app.openUrlPage(INDEX, false));
			waitFor("the index page in a new tab", () -> INDEX.equals(currentUrl()));
			Config.maxPages = tabs.getPageCount();
			int count = tabs.getPageCount();

			for (int answer : new int[] { DisplayHost.rightSoftKey, DisplayHost.leftSoftKey })
			{
				assertFalse(app.openUrlPage(TEXT, false));
				assertNotNull(tabs.dialog);
				press(answer);
				assertNull(tabs.dialog);
				assertEquals(count, tabs.getPageCount());
			}
			// Gives any late navigation time to show up; the tab must still show the index page.
			Thread.sleep(500L);
			assertEquals(INDEX, currentUrl());
		} finally
		{
			Config.maxPages = saved;
		}
	}

	@Test
	public void dDownloadDeleteDialogCancelKeepsAndOkDeletesTheTask() throws Exception
	{
		AppCanvas tabs = tabs();
		app().showDownloads(0);
		assertTrue(tabs.getCurrentPage() instanceof DownloadManagerPage);
		DownloadManagerPage manager = (DownloadManagerPage) tabs.getCurrentPage();
		DownloadTask task = new DownloadTask();
		task.state = 3;
		task.fileName = "shelltest.txt";
		task.fileUrl = "http://site.example/files/shelltest.txt";
		task.localPath = "file:///root1/";
		// Completed tasks are listed under the second group header, shown expanded.
		ListView.bottomExpanded = true;
		manager.addTask(task);

		// Down from the group header to the task; the clear key asks before deleting it.
		for (int i = 0; i < 5 && DownloadManagerPage.getTaskList().getSelected() != task; i++)
			press(key(Canvas.DOWN));
		assertEquals(task, DownloadManagerPage.getTaskList().getSelected());
		// The clear key. The first ask is answered with the right soft key (keep), the second with
		// the left (delete).
		press(-8);
		assertNotNull(tabs.dialog);
		press(DisplayHost.rightSoftKey);
		assertNull(tabs.dialog);
		assertTrue(DownloadManagerPage.tasks.contains(task));

		press(-8);
		assertNotNull(tabs.dialog);
		press(DisplayHost.leftSoftKey);
		assertNull(tabs.dialog);
		assertFalse(DownloadManagerPage.tasks.contains(task));
	}

	@Test
	public void zSecondStartSkipsTheIntro() throws Exception
	{
		// The stored answer lets the second start run through without anyone pressing a key.
		exitProgram();
		startProgram(false);
		assertNotNull(tabs().getPage(0).controller);
		assertTrue(host().getCurrentPage() instanceof AppCanvas);
	}
}

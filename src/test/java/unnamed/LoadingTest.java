package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.TestSupport.*;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loading pipeline (PageLoader2, Dispatcher2, the stand-in server, CacheManager, PageLoader,
 * the page bus) against the stand-in server, which the client reaches as its HTTP proxy; tabs kept
 * over a restart, page images, and the settings blob of BrowserController2.
 */
public class LoadingTest
{
	private static final String TEXT = "http://site.example/text.html";
	/** servers "9" and "10" as this class found them */
	private static final String[] servers = new String[2];

	/** A tab on the page bus; each event is kept as {code, key, payload}. */
	private static final class Tab implements TaskListener
	{
		final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

		public void onPageEvent(int code, Vector content) { events.add(new Object[] {code, null, content}); }
		public void onStateChanged(int code, String key, String message) { events.add(new Object[] {code, key, message}); }
		public void onEvent(int code, String key, Object content) { events.add(new Object[] {code, key, content}); }
		public void onResponse(ContentEvent event) { events.add(new Object[] {0, null, event}); }
		public void onDownload(String name, String url, String info, Hashtable headers) { events.add(new Object[] {1004, url, name}); }
		public void setStatus(String title, String url) { events.add(new Object[] {1005, url, title}); }
		public void showNotifications(Vector counters) { events.add(new Object[] {1006, null, counters}); }

		/** The next event with code, waiting up to 20 s; the last page event (104) seen on the way is kept. */
		Object[] await(int code) throws InterruptedException
		{
			while (true)
			{
				// poll returns null after 20 s, so a missing event fails the assertion instead of
				// blocking the test.
				Object[] e = events.poll(20, TimeUnit.SECONDS);
				assertNotNull("no event " + code + " within 20 s", e);
				// The last page event is kept even while waiting for another code, so after load
				// waits for 518 the tab still holds the document from event 104.
				if (((Integer) e[0]).intValue() == 104)
					lastPage = (ContentEvent) e[2];
				if (((Integer) e[0]).intValue() == code)
					return e;
			}
		}

		ContentEvent lastPage;
	}

	@BeforeClass
	public static void begin() throws Exception
	{
		clearStores();
		startServer();
		// an earlier start-up in this JVM may have taken the servers of a stand-in that is gone
		for (int i = 9; i <= 10; i++)
			servers[i - 9] = setServer(String.valueOf(i), "http://127.0.0.1:" + port() + "/" + i);
		freshPipeline();
	}

	/** A pipeline of its own: new dispatcher, cache manager, loaders and stores, started as at start-up. */
	private static void freshPipeline() throws Exception
	{
		// The dispatcher is dropped before the singletons are cleared, so the next getInstance
		// calls build a new pipeline rather than reusing one from an earlier start.
		dropDispatcher();
		forget(CacheManager.class, "instance");
		forget(PageLoader2.class, "instance");
		forget(PageLoader.class, "instance");
		forget(EntryStore.class, "instance");
		UpdateHandler.instance = null;
		AppConfig.init();
		SessionManager.flush();
	}

	@AfterClass
	public static void end() throws Exception
	{
		dropDispatcher();
		for (int i = 9; i <= 10; i++)
			setServer(String.valueOf(i), servers[i - 9]);
		stopServer();
	}

	/** Loads url into tab key as BrowserController's request does; returns the tab once the page is complete (518). */
	private static Tab load(String key, String url) throws Exception
	{
		Tab tab = new Tab();
		CacheManager.getInstance().eventSender.register(key, tab);
		String token = PageLoader2.getInstance().fetchContent(key, new HttpRequest(url));
		assertNotNull(token);
		Object[] ready = tab.await(104);
		// The 104 event carries the token from fetchContent as its key, which ties the delivered
		// page to this request.
		assertEquals(token, ready[1]);
		// Waiting for 518 makes sure lastPage holds the finished document rather than a partial
		// one.
		tab.await(518);
		return tab;
	}

	@Test
	public void aPageRequestReachesItsTabAsEvent104WithTheDocument() throws Exception
	{
		Tab tab = load("7", TEXT);
		ContentEvent page = tab.lastPage;
		assertNotNull(page.document);
		assertTrue(page.document.nodes.size() > 0);
		assertEquals(TEXT, page.url);
	}

	@Test
	public void aPageArrivingInSmallChunksKeepsEveryChunk() throws Exception
	{
		Document one = load("8", TEXT).lastPage.document;
		int whole = one.nodes.size();
		int size = Config.bufferSize;
		// two or more reads, the first already holding whole nodes
		Config.bufferSize = one.content.length / 2;
		try
		{
			assertEquals(whole, load("9", TEXT).lastPage.document.nodes.size());
		}
		finally
		{
			// Restored so later tests read in full-size chunks.
			Config.bufferSize = size;
		}
	}

	@Test
	public void anUnreachableProxyShowsTheErrorPageInTheTab() throws Exception
	{
		// setServer returns the working address, which finally puts back so later tests still
		// reach the server.
		String live = setServer("10", deadAddress("10"));
		try
		{
			Tab tab = new Tab();
			CacheManager.getInstance().eventSender.register("6", tab);
			PageLoader2.getInstance().fetchContent("6", new HttpRequest(TEXT));
			// The payload of event 100 is the error page as HTML text.
			assertTrue(((String) tab.await(100)[2]).indexOf("<table") >= 0);
		}
		finally
		{
			setServer("10", live);
		}
	}

	@Test
	public void aLateCloseOfAReplacedLoadLeavesTheNewLoadOfTheTab()
	{
		// openEntry closes the tab's last load and adds the new one under the same key; the last
		// load's own end (its error page, say) closes it once more after that
		CacheManager pool = CacheManager.getInstance();
		CacheEntry last = new CacheEntry(), next = new CacheEntry();
		last.appId = next.appId = "7";
		pool.addPage(last);
		pool.closePage(last, true);
		pool.addPage(next);
		pool.closePage(last, true);
		// The second close of the replaced load must not remove the new entry stored under the
		// same key "7".
		assertSame(next, pool.findPage("7"));
	}

	@Test
	public void aTabLoaderThatEndedAPageParsesTheNextPageIntoItsOwnDocument() throws Exception
	{
		byte[] page = load("5", TEXT).lastPage.document.content;
		// one loader takes a first reply, then a later reply of another load that is not its first
		PageLoader loader = new PageLoader();
		CacheManager pool = CacheManager.getInstance();
		for (int i = 0; i < 2; i++)
		{
			Tab tab = new Tab();
			CacheEntry entry = new CacheEntry();
			entry.appId = "4" + i;
			pool.eventSender.register(entry.appId, tab);
			pool.addPage(entry);
			HttpRequest reply = new HttpRequest(55, TEXT + "?" + i, null);
			reply.pageUrl = entry.appId;
			pool.attachResource(entry.appId, reply);
			reply.setResponse(page, 0, page.length, null);
			// Only the first pass is a first reply, so the second pass checks that a loader which
			// already ended a page builds a fresh document for entry "41".
			loader.handleResponse(reply, i == 0, true);
			tab.await(104);
			assertTrue(tab.lastPage.document.nodes.size() > 0);
		}
	}

	/** The address the tab shows once painted (a paint swaps a loaded page in). */
	private static String shown(Page tab)
	{
		tab.controller.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
		return tab.controller.getCurrentUrl();
	}

	@Test
	public void tabsSavedAtExitAreRestoredAtTheNextStart() throws Exception
	{
		// the intro was answered on an earlier start
		skipIntro();
		try
		{
			startProgram(false);
			AppCanvas before = tabs();
			app().openUrlPage(TEXT, false);
			// Exit only happens once tab 1 actually shows the page, so that the page is what gets
			// saved.
			waitFor("the page in tab 1", () -> before.getPageCount() == 2 && TEXT.equals(shown(before.getPage(1))));
			exitProgram();
			startProgram(false);
			AppCanvas after = tabs();
			assertEquals(2, after.getPageCount());
			// the tab shown at exit is shown again
			assertEquals(1, after.getCurrentIndex());
			waitFor("tab 1 restored", () -> TEXT.equals(shown(after.getPage(1))));
		}
		finally
		{
			// exit stopped the network, timers and buses of this class's pipeline
			freshPipeline();
		}
	}

	@Test
	public void settingsWrittenBySaveSettingsAreReadBackByLoadSettings() throws Exception
	{
		AppConfig.displayMode = 2;
		AppConfig.fullScreen = true;
		AppConfig.loadImages = false;
		AppConfig.textSize = 7;
		AppConfig.entryLimit = 33;
		AppConfig.hostLimit = 4;
		BrowserController2.saveSettings();
		// Every value differs from the saved one, so each assertion below proves it was read back
		// rather than left unchanged.
		AppConfig.displayMode = 0;
		AppConfig.fullScreen = false;
		AppConfig.loadImages = true;
		AppConfig.textSize = 4;
		AppConfig.entryLimit = 20;
		AppConfig.hostLimit = 2;
		// loadSettings is private and can only be reached through reflection. TRUE means the saved
		// blob was found and read.
		Method load = BrowserController2.class.getDeclaredMethod("loadSettings");
		load.setAccessible(true);
		assertEquals(Boolean.TRUE, load.invoke(null));
		assertEquals(2, AppConfig.displayMode);
		assertTrue(AppConfig.fullScreen);
		assertTrue(!AppConfig.loadImages);
		assertEquals(7, AppConfig.textSize);
		assertEquals(33, AppConfig.entryLimit);
		assertEquals(4, AppConfig.hostLimit);
	}

	/** The image records that follow the page in the proxy's reply reach the image store, and the page draws the image in its box. */
	@Test
	public void aPageImageIsStoredAndPaintedInItsBox() throws Exception
	{
		String index = "http://site.example/index.html", logo = "http://site.example/logo.png";
		skipIntro();
		try
		{
			startProgram(false);
			app().openUrlPage(index, false);
			waitFor("the page and its image", () -> index.equals(shown(tabs().getCurrentPage())) && PageLoader2.getInstance().getImage(logo) != null);
			BrowserView view = tabs().getCurrentPage().controller.page;
			LayoutNode box = null;
			// The last node with tag 36 wins. If there is none, box stays null and the pixel read
			// throws a NullPointerException.
			for (int i = 0; i < view.items.size(); i++)
				if (((LayoutNode) view.items.elementAt(i)).tag == 36)
					box = (LayoutNode) view.items.elementAt(i);
			javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
			tabs().getCurrentPage().controller.paint(screen.getGraphics());
			int[] painted = new int[1], image = new int[1];
			// The box's centre is moved into screen coordinates by the view's scroll offset.
			screen.getRGB(painted, 0, 1, view.scrollX + box.x + box.width / 2, view.scrollY + box.y + box.height / 2, 1, 1);
			javax.microedition.lcdui.Image logoImage = PageLoader2.getInstance().getImage(logo);
			logoImage.getRGB(image, 0, 1, logoImage.getWidth() / 2, logoImage.getHeight() / 2, 1, 1);
			// Alpha is masked off because only the colour has to match, and hex strings make a
			// mismatch readable.
			assertEquals(Integer.toHexString(image[0] & 0xFFFFFF), Integer.toHexString(painted[0] & 0xFFFFFF));
		}
		finally
		{
			freshPipeline();
		}
	}
}

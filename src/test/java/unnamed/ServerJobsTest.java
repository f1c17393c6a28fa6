/*
 * Runs the browser's server-backed jobs end to end against one program started once for the whole
 * class. Set-up copies the served folder to a temp directory, empties the record stores, starts
 * the local server as HTTP proxy, wraps the device in a recorder and starts the program with the
 * intro already answered. Every test shares that running program and AppConfig's static state, so
 * later tests see what earlier ones left, such as installed skins and the current tab. Rewriting
 * version.txt in the copied data folder changes the next update reply without restarting the
 * server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestSupport.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/**
 * The jobs the browser's own server drives (issue 9), run from the start class against a stand-in
 * server that serves a copy of stubs/ (so version.txt can change): start-up configuration, update
 * verdicts, sign-in and news, offline-message counters, skin install, statistics upload, the
 * connection probe and a failed request. Methods run in name order; the update test ends the
 * program and runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerJobsTest
{
	/**
	 * The copied data folder the server reads from; version() rewrites version.txt here.
	 */
	private static Path data;
	/**
	 * The recording device installed for the whole class; end() puts its wrapped device back.
	 */
	private static Recorder platform;

	/** The device as the MIDlet sees it: platformRequest and notifyDestroyed are only recorded. */
	private static final class Recorder implements MicroEmulator
	{
		/**
		 * Every call except the three overridden with recording or no-op bodies is forwarded to
		 * this device.
		 */
		final MicroEmulator real;
		/**
		 * URLs passed to platformRequest, in call order; j9 expects exactly one.
		 */
		final List<String> requests = new ArrayList<String>();
		/**
		 * Volatile so a write made on any thread is visible to the test's checks; j9 sets it back
		 * to false between the two update offers.
		 */
		volatile boolean destroyed;

		Recorder(MicroEmulator real) { this.real = real; }
		public RecordStoreManager getRecordStoreManager() { return real.getRecordStoreManager(); }
		public Launcher getLauncher() { return real.getLauncher(); }
		public String getAppProperty(String key) { return real.getAppProperty(key); }
		public InputStream getResourceAsStream(String name) { return real.getResourceAsStream(name); }
		/**
		 * Only records the request, so the program keeps running and later steps of the same test
		 * can still act on it.
		 */
		public void notifyDestroyed(MIDletContext context) { destroyed = true; }
		public void destroyMIDletContext(MIDletContext context) { }
		public int checkPermission(String permission) { return real.checkPermission(permission); }
		/**
		 * Returning false tells the MIDlet it need not exit before the request is served; the URL
		 * is only kept for the assertion.
		 */
		public boolean platformRequest(String url) { requests.add(url); return false; }
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// A fresh temp directory keeps rewrites of version.txt away from the checked-in files.
		Path root = Files.createTempDirectory("standin");
		data = root.resolve("data");
		// Must come before startServer, which only defaults standin.dir to stubs when the property
		// is unset.
		copyStandIn(root);
		clearStores();
		startServer();
		// Wrapped after startServer, whose ensure() installs the shared device, and before the
		// program starts so the MIDlet only ever sees the recorder.
		platform = new Recorder(MIDletBridge.getMicroEmulator());
		MIDletBridge.setMicroEmulator(platform);
		// With the intro marked answered, startProgram(false) does not wait for a key press.
		skipIntro();
		startProgram(false);
	}

	@AfterClass
	public static void end()
	{
		// Restores the real device before stopping, so later test classes in this JVM do not get
		// the recorder.
		MIDletBridge.setMicroEmulator(platform.real);
		stop();
	}

	private static BrowserController tab()
	{
		// Looked up on each call, so it follows whichever tab is current at that moment.
		return tabs().getCurrentPage().controller;
	}

	private static void open(String url) throws Exception
	{
		tab().openUrl(url);
		// openUrl returns before loading ends, so this waits for the address, a model and a
		// complete page together.
		waitFor(url, () -> url.equals(currentUrl()) && tab().page.model != null && tab().page.isComplete());
	}

	@Test
	public void j1StartUpConfigurationIsAppliedAndTheTimerRestartsTheChain() throws Exception
	{
		assertEquals("standinapp00001", AppConfig.appId);
		// The assertion message is the server address itself, so a failure shows what the start-up
		// configuration set.
		assertTrue(AppConfig.getServer("9"), AppConfig.getServer("9").startsWith("http://127.0.0.1:" + port()));
		assertTrue(new String(PrefStore.getInstance().getChars(65540)).startsWith("sid="));
		assertTrue(AppConfig.uploadEnabled);
		// Asks for the other language's list: with language code 11 it reads 12, otherwise 11.
		assertTrue(Arrays.asList(AppConfig.getSearchEngineNames(LocaleManager.language == 11 ? "12" : "11")).contains("Sample search"));
		assertEquals(8, AppConfig.tokens[0].length);
		assertTrue(Math.abs(AppConfig.timeOffset) < 5000);
		assertNotNull(AppConfig.homeContent);
		assertEquals(AppConfig.getHelpUrl(), ((String[]) ClearDataDialog.loadBookmarks().elementAt(0))[1]);
		// a lost session: the 2 s timer asks again at its next step, and the step interval doubles
		AppConfig.tickCount = 0;
		// These four resets set up the lost-session case; once the timer has asked again, the
		// interval is expected to double from 1 to 2.
		AppConfig.tickInterval = 1;
		AppConfig.liteLoaded = false;
		AppConfig.requestState = 0;
		waitFor("the timer's session request", () -> AppConfig.liteLoaded);
		assertEquals(2, AppConfig.tickInterval);
	}

	@Test
	public void j2HeaderSettingsUnderACountNotStoredBeforeAreApplied() throws Exception
	{
		// a Lite configuration reply (policy 4) with header settings (tag 115) under count 2 (tag 116)
		Hashtable headers = new Hashtable();
		// Key 90 is what the final assertion looks up in homePageData.
		headers.put(new Integer(90), new byte[] { 1 });
		ServicePacket reply = new ServicePacket();
		reply.setServiceName("lite");
		reply.setMethodName("getLite");
		reply.put("", new Integer(0));
		reply.put("stLiteRsp", new stubs.StandInServer.Rec("MTT.LiteRsp").put(115, headers).put(116, 2).put(117, new Hashtable()));
		// The encoded packet becomes the body of a request built here, so the handler parses it as
		// if it came over the network.
		byte[] bytes = reply.encode();
		HttpRequest request = new HttpRequest(2, AppConfig.getServer("9"), null);
		request.appendData(bytes, 0, bytes.length, false);
		// The order matters for the check below: the reply is fed to onResponse only after a
		// policy-4 request has been sent.
		UpdateHandler.instance.sendRequest(4);
		UpdateHandler.instance.onResponse(request);
		assertNotNull(AppConfig.homePageData.get(new Integer(90)));
	}

	@Test
	public void j3SignInStoresTheTokenAndNewsIsPolled() throws Exception
	{
		// in tab 0, as the start page's link opens it: after the sign-in tab 0 shows the start page again, whose
		// Facebook tile shows the news count (the news reply reloads it)
		tabs().selectPage(0);
		app().openInCurrentPage("http://site.example/signin.html", null);
		waitFor("the sign-in page", () -> tab().page.model != null && tab().page.isComplete() && "http://site.example/signin.html".equals(currentUrl()));
		InputElement submit = null;
		ByteWriter nodes = tab().page.model.nodes;
		// One pass over the page's nodes both fills the user field and finds the submit button by
		// its label.
		for (int i = 0; i < nodes.size(); i++)
		{
			if (nodes.get(i) instanceof InputElement)
			{
				InputElement in = (InputElement) nodes.get(i);
				if ("user".equals(in.name))
					in.value = "ann";
				else if ("Sign in".equals(in.value))
					submit = in;
			}
		}
		assertNotNull(submit);
		// Focus is set by index and by item together so that FIRE acts on the submit button.
		tab().page.focusIndex = tab().page.items.indexOf(submit);
		tab().page.focusedItem = submit;
		press(key(Canvas.FIRE));
		waitFor("the news", () -> AppConfig.newsCount == 3);
		assertTrue(new String(PrefStore.getInstance().getChars(524364)).startsWith("tk"));
		assertTrue(new String(PrefStore.getInstance().getChars(524363)).contains("@ann"));
		// the 2 s timer polls again once 300 s have passed
		AppConfig.newsCount = 0;
		// 300000 ms is the 300 s threshold, so the next timer step polls the news again.
		AppConfig.autoNewsElapsed = 300000;
		waitFor("the next poll", () -> AppConfig.newsCount == 3);
		// the badge on the tile: the renderer sets the flag as it draws it
		tabs().selectPage(0);
		waitFor("the start page in tab 0", () -> "browser://homepage/".equals(tabs().getPage(0).controller.getCurrentUrl()));
		// Cleared first so the wait proves a fresh draw sets the flag.
		AppConfig.facebookIconShown = false;
		waitFor("the badge on the tile", () -> AppConfig.facebookIconShown);
		ByteWriter home = tab().page.model.nodes; // the tiles stay square cells of the grid
		for (int i = 0; i < home.size(); i++)
			assertTrue(((LayoutNode) home.get(i)).level != 1 || ((LayoutNode) home.get(i)).width == ((LayoutNode) home.get(i)).height);
	}

	@Test
	public void j4OfflineMessageCountersShowOnceTheHomeCookieCarriesMsid() throws Exception
	{
		open(Config.homeUrl);
		// Drops any earlier dialog so the text waited for below can only come from the counters.
		tabs().dialog = null;
		Vector ids = new Vector();
		ids.addElement(new Integer(101));
		ids.addElement(new Integer(102));
		PageLoader2.getInstance().onTimer(ids.hashCode(), null);
		// messages.txt: OffLineMsgNum=2, newMentionedNum=1
		waitFor("the counters", () -> dialogText() != null && dialogText().contains("(+3)"));
	}

	@Test
	public void j5SkinsInstallFromTheWebAndCanBeUsed() throws Exception
	{
		String skin = "http://my.portal.example/skin?KmttWap_Act=5&id=";
		tab().openUrl(skin + "3");
		// Each install is awaited by the slot findSkin reports: 2, 3 and 4 for ids 3, 4 and 5.
		waitFor("the skin", () -> Fonts.findSkin(3) == 2);
		assertEquals("Ocean", Fonts.getCustomSkinNames()[0]);
		tabs().dialog = null;
		tab().openUrl(skin + "3");
		// Re-opening an installed id answers at once with the exists alert, so no wait is needed.
		assertEquals(LocaleManager.translate("qtj_skin_exist_alert"), dialogText());
		tab().openUrl(skin + "4");
		waitFor("the second skin", () -> Fonts.findSkin(4) == 3);
		tab().openUrl(skin + "5");
		waitFor("the third skin", () -> Fonts.findSkin(5) == 4);
		tab().openUrl(skin + "4");
		// Id 4 is both installed and past the limit, and the full alert is what shows.
		assertEquals(LocaleManager.translate("qtj_skin_full_alert"), dialogText());
		app().showSkinList();
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) field(app(), "skinList");
		assertEquals("Forest", list.getString(3));
		// Selecting index 3 and issuing the use command is expected to make skin 3 current.
		list.setSelectedIndex(3, true);
		app().commandAction((Command) field(app(), "useSkinCommand"), list);
		assertEquals(3, Fonts.getSkin());
	}

	@Test
	public void j6CountersAndTheErrorLogGoUpWithPolicy32AndTheLogIsCleared() throws Exception
	{
		// the stand-in logs on the standard output what a getLite with policy bit 32 carried
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard output is captured because the server reports the upload only there; finally
		// restores it even on a timeout.
		System.setOut(new PrintStream(log, true));
		try {
			BrowserController2.countEvent("w4test");
			BrowserController2.historyStack.addElement("lost.bin=http://site.example/files/lost.bin");
			BrowserController2.saveHistory();
			app().updateHandler.requestLite();
			waitFor("the statistics", () -> log.toString().contains("lost.bin=http://site.example/files/lost.bin"));
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString(), log.toString().contains("w4test=1"));
		// After the upload the stored history is empty while the counter remains readable.
		assertEquals("", BrowserController2.loadHistory());
		assertTrue(BrowserController2.readCounters().contains("w4test=1"));
	}

	@Test
	public void j7TheConnectionProbeRanAtStartAndAsksThePortalNotTheGateway() throws Exception
	{
		// The start-up probe may still be running; this waits until it has stopped and recorded a
		// found time.
		waitFor("the start-up probe", () -> !Dispatcher2.isRunning() && Dispatcher2.getModeFoundTime() > 0);
		assertEquals(1, Dispatcher2.getConnectionMode());
		// a forced probe through a proxy that notes each request line and answers 200
		ServerSocket proxy = new ServerSocket(0);
		List<String> asked = new CopyOnWriteArrayList<String>();
		Thread answer = new Thread(() -> {
			try {
				while (true) {
					try (Socket s = proxy.accept()) {
						// Keeps only the request line of each connection.
						asked.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
					}
				}
			} catch (Exception closed) {
			}
		});
		// Daemon so the accept loop cannot keep the JVM alive; closing the socket ends it through
		// the caught exception.
		answer.setDaemon(true);
		answer.start();
		// A found time later than this one marks the forced probe as done.
		long before = Dispatcher2.getModeFoundTime();
		System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
		try {
			Dispatcher2.getInstance().startWorker(true);
			waitFor("the forced probe", () -> Dispatcher2.getModeFoundTime() > before);
		} finally {
			// Points the proxy back at the main server for the tests after this one.
			System.setProperty("http.proxyPort", String.valueOf(port()));
			proxy.close();
		}
		assertTrue(asked.toString(), asked.contains("GET http://m.portal.example HTTP/1.1"));
		assertFalse(asked.toString(), asked.toString().contains("10.0.0.172"));
	}

	@Test
	public void j8AFailedRequestLeavesRequestStateZero() throws Exception
	{
		// setServer replaces the list with this single unreachable address and returns the old one
		// for restoring.
		String live = setServer("9", deadAddress("9"));
		try {
			app().updateHandler.requestItems();
			// requestState is 1 right after the call while the request is outstanding, and must
			// fall back to 0 once it fails.
			assertEquals(1, AppConfig.requestState);
			waitFor("the failure", () -> AppConfig.requestState == 0);
		} finally {
			setServer("9", live);
		}
	}

	@Test
	public void j9UpdateVerdictsFromTheMenuAndTheirAnswers() throws Exception
	{
		version("latest=1.1.0", "minimum=0.9.0");
		tabs().dialog = null;
		tabs().handleCommand(AppCanvas.CMD_CHECK_UPDATE, -1);
		waitFor("latest", () -> LocaleManager.translate("qtj_chkupdt_latest").equals(dialogText()));
		// manual only: a background check (policy 10) stays silent, a manual one offers it
		version("latest=3.0", "minimum=0.9.0", "manualOnly=true", "url=site.example/files/browser.jad", "message=Optional");
		tabs().dialog = null;
		app().updateHandler.requestUpdateCheck();
		// requestState 2 marks the background reply as handled; a manual-only update then leaves
		// downloadUrl null and shows no offer.
		waitFor("the background check", () -> AppConfig.requestState == 2);
		assertNull(app().updateHandler.downloadUrl);
		assertFalse("Optional".equals(dialogText()));
		tabs().handleCommand(AppCanvas.CMD_CHECK_UPDATE, -1);
		waitFor("optional", () -> "Optional".equals(dialogText()));
		// Declining the optional offer must leave the program running.
		app().onDialogResult(BrowserController2.idWarnCookie, false);
		assertFalse(platform.destroyed);
		// forced, with the Downloads tab shown: Cancel ends the program
		version("latest=3.0", "minimum=3.0", "url=site.example/files/browser.jad", "message=Forced");
		// The Downloads tab is opened first so the forced offer appears over it.
		tabs().handleCommand(AppCanvas.CMD_DOWNLOADS, -1);
		tabs().handleCommand(AppCanvas.CMD_CHECK_UPDATE, -1);
		waitFor("forced", () -> "Forced".equals(dialogText()));
		press(DisplayHost.rightSoftKey);
		assertTrue(platform.destroyed);
		// OK on the system-browser warning (OK on the offer shows it): the platform gets the download and the program ends
		platform.destroyed = false;
		// The OK command is invoked directly, with no displayable, as the warning's OK would.
		app().commandAction((Command) field(app(), "okUpdateCommand"), (javax.microedition.lcdui.Displayable) null);
		assertEquals(Arrays.asList("http://site.example/files/browser.jad"), platform.requests);
		assertTrue(platform.destroyed);
	}

	private static void version(String... lines) throws Exception
	{
		// Replaces the whole file, so the next reply carries only these newline-joined keys.
		Files.write(data.resolve("version.txt"), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Shared test set-up: a headless MicroEmulator device (so Font, Image and Graphics work, set up
 * the way org.microemu.app.Headless does) whose record stores live in memory. Call
 * {@link #ensure()} before using either; {@link #clearStores()} empties the stores and PrefStore's
 * cache between tests.
 * <p>
 * The program fixture: {@link #startServer()} starts the stand-in server as HTTP proxy,
 * {@link #startProgram(boolean)} starts the program from BrowserMIDlet with no display,
 * {@link #waitFor(String, Check)} polls while painting (with no display nothing paints, and a
 * loaded page is swapped in only when painted), {@link #press(int)} sends a key as the canvas gets
 * it, and {@link #stop()} ends program and server. Typical use: {@code @BeforeClass} calls
 * {@code clearStores(); startServer(); startProgram(true);}, {@code @AfterClass} calls {@code stop()}.
 */
public final class TestSupport
{
	/**
	 * Set only at the end of ensure(); non-null means the device and stores exist.
	 */
	private static Common emulator;
	private static MemoryRecordStoreManager stores;

	private TestSupport()
	{
	}

	/** Sets up the device and the memory record stores once per JVM. */
	public static synchronized void ensure()
	{
		if (emulator != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			// J2SEDeviceDisplay needs this context, so it is built inside the anonymous class.
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return TestSupport.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context);
		List args = new ArrayList();
		// --rms memory asks for memory record stores; the manager is also set by hand below.
		args.add("--rms");
		args.add("memory");
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		stores = new MemoryRecordStoreManager();
		// Initialised with the emulator before it is installed as its record store manager.
		stores.init(common);
		common.setRecordStoreManager(stores);
		// Installed only after the stores, so the bridge never holds a device without them.
		org.microemu.MIDletBridge.setMicroEmulator(common);
		emulator = common;
	}

	/** Deletes every record store and drops what PrefStore holds in memory. */
	public static synchronized void clearStores()
	{
		ensure();
		// PrefStore's cache is dropped too. Otherwise it would still return values whose records
		// are gone.
		PrefStore.reset();
		stores.deleteStores();
	}

	// ---- program fixture ----

	private static stubs.StandInServer server;
	private static BrowserMIDlet midlet;

	/** A condition for {@link TestSupport#waitFor}. */
	public interface Check
	{
		boolean ok() throws Exception;
	}

	/**
	 * Sets up the device, starts the stand-in server on a free port (serving the folder of
	 * -Dstandin.dir, else "stubs") and makes it the HTTP proxy of every connection.
	 */
	public static stubs.StandInServer startServer() throws IOException
	{
		ensure();
		// Only when unset, so a folder chosen by copyStandIn or -Dstandin.dir is kept.
		if (System.getProperty("standin.dir") == null)
			System.setProperty("standin.dir", "stubs");
		server = stubs.StandInServer.start(0);
		// Every HTTP connection in the JVM goes through the server, so addresses such as
		// site.example reach it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** The port of the stand-in server started by {@link #startServer()}. */
	public static int port()
	{
		return server.getPort();
	}

	/** Stops the stand-in server and clears the proxy properties. */
	public static void stopServer()
	{
		if (server != null)
			server.stop();
		server = null;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// Cleared too, so the next class's startServer falls back to stubs.
		System.clearProperty("standin.dir");
	}

	/** Copies the stand-in's data and sample site into root, the stand-in's folder from now on (for tests that change them). */
	public static void copyStandIn(Path root) throws IOException
	{
		// Files.walk lists each folder before what it holds, so directories are created before the
		// files copied into them.
		for (String part : new String[] { "data", "site" })
			for (Path p : (Iterable<Path>) Files.walk(Paths.get("stubs", part))::iterator)
				Files.copy(p, root.resolve(part).resolve(Paths.get("stubs", part).relativize(p).toString()));
		System.setProperty("standin.dir", root.toString());
	}

	/** Marks the first-run intro as answered, so the next start runs through without it. */
	public static void skipIntro()
	{
		ensure();
		PrefStore.getConfigStore().putInt(65539, 1);
	}

	/**
	 * Starts the program from its start class and waits until start-up has finished and its
	 * update check has been answered (the configuration rounds before it may drop every stored
	 * page, so pages opened earlier would have no copy for Back).
	 * With expectIntro it first waits for the first-run intro and answers it with the left soft
	 * key (OK).
	 */
	public static BrowserMIDlet startProgram(boolean expectIntro) throws Exception
	{
		ensure();
		// Reset first, since an earlier start in this JVM left it true.
		BrowserController2.finished = false;
		midlet = new BrowserMIDlet();
		midlet.startApp();
		if (expectIntro)
		{
			waitFor("the intro", () -> host() != null && host().getCurrentPage() instanceof StartupTask
					&& ((StartupTask) host().getCurrentPage()).kind == 2);
			// Start-up must wait for the intro; finishing first means it did not.
			if (BrowserController2.finished)
				throw new AssertionError("start-up finished before the intro was answered");
			press(DisplayHost.leftSoftKey);
		}
		waitFor("start-up", () -> BrowserController2.finished);
		waitFor("the start-up requests", () -> AppConfig.updateChecked);
		if (!expectIntro)
			return midlet; // a second start in this JVM finds the loaders of the first one stopped
		// On a first start the reply that set it opens the start page in tab 0 again (page data): a
		// marker posted behind it comes through once it is handled, and then that page is waited for.
		final boolean[] through = new boolean[1];
		EventSender bus = Dispatcher2.getEventSender(Dispatcher2.getInstance());
		bus.register("marker", new PageActions() {
			public void onResponse(HttpRequest request) { }
			// Only onError sets the flag. A marker that ended in onResponse would leave the wait
			// to time out.
			public void onError(int code, HttpRequest request, String message) { through[0] = true; }
			public void onRangeError(int code, HttpRequest request, Vector info) { }
		});
		bus.post("marker", 6000, null, "");
		waitFor("the start-up replies", () -> through[0]);
		final BrowserController home = tabs().getPage(0).controller;
		// A null pendingPage means the loaded page was already swapped in; otherwise wait until it
		// is complete.
		waitFor("the start page", () -> field(home, "pendingPage") == null || ((BrowserView) field(home, "pendingPage")).isComplete());
		return midlet;
	}

	/** Ends the program started last as a user leaving it would (destroyApp saves its state). */
	public static void exitProgram()
	{
		if (midlet != null)
			midlet.destroyApp(true);
		midlet = null;
	}

	/** Ends the program (if one was started) and the stand-in server and clears the proxy properties. */
	public static void stop()
	{
		exitProgram();
		stopServer();
	}

	/** Polls check every 50 ms, painting the current screen each time; fails after 30 s naming what. */
	public static void waitFor(String what, Check check) throws Exception
	{
		// The deadline is 30 s after the call. A check that is already true returns at once,
		// without sleeping or painting.
		long end = System.currentTimeMillis() + 30000L;
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50L);
			// Painting is what swaps in pages that have loaded, so waits on a page end only
			// because of it.
			paint();
		}
	}

	/** Paints the current screen once into an off-screen image; a page that has arrived is swapped in. */
	public static void paint()
	{
		DisplayHost host = host();
		// Nothing is painted before the display exists and shows a screen.
		if (host != null && host.getCurrentPage() != null)
			host.paint(Image.createImage(host.getWidth(), host.getHeight()).getGraphics());
	}

	/** The display of the running program. */
	public static DisplayHost host()
	{
		return DisplayHost.getInstance();
	}

	/** The running program's application object. */
	public static BrowserController2 app()
	{
		return BrowserController.app;
	}

	/** The canvas that holds the tabs. */
	public static AppCanvas tabs()
	{
		return app().pageStack;
	}

	/** The address the current tab shows, or null. */
	public static String currentUrl()
	{
		Page page = tabs().getCurrentPage();
		return page == null || page.controller == null ? null : page.controller.getCurrentUrl();
	}

	/** A key press as the canvas gets it: a raw key code (soft keys, -8 clear, keypad) or one from {@link #key(int)}. */
	public static void press(int keyCode)
	{
		WindowMessage msg = new WindowMessage(257);
		msg.wParam = keyCode;
		msg.lParam = keyCode;
		host().dispatch(msg);
	}

	/** The key code of a game action (Canvas.UP, DOWN, FIRE ...). */
	public static int key(int gameAction)
	{
		return host().getKeyCode(gameAction);
	}

	/** The text of the dialog the tabs show, or null. */
	public static String dialogText() throws Exception
	{
		MessageDialog d = tabs().dialog;
		return d == null ? null : (String) field(d, "text");
	}

	/** The value of a field (private ones too) that owner's class declares, or a static one when owner is a Class. */
	public static Object field(Object owner, String name) throws Exception
	{
		boolean type = owner instanceof Class;
		// getDeclaredField looks only at that exact class, not its superclasses, so owner must be
		// an instance of the declaring class itself.
		Field f = (type ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(type ? null : owner);
	}

	/** Sets a static field to null: drops a singleton left by an earlier start, so the next one is built afresh. */
	public static void forget(Class<?> type, String field) throws Exception
	{
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Stops the shared Dispatcher2 and forgets it, so the next createInstance starts afresh. */
	public static void dropDispatcher() throws Exception
	{
		if (Dispatcher2.getInstance() != null)
			Dispatcher2.getInstance().stop();
		forget(Dispatcher2.class, "instance");
	}

	/** Makes address the only address of AppConfig server id ("9" RPC, "10" page proxy ...); returns the one before. */
	public static String setServer(String id, String address)
	{
		// Read first so the caller can restore it; setServers then replaces the whole list with
		// the single address.
		String before = AppConfig.getServer(id);
		Vector list = new Vector();
		list.addElement(address);
		AppConfig.setServers(id, list);
		return before;
	}

	/** An http address on a localhost port where nothing listens, ending in path. */
	public static String deadAddress(String path) throws IOException
	{
		ServerSocket socket = new ServerSocket(0);
		int closed = socket.getLocalPort();
		// The port was free a moment ago and is closed again, so connecting to it normally fails
		// at once.
		socket.close();
		return "http://127.0.0.1:" + closed + "/" + path;
	}
}

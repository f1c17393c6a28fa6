package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestSupport.app;
import static unnamed.TestSupport.currentUrl;
import static unnamed.TestSupport.field;
import static unnamed.TestSupport.key;
import static unnamed.TestSupport.press;
import static unnamed.TestSupport.tabs;
import static unnamed.TestSupport.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Browsing jobs of the running program (started from its start class against the stand-in
 * server): the start page, opening addresses, history moves, forms, upload, auto-fill and search.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowsingTest
{
	private static final String SITE = "http://site.example/";

	private static BrowserMIDlet midlet;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		// Stored data from earlier runs is cleared before the program starts, so it starts as a
		// fresh install.
		TestSupport.clearStores();
		// FileConnection root c/ in a temporary folder, with a small file and one over the upload limit
		Path root = Files.createTempDirectory("browsing-fs");
		Files.createDirectories(root.resolve("c"));
		Files.write(root.resolve("c/note.txt"), "hello".getBytes("UTF-8"));
		// This file is one byte over WmlTarget.MAX_UPLOAD, so the upload test hits the size
		// refusal rather than a send.
		Files.write(root.resolve("c/big.bin"), new byte[WmlTarget.MAX_UPLOAD + 1]);
		Map<String, String> fs = new HashMap<String, String>();
		// The roots are subfolders of fsRoot. The trailing slash is needed so that "c" resolves
		// inside the temporary folder.
		fs.put("fsRoot", root.toString() + "/");
		new org.microemu.cldc.file.FileSystem().registerImplementation(fs);
		// the sample site with a page long enough to arrive in several parts, its anchor at the end
		Path standin = Files.createTempDirectory("browsing-site");
		TestSupport.copyStandIn(standin);
		// 500 entries make the page long enough to arrive in several parts. The anchor "far" comes
		// after all of them.
		StringBuffer log = new StringBuffer("<html><head><title>Long log</title></head><body><p>Top of long log</p>");
		for (int i = 0; i < 500; i++)
			log.append("<p>Entry ").append(i).append(": a line of the log that takes a row or two on the screen.</p>");
		Files.write(standin.resolve("site/longlog.html"), log.append("<p><a name=\"far\">The far end</a></p></body></html>").toString().getBytes("UTF-8"));
		// a card that loads forms.html when entered backward; a button with an onclick beside two fields
		Files.write(standin.resolve("site/back.wml"), "<wml><card title=\"Back card\" onenterbackward=\"/forms.html\"><p>A card.</p></card></wml>".getBytes("UTF-8"));
		Files.write(standin.resolve("site/script.html"), ("<html><body><form><input name=\"a\" value=\"one\"> <input name=\"b\" value=\"two\">"
				+ " <input type=\"button\" value=\"Check\" onclick=\"check()\"></form></body></html>").getBytes("UTF-8"));
		// The server must be up before the program starts, because the start page asks it for data
		// at start-up.
		TestSupport.startServer();
		midlet = TestSupport.startProgram(true);
	}

	@AfterClass
	public static void stopProgram()
	{
		TestSupport.stop();
	}

	private static BrowserController tab()
	{
		return tabs().getCurrentPage().controller;
	}

	/** The first node of the shown page whose attribute id has value, or null. */
	private static LayoutNode node(BrowserController tab, int id, String value)
	{
		// A tab with no page, or a page with no model yet, gives null.
		Document doc = tab.page == null ? null : tab.page.model;
		// Only top-level entries of doc.nodes are searched, not their children.
		for (int i = 0; doc != null && i < doc.nodes.size(); i++)
		{
			LayoutNode n = (LayoutNode) doc.nodes.get(i);
			// value must not be null. Nodes without the attribute never match.
			if (value.equals(n.getStringAttr((short) id)))
				return n;
		}
		return null;
	}

	/** Opens url in the current tab and waits until it is shown. */
	private static BrowserController open(final String url) throws Exception
	{
		app().openInCurrentPage(url, null);
		waitFor(url, () -> shown(url));
		return tab();
	}

	/** url is shown and its tab takes input again (busy holds while a page comes back from history). */
	private static boolean shown(String url) throws Exception
	{
		// busy is private, so it is read by reflection. All three checks must hold before a test
		// may press keys.
		return url.equals(currentUrl()) && tab().page.model != null && !((Boolean) field(tab(), "busy")).booleanValue();
	}

	/**
	 * This test runs first: under NAME_ASCENDING, "aS..." sorts before "aa..." because uppercase
	 * letters come before lowercase. At this point the tab is still on the start page.
	 */
	@Test
	public void aStartPageShowsTheHomeDataWithTheHotItems() throws Exception
	{
		// The page data and the item list of the start-up replies; the hot row (the only link to
		// downloads.html) follows field "m".
		final BrowserController home = tabs().getPage(0).controller;
		// The hot row arrives after the page itself, so the test waits for it rather than
		// asserting it.
		waitFor("the hot items", () -> node(home, 110, SITE + "downloads.html") != null);
		assertEquals("browser://homepage/", home.getCurrentUrl());
		assertNotNull(node(home, 127, "m"));
	}

	/** Puts the focus on node and presses FIRE, as the keys would. */
	private static void activate(BrowserController tab, LayoutNode node)
	{
		// The index and the item are set together, as key moves would leave them. indexOf gives -1
		// if node is not among the items.
		tab.page.focusIndex = tab.page.items.indexOf(node);
		tab.page.focusedItem = node;
		press(key(Canvas.FIRE));
	}

	@Test
	public void aaBackFromALinkOfTheStartPageBuildsItAgain() throws Exception
	{
		// the start page has no stored copy: Back builds it again from the home data
		final BrowserController home = tabs().getPage(0).controller;
		// This relies on aStartPage... having left tab 0 current.
		assertTrue(tab() == home);
		activate(home, node(home, 110, SITE + "text.html"));
		waitFor("the link", () -> shown(SITE + "text.html"));
		assertTrue(home.goBack());
		// The page is rebuilt from the home data, so it appears before the hot row does. The two
		// are waited for separately.
		waitFor("the start page", () -> shown("browser://homepage/") && node(home, 127, "m") != null);
		waitFor("the hot row", () -> node(home, 110, SITE + "downloads.html") != null);
		assertTrue(home.goForward());
		waitFor("forward", () -> shown(SITE + "text.html"));
		// the History screen opens the start page's entry from its data too
		app().showHistoryPage();
		// DOWN then FIRE opens the row below the first one on the History screen.
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		waitFor("the start page from the history", () -> shown("browser://homepage/") && node(home, 127, "m") != null);
	}

	@Test
	public void bAddressInTheCurrentTabAndTheErrorPage() throws Exception
	{
		int count = tabs().getPageCount();
		open(SITE + "index.html");
		// The address opened in the current tab, so the count must not change.
		assertEquals(count, tabs().getPageCount());
		// Nothing serves this address: the loader's error page comes up with its code.
		app().openInCurrentPage(TestSupport.deadAddress("x.html"), null);
		waitFor("the error page", () -> tabs().dialog != null);
		// The check is indexOf > 0, not >= 0, so the code must come after the start of the text.
		assertTrue(TestSupport.dialogText(), TestSupport.dialogText().indexOf("5001") > 0);
		// Closing the error page leaves the page that was shown before it.
		press(DisplayHost.leftSoftKey);
		assertEquals(SITE + "index.html", currentUrl());
	}

	@Test
	public void cBackForwardReloadAndAnAnchor() throws Exception
	{
		BrowserController tab = open(SITE + "text.html");
		open(SITE + "forms.html");
		tab.goBack();
		waitFor("back", () -> shown(SITE + "text.html"));
		tab.goForward();
		waitFor("forward", () -> shown(SITE + "forms.html"));
		tab.goBack();
		waitFor("back again", () -> shown(SITE + "text.html"));
		final BrowserView before = tab.page;
		tab.reload();
		// A reload builds a new view, so a different object shows that it happened.
		waitFor("the reload", () -> tab.page != before && tab.page.model != null);
		assertEquals(SITE + "text.html", currentUrl());

		// "#list" scrolls down to the node named list instead of loading anything.
		activate(tab, node(tab, 110, "#list"));
		// scrollY goes negative as the page scrolls down. A screen y is the layout y plus scrollY.
		waitFor("the scroll", () -> tab.page.scrollY < 0);
		assertEquals(SITE + "text.html", currentUrl());

		// a link to another page's #fragment opens that page at the anchor
		open(SITE);
		activate(tab, node(tab, 110, SITE + "text.html#list"));
		waitFor("the text page at its list", () -> shown(SITE + "text.html#list") && tab.page.scrollY < 0);

		// a long page is shown with its first part; it moves to the anchor once that arrives
		app().openInCurrentPage(SITE + "longlog.html#far", null);
		// The page keeps being painted, as a screen would, while its parts arrive, for up to 30 s.
		for (long end = System.currentTimeMillis() + 30000L; !shown(SITE + "longlog.html#far") && System.currentTimeMillis() < end;)
			TestSupport.paint();
		waitFor("the whole long page", () -> shown(SITE + "longlog.html#far") && tab.page.isComplete());
		TestSupport.paint();
		// Screen position = layout y + scrollY. For example, an anchor at 5000 with scrollY -4900
		// sits at 100, which must lie in [0, viewHeight).
		int y = node(tab, 114, "far").getBounds().y + tab.page.scrollY;
		assertTrue("the anchor at " + y, y >= 0 && y < tab.page.viewHeight);
	}

	/** The texts of the shown page, fragments included, one after the other. */
	private static String text(BrowserController tab)
	{
		StringBuffer b = new StringBuffer();
		// Each text is followed by '|', so neighbouring fragments don't run together.
		for (int i = 0; tab.page.model != null && i < tab.page.model.nodes.size(); i++)
			text((LayoutNode) tab.page.model.nodes.get(i), b);
		return b.toString();
	}

	private static void text(LayoutNode n, StringBuffer b)
	{
		if (n.getStringAttr((short) 155) != null)
			b.append(n.getStringAttr((short) 155)).append('|');
		for (int i = 0; n.children != null && i < n.children.length; i++)
			text(n.children[i], b);
	}

	/** FIRE on a text field opens its TextBox; OK hands text back to the page. */
	private static void type(BrowserController tab, String name, String text) throws Exception
	{
		activate(tab, node(tab, 127, name));
		Page page = tabs().getCurrentPage();
		// The private TextBox and its OK command are reached by reflection and driven the way the
		// OK key would drive them.
		TextBox box = (TextBox) field(page, "inputBox");
		box.setString(text);
		page.commandAction((Command) field(page, "inputOk"), box);
	}

	@Test
	public void dFormFieldsResetAndSubmitByPostAndGet() throws Exception
	{
		final BrowserController tab = open(SITE + "forms.html");
		type(tab, "name", "Bob");
		assertEquals("Bob", ((InputElement) node(tab, 127, "name")).value);
		activate(tab, node(tab, 160, "Clear"));
		// Clear puts the field back to its initial value "Ann", not to empty.
		assertEquals("Ann", ((InputElement) node(tab, 127, "name")).value);

		type(tab, "name", "Bob");
		// format *N: digits are typed on the page itself; DOWN ends the edit
		activate(tab, node(tab, 127, "age"));
		assertEquals(103, tab.state);
		// The digit is added after the field's current "30", so the echo shows 304.
		press(Canvas.KEY_NUM4);
		press(key(Canvas.DOWN));
		assertEquals(101, tab.state);
		// FIRE on this checkbox clears it, so news is missing from the echo.
		activate(tab, node(tab, 127, "news"));
		// the multiple list: the popup opens, DOWN to "Sugar", FIRE ticks it
		activate(tab, node(tab, 127, "extras"));
		assertEquals(102, tab.state);
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		activate(tab, node(tab, 160, "Send"));
		waitFor("the POST echo", () -> text(tab).indexOf("POST with") >= 0);
		String echo = text(tab);
		// size is left untouched, so its preset value s must still be sent.
		assertTrue(echo, echo.indexOf("name = Bob") >= 0 && echo.indexOf("age = 304") >= 0
				&& echo.indexOf("extras = sugar") >= 0 && echo.indexOf("news") < 0 && echo.indexOf("size = s") >= 0);

		open(SITE + "forms.html");
		// Go submits by GET, so the fields end up in the address.
		activate(tab, node(tab, 160, "Go"));
		waitFor("the GET echo", () -> text(tab).indexOf("GET with 1") >= 0);
		assertTrue(currentUrl().endsWith("/form/echo?q=test"));
	}

	/** FIRE on the file field opens the directory browser; FIRE there enters c/, then picks name. */
	private static void chooseFile(BrowserController tab, String name) throws Exception
	{
		activate(tab, node(tab, 127, "upload"));
		waitFor("the directory browser", () -> TestSupport.host().getCurrentPage() instanceof DirectoryBrowser);
		final DirectoryBrowser browser = (DirectoryBrowser) TestSupport.host().getCurrentPage();
		// FIRE enters c/ only when the browser did not already start inside it.
		if (!((Vector) field(browser, "items")).contains(name))
			press(key(Canvas.FIRE)); // the browser starts in the folder used last
		waitFor("the files of c/", () -> ((Vector) field(browser, "items")).contains(name));
		while (!name.equals(((Vector) field(browser, "items")).elementAt(((Integer) field(browser, "selected")).intValue())))
			press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
	}

	@Test
	public void eUploadSendsTheChosenFileAndRefusesOneOverTheLimit() throws Exception
	{
		final BrowserController tab = open(SITE + "forms.html");
		chooseFile(tab, "note.txt");
		// The field holds the folder and the name.
		assertEquals("c/note.txt", ((InputElement) node(tab, 127, "upload")).value);
		activate(tab, node(tab, 160, "Upload"));
		waitFor("the upload echo", () -> text(tab).indexOf("POST with") >= 0);
		// The 5 is the byte count of "hello".
		assertTrue(text(tab), text(tab).indexOf("upload = note.txt (5") >= 0);

		open(SITE + "forms.html");
		chooseFile(tab, "big.bin");
		activate(tab, node(tab, 160, "Upload"));
		// No wait is needed here: the refusal comes up before anything is sent.
		assertNotNull(tabs().dialog);
		assertTrue(TestSupport.dialogText(), TestSupport.dialogText().indexOf(LocaleManager.translate("qtj_ibg_file_more_than_nk")) >= 0);
		press(DisplayHost.leftSoftKey);
		// A refused upload leaves the form page in place.
		assertEquals(SITE + "forms.html", currentUrl());
	}

	@Test
	public void fLoginSavedOnSubmitFillsTheFieldsNextTime() throws Exception
	{
		// a text field followed by a password field is a login; sending it saves it for the site
		final BrowserController tab = open(SITE + "forms.html");
		type(tab, "name", "ann");
		type(tab, "secret", "pw");
		activate(tab, node(tab, 160, "Send"));
		waitFor("the echo", () -> text(tab).indexOf("POST with") >= 0);

		open(SITE + "forms.html");
		// The saved login is filled in when the field is activated.
		activate(tab, node(tab, 127, "name"));
		assertEquals("ann", ((InputElement) node(tab, 127, "name")).value);
		assertEquals("pw", ((InputElement) node(tab, 127, "secret")).value);
		// once they hold it, the fields open for editing: another login can be typed
		type(tab, "name", "bob");
		type(tab, "secret", "pw2");
		assertEquals("bob", ((InputElement) node(tab, 127, "name")).value);
		assertEquals("pw2", ((InputElement) node(tab, 127, "secret")).value);
	}

	@Test
	public void gSearchShowsTheEnginesResultsAndRefusesAnEmptyKeyword() throws Exception
	{
		BrowserController2 app = app();
		app.showSearchForm();
		final Display display = Display.getDisplay(midlet);
		waitFor("the search form", () -> display.getCurrent() instanceof Form);
		final Form form = (Form) display.getCurrent();
		Command search = (Command) field(app, "searchCommand");
		app.commandAction(search, form);
		waitFor("the alert", () -> display.getCurrent() instanceof Alert);
		assertEquals(LocaleManager.translate("qtj_browser_null_input"), ((Alert) display.getCurrent()).getString());

		// The alert is dismissed the way its timeout would return to the form.
		display.setCurrent(form); // as the alert's timeout does
		waitFor("the form again", () -> display.getCurrent() == form);
		((TextField) field(app, "searchField")).setString("form");
		((ChoiceGroup) field(app, "searchOptions")).setSelectedIndex(0, true); // "Sample search"
		int count = tabs().getPageCount();
		app.commandAction(search, form);
		waitFor("the results " + currentUrl(), () -> (SITE + "search?q=form").equals(currentUrl()) && text(tab()).indexOf("Forms") >= 0);
		// Search results open in a new tab.
		assertEquals(count + 1, tabs().getPageCount());
	}

	@Test
	public void hForwardAtTheEndOfTheHistoryFollowsThePagesNextLink() throws Exception
	{
		// more.html names text.html as its next page (DOC 110): the client prefetches it (801)
		final BrowserController tab = open(SITE + "more.html");
		// The next page must be prefetched before Forward at the end of the history can use it.
		waitFor("the prefetched next page", () -> (SITE + "text.html").equals(tab.page.nextUrl));
		assertTrue(tab.goForward());
		waitFor("the next page", () -> shown(SITE + "text.html"));
		assertEquals("Text and lists", tab.page.title); // the replayed reply is parsed like a fresh one
	}

	@Test
	public void iTheCardTimerOpensItsOntimerAddress() throws Exception
	{
		// wait.html is a card with ontimer more.html and a timer of 20 tenths of a second
		open(SITE + "wait.html");
		// 20 tenths is 2 s, so waitFor must allow at least that long.
		waitFor("the timed page", () -> shown(SITE + "more.html"));
	}

	@Test
	public void iaEnteringACardForwardOpensItsOnenterforwardAddress() throws Exception
	{
		// enter.wml is a WML card with onenterforward forms.html
		app().openInCurrentPage(SITE + "enter.wml", null);
		waitFor("the entered page", () -> shown(SITE + "forms.html"));
	}

	@Test
	public void jFireOnASectionRowOpensAndClosesIt() throws Exception
	{
		final BrowserController tab = open(SITE + "more.html");
		LayoutNode row = node(tab, 203, "Opening hours"), below = node(tab, 203, "Address");
		// The node just after the row in doc.nodes is the first node of its section.
		LayoutNode first = (LayoutNode) tab.page.model.nodes.get(tab.page.model.nodes.indexOf(row) + 1);
		// The row below is recorded so the test can see it move down and come back.
		int y = below.y;
		assertTrue(first.hidden); // not marked open (202): closed after the load
		activate(tab, row);
		assertFalse(first.hidden);
		// Opening the section pushes what follows it down. Closing it must restore the same y.
		assertTrue(below.y > y);
		activate(tab, row);
		assertTrue(first.hidden);
		assertEquals(y, below.y);
	}

	@Test
	public void kDownFromTheFirstFieldOfANewTabGoesToTheNextField() throws Exception
	{
		// the caret of a new tab starts mid-screen; it moves onto the field that takes the focus
		app().openUrlPage(SITE + "forms.html", false);
		waitFor("the new tab", () -> shown(SITE + "forms.html"));
		assertEquals("name", ((InputElement) tab().page.focusedItem).name);
		press(key(Canvas.DOWN));
		assertEquals("secret", ((InputElement) tab().page.focusedItem).name);
	}

	/** The link of the shown page whose text is label. */
	private static LayoutNode link(BrowserController tab, String label)
	{
		for (int i = 0; i < tab.page.model.nodes.size(); i++)
		{
			LayoutNode n = (LayoutNode) tab.page.model.nodes.get(i);
			// A link here is a node with exactly one child whose text equals label.
			if (n.children != null && n.children.length == 1 && label.equals(n.children[0].getStringAttr((short) 155)))
				return n;
		}
		return null;
	}

	@Test
	public void lAWmlDeckPostsTheTypedValueOfItsVariableAndPrevGoesBack() throws Exception
	{
		// text.html is opened first so that "Go back" in the deck has a page to return to.
		final BrowserController tab = open(SITE + "text.html");
		open(SITE + "deck.wml");
		type(tab, "who", "Kim");
		activate(tab, link(tab, "Post it")); // go to /form/echo by POST with postfield u = $(who)
		waitFor("the posted name", () -> text(tab).indexOf("POST with 1") >= 0);
		assertTrue(text(tab), text(tab).indexOf("u = Kim") >= 0);
		tab.goBack();
		waitFor("the deck again", () -> shown(SITE + "deck.wml"));
		activate(tab, link(tab, "Go back"));
		waitFor("the page before the deck", () -> shown(SITE + "text.html"));
	}

	@Test
	public void mBackToACardLoadsItsOnenterbackwardAddress() throws Exception
	{
		final BrowserController tab = open(SITE + "back.wml");
		open(SITE + "text.html");
		// Going back onto the card runs onenterbackward, so forms.html is shown instead of the
		// card.
		tab.goBack();
		waitFor("the card's onenterbackward address", () -> shown(SITE + "forms.html"));
	}

	@Test
	public void nAClickOnAScriptElementSendsItsNodeAndTheChangedFields() throws Exception
	{
		final BrowserController tab = open(SITE + "script.html");
		type(tab, "b", "changed");
		activate(tab, node(tab, 160, "Check"));
		waitFor("the script event's reply", () -> text(tab).indexOf("Click on node 1,") >= 0);
		String reply = text(tab);
		// Only the changed field b is sent. Field a, left unchanged, must be absent.
		assertTrue(reply, reply.indexOf("field 1 =") < 0 && reply.indexOf("field 2 = changed") >= 0);
	}

	@Test
	public void oAnImageArrivingForANodeShownBelowTheFirstScreenRepaintsThePage() throws Exception
	{
		final BrowserController tab = open(SITE + "text.html");
		// The logo must be on screen after the scroll, which is checked below.
		tab.moveToBottom(); // the logo at the end of the page comes into view
		TestSupport.paint();
		LayoutNode logo = node(tab, 148, SITE + "logo.png");
		int y = logo.y + tab.page.scrollY;
		assertTrue("the logo at " + y, tab.page.scrollY < 0 && y >= 0 && y < tab.page.viewHeight);
		// The event names logo.png, which is shown below the first screen.
		tab.onEvent(101, null, SITE + "logo.png");
		assertTrue(tab.page.redrawAll);
	}

	@Test
	public void pATapOnTheBottomBarOfAPageWiderThanTheViewPagesItSideways() throws Exception
	{
		final BrowserController tab = open(SITE + "text.html");
		// The page is laid out three view widths wide, so a sideways page is possible.
		tab.page.rightPadding = 3 * tab.page.viewWidth; // as a page laid out three screens wide
		tab.moveToBottom(); // a scroll shows the bars
		TestSupport.paint();
		int y = tab.page.scrollY;
		// This tap lands 2 px above the bottom edge near the right end. It pages right by one view
		// width (viewWidth 240 gives scrollX -240) and leaves scrollY alone.
		tab.onPointerPressed(tab.page.viewWidth - 10, (Integer) field(tab, "height") - 2);
		assertEquals(-tab.page.viewWidth, tab.page.scrollX);
		assertEquals(y, tab.page.scrollY);
	}
}

/*
 * Drives the program's options menu end to end, pressing keys on the tab canvas and choosing
 * commands on the LCDUI screens that the menu entries open. The program and a local server start
 * once for the whole class, so bookmarks, settings and tabs carry over from test to test; each
 * test first returns to the canvas and reopens the help page in a new tab. Helpers find a menu row
 * by its translated label and walk to it with DOWN presses. They read the shown screen and fire
 * its commands through reflection, and they wait with waitFor for page loads that finish on other
 * threads. Results are checked on the tab canvas, in the stored preferences and bookmarks, and in
 * the cookie jar and clipboard.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.TestSupport.*;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the options menu, driven as the user drives them: keys and the menu on the canvas,
 * commands on the LCDUI screens (tabs, bookmarks and history, free copy and paste, zoom, skins and
 * full screen, reset and clear data, language, external links and About). Each test starts on the
 * help page (menu Help) in a tab of its own; its first link, to the sample site, has the focus.
 */
public class MenuJobsTest
{
	/**
	 * Address of the sample site, which the help page's first link opens; tests compare currentUrl
	 * against it after following that link.
	 */
	private static final String SITE = "http://site.example/";

	/**
	 * Labels are matched in the current language, so menu and command lookups go through the
	 * translation table; the language test is where literal labels appear instead.
	 */
	private static String tr(String key)
	{
		return LocaleManager.translate(key);
	}

	/**
	 * Stores are cleared before the server and program start, so bookmarks and settings left by an
	 * earlier run cannot affect these tests.
	 */
	@BeforeClass
	public static void begin() throws Exception
	{
		clearStores();
		startServer();
		startProgram(true);
	}

	@AfterClass
	public static void end()
	{
		stop();
	}

	@Before
	public void openHelpInATabOfItsOwn() throws Exception
	{
		// A previous test may end with a form, list or alert on top; the canvas must be current
		// for the left soft key in menu to reach it.
		host().showMain();
		tabs().reset();
		menu(tr("qtj_mi_help"));
		// After a tab switch the tab strip keeps the keys for 3 s.
		waitFor("the help page with its link focused", () -> Config.helpUrl.equals(currentUrl()) && focusedLink() != null && !tabs().busy);
	}

	/**
	 * Gives the title of the focused page item when its kind is 1, else null; a non-null result is
	 * how the tests know a page has loaded and its first link holds the focus.
	 */
	private static String focusedLink()
	{
		PageItem item = tabs().getCurrentPage().controller.getFocusInfo();
		return item != null && item.kind == 1 ? item.title : null;
	}

	/** Opens the options menu with the left soft key, moves down to the entry labelled label and chooses it with FIRE. */
	private static void menu(String label) throws Exception
	{
		press(DisplayHost.leftSoftKey);
		Menu m = tabs().menu;
		assertNotNull(m);
		// The menu's rows live in a private field, so they are read by reflection to find the row
		// index of the label.
		Vector items = (Vector) field(m, "items");
		int i = 0;
		while (i < items.size() && !((MenuItem) items.elementAt(i)).label.equals(label))
			i++;
		// Failing here keeps FIRE from choosing whatever row the cursor happens to be on.
		if (i == items.size())
			fail(label + " is not in the menu");
		// The cursor starts on the first row, so i DOWN presses reach row i; a label at index 3
		// takes three presses.
		for (int k = 0; k < i; k++)
			press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		// Choosing a row closes the menu, so a menu still open means FIRE did not act on an entry.
		assertNull(tabs().menu);
	}

	/** The LCDUI screen shown: an alert, else the top entry of the display host. */
	private static Displayable shown() throws Exception
	{
		Displayable d = Display.getDisplay(host().getMidlet()).getCurrent();
		// An alert is taken from the display because it appears over the host's top entry;
		// otherwise the host's private field current gives the top entry, and anything that is not
		// a Displayable counts as no screen.
		if (d instanceof Alert)
			return d;
		Object top = field(host(), "current");
		return top instanceof Displayable ? (Displayable) top : null;
	}

	/** The user chooses the command labelled label on the screen shown (List.SELECT_COMMAND for null). */
	private static void choose(String label) throws Exception
	{
		final Displayable d = shown();
		assertNotNull("no LCDUI screen shown", d);
		// the display shows a screen on its event thread: a command before that is overtaken by it
		waitFor("the screen on the display", () -> Display.getDisplay(host().getMidlet()).getCurrent() == d);
		// Displayable keeps its listener and command list non-public, so both are reached by
		// reflection.
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		// A null label uses the implicit select command that a List sends on selection; otherwise
		// the first command whose label matches is taken.
		Command chosen = label == null ? List.SELECT_COMMAND : null;
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector) commands.invoke(d))
			if (chosen == null && ((Command) c).getLabel().equals(label))
				chosen = (Command) c;
		assertNotNull(label + " on " + d.getTitle(), chosen);
		((CommandListener) listener.invoke(d)).commandAction(chosen, d);
	}

	/**
	 * Runs the private static loadSettings of BrowserController2 and returns its result, so a test
	 * can overwrite an AppConfig value and then see whether the stored value comes back.
	 */
	private static boolean loadSettings() throws Exception
	{
		Method load = BrowserController2.class.getDeclaredMethod("loadSettings");
		load.setAccessible(true);
		return ((Boolean) load.invoke(null)).booleanValue();
	}

	// ---- 8: tabs ----

	@Test
	public void tabsOpenALinkInANewTabSwitchListAndClose() throws Exception
	{
		AppCanvas tabs = tabs();
		int help = tabs.getCurrentIndex();
		// Open acts on the focused link, the sample site: the new tab is placed right after the
		// help tab and becomes current.
		menu(tr("qtj_mi_open"));
		assertEquals(help + 1, tabs.getCurrentIndex());
		waitFor("the link in the new tab", () -> SITE.equals(currentUrl()));
		// One tab exists besides the help tab and the new one, so the count is 3.
		assertEquals(3, tabs.getPageCount());

		// The star key steps to the previous tab and the hash key to the next.
		press('*');
		assertEquals(help, tabs.getCurrentIndex());
		press('#');
		assertEquals(help + 1, tabs.getCurrentIndex());

		// The 0 key shows the tabs as an LCDUI List, one row per tab, with the current tab
		// selected.
		press('0');
		List windows = (List) shown();
		assertEquals(3, windows.size());
		assertEquals(help + 1, windows.getSelectedIndex());
		// Selecting row 0 and sending the select command switches to the first tab and puts the
		// canvas back on the host.
		windows.setSelectedIndex(0, true);
		choose(null);
		assertEquals(0, tabs.getCurrentIndex());
		assertTrue(host().getCurrentPage() instanceof AppCanvas);

		// Back on a tab with nothing to go back to closes it.
		tabs.selectPage(help + 1);
		// The right soft key is Back; the new tab has no history, so it closes, leaving two tabs
		// with the help tab current.
		press(DisplayHost.rightSoftKey);
		assertEquals(2, tabs.getPageCount());
		assertEquals(help, tabs.getCurrentIndex());
	}

	// ---- 9: bookmarks and history ----

	@Test
	public void bookmarksAddMoveOpenDeleteAndHistoryOpensAnEntry() throws Exception
	{
		// Bookmarks persist between tests, so the list is emptied first to make the counts exact.
		ClearDataDialog.saveBookmarks(new Vector());
		String title = tabs().getCurrentPage().controller.getPageTitle();
		// Each round opens the bookmark list, chooses Save to open the form, and saves it; in the
		// second round the name field is changed to Second first.
		for (int i = 0; i < 2; i++)
		{
			menu(tr("qtj_browser_bookmark"));
			choose(tr("qtj_save"));
			Form form = (Form) shown();
			if (i == 1)
				((javax.microedition.lcdui.TextField) form.get(0)).setString("Second");
			choose(tr("qtj_save"));
		}
		// New bookmarks are stored at the front: the later Second is at index 0, and the help page
		// bookmark, with its page title and the help URL, is at index 1.
		Vector marks = ClearDataDialog.loadBookmarks();
		assertEquals(2, marks.size());
		assertEquals("Second", ((String[]) marks.elementAt(0))[0]);
		assertEquals(title, ((String[]) marks.elementAt(1))[0]);
		assertEquals(Config.helpUrl, ((String[]) marks.elementAt(1))[1]);

		menu(tr("qtj_browser_bookmark"));
		List list = (List) shown();
		list.setSelectedIndex(0, true);
		// Move down and move up each rewrite the store at once, which the reloads after each step
		// check.
		choose(tr("qtj_bookmark_movedown"));
		assertEquals("Second", ((String[]) ClearDataDialog.loadBookmarks().elementAt(1))[0]);
		choose(tr("qtj_bookmark_moveup"));
		assertEquals("Second", ((String[]) ClearDataDialog.loadBookmarks().elementAt(0))[0]);
		choose(tr("qtj_mi_del"));
		assertEquals(1, ClearDataDialog.loadBookmarks().size());
		// Choosing the one remaining bookmark with the select command opens it in a new tab, so
		// the tab count grows by one.
		int count = tabs().getPageCount();
		list.setSelectedIndex(0, true);
		choose(null);
		assertEquals(count + 1, tabs().getPageCount());
		waitFor("the bookmark in a new tab", () -> Config.helpUrl.equals(currentUrl()) && focusedLink() != null);

		// The tab's history: follow the link, then open the older entry from the history list.
		press(key(Canvas.FIRE));
		waitFor("the sample site", () -> SITE.equals(currentUrl()));
		// History is shown as a StartupTask page on the host rather than an LCDUI screen, so it is
		// driven by keys: DOWN to the older entry and FIRE to open it, in the same tab since the
		// count does not change.
		menu(tr("qtj_browser_history"));
		assertTrue(host().getCurrentPage() instanceof StartupTask);
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		waitFor("the help page again", () -> Config.helpUrl.equals(currentUrl()));
		assertEquals(count + 1, tabs().getPageCount());
	}

	// ---- 10: copy and paste, free copy ----

	/** What the address box (menu) shows after paste into it emptied; Back closes it. */
	private static String pasted() throws Exception
	{
		menu(tr("qtj_browser_input_url_title"));
		TextBox address = (TextBox) shown();
		// The box is emptied first so that getString returns the pasted text alone.
		address.setString("");
		choose(tr("qtj_mi_paste"));
		String text = address.getString();
		// Back closes the address box, so the next menu call finds the canvas again.
		choose(tr("qtj_game_back"));
		return text;
	}

	@Test
	public void freeCopySelectsTextAndPasteInsertsItInTheAddress() throws Exception
	{
		BrowserView view = tabs().getCurrentPage().controller.page;
		menu(tr("qtj_free_copy_start"));
		// Starting free copy puts a text cursor on the page, which shows as cursorElem 0 or above.
		assertTrue(view.cursorElem >= 0);
		// FIRE sets the start mark, six RIGHT presses move over six characters, and the second
		// FIRE copies them and leaves copy mode, which puts cursorElem back to -1; the six
		// characters are the word Sample.
		press(key(Canvas.FIRE));
		for (int i = 0; i < 6; i++)
			press(key(Canvas.RIGHT));
		press(key(Canvas.FIRE));
		assertEquals(-1, view.cursorElem);
		assertEquals("Sample", pasted());
	}

	// ---- 11: zoom, skins, full screen ----

	@Test
	public void zoomCyclesSkinsRefuseDeletingBuiltInsAndFullScreenIsSaved() throws Exception
	{
		// Each press of 6 moves to the next zoom step; the value stored under config key 65541
		// runs 8, 4, 2, -1 and then 10, and skin 1 is active only on the -1 step.
		int[] stored = { 8, 4, 2, -1, 10 };
		for (int i = 0; i < stored.length; i++)
		{
			press('6');
			assertEquals(stored[i], PrefStore.getConfigStore().getInt(65541));
			assertEquals(stored[i] == -1 ? 1 : 0, Fonts.getSkin());
		}

		menu(tr("qtj_manage_skin"));
		List skins = (List) shown();
		// Row 1 is a skin that cannot be deleted: Delete shows an alert with the refusal text, and
		// goBack dismisses it, leaving the skin list shown again.
		skins.setSelectedIndex(1, true);
		choose(tr("qtj_mi_del"));
		waitFor("the alert", () -> shown() instanceof Alert);
		assertEquals(tr("qtj_delete_default_skin_alert"), ((Alert) shown()).getString());
		host().goBack();
		waitFor("the alert to close", () -> shown() == skins);
		// Use on the same row makes skin 1 current and stores 1 under config key 65538.
		choose(tr("qtj_mi_use"));
		assertEquals(1, Fonts.getSkin());
		assertEquals(1, PrefStore.getConfigStore().getInt(65538));

		// The 9 key toggles full screen and saves it immediately: clearing the flag in memory and
		// loading the settings brings it back as true.
		press('9');
		assertTrue(tabs().fullScreen);
		AppConfig.fullScreen = false;
		assertTrue(loadSettings());
		assertTrue(AppConfig.fullScreen);
		press('9');
		assertFalse(tabs().fullScreen);
	}

	// ---- 12: reset settings, clear data ----

	@Test
	public void resetSettingsAndClearDataClearsWhatIsTicked() throws Exception
	{
		// Two settings are changed and saved first; after the reset, loading the stored settings
		// gives text size 4 and images on, so the stored values were replaced.
		AppConfig.textSize = 7;
		AppConfig.loadImages = false;
		BrowserController2.saveSettings();
		menu(tr("qtj_flux_cleardata"));
		choose(tr("qtj_game_ok"));
		assertTrue(loadSettings());
		assertEquals(4, AppConfig.textSize);
		assertTrue(AppConfig.loadImages);

		BrowserController tab = tabs().getCurrentPage().controller;
		// The two rounds tick complementary boxes of the seven-row dialog; after OK, each kind of
		// data is empty exactly when its box was ticked. Boxes in order: tab history, cache
		// resources, clipboard, cookies, input history, bookmarks, form store record 1.
		boolean[][] rounds = { { true, true, true, false, false, true, false }, { false, false, false, true, true, false, true } };
		for (int r = 0; r < rounds.length; r++)
		{
			// Every kind of data is filled in each round, so that both the cleared and the kept
			// kinds have something to check.
			app().addBookmark(0, "Mark", SITE);
			Clipboard.getInstance().copy("text");
			CookieJar.getInstance().store(SITE, "Set-Cookie", "id=1");
			CookieJar.inputHistory.addElement(SITE);
			tabs().getCurrentPage().autoLogin("me", "secret");
			Hashtable resources = (Hashtable) field(CacheManager.getInstance(), "resources");
			resources.put("x", "y");
			assertEquals(1, tab.history.size());

			menu(tr("qtj_browser_clear_data"));
			ChoiceGroup options = (ChoiceGroup) ((Form) shown()).get(0);
			assertEquals(7, options.size());
			options.setSelectedFlags(rounds[r]);
			choose(tr("qtj_game_ok"));
			boolean[] t = rounds[r];
			assertEquals(t[0], tab.history.isEmpty());
			assertEquals(t[1], resources.isEmpty());
			assertEquals(t[2], !Clipboard.getInstance().hasContent());
			assertEquals(t[3], CookieJar.getInstance().getCookies(SITE).isEmpty());
			assertEquals(t[4], CookieJar.inputHistory.isEmpty());
			assertEquals(t[5], ClearDataDialog.loadBookmarks().isEmpty());
			assertEquals(t[6], PrefStore.getFormStore().getBytes(1) == null);
			// Round 0 clears the history, so the help page is opened again to give round 1 its one
			// entry; in round 1 the history is kept and the wait passes at once.
			if (r == 0)
				tab.openUrl(Config.helpUrl);
			waitFor("one history entry", () -> tab.history.size() == 1);
		}
	}

	// ---- 13: language ----

	@Test
	public void switchingTheLanguageFromTheMenuRelabelsTheCommands() throws Exception
	{
		assertEquals(1, LocaleManager.language);
		// Language rows carry the language's own name, so they are chosen by literal label, not
		// through tr.
		menu("Bahasa Indonesia");
		try
		{
			assertEquals(11, LocaleManager.language);
			assertEquals("Kembali", tabs().rightCommand.label);
			menu(tr("qtj_mi_about_us"));
			// The About form's back command is already labelled in the new language.
			choose("Kembali");
			// The chosen language is stored as a UTF string in record 1 of the store db9_ib.
			assertEquals("id", new java.io.DataInputStream(new java.io.ByteArrayInputStream(PrefStore.read("db9_ib", 1))).readUTF());
		} finally
		{
			// Switching back runs even when an assertion fails, so later tests still find English
			// labels.
			menu("English");
		}
		assertEquals(1, LocaleManager.language);
		assertEquals("Back", tabs().rightCommand.label);
	}

	// ---- 14: external link, About, messages and tips ----

	@Test
	public void aboutOpensTheAgreementWhoseExternalLinkAsksFirst() throws Exception
	{
		menu(tr("qtj_mi_about_us"));
		assertTrue(((Form) shown()).getTitle().equals(tr("qtj_mi_about_us")));
		// The About form's agreement command opens the agreement page in a tab on the canvas, with
		// its first link, a mailto address, focused.
		choose(tr("qtj_about_view_agreement"));
		String agreement = AppConfig.getAgreementUrl();
		waitFor("the agreement", () -> agreement.equals(currentUrl()) && "mailto:help@portal.example".equals(focusedLink()));
		assertTrue(host().getCurrentPage() instanceof AppCanvas);

		// FIRE on that link shows a notice first; Cancel returns to the page, and OK also returns
		// to the canvas with the same page still loaded.
		press(key(Canvas.FIRE));
		assertEquals(tr("qtj_browser_notify"), shown().getTitle());
		choose(tr("qtj_game_cancel"));
		assertTrue(host().getCurrentPage() instanceof AppCanvas);
		press(key(Canvas.FIRE));
		choose(tr("qtj_game_ok"));
		assertTrue(host().getCurrentPage() instanceof AppCanvas);
		assertEquals(agreement, currentUrl());

		// Copy takes the page address: a tip is set, and pasting into the address box gives back
		// the agreement URL.
		menu(tr("qtj_mi_copy"));
		assertEquals(tr("qtj_browser_tip_copy_suc"), field(BrowserPainter.class, "tipText"));
		assertEquals(agreement, pasted());
	}

	@Test
	public void aTapOnAScrolledMenuChoosesTheRowUnderIt() throws Exception
	{
		press(DisplayHost.leftSoftKey);
		Menu m = tabs().menu;
		Vector items = (Vector) field(m, "items");
		// Walking to the last row makes the menu draw itself shifted up, which shift reports as a
		// positive amount.
		for (int k = 1; k < items.size(); k++)
			press(key(Canvas.DOWN)); // to the last row: the menu is drawn shifted up
		Method shift = Menu.class.getDeclaredMethod("shift");
		shift.setAccessible(true);
		int up = (Integer) shift.invoke(m);
		assertTrue(up > 0);
		int row = 0;
		while (!((MenuItem) items.elementAt(row)).label.equals(tr("qtj_manage_skin")))
			row++;
		// Tap y in screen terms: the menu's top y, minus the shift, plus row times the row height
		// (font height plus 4), plus 3 to land inside the row. With y 100, shift 40, row 5 and a
		// 16 px font the tap goes to 100 - 40 + 5 * 20 + 3 = 163.
		int y = (Integer) field(m, "y") - up + row * (Fonts.getFont().getHeight() + 4) + 3;
		// Two window messages, of types 260 and then 262, are dispatched at the same point 3 px
		// inside the menu's left edge. The skin list's title afterwards shows that the row under
		// the shifted drawing was chosen.
		for (int type = 260; type <= 262; type += 2)
		{
			WindowMessage tap = new WindowMessage(type);
			tap.wParam = (Integer) field(m, "x") + 3;
			tap.lParam = y;
			host().dispatch(tap);
		}
		assertEquals(tr("qtj_manage_skin"), shown().getTitle());
	}
}

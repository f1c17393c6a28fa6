/*
 * Builds pages directly in the binary form that Bytes parses, using small writers for lengths,
 * strings, attribute blocks, nodes, items and form targets. The pages are parsed into a Document
 * and shown in a BrowserView of 240 by 300. Each NODE item becomes one entry of Document.nodes, in
 * writing order, so at(d, i) finds the i-th node written; text children belong to their node.
 * Tests check focus and caret movement, form encoding and multipart upload through WmlTarget,
 * painting by PageRenderer and BrowserPainter read back pixel by pixel, restoring a history entry,
 * WML variable substitution, and hot-item layout.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page model: a page in the binary format parsed into a Document and shown by BrowserView,
 * its form encoded by WmlTarget, and PageRenderer painting it.
 */
public class PageModelTest
{
	@BeforeClass
	public static void device()
	{
		TestSupport.ensure();
	}

	// ---- a page in the format of Bytes (FoundationTest writes its page with these too) ----

	private static void len(ByteArrayOutputStream o, int n)
	{
		// Values below 0xFF take one byte; anything else is the marker 0xFF followed by four
		// bytes, high first. So 200 is one byte and 300 is FF 00 00 01 2C.
		if (n < 0xFF) {
			o.write(n);
		} else {
			o.write(0xFF);
			o.write(n >>> 24);
			o.write(n >>> 16);
			o.write(n >>> 8);
			o.write(n);
		}
	}

	private static void str(ByteArrayOutputStream o, String s)
	{
		// The length written is the UTF-8 byte count, so a string with é counts that character as
		// 2.
		byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		len(o, b.length);
		o.write(b, 0, b.length);
	}

	/** Attribute block from id/value pairs, each value written by Bytes.typeOf. */
	static byte[] attrs(Object... kv)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < kv.length; i += 2) {
			int id = (Integer) kv[i];
			// Each id takes one byte, so ids must be below 256; the value layout after it depends
			// on the type Bytes gives that id.
			o.write(id);
			switch (Bytes.typeOf((short) id)) {
			case Bytes.STRING: str(o, (String) kv[i + 1]); break;
			case Bytes.BYTE: o.write((Integer) kv[i + 1]); break;
			// SHORT values are two bytes, high first; the default case writes four bytes, high
			// first.
			case Bytes.SHORT: o.write((Integer) kv[i + 1] >> 8); o.write((Integer) kv[i + 1]); break;
			case Bytes.VINT: len(o, (Integer) kv[i + 1]); break;
			default:
				int v = (Integer) kv[i + 1];
				o.write(v >>> 24); o.write(v >>> 16); o.write(v >>> 8); o.write(v);
			}
		}
		return o.toByteArray();
	}

	/**
	 * Node record: tag byte, x, y, width and height as lengths, the attribute block prefixed by
	 * its length, then the child count and the children's bytes back to back. Children are already
	 * encoded nodes, so trees nest by calling node inside node.
	 */
	static byte[] node(int tag, int x, int y, int w, int h, byte[] attrs, byte[]... children)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(tag);
		len(o, x); len(o, y); len(o, w); len(o, h);
		len(o, attrs.length);
		o.write(attrs, 0, attrs.length);
		len(o, children.length);
		for (byte[] c : children) {
			o.write(c, 0, c.length);
		}
		return o.toByteArray();
	}

	/**
	 * A stream item: kind byte, body length, body.
	 */
	static void item(ByteArrayOutputStream page, int kind, byte[] body)
	{
		page.write(kind);
		len(page, body.length);
		page.write(body, 0, body.length);
	}

	/**
	 * Target body: id as a length, the byte marked go, the method byte, a 0 byte, then href, an
	 * empty string and the enctype; method 1 is the GET form here and 0 the POST one.
	 */
	private static byte[] target(int id, int method, String href, String enctype)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		len(o, id);
		o.write(1); // go
		o.write(method);
		o.write(0);
		str(o, href);
		str(o, "");
		str(o, enctype);
		return o.toByteArray();
	}

	/**
	 * Text, two links, an image, a GET form (text input, select, checkbox, submit) and a POST
	 * multipart form with a file input.
	 */
	private static Document page()
	{
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		ByteArrayOutputStream doc = new ByteArrayOutputStream();
		// The DOC body begins with a 0 byte ahead of the root node.
		doc.write(0);
		byte[] root = node(0, 0, 0, 240, 260, attrs(8, 0xFFFFFF));
		doc.write(root, 0, root.length);
		item(p, Bytes.DOC, doc.toByteArray());
		item(p, Bytes.NODE, node(3, 2, 2, 190, 32, attrs(),
				node(3, 2, 2, 180, 16, attrs(155, "Hello world, this is")),
				node(3, 2, 18, 90, 16, attrs(155, "a paragraph."))));
		// Links carry the href in attribute 110 and the text in 155; Next lies at y 38 to 54 and
		// More at y 58.
		item(p, Bytes.NODE, node(49, 2, 38, 60, 16, attrs(12, 2, 110, "/next", 155, "Next")));
		item(p, Bytes.NODE, node(49, 2, 58, 60, 16, attrs(12, 2, 110, "/more", 155, "More")));
		item(p, Bytes.NODE, node(36, 2, 78, 64, 48, attrs(72, "logo", 148, "http://h/logo.png")));
		// Nodes with attribute 201 set to 1 belong to target 1 (the search form), and the file
		// input and last submit, with 201 set to 2, belong to target 2.
		item(p, Bytes.TARGET, target(1, 1, "/search", ""));
		item(p, Bytes.NODE, node(30, 2, 130, 150, 20, attrs(12, 48, 127, "q", 157, "text", 160, "", 201, 1)));
		item(p, Bytes.NODE, node(22, 2, 154, 100, 18, attrs(127, "c", 201, 1),
				node(24, 0, 0, 0, 0, attrs(155, "A", 160, "a")),
				node(24, 0, 0, 0, 0, attrs(83, "selected", 155, "B", 160, "b"))));
		item(p, Bytes.NODE, node(15, 2, 176, 16, 16, attrs(12, 48, 83, "checked", 127, "x", 157, "checkbox", 160, "1", 201, 1)));
		item(p, Bytes.NODE, node(21, 2, 196, 40, 20, attrs(12, 48, 127, "go", 157, "submit", 160, "Go", 201, 1)));
		item(p, Bytes.TARGET, target(2, 0, "/upload", "multipart/form-data"));
		item(p, Bytes.NODE, node(30, 2, 220, 150, 20, attrs(12, 48, 127, "f", 157, "file", 201, 2)));
		item(p, Bytes.NODE, node(21, 2, 240, 40, 20, attrs(12, 48, 157, "submit", 201, 2)));
		// The END kind and a 0 length close the stream, the same bytes that page(width) writes as
		// an empty END item.
		p.write(Bytes.END);
		p.write(0);
		Document d = new Document();
		d.load(p.toByteArray());
		new Bytes(null, d, false).parse(d.content);
		return d;
	}

	private static BrowserView show(Document d)
	{
		// The view is given the document through a ContentEvent, then sized, then loaded, the same
		// order the login test uses for its second page.
		ContentEvent e = new ContentEvent();
		e.document = d;
		e.root = d;
		e.url = e.pageName = "http://h/";
		BrowserView view = new BrowserView("p");
		view.restoreState(e);
		view.setViewport(240, 300);
		view.loadPage("p");
		return view;
	}

	private static LayoutNode at(Document d, int index)
	{
		return (LayoutNode) d.nodes.get(index);
	}

	@Test
	public void viewListsFocusItemsAndMovesToTheNextLink()
	{
		Document d = page();
		BrowserView view = show(d);
		// the text run is not a focus item; links, image and every control are
		assertEquals(9, view.items.size());
		assertFalse(view.items.contains(at(d, 0)));
		assertTrue(view.items.contains(at(d, 3)));
		assertTrue(view.imageNodes.contains(at(d, 3)));
		ListElement select = (ListElement) at(d, 5);
		assertEquals(2, select.items.size());
		// Option B carries the selected attribute, so index 1 is chosen.
		assertEquals(1, select.selected);
		// first focus: the first item that is not an image
		assertSame(at(d, 1), view.focusedItem);

		// (10, 46) lies inside the first link (x 2 to 62, y 38 to 54), so moving down reaches the
		// second link at y 58.
		view.cursorX = 10;
		view.cursorY = 46; // on the first link
		view.moveDownToLink();
		assertSame(at(d, 2), view.focusedItem);
		assertTrue(view.hasFocus);
	}

	@Test
	public void formEncodesFieldsAndUploadsFiles() throws IOException
	{
		Document d = page();
		InputElement q = (InputElement) at(d, 4);
		InputElement check = (InputElement) at(d, 6);
		InputElement submit = (InputElement) at(d, 7);
		WmlTarget get = q.form;
		assertNotNull(get);
		assertEquals(1, get.method);
		// In UTF-8 the space becomes +, & becomes %26 and é its two bytes %C3%A9. In ISO-8859-1 é
		// is the single %E9, and the unchecked checkbox drops out.
		q.setValue("a b&\u00e9");
		// The pressed submit adds go=Go, and the select adds c=b from its chosen option.
		assertEquals("q=a+b%26%C3%A9&c=b&x=1&go=Go", get.encode(submit, "UTF-8"));
		check.checked = false;
		assertEquals("q=a+b%26%E9&c=b&go=Go", get.encode(submit, "ISO-8859-1"));
		// Reset restores the initial values: the checkbox from its checked attribute, and the text
		// field empty.
		get.reset();
		assertTrue(check.checked);
		assertEquals("", q.value);

		File root = Files.createTempDirectory("fs").toFile();
		File c = new File(root, "c");
		c.mkdir();
		FileOutputStream small = new FileOutputStream(new File(c, "small.txt"));
		small.write("hello file".getBytes());
		small.close();
		RandomAccessFile big = new RandomAccessFile(new File(c, "big.bin"), "rw");
		// One byte over MAX_UPLOAD, for the over-size case below.
		big.setLength(WmlTarget.MAX_UPLOAD + 1);
		big.close();
		Map<String, String> fs = new HashMap<String, String>();
		fs.put("fsRoot", root.getAbsolutePath());
		new org.microemu.cldc.file.FileSystem().registerImplementation(fs);

		InputElement file = (InputElement) at(d, 8);
		WmlTarget post = file.form;
		assertEquals(0, post.method);
		file.setValue("file:///c/small.txt");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// writeMultipart returns 1 for the small file; the body starts with the boundary, holds
		// the file part with its name and content, and ends with the boundary plus --.
		assertEquals(1, post.writeMultipart(new HttpRequest("http://h/upload"), body, (InputElement) at(d, 9)));
		String sent = new String(body.toByteArray(), "UTF-8");
		assertTrue(post.boundary.startsWith("--"));
		assertTrue(sent.startsWith(post.boundary + "\r\n"));
		assertTrue(sent.indexOf("name=\"f\"; filename=\"small.txt\"") > 0);
		assertTrue(sent.indexOf("\r\n\r\nhello file\r\n") > 0);
		assertTrue(sent.endsWith(post.boundary + "--\r\n"));

		file.setValue("file:///c/big.bin");
		// The over-size file gives 2 instead.
		assertEquals(2, post.writeMultipart(new HttpRequest("http://h/upload"), new ByteArrayOutputStream(), null));
	}

	@Test
	public void rendererPaintsTextIntoTheViewport()
	{
		Document d = page();
		BrowserView view = show(d);
		CacheManager cache = CacheManager.getInstance();
		cache.init();
		cache.currentUrl = "http://h/";
		// The renderer needs a controller holding the view, so one is built around a fresh Page.
		BrowserController controller = new Page("p", new BrowserController2(new DisplayHost(null))).controller;
		controller.page = view;
		PageRenderer renderer = new PageRenderer();
		renderer.setEnabled(true);
		renderer.setSize(240, 300);
		Image screen = Image.createImage(240, 300);
		Graphics g = screen.getGraphics();
		renderer.paint(g, view, controller);

		// the first line of the paragraph, at (2, 2, 180, 16), has dark pixels on the white page
		int[] line = new int[180 * 16];
		screen.getRGB(line, 0, 180, 2, 2, 180, 16);
		int dark = 0;
		for (int px : line) {
			// Any pixel that is not pure white counts as ink; more than 20 such pixels show the
			// text was drawn.
			if ((px & 0xFFFFFF) != 0xFFFFFF) {
				dark++;
			}
		}
		assertTrue(dark > 20);
		// the text stays in its box: nothing above the first node (y 2) or below the page (y 260)
		int[] above = new int[240 * 2];
		screen.getRGB(above, 0, 240, 0, 0, 240, 2);
		int[] below = new int[240 * 30];
		// Rows 265 to 294 lie below the 260 px page.
		screen.getRGB(below, 0, 240, 0, 265, 240, 30);
		for (int px : above) {
			assertEquals(0xFFFFFF, px & 0xFFFFFF);
		}
		for (int px : below) {
			assertEquals(0xFFFFFF, px & 0xFFFFFF);
		}
	}

	@Test
	public void imageStripsAreDrawnOnlyInsideTheClip() throws IOException
	{
		// a checked radio at the left edge: its image's unchecked half would lie left of the screen
		Image screen = Image.createImage(40, 20);
		Graphics g = screen.getGraphics();
		Image option = Image.createImage(PageModelTest.class.getResourceAsStream("/qb_option_0.png"));
		// Draws the 16 by 16 region at (16, 0) of the image at screen (0, 0): screen pixel (8, 8)
		// is the dot of that half, and pixel (24, 8) must stay white.
		BrowserPainter.drawImageClipped(option, 0, 0, 16, 0, 16, 16, g);
		int[] px = new int[40 * 20];
		screen.getRGB(px, 0, 40, 0, 0, 40, 20);
		assertEquals(0, px[8 * 40 + 8] & 0xFFFFFF); // the dot of the checked half
		assertEquals(0xFFFFFF, px[8 * 40 + 24] & 0xFFFFFF); // nothing right of the clip
		// an image across the screen's lower edge
		BrowserPainter.drawImageScaled(option, g, 20, 10, null);
		screen.getRGB(px, 0, 40, 0, 0, 40, 20);
		assertEquals(0, px[19 * 40 + 20] & 0xFFFFFF);
	}

	@Test
	public void historyEntryRestoresFormAndScroll()
	{
		Document d = page();
		BrowserView view = show(d);
		InputElement q = (InputElement) at(d, 4);
		ListElement select = (ListElement) at(d, 5);
		InputElement check = (InputElement) at(d, 6);
		q.setValue("kept");
		select.selected = 0;
		check.checked = false;
		view.scrollY = -40;
		PageData entry = new PageData("http://h/", null, null, null);
		// Both the view state and the form values are saved into the entry.
		entry.saveView(view);
		entry.saveForm(d);

		Document again = page();
		BrowserView back = show(again);
		// On a fresh parse of the same page, restoreView brings back the scroll and puts the saved
		// values into the new document's elements.
		entry.restoreView(back);
		assertEquals(-40, back.scrollY);
		assertEquals("kept", ((InputElement) at(again, 4)).value);
		assertEquals(0, ((ListElement) at(again, 5)).selected);
		assertFalse(((InputElement) at(again, 6)).checked);
	}

	@Test
	public void wmlVariablesAreEscapedOnceAndTypedTextIsChecked()
	{
		Document d = page();
		BrowserView view = show(d);
		java.util.Hashtable<String, Object> named = new java.util.Hashtable<String, Object>();
		InputElement q = (InputElement) at(d, 4);
		q.setValue("a b");
		named.put("q", q);
		// $(q) is replaced by q's value, escaped once through ResourceStore.escape, and the text
		// around it is kept.
		assertEquals("http://h/s?q=" + ResourceStore.escape("a b", true) + "&z=1",
				BrowserView.substituteVariables(named, "http://h/s?q=$(q)&z=1", true));
		// maxlength 1024 and a digits-only format refuse other text
		q.format = "*N";
		// With format *N, text containing a letter is refused and the value is left as it was
		// until digits-only text is set.
		assertFalse(q.setText("12a"));
		assertTrue(q.setText("123"));
		assertEquals("123", q.value);
	}

	// ---- pages of one DOC and some nodes, and painting them ----

	/** A page of the given width holding only the given nodes, parsed as page() is. */
	private static Document page(int width, byte[]... nodes)
	{
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		byte[] root = node(0, 0, 0, width, 260, attrs(8, 0xFFFFFF));
		ByteArrayOutputStream doc = new ByteArrayOutputStream();
		doc.write(0);
		doc.write(root, 0, root.length);
		item(p, Bytes.DOC, doc.toByteArray());
		for (byte[] n : nodes) {
			item(p, Bytes.NODE, n);
		}
		// The same closing bytes as page(): the END kind and a 0 length.
		item(p, Bytes.END, new byte[0]);
		Document d = new Document();
		d.load(p.toByteArray());
		new Bytes(null, d, false).parse(d.content);
		return d;
	}

	/** Paints view with renderer (buffered, 240 x 300) onto a new screen image. */
	private static Image paint(BrowserView view, PageRenderer renderer)
	{
		// Each paint sets up the cache and a new controller around the view, as the renderer test
		// does.
		CacheManager cache = CacheManager.getInstance();
		cache.init();
		cache.currentUrl = "http://h/";
		BrowserController controller = new Page("p", new BrowserController2(new DisplayHost(null))).controller;
		controller.page = view;
		renderer.setEnabled(true);
		renderer.setSize(240, 300);
		Image screen = Image.createImage(240, 300);
		renderer.paint(screen.getGraphics(), view, controller);
		return screen;
	}

	private static int[] pixels(Image screen, int x, int y, int w, int h)
	{
		int[] px = new int[w * h];
		screen.getRGB(px, 0, w, x, y, w, h);
		return px;
	}

	@Test
	public void attributeTableReadsALengthCodedIntAsABoolean()
	{
		java.util.Hashtable<String, String> values = new java.util.Hashtable<String, String>();
		values.put("200", "7");
		// The value "7" under id 200 is encoded and read back with getBoolAttr as true.
		assertTrue(new AttributeTable(new Document(), AttributeTable.encode(values)).getBoolAttr((short) 200));
	}

	@Test
	public void caretMovesOntoLinksWhileScrolledSideways()
	{
		Document d = page(400, node(49, 2, 2, 60, 16, attrs(12, 2, 110, "/a", 155, "A")),
				node(49, 2, 40, 60, 16, attrs(12, 2, 110, "/b", 155, "B")));
		BrowserView view = show(d);
		view.scrollX = -40;
		// Content x = view x - scrollX: 26 - (-40) = 66. Both links end at content x 62, which is
		// view x 22 after the scroll.
		view.cursorX = 26; // content x 66, just right of both links
		view.cursorY = 10;
		view.moveDownToLink();
		assertSame(at(d, 1), view.focusedItem);
		// The second link is also the second focus item, at index 1.
		assertEquals(1, view.focusIndex);
		assertEquals(62 - 40, view.cursorX); // the link's right end, in view x
		view.cursorX = 26;
		view.moveUpToLink();
		assertSame(at(d, 0), view.focusedItem);
		assertEquals(62 - 40, view.cursorX);
	}

	@Test
	public void loginFillsTheFieldsOfTheNextPageInTheSameView()
	{
		byte[][] login = { node(3, 2, 2, 60, 16, attrs(155, "Sign in")),
				node(30, 2, 20, 150, 20, attrs(12, 48, 127, "user", 157, "text")),
				node(30, 2, 44, 150, 20, attrs(12, 48, 127, "pw", 157, "password")) };
		BrowserView view = show(page(240, login));
		// The first page's user and password fields are filled, and the call returns true.
		assertTrue(view.fillLoginFields("u", "p"));
		Document next = page(240, login);
		ContentEvent e = new ContentEvent();
		e.document = next;
		e.root = next;
		e.url = e.pageName = "http://h/next";
		// A second page is loaded into the same view; filling it must find that page's fields, not
		// the old ones.
		view.restoreState(e);
		view.loadPage("p");
		assertTrue(view.fillLoginFields("u2", "p2"));
		assertEquals("u2", ((InputElement) at(next, 1)).value);
		assertEquals("p2", ((InputElement) at(next, 2)).value);
		// inputIndex ends at 2, the password field's index in the new document.
		assertEquals(2, view.inputIndex);
	}

	@Test
	public void caretStepsBackOverAPartWithoutText()
	{
		Document d = page(240, node(3, 2, 2, 60, 32, attrs(),
				node(3, 2, 2, 60, 16, attrs(155, "abc")), node(3, 2, 18, 60, 16, attrs(7, 0))),
				node(3, 2, 40, 60, 16, attrs(155, "def")));
		BrowserView view = show(d);
		// The caret starts at the beginning of the def node (element 1). Moving back skips the
		// child without text, which has attribute 7 set to 0, and lands after abc, at char 3 of
		// item 0 of element 0.
		view.cursorElem = 1;
		view.cursorItem = 0;
		view.cursorChar = 0;
		view.moveCursorBackward();
		assertEquals(0, view.cursorElem);
		assertEquals(0, view.cursorItem);
		assertEquals(3, view.cursorChar);
	}

	/**
	 * The timeout fails the test if substitution does not return within 10 s.
	 */
	@Test(timeout = 10000)
	public void plainWmlVariablesAreEachReplaced()
	{
		Document d = page();
		java.util.Hashtable<String, Object> named = new java.util.Hashtable<String, Object>();
		InputElement q = (InputElement) at(d, 4);
		q.setValue("v");
		named.put("q", q);
		named.put("c", at(d, 5)); // the select, "b" chosen
		// $c takes the select's chosen value b and $q the input's value v; with false as the last
		// argument they are inserted as they are.
		assertEquals("http://h/s?a=b&b=v", BrowserView.substituteVariables(named, "http://h/s?a=$c&b=$q", false));
	}

	@Test
	public void imagePartsAreTakenAtTheirOffsetsUnderATranslation() throws IOException
	{
		Image screen = Image.createImage(40, 20);
		Graphics g = screen.getGraphics();
		// a 16 x 32 image, white above and black below: the lower half is asked for
		Image halves = Image.createImage(16, 32);
		Graphics lower = halves.getGraphics();
		lower.setColor(0);
		lower.fillRect(0, 16, 16, 16);
		BrowserPainter.drawImageClipped(halves, 0, 0, 0, 16, 16, 16, g);
		assertEquals(0, pixels(screen, 8, 8, 1, 1)[0] & 0xFFFFFF);
		// the checked half of the radio image, drawn at x 0 of a graphics translated by 20
		Image option = Image.createImage(PageModelTest.class.getResourceAsStream("/qb_option_0.png"));
		// After translating by 20 the half lands at x 20 to 35, so its dot is at screen pixel (28,
		// 8).
		g.translate(20, 0);
		BrowserPainter.drawImageClipped(option, 0, 0, 16, 0, 16, 16, g);
		assertEquals(0, pixels(screen, 28, 8, 1, 1)[0] & 0xFFFFFF);
	}

	@Test
	public void selectionInASidewaysScrolledRunKeepsItsUnselectedPartInPlace()
	{
		// The run starts at content x 30 and is scrolled by 20, so its first two characters, WX,
		// sit at view x 10 and take width w.
		Document d = page(400, node(3, 30, 2, 200, 16, attrs(155, "WXYZabcdefgh")));
		BrowserView view = show(d);
		view.scrollX = -20;
		PageRenderer renderer = new PageRenderer();
		int w = AppConfig.getFont(view.fontSizeIndex).stringWidth("WX");
		int[] plain = pixels(paint(view, renderer), 10, 2, w, 16);
		// The selection spans chars 8 to 12 of the run, efgh; the unselected WX must paint exactly
		// as before.
		view.markElem = view.cursorElem = 0;
		view.markItem = view.cursorItem = 0;
		view.markChar = 8;
		view.cursorChar = 12;
		// Reset makes the next paint start from scratch rather than reuse the earlier buffer.
		renderer.reset();
		assertArrayEquals(plain, pixels(paint(view, renderer), 10, 2, w, 16));
	}

	@Test
	public void openDropDownKeepsItsCursorOnTheFirstOption()
	{
		Document d = page(240, node(22, 2, 2, 100, 18, attrs(127, "s"),
				node(24, 0, 0, 0, 0, attrs(155, "One")),
				node(25, 0, 0, 0, 0, attrs(155, "Group"), node(24, 0, 0, 0, 0, attrs(155, "Two")))));
		BrowserView view = show(d);
		ListElement select = (ListElement) at(d, 0);
		view.focusedItem = select;
		view.inputState = 102; // the drop-down is open
		paint(view, new PageRenderer());
		// Painting the open list leaves the highlight on row 0, the first option.
		assertEquals(0, select.highlighted);
	}

	@Test
	public void sidewaysScrollThenNoVerticalScrollPaintsAsAFullRepaint()
	{
		Document d = page(480, node(3, 2, 2, 470, 16, attrs(155, "The quick brown fox jumps over the lazy dog, then again and again")),
				node(3, 200, 30, 270, 16, attrs(155, "and a second line further right")));
		BrowserView view = show(d);
		PageRenderer renderer = new PageRenderer();
		paint(view, renderer);
		view.scrollX = -30;
		// The renderer is told of a 30 px sideways scroll and no vertical one before repainting.
		// The result must match a repaint from scratch after reset.
		renderer.scrollHorizontal(30);
		renderer.scrollVertical(0);
		int[] wrapped = pixels(paint(view, renderer), 0, 0, 240, 300);
		renderer.reset();
		assertArrayEquals(wrapped, pixels(paint(view, renderer), 0, 0, 240, 300));
	}

	@Test(timeout = 20000)
	public void aHotListOfEmptyTextsEndsItsRowAfterAnUnnamedField() throws Exception
	{
		Document doc = new Document();
		InputElement unnamed = new InputElement(); // a field with no name comes before "m"
		unnamed.tag = 30;
		doc.nodes.add(unnamed);
		InputElement m = new InputElement();
		m.tag = 30;
		m.name = "m";
		m.height = 20;
		doc.nodes.add(m);
		CacheManager.getInstance().init();
		PageLoader2 loader = PageLoader2.getInstance();
		// The private spacing table is set by reflection, so layoutHotItems works from known
		// values.
		java.lang.reflect.Field spacing = PageLoader2.class.getDeclaredField("layoutSpacing");
		spacing.setAccessible(true);
		spacing.set(loader, new int[] {2, 16, 1, 0, 0, 0});
		// Six strings, every other one empty, are passed as the hot list.
		java.util.Vector hot = new java.util.Vector();
		for (String s : new String[] {"", "/hot", "", "/a", "", "/b"})
			hot.addElement(s);
		// the row holds its HOT label alone
		assertEquals(1, loader.layoutHotItems(doc, hot).size());
	}
}

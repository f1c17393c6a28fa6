package unnamed;

import static org.junit.Assert.*;
import static unnamed.PageModelTest.attrs;
import static unnamed.PageModelTest.item;
import static unnamed.PageModelTest.node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class FoundationTest
{
	@Before
	public void setUp()
	{
		TestSupport.clearStores();
	}

	@Test
	public void pageStreamIsParsedIntoNodesReadThroughLayoutNodeAndAttributeTable() throws IOException
	{
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] doc = node(0, 0, 0, 240, 300, attrs(110, "/next"));
		byte[] docItem = new byte[doc.length + 1];
		docItem[0] = 3; // namingMode and urlMode
		System.arraycopy(doc, 0, docItem, 1, doc.length);
		item(page, Bytes.DOC, docItem);
		item(page, Bytes.NODE, node(3, 2, 2, 190, 32, attrs(12, 2, 123, -5),
				node(3, 2, 2, 180, 16, attrs(155, "Hello wörld")),
				node(3, 2, 18, 90, 16, attrs(155, " 42 "))));
		item(page, Bytes.NODE, node(49, 300, 40, 30, 16, attrs(102, "\u0001", 155, "Next")));
		item(page, 9, new byte[] { 1, 2, 3 }); // unknown kind: skipped
		page.write(Bytes.END);
		page.write(0);
		byte[] all = page.toByteArray();

		// the stream arrives in two chunks, the first ending inside the second node
		Document d = new Document();
		Bytes parser = new Bytes(null, d, true);
		int cut = all.length - 20;
		byte[] first = new byte[cut];
		System.arraycopy(all, 0, first, 0, cut);
		byte[] rest = new byte[all.length - cut];
		System.arraycopy(all, cut, rest, 0, rest.length);
		d.setContent(first);
		parser.append(d.content);
		assertTrue(parser.pending);
		assertEquals(1, d.nodes.size());
		d.setContent(rest);
		parser.append(d.content);
		assertFalse(parser.pending);
		assertEquals(2, d.nodes.size());

		assertEquals(240, d.width);
		assertEquals(300, d.height);
		assertEquals(1, d.namingMode);
		assertEquals(1, d.urlMode);
		assertEquals("/next", parser.prefetchUrl);
		assertEquals(0xFFFFFF, d.backgroundColor);

		LayoutNode run = (LayoutNode) d.nodes.get(0);
		assertEquals(3, run.tag);
		assertEquals(2, run.children.length);
		assertEquals("Hello wörld", run.children[0].getStringAttr((short) 155));
		assertEquals(42, run.children[1].getIntAttr((short) 155)); // a string attribute read as an int
		assertEquals(2, run.getIntAttr((short) 12));
		assertEquals(-5, run.getIntAttr((short) 123));
		assertNull(run.getStringAttr((short) 155)); // absent
		assertEquals(Integer.MIN_VALUE, run.getIntAttr((short) 200)); // absent
		assertNull(run.getStringAttr((short) 12)); // not a string attribute
		assertTrue(run.isVisible()); // a link run (12 = 2)

		LayoutNode button = (LayoutNode) d.nodes.get(1);
		assertEquals(300, button.x);
		assertNull(button.children);
		assertTrue(button.getBoolAttr((short) 102)); // one nonzero byte
		assertFalse(button.getBoolAttr((short) 151)); // absent
		assertEquals("Next", button.getStringAttr((short) 155));

		// AttributeTable: the client's own nodes, in the long LEN form of AttributeTable.encode
		Hashtable attrs = new Hashtable();
		attrs.put("155", "Hot");
		attrs.put("12", "2");
		attrs.put("157", "7");
		AttributeTable hot = new AttributeTable(d, AttributeTable.encode(attrs));
		assertEquals("Hot", hot.getStringAttr((short) 155));
		assertEquals(2, hot.getIntAttr((short) 12));
		assertTrue(hot.getBoolAttr((short) 12));
		assertNull(hot.getStringAttr((short) 110));
		assertEquals(7, hot.getIntAttr((short) 157));
		hot.tag = 50;
		assertEquals(0, hot.getIntAttr((short) 157)); // tag 50 rows read 157 as 0
	}

	@Test
	public void structsAreReadBackSkippingFieldsAndRejectingMissingRequiredOnes() throws IOException
	{
		PacketBuffer w = new PacketBuffer();
		w.write(new byte[] { 9, 8 }, 31);
		Vector hosts = new Vector();
		hosts.addElement("http://h:1/lite");
		w.write(hosts, 34);
		w.write(new Vector(), 39); // not a LiteResponse field: skipped
		w.write(2, 50);
		w.write("text/html", 99);
		Vector ips = new Vector();
		ips.addElement(new byte[] { 10, 0, 0, 1 });
		w.write(ips, 110);
		Hashtable params = new Hashtable();
		params.put("k", new byte[] { 1 });
		w.writeMap(params, 117);
		LiteResponse lite = new LiteResponse();
		lite.readFrom(new PacketBuffer(w.toByteArray(), 0));
		assertArrayEquals(new byte[] { 9, 8 }, lite.sessionKey);
		assertEquals("http://h:1/lite", lite.rpcServers.elementAt(0));
		assertEquals(1, lite.rpcServers.size());
		assertEquals(2, lite.flags);
		assertEquals("text/html", lite.contentType);
		assertArrayEquals(new byte[] { 10, 0, 0, 1 }, (byte[]) lite.ipList.elementAt(0));
		assertArrayEquals(new byte[] { 1 }, (byte[]) lite.paramMap.get("k"));
		assertNull(lite.proxyServers); // absent list
		assertEquals(0, lite.cookie.length); // absent bytes
		assertNull(lite.deviceId); // absent string

		BrokerPayload payload = new BrokerPayload();
		payload.data = new byte[] { 7 };
		for (int missing = -1; missing <= 2; missing += 3) {
			w = new PacketBuffer();
			w.write("tok", 0);
			w.write(-2, 1);
			if (missing != 2) {
				w.write("ok", 2);
			}
			w.write(3, 3);
			w.write("a", 4);
			w.write(5, 5);
			w.write("b", 6);
			w.write(120, 7);
			w.write(99, 9); // not read by BrokerTransferResponse: skipped
			w.write(payload, 10);
			BrokerTransferResponse r = new BrokerTransferResponse();
			try {
				r.readFrom(new PacketBuffer(w.toByteArray(), 0));
				assertEquals(-1, missing);
			} catch (IOException e) {
				assertEquals(2, missing);
				continue;
			}
			assertEquals("tok", r.token);
			assertEquals(-2, r.resultCode);
			assertEquals("ok", r.resultMessage);
			assertEquals(120, r.recordsLength);
			assertArrayEquals(new byte[] { 7 }, r.payload.data);
		}
	}

	@Test
	public void localeComesFromTheStoreThenTheDeviceThenEnglishAndSetLanguagePersists() throws IOException
	{
		String saved = System.getProperty("microedition.locale");
		try {
			LocaleManager lm = LocaleManager.getInstance();
			System.setProperty("microedition.locale", "id-ID");
			lm.applyDefaultLocale(); // nothing stored: the device locale
			assertEquals(11, LocaleManager.language);
			assertEquals("Kembali", LocaleManager.translate("qtj_game_back"));
			assertNull(PrefStore.read("db9_ib", 1)); // the device's choice is not stored

			System.setProperty("microedition.locale", "de-DE");
			lm.applyDefaultLocale();
			assertEquals(1, LocaleManager.language);
			assertEquals("Back", LocaleManager.translate("qtj_game_back"));

			lm.setLanguage((short) 11);
			lm.applyDefaultLocale(); // stored "id" wins over the device locale
			assertEquals(11, LocaleManager.language);
			assertEquals("Batal", LocaleManager.translate("qtj_game_cancel"));
			assertEquals("id", new java.io.DataInputStream(new java.io.ByteArrayInputStream(PrefStore.read("db9_ib", 1))).readUTF());
		} finally {
			if (saved == null) {
				System.clearProperty("microedition.locale");
			} else {
				System.setProperty("microedition.locale", saved);
			}
		}
	}
}

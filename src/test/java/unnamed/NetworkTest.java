/*
 * Runs Dispatcher2 against a local server: requests are enqueued, and listeners registered under
 * keys 1 and 3 push every event they get onto one of two queues that the tests read. outcome skips
 * progress events until a reply, an error or code 6009 arrives. loadPage joins the chunks of a
 * page reply, parses them into a Document and walks its nodes for text and resolved links. Tests
 * cover a page, a file offered instead of a page, a posted form with a cookie counter, a refused
 * byte range, and the resolution of relative URLs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestSupport.*;

import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dispatcher2 and its workers against the stand-in server on a free localhost port, which the
 * client reaches as its HTTP proxy (all *.example addresses go there; nothing leaves the machine).
 */
public class NetworkTest
{
	/**
	 * One dispatcher serves every test of the class; each test clears its queue before enqueueing,
	 * so events of an earlier test cannot be taken as its reply.
	 */
	private static Dispatcher2 dispatcher;
	/** What each listener key got: Object[] {kind, code, request, info, chunk, final}. */
	private static final LinkedBlockingQueue<Object[]> pages = new LinkedBlockingQueue<Object[]>();
	/**
	 * Gets the events delivered under key 3, in the same entry shape as pages.
	 */
	private static final LinkedBlockingQueue<Object[]> downloads = new LinkedBlockingQueue<Object[]>();

	/**
	 * Turns each callback into one queue entry: a reply carries its data chunk and final flag, an
	 * error is always final, and a range error is recorded as progress with its code and info.
	 */
	private static PageActions recorder(final LinkedBlockingQueue<Object[]> into)
	{
		return new PageActions()
		{
			public void onResponse(HttpRequest r)
			{
				into.add(new Object[] {"response", 0, r, null, r.getData(), r.isFinal()});
			}

			public void onError(int code, HttpRequest r, String message)
			{
				into.add(new Object[] {"error", code, r, message, null, true});
			}

			public void onRangeError(int code, HttpRequest r, Vector info)
			{
				into.add(new Object[] {"progress", code, r, info, null, false});
			}
		};
	}

	@BeforeClass
	public static void begin() throws Exception
	{
		startServer();
		// Any dispatcher already present is dropped before a fresh instance is created and
		// started.
		dropDispatcher();
		dispatcher = Dispatcher2.createInstance(2, 10);
		dispatcher.start();
		// Events for key 1 go to pages and events for key 3 to downloads; the dispatcher decides
		// which requests use which key.
		dispatcher.addKeyedCallback((byte) 1, recorder(pages));
		dispatcher.addKeyedCallback((byte) 3, recorder(downloads));
	}

	@AfterClass
	public static void end() throws Exception
	{
		dropDispatcher();
		stopServer();
	}

	/** Waits for the first response, error or 6009; progress events (5000-5003) are skipped. */
	private static Object[] outcome(LinkedBlockingQueue<Object[]> queue) throws InterruptedException
	{
		while (true)
		{
			// Each poll waits up to 20 s, so a steady flow of progress events keeps the wait
			// going.
			Object[] e = queue.poll(20, TimeUnit.SECONDS);
			assertNotNull("no reply within 20 s", e);
			if (!"progress".equals(e[0]) || ((Integer) e[1]).intValue() == 6009)
			{
				return e;
			}
		}
	}

	private static HttpRequest pageRequest(String url)
	{
		// The reply hands pageUrl back: getUrl on the page test's reply returns "2".
		HttpRequest request = new HttpRequest(55, url, null);
		request.pageUrl = "2";
		request.pageName = "token";
		return request;
	}

	/** Sends a page request and returns {the final reply, its text, its resolved links}. */
	private static Object[] loadPage(HttpRequest request) throws Exception
	{
		pages.clear();
		dispatcher.enqueue(request);
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		HttpRequest reply;
		while (true)
		{
			Object[] e = outcome(pages);
			assertEquals("response", e[0]);
			reply = (HttpRequest) e[2];
			// Replies whose type is not 55 are skipped; only chunks of the page request form the
			// page.
			if (reply.type != 55)
			{
				continue;
			}
			page.write((byte[]) e[4]);
			// Chunks are appended in arrival order until the one marked final.
			if (((Boolean) e[5]).booleanValue())
			{
				break;
			}
		}
		Document doc = new Document();
		doc.setContent(page.toByteArray());
		new Bytes(null, doc, false).parse(doc.content);
		StringBuffer text = new StringBuffer();
		Vector links = new Vector();
		for (int i = 0; i < doc.nodes.size(); i++)
		{
			// Links are resolved against the URL of the last reply.
			collect((LayoutNode) doc.nodes.get(i), reply.url, text, links);
		}
		return new Object[] {reply, text.toString(), links};
	}

	@Test
	public void pageComesBackAsDocumentWithItsLink() throws Exception
	{
		Object[] page = loadPage(pageRequest("http://site.example/text.html"));
		HttpRequest reply = (HttpRequest) page[0];
		assertEquals("http://site.example/text.html", reply.url);
		assertEquals("2", reply.getUrl());
		assertTrue(page[2].toString(), ((Vector) page[2]).contains("http://site.example/index.html"));
	}

	@Test
	public void fileBehindALinkComesBackAsOffer() throws Exception
	{
		pages.clear();
		dispatcher.enqueue(pageRequest("http://site.example/files/readme.txt"));
		Object[] e = outcome(pages);
		HttpRequest offer = (HttpRequest) e[2];
		// The file comes back as one final reply of type 54 instead of page chunks; its name is
		// the URL and its FileSIZE header holds the size.
		assertEquals(54, offer.type);
		assertTrue(((Boolean) e[5]).booleanValue());
		assertEquals("http://site.example/files/readme.txt", offer.getName());
		assertTrue(Integer.parseInt(offer.getHeader("FileSIZE")) > 0);
	}

	@Test
	public void postedFormReachesThePageAndItsCookieComesBack() throws Exception
	{
		// The same form is posted twice; the page echoes the query text and a visit count read
		// from its cookie. The second reply must show the count one higher, so the cookie from the
		// first reply was sent back.
		String[] seen = new String[2];
		for (int i = 0; i < 2; i++)
		{
			HttpRequest post = pageRequest("http://site.example/form/echo");
			post.method = "POST"; // as BrowserController sends a form
			post.body = StringUtils.toUtf8Bytes("q=net+test");
			seen[i] = (String) loadPage(post)[1];
		}
		assertTrue(seen[0], seen[0].indexOf("net test") >= 0);
		// 11 is the length of "by cookie: "; for "by cookie: 3 ..." the count is parsed from after
		// that text up to the next space, giving 3.
		int at = seen[0].indexOf("by cookie: ") + 11;
		int visits = Integer.parseInt(seen[0].substring(at, seen[0].indexOf(' ', at)));
		assertTrue(seen[1], seen[1].indexOf("by cookie: " + (visits + 1)) >= 0);
	}

	@Test
	public void refusedRangeGives6009() throws Exception
	{
		downloads.clear();
		// A persistent request of type 56 asks for a range starting far beyond the file; the
		// refusal arrives as a progress event with code 6009, which outcome does not skip.
		HttpRequest request = new HttpRequest(56, "http://site.example/files/readme.txt", null);
		request.persistent = true;
		request.setHeader("range", "bytes=99999999-");
		dispatcher.enqueue(request);
		Object[] e = outcome(downloads);
		assertEquals("progress", e[0]);
		assertEquals(6009, ((Integer) e[1]).intValue());
	}

	@Test
	public void relativeLinksResolveAgainstThePage()
	{
		// The base has a query and a fragment. Dot segments resolve against the base directory, a
		// bare query replaces query and fragment, and a bare fragment keeps the query. A
		// network-path reference takes only the scheme, and .. above the root stops at the root.
		String base = "http://h.example/p/q/r.html?x=1#top";
		assertEquals("http://h.example/p/a/b?y#z", ResourceStore.resolve("../a/./b?y#z", base));
		assertEquals("http://h.example/p/q/r.html?k=v", ResourceStore.resolve("?k=v", base));
		assertEquals("http://h.example/p/q/r.html?x=1#end", ResourceStore.resolve("#end", base));
		assertEquals("http://o.example/z", ResourceStore.resolve("//o.example/z", base));
		assertEquals("http://h.example/", ResourceStore.resolve("../../..", base));
	}

	/** Gathers the text (attribute 155) and the resolved links (110) of a node and its children. */
	private static void collect(LayoutNode node, String base, StringBuffer text, Vector links)
	{
		if (node.getStringAttr((short) 155) != null)
		{
			text.append(node.getStringAttr((short) 155)).append(' ');
		}
		if (node.getStringAttr((short) 110) != null)
		{
			links.addElement(UrlUtils.resolve(node.getStringAttr((short) 110), base));
		}
		// Nodes without children may have a null array, which the loop condition allows.
		for (int i = 0; node.children != null && i < node.children.length; i++)
		{
			collect(node.children[i], base, text, links);
		}
	}
}

/*
 * Builds page-proxy replies as encoded ServicePacket records and checks that
 * ContentReceiver.process splits them into a separate image request and the page's own document.
 * reply() and aSecondBodyRecordIsReadWhole assemble the bytes; feed() passes them to one receiver
 * in fixed-size chunks and gathers what each call returns. smallChunksGiveTheSameRecords compares
 * a single whole call with chunks of 1, 3, 5 and 7 bytes, so records and bodies get split across
 * calls.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * ContentReceiver reading a page-proxy reply: [transfer header][image record][image][document
 * record][document], whole or cut into small chunks.
 */
public class ContentReceiverTest
{
	/** A record written from tag/value pairs by the stand-in's Rec, for the records the client only reads. */
	private static StructBase fields(Object... pairs)
	{
		// Pairs alternate an Integer tag and its value, so pairs must have even length.
		stubs.StandInServer.Rec r = new stubs.StandInServer.Rec("test");
		for (int i = 0; i < pairs.length; i += 2)
		{
			r.put(((Integer) pairs[i]).intValue(), pairs[i + 1]);
		}
		return r;
	}

	private static byte[] record(String name, StructBase value) throws IOException
	{
		// The record is the named struct inside a packet whose servant and function are both
		// RequestData.NAME, after an entry with an empty key and Integer 0.
		ServicePacket p = new ServicePacket();
		p.setServant(RequestData.NAME);
		p.setFunction(RequestData.NAME);
		p.put("", new Integer(0));
		p.put(name, value);
		return p.encode();
	}

	private static byte[] bytes(int n, int seed)
	{
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
		{
			// The fill is i * 7 + seed cut to a byte, so seed 2 gives 2, 9, 16 and so on; each
			// body gets its own seed and stays distinguishable.
			b[i] = (byte) (i * 7 + seed);
		}
		return b;
	}

	static byte[] reply() throws IOException
	{
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		// Tag 6 matches the length of the body written after it (40 here, 300 below). Tag 10 comes
		// back as the image's wImgCacheFNV header, "123".
		records.write(record("BrokerContentInfo", fields(0, 1, 1, 5, 2, 0, 3, 0, 4, "", 5, "http://x.example/a.png", 6, 40, 8,
				"HTTP/1.1 200 OK\r\n", 10, 123)));
		records.write(bytes(40, 1));
		records.write(record("BrokerContentInfo", fields(0, 1, 1, 0, 2, 0, 3, 0, 4, "Title", 5, "http://x.example/", 6, 300, 8,
				"HTTP/1.1 200 OK\r\nCurUrl: http://x.example/final\r\nSet-Cookie: s=1\r\n")));
		records.write(bytes(300, 2));
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// Tag 7 carries records.size(), the byte count of every record and body after this header.
		all.write(record("BrokerTransferResponse", fields(0, "t", 1, 0, 2, "OK", 3, 0, 4, "", 5, 0, 6, "", 7, records.size())));
		records.writeTo(all);
		return all.toByteArray();
	}

	@Test
	public void aSecondBodyRecordIsReadWhole() throws IOException
	{
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		records.write(record("BrokerContentInfo", fields(0, 1, 1, 0, 2, 0, 3, 0, 4, "", 5, "http://x.example/", 6, 30, 8, "HTTP/1.1 200 OK\r\n")));
		records.write(bytes(30, 3));
		records.write(record("BrokerContentInfo", fields(0, 1, 1, 0, 2, 0, 3, 0, 4, "", 5, "http://x.example/", 6, 20, 8, "HTTP/1.1 200 OK\r\n")));
		records.write(bytes(20, 4));
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(record("BrokerTransferResponse", fields(0, "t", 1, 0, 2, "OK", 3, 0, 4, "", 5, 0, 6, "", 7, records.size())));
		records.writeTo(all);
		HttpRequest page = new HttpRequest(55, "http://x.example/", null);
		Object[] parts = new ContentReceiver().process(page, all.toByteArray(), 0, all.size(), true);
		assertEquals(2, parts.length);
		// the last chunk taken is the whole second body, and it ends the page
		assertArrayEquals(bytes(20, 4), page.getData());
		// isFinal is asserted to be true here, ending the page.
		assertTrue(page.isFinal());
	}

	/** Feeds the reply in chunks of size n; returns {document bytes, image request, page request, receiver}. */
	private static Object[] feed(byte[] reply, int n)
	{
		ContentReceiver receiver = new ContentReceiver();
		HttpRequest page = new HttpRequest(55, "http://x.example/", null);
		ByteArrayOutputStream document = new ByteArrayOutputStream();
		List<HttpRequest> images = new ArrayList<HttpRequest>();
		boolean sawFinal = false;
		// The last chunk is shortened by Math.min: 7-byte chunks of a 10-byte reply are 7 bytes
		// and then 3.
		for (int off = 0; off < reply.length; off += n)
		{
			Object[] parts = receiver.process(page, reply, off, Math.min(n, reply.length - off), true);
			for (Object o : parts)
			{
				HttpRequest part = (HttpRequest) o;
				// Document parts are the same object as page, so identity tells them apart from
				// image requests.
				if (part == page)
				{
					assertTrue("chunk after the final one", !sawFinal);
					document.write(part.getData(), 0, part.getData().length);
					sawFinal = part.isFinal();
				}
				else
				{
					images.add(part);
				}
			}
		}
		assertTrue("document never final", sawFinal);
		assertEquals(1, images.size());
		return new Object[] {document.toByteArray(), images.get(0), page, receiver};
	}

	@Test
	public void smallChunksGiveTheSameRecords() throws IOException
	{
		byte[] reply = reply();
		Object[] whole = feed(reply, reply.length);
		assertArrayEquals(bytes(300, 2), (byte[]) whole[0]);
		HttpRequest image = (HttpRequest) whole[1];
		assertEquals(52, image.type);
		assertEquals("http://x.example/a.png", image.url);
		assertEquals("123", image.getHeader("wImgCacheFNV"));
		assertArrayEquals(bytes(40, 1), image.getData());
		assertEquals("http://x.example/final", ((HttpRequest) whole[2]).url);
		for (int n = 1; n <= 7; n += 2)
		{
			Object[] cut = feed(reply, n);
			assertArrayEquals("chunk " + n, (byte[]) whole[0], (byte[]) cut[0]);
			assertArrayEquals("chunk " + n, image.getData(), ((HttpRequest) cut[1]).getData());
			assertEquals("chunk " + n, "http://x.example/final", ((HttpRequest) cut[2]).url);
			// cookies[0] holds the single cookie from the document record's Set-Cookie s=1,
			// however the reply was cut.
			assertEquals("chunk " + n, 1, ((ContentReceiver) cut[3]).cookies[0].size());
		}
	}
}

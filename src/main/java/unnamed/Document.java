package unnamed;

import java.util.Vector;

/**
 * The root of a page: its own box is the page extent and its attributes are the page's (8
 * background, 110 prefetch URL, 205-214 border). The nodes, in document and paint order, point
 * with their attribute offsets into {@link #data}. Filled by {@link Bytes}; see there for the
 * format.
 */
public class Document extends LayoutNode
{
	/** The page's nodes in document order; line fragments are children of their run. */
	public ByteWriter nodes = new ByteWriter();
	/** WML tasks and HTML forms (WmlTarget), keyed by their id; {@link #forms} is the same list. */
	public Vector targets = new Vector();
	/**
	 * forms is the same Vector object as targets, so an element added to one is in both.
	 */
	public Vector forms = targets;
	/** HeaderField entries the page carries (Content-Type, Refresh); consumed by the loader. */
	public Vector headers = new Vector();

	/** The page bytes: data is what attribute offsets index; content and rawData are the same. */
	public byte[] data;
	public byte[] content;
	public byte[] rawData;

	public int backgroundColor = 0xFFFFFF;
	/** 1 when WML variables are collected from named fields. */
	public int namingMode;
	/** 1 when $var references in hrefs are substituted. */
	public int urlMode;

	public Document()
	{
		super(null);
		// The root is its own document, so its document field points back at itself.
		document = this;
	}

	/** Appends a chunk of the page stream as it arrives. */
	public final void setContent(byte[] chunk)
	{
		// A null or empty chunk leaves the page as it is.
		if (chunk == null || chunk.length == 0) {
			return;
		}
		byte[] all = chunk;
		if (content != null && content.length > 0) {
			// Each chunk copies all bytes received so far: chunks of 100 and then 50 bytes give
			// one new 150-byte array.
			all = new byte[content.length + chunk.length];
			System.arraycopy(content, 0, all, 0, content.length);
			System.arraycopy(chunk, 0, all, content.length, chunk.length);
		}
		// The three fields always name one array; since chunks are only appended, earlier bytes
		// keep their offsets.
		content = data = rawData = all;
	}

	/** Sets the whole page at once (restored or cached pages). */
	public final void load(byte[] body)
	{
		content = data = rawData = body;
	}
}

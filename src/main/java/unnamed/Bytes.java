package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * The binary page format: the static codec for attribute blocks, and the incremental parser that
 * reads a page stream into a {@link Document}. The server lays the page out; every node arrives
 * with its pixel box. All numbers are big-endian.
 *
 * <pre>
 * ID    := U8 0x00-0xFE, or 0xFF U16              attribute id, node tag
 * LEN   := U8 0x00-0xFE, or 0xFF I32              lengths; a VINT is an int coded the same way
 * STR   := LEN bytes                              UTF-8, passed through decode
 * ENTRY := id:ID value                            value by typeOf(id): 0 STR, 1 U8, 2 I16,
 *                                                 3 VINT, 4 I32, -1 nothing
 * attribute block := ENTRY*                       no count; the first entry of an id wins
 *
 * PAGE     := ITEM*
 * ITEM     := kind:U8 len:LEN body[len]           only whole items are consumed
 *  1 DOC    := flags:U8 NODEBODY                  first; bit0 namingMode, bit1 urlMode
 *  2 NODE   := NODEBODY                           -> Document.nodes
 *  3 TARGET := id:VINT kind:U8 method:U8 opts:U8 href:STR title:STR enctype:STR
 *  4 HEADER := name:STR value:STR                 -> Document.headers
 *  0 END    (len 0)                               nothing after it is read
 * NODEBODY := tag:ID x:VINT y:VINT w:VINT h:VINT alen:LEN attrs[alen] n:LEN NODEBODY{n}
 * </pre>
 *
 * Items of another kind are skipped by their length, and so is an item that is malformed inside.
 * DOC carries the page box (0, 0, width, height), attribute 8 the background colour, 110 the next
 * page to prefetch, 205-214 the page border. Children of a node are its line fragments, or the
 * options (tag 24) and option groups (tag 25) of a select.
 * <p>
 * A node with tag 22 or 23 becomes a {@link ListElement}, one whose attribute 12 is 48 or 83 an
 * {@link InputElement}, any other a plain LayoutNode; TARGET makes a {@link WmlTarget}, HEADER a
 * {@link HeaderField}.
 * </p>
 */
public final class Bytes
{
	/** Attribute types returned by {@link #typeOf}. */
	public static final int STRING = 0, BYTE = 1, SHORT = 2, VINT = 3, INT = 4, NONE = -1;

	/** Item kinds of the page stream. */
	public static final int END = 0, DOC = 1, NODE = 2, TARGET = 3, HEADER = 4;

	/**
	 * Implemented by the page-model classes the parser makes. Nodes are called after their box,
	 * attributes and children are set, with fields null. WmlTarget gets the item's fields in
	 * framing order, numbers as Integer and STR as String.
	 */
	public interface Part
	{
		void parsed(Document document, Object[] fields);
	}

	/** The next page to prefetch (DOC attribute 110), when prefetching is on; else null. */
	public String prefetchUrl;
	/** True while the last item seen is not complete yet. */
	public boolean pending;
	/** Where the next item starts in the content. */
	public int offset;

	private final Document document;
	private final boolean prefetch;

	/**
	 * @param entry    the CacheEntry the page belongs to; the format needs nothing from it, and it
	 *                 is typed Object so that this codec, which every node uses, does not depend
	 *                 on the loader
	 * @param document the document that receives the nodes
	 * @param prefetch whether the page's prefetch URL is taken (only with a cache to keep it)
	 */
	public Bytes(Object entry, Document document, boolean prefetch)
	{
		this.document = document;
		this.prefetch = prefetch;
	}

	// ------------------------------------------------------------------ codec

	/** The value type of an attribute id; one table shared by client and server. */
	public static int typeOf(short id)
	{
		// An id not listed here is read as carrying no value. A valued id added on one side only
		// shifts every later entry of the block.
		switch (id) {
		case 72: case 83: case 102: case 110: case 114: case 127: case 148: case 151:
		case 155: case 156: case 157: case 158: case 160: case 184: case 197: case 198:
		case 203: case 215:
			return STRING;
		case 12: case 159: case 202: case 205: case 207: case 209: case 211: case 213: case 216:
			return BYTE;
		case 123: case 138: case 204:
			return SHORT;
		case 199: case 200: case 201:
			return VINT;
		case 7: case 8: case 206: case 208: case 210: case 212: case 214:
			return INT;
		default:
			return NONE;
		}
	}

	public static short readId(byte[] d, int p)
	{
		int b = d[p] & 0xFF;
		// Ids 0-254 take one byte; 0xFF is followed by two bytes, so FF 01 2C reads 300. Ids above
		// 32767 come back negative.
		return b == 0xFF ? (short) (((d[p + 1] & 0xFF) << 8) | (d[p + 2] & 0xFF)) : (short) b;
	}

	public static int idLength(byte[] d, int p)
	{
		return (d[p] & 0xFF) == 0xFF ? 3 : 1;
	}

	public static short readKey(byte[] d, int p)
	{
		return readId(d, p);
	}

	public static int keyLength(byte[] d, int p)
	{
		return idLength(d, p);
	}

	public static int readLength(byte[] d, int p)
	{
		int b = d[p] & 0xFF;
		// The escaped form is a full signed I32, so a length can be negative. For example, 05
		// reads 5 and FF 00 00 01 00 reads 256.
		return b == 0xFF ? readInt(d, p + 1) : b;
	}

	public static int lengthSize(byte[] d, int p)
	{
		return (d[p] & 0xFF) == 0xFF ? 5 : 1;
	}

	public static short readShort(byte[] d, int p)
	{
		// Signed, so FF FE reads -2.
		return (short) (((d[p] & 0xFF) << 8) | (d[p + 1] & 0xFF));
	}

	public static short readShortValue(byte[] d, int p)
	{
		return readShort(d, p);
	}

	public static int readInt(byte[] d, int p)
	{
		return ((d[p] & 0xFF) << 24) | ((d[p + 1] & 0xFF) << 16) | ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF);
	}

	public static int readIntValue(byte[] d, int p)
	{
		return readInt(d, p);
	}

	/** Bytes taken by the value of attribute id at p, so a reader can step over it. */
	public static int valueSize(byte[] d, short id, int p)
	{
		switch (typeOf(id)) {
		case STRING:
			return lengthSize(d, p) + readLength(d, p);
		case BYTE:
			return 1;
		case SHORT:
			return 2;
		case VINT:
			// A VINT value is only its LEN coding, 1 or 5 bytes.
			return lengthSize(d, p);
		case INT:
			return 4;
		default:
			// A NONE id is followed directly by the next entry.
			return 0;
		}
	}

	/**
	 * Makes page text ready for UTF-8 conversion, in place and keeping the length: valid UTF-8 is
	 * left as it is; bytes that never occur in UTF-8 (0xC0, 0xC1, 0xF5-0xFF) become '?'.
	 */
	public static void decode(byte[] b)
	{
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			// Other malformed sequences, such as a lone continuation byte, reach the UTF-8 decoder
			// unchanged.
			if (c == 0xC0 || c == 0xC1 || c >= 0xF5) {
				b[i] = (byte) '?';
			}
		}
	}

	/**
	 * The int value of attribute id in the block data[off..off+len), or Integer.MIN_VALUE when it
	 * is absent or not a number. A string value is decoded, trimmed and parsed; a byte is
	 * unsigned. The tag does not change the result.
	 */
	public static int findInt(short tag, short id, int off, int len, byte[] data)
	{
		int p = off;
		int end = off + len;
		while (p < end) {
			short key = readId(data, p);
			p += idLength(data, p);
			// The first entry with the id returns, so a later duplicate is never read.
			if (key == id) {
				switch (typeOf(id)) {
				case STRING:
					try {
						// " 42 " gives 42; a value that is not a number gives MIN_VALUE, the same
						// as an absent one.
						return Integer.parseInt(readString(data, p).trim());
					} catch (NumberFormatException e) {
						return Integer.MIN_VALUE;
					}
				case BYTE:
					// Unsigned, so 0xFF gives 255.
					return data[p] & 0xFF;
				case SHORT:
					return readShort(data, p);
				case VINT:
					return readLength(data, p);
				case INT:
					return readInt(data, p);
				default:
					return Integer.MIN_VALUE;
				}
			}
			// Stepping uses the type of the key just read, so each entry must match typeOf on both
			// sides.
			p += valueSize(data, key, p);
		}
		return Integer.MIN_VALUE;
	}

	public static int getIntValue(short tag, short id, int off, int len, byte[] data)
	{
		return findInt(tag, id, off, len, data);
	}

	/** Reads the STR at p (LEN + bytes) through decode; "" if UTF-8 is not supported. */
	public static String readString(byte[] d, int p)
	{
		int l = readLength(d, p);
		// A negative or too-long length throws here; inside append this drops only the current
		// item.
		byte[] b = new byte[l];
		System.arraycopy(d, p + lengthSize(d, p), b, 0, l);
		decode(b);
		try {
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	// ------------------------------------------------------------------ parser

	/** Parses a whole page: {@link #append}, then an incomplete last item is dropped. */
	public final void parse(byte[] content)
	{
		append(content);
		// No more content will come, so a partial tail is dropped instead of being waited for.
		pending = false;
	}

	/**
	 * Reads the whole items of content from {@link #offset} on. The content only ever grows at
	 * its end, so the attribute offsets of nodes already read stay valid; it becomes the
	 * document's data.
	 */
	public final void append(byte[] content)
	{
		if (content == null) {
			return;
		}
		// Set before reading, because nodes keep offsets into this array instead of copies.
		document.data = content;
		pending = false;
		while (offset < content.length) {
			int p = offset;
			// An item needs its kind byte and the whole LEN prefix before its length is known.
			// With the 0xFF form this means 6 bytes from p.
			if (p + 2 > content.length || p + 1 + lengthSize(content, p + 1) > content.length) {
				pending = true;
				return;
			}
			int kind = content[p] & 0xFF;
			int body = p + 1 + lengthSize(content, p + 1);
			int len = readLength(content, p + 1);
			// The offset is not moved past END, so every later append stops at the same place.
			if (kind == END || len < 0) {
				return;
			}
			// The offset stays at the item's start, so the next append reads the item again once
			// it is complete.
			if (body + len > content.length) {
				pending = true;
				return;
			}
			try {
				readItem(kind, content, body);
			} catch (RuntimeException malformed) {
				// the item is dropped; its length still leads to the next one
			}
			// Moves on by the declared length even after a malformed item, so one bad item does
			// not lose the rest.
			offset = body + len;
		}
	}

	private void readItem(int kind, byte[] d, int p)
	{
		switch (kind) {
		case DOC: {
			int flags = d[p] & 0xFF;
			Document doc = document;
			// A DOC item restarts the page: nodes, targets and headers read before it are dropped.
			doc.nodes.clear();
			doc.targets.removeAllElements();
			doc.headers.removeAllElements();
			doc.namingMode = flags & 1;
			doc.urlMode = (flags >> 1) & 1;
			readNode(d, p + 1, doc);
			int bg = doc.getIntAttr((short) 8);
			// An absent value or -1 leaves the current background colour unchanged.
			if (bg != Integer.MIN_VALUE && bg != -1) {
				doc.backgroundColor = bg;
			}
			if (prefetch) {
				prefetchUrl = doc.getStringAttr((short) 110);
			}
			break;
		}
		case NODE: {
			// The one-element array tells readNode to make a new node and hand it back.
			LayoutNode[] out = new LayoutNode[1];
			readNode(d, p, out);
			document.nodes.add(out[0]);
			break;
		}
		case TARGET: {
			Object[] f = new Object[7];
			// f holds id, then kind, method and opts, then href, title and enctype, in the order
			// of the TARGET item.
			f[0] = new Integer(readLength(d, p));
			p += lengthSize(d, p);
			for (int i = 1; i <= 3; i++) {
				f[i] = new Integer(d[p++] & 0xFF);
			}
			for (int i = 4; i <= 6; i++) {
				f[i] = readString(d, p);
				p += lengthSize(d, p) + readLength(d, p);
			}
			WmlTarget t = new WmlTarget();
			t.parsed(document, f);
			document.targets.addElement(t);
			break;
		}
		case HEADER: {
			String name = readString(d, p);
			p += lengthSize(d, p) + readLength(d, p);
			HeaderField h = new HeaderField();
			h.name = name;
			h.value = readString(d, p);
			document.headers.addElement(h);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Reads a NODEBODY at p into target (the document) or, when target is a one-element array,
	 * into a new node stored there. Returns the position after the body.
	 */
	private int readNode(byte[] d, int p, Object target)
	{
		short tag = readId(d, p);
		p += idLength(d, p);
		int[] box = new int[4];
		for (int i = 0; i < 4; i++) {
			box[i] = readLength(d, p);
			p += lengthSize(d, p);
		}
		int alen = readLength(d, p);
		p += lengthSize(d, p);
		LayoutNode node;
		if (target instanceof Document) {
			node = (Document) target;
		} else {
			// Attribute 12 is read from the block before the node exists, because it decides the
			// node's class.
			int kind = findInt(tag, (short) 12, p, alen, d);
			// Tags 22 and 23 take precedence over an input kind.
			node = tag == 22 || tag == 23 ? new ListElement()
					: kind == 48 || kind == 83 ? new InputElement() : new LayoutNode(document);
			((LayoutNode[]) target)[0] = node;
		}
		node.document = document;
		node.tag = tag;
		node.x = box[0];
		node.y = box[1];
		node.width = box[2];
		node.height = box[3];
		// The offset points into document.data and stays valid because the content only grows at
		// its end.
		node.attrOffset = p;
		node.attrLength = alen;
		p += alen;
		int n = readLength(d, p);
		p += lengthSize(d, p);
		// When n is 0, children keeps whatever it held, which matters for a Document read again.
		if (n > 0) {
			LayoutNode[] children = new LayoutNode[n];
			LayoutNode[] out = new LayoutNode[1];
			for (int i = 0; i < n; i++) {
				p = readNode(d, p, out);
				children[i] = out[0];
			}
			node.children = children;
		}
		// Called after the children are read, so a Part sees its whole subtree.
		if (node instanceof Part) {
			((Part) node).parsed(document, null);
		}
		return p;
	}
}

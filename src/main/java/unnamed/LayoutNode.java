package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Node for XHTML tree document nodes holding the visual size of the
 * items.
 */
public class LayoutNode {
	public short     tag;           // tag id
	public Document  document;      // linked document
	public LayoutNode[] children;       // children of this node
	public int       attrOffset;    // offset to attribute data
	public int       attrLength;    // length of attribute data
	public int       childIndex   = 0;

	public int       x;             // x position of this item
	public int       y;             // y position of this item
	public int       width;         // total width in pixel of the node
	public int       height;        // total height in pixel of the node

	public boolean   hidden;
	public int       level = 0;
	public byte      flags;         // 1 tiled image, 2 caption (speed-dial cells)
	public boolean   focusable = true; // false keeps client-made links out of text selection

	public LayoutNode(Document d) {
		document = d;
	}

	/**
	 * Copy all values from the other node to this node.
	 * 
	 * @param origin
	 */
	public final void copyFrom(LayoutNode origin) {
		x = origin.x;
		y = origin.y;
		attrLength = origin.attrLength;
		attrOffset = origin.attrOffset;
		height = origin.height;
		children = origin.children;
		tag = origin.tag;
		width = origin.width;
		hidden = origin.hidden;
	}

	/**
	 * Get a string, if only one attribute is available for it
	 * 
	 * @param attrId attribute id
	 * @return string or null
	 */
	public String getStringAttr(short attrId) {
		short key;
		int offset = attrOffset;
		byte array[] = document.data;
		int l;

		// not a string attribute?
		if (Bytes.typeOf(attrId) != 0) {
			return null;
		}

		// go to the attribute
		while (offset < attrOffset + attrLength) {
			key = Bytes.readKey(array, offset);
			offset += Bytes.keyLength(array, offset);
			if (attrId == key) {
				// get string length
				l = Bytes.readLength(array, offset);
				offset += Bytes.lengthSize(array, offset);
				byte[] b = new byte[l];
				System.arraycopy(array, offset, b, 0, l);
				// Bytes are decoded in the copy, leaving document.data unchanged.
				Bytes.decode(b);
				String s = "";
				try {
					// Stays "" if UTF-8 is unsupported, so a found attribute never gives null.
					s = new String(b, "UTF-8");
				} catch (UnsupportedEncodingException use) {
				}
				return s;
			} else {
				// skip to next attribute
				offset += Bytes.valueSize(array, key, offset);
			}
		}

		return null;
	}

	public boolean getBoolAttr(short attrId) {
		short key;
		int offset = attrOffset;
		byte array[] = document.data;

		while (offset < attrOffset + attrLength) {
			key = Bytes.readKey(array, offset);
			offset += Bytes.keyLength(array, offset);
			if (attrId == key) {
				switch (Bytes.typeOf(attrId)) {
				case 0: { // string boolean?
					int l;
					// get string length
					l = Bytes.readLength(array, offset);
					offset += Bytes.lengthSize(array, offset);

					// A string counts as true only when it is one nonzero byte long.
					return l == 1 && array[offset] != 0;
				}
				case 1:
					return array[offset] != 0;
				case 2:
					return Bytes.readShort(array, offset) != 0;
				case 3:
					return Bytes.readLength(array, offset) != 0;
				case 4:
					return Bytes.readInt(array, offset) != 0;
				default:
					// other types: go on reading right after the key
					continue;
				}
			}
			// skip existing attribute
			offset += Bytes.valueSize(array, key, offset);
		}
		// default value if attribute is not found is false
		return false;
	}

	/**
	 * Get the integer value of an attribute of this node.
	 */
	public int getIntAttr(short attrId) {
		return Bytes.findInt(tag, attrId, attrOffset, attrLength, document.data);
	}

	/**
	 * Get the bounds of a node; a node with children spans all of them.
	 */
	public final Rect getBounds() {
		if (children == null || children.length == 0) {
			return new Rect(x, y, width, height);
		} else {
			// size of this node is determined by its children
			int right = children[0].x + children[0].width;
			int left = children[0].x;

			for (int a = 1; a < children.length; a++) {
				if (children[a].x < left) {
					left = children[a].x;
				}
				if (children[a].x + children[a].width > right) {
					right = children[a].x + children[a].width;
				}
			}

			return new Rect(left, children[0].y, right
					- left, children[children.length - 1].y
					+ children[children.length - 1].height - children[0].y);
		}
	}

	/**
	 * Check if a specific point hits the a node.
	 */
	public final boolean containsPoint(int x, int y) {
		// A node with children is tested only against the children, not its own box; this holds
		// for intersects and contains too.
		Rect rootArea;
		if (children == null || children.length == 0) {
			rootArea = new Rect(this.x, this.y, this.width, this.height);
			if (rootArea.contains(x, y)) {
				return true;
			}
		} else {
			// node has children that may be hit
			LayoutNode child;

			for (int a = 0; a < children.length; a++) {
				child = children[a];

				// compare point of touch with node size
				rootArea = new Rect(child.x, child.y, child.width, child.height);
				if (rootArea.contains(x, y)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Check if the node intersects the specified rectangular area. The
	 * rect is expected not to be null.
	 */
	public final boolean intersects(Rect area) {
		Rect rootArea;
		if (children == null || children.length == 0) {
			// no children
			rootArea = new Rect(x, y, width, height);
			if (rootArea.intersects(area)) {
				return true;
			}
		} else {
			// has children to check
			LayoutNode child;

			for (int a = 0; a < children.length; a++) {
				child = children[a];

				rootArea = new Rect(child.x, child.y, child.width, child.height);
				if (rootArea.intersects(area)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Check if the node contains the specified area. The rect is
	 * expected not to be null.
	 */
	public final boolean contains(Rect area) {
		Rect rectBounds;
		if (children == null || children.length == 0) {
			rectBounds = new Rect(x, y, width, height);
			if (rectBounds.contains(area)) {
				return true;
			}
		} else {
			LayoutNode ln;
			for (int a = 0; a < children.length; a++) {
				ln = children[a];
				rectBounds = new Rect(ln.x, ln.y, ln.width, ln.height);
				if (rectBounds.contains(area)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Check whether a node is visible or not. Visibility depends on the
	 * hidden-flag, the tag and some of its attributes.
	 * 
	 * @return false if invisible
	 */
	public boolean isVisible() {
		// quick check via flag set when reading or hiding
		if (hidden) {
			return false;
		}

		switch (tag) {
		case 3: {
			short type = (short) this.getIntAttr((short) 12);
			// Integer.MIN_VALUE is the not-found result of getIntAttr; tag 3 shows if type is 2 or
			// 93, or attribute 200 is set.
			if (type != 2 && type != 93 && this.getIntAttr((short) 200) == Integer.MIN_VALUE) {
				return false;
			}
			return true;
		}
		case 21: {
			// disabled values are ignored
			String str = this.getStringAttr((short) 102);
			if (str != null) {
				if ((str.equalsIgnoreCase("disabled") || str.equalsIgnoreCase("true")) && this.getIntAttr((short) 200) == Integer.MIN_VALUE) {
					return false;
				}
			}
			return true;
		}
		case 22:
		case 23:
		case 36:
		case 49:
		case 50:
			return true;
		}

		// go with invisible for all other tags
		return false;
	}

	/**
	 * Check whether a node is focusable and may receive key events
	 * 
	 * @return true if yes
	 */
	public final boolean isFocusable() {
		// Only tags 3 and 49 take focus, unless marked not focusable; unlike isVisible,
		// attributes are not checked.
		if (!hidden && focusable && (tag == 3 || tag == 49)) {
			return true;
		}
		return false;
	}

	/**
	 * Check whether a node is a focus item (a link, control or image the user can select).
	 */
	public boolean isSelectable() {
		return isVisible();
	}
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Fonts
{
	/*
	 * UI fonts, the skin (colours and tile images) and the key map. Page text uses the AppConfig
	 * fonts; only captions of client-made nodes use text/indent here.
	 * Skins: 0 standard, 1 night, 2.. custom skins kept in the record store SKIN_STORE (one record
	 * per skin: int id, UTF name, COLOR_COUNT ints).
	 */

	/** Number of skin colours. */
	public static final int COLOR_COUNT = 88;
	/** Custom skins that may be installed at once. */
	public static final int MAX_CUSTOM_SKINS = 3;
	private static final String SKIN_STORE = "skins";

	/** UI font; BrowserPainter's static sizes are taken from it. */
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/** Caption font of client-made page nodes, and the font their indent is measured in. */
	public static Font text = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * indent is the same Font object as text; setZoom sets both together.
	 */
	public static Font indent = text;

	/**
	 * Skin colours. 0 menu background, 1 text, 2 selected text, 3 clock, 4 bar text, 10 hint text,
	 * 11 field fill, 12 field border, 13 field text, 14 scroll thumb, 15 bevel, 26 selection,
	 * 27/28 field shade, 33/34 list row gradient, 35 list row border, 42 list row light line,
	 * 43 list row text, 44/45 bar lines, 46/47 bar gradient, 55/56 button gradient, 57/58 button
	 * frames, 61 tip text, 63 selected row frame, 65/66 row header and row text, 67/68 row gradient,
	 * 69/70 progress, 71 row separator, 82/83 paused progress, 86 focus border, 87 link text.
	 */
	public static int[] colors;
	/** Skin tiles: 0 bottom bar, 1 title/list row. Null draws the gradient only. */
	public static Image[] images = new Image[2];

	/**
	 * 0 to match colors starting as STANDARD.
	 */
	private static int skin;

	/**
	 * STANDARD and NIGHT each hold COLOR_COUNT (88) entries; a shorter table would fail at the
	 * higher indexes, and addSkin fills missing custom colours from STANDARD.
	 */
	private static final int[] STANDARD = { 0xFFFFFF, 0x000000, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xE0E0E0,
			0xC0C0C0, 0x808080, 0x404040, 0xF0F0F0, 0x999999, 0xFFFFFF, 0x7F9DB9, 0x000000, 0x6A8CAF, 0xFF9900,
			0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD,
			0x316AC5, 0xDDDDDD, 0xFFFFFF, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xF4F7FB, 0xD8E1EC, 0xA0B0C0,
			0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xFFFFFF, 0x1F2F3F, 0x1A3D66, 0x5C86B8,
			0x3C6AA5, 0x1E3F6E, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xFAFAFA,
			0xD6D6D6, 0x8C8C8C, 0xFFFFFF, 0xDDDDDD, 0xDDDDDD, 0xFFFF99, 0xDDDDDD, 0x316AC5, 0xDDDDDD, 0xFFFFFF,
			0x000000, 0xF4F4F4, 0xE0E0E0, 0x9FD36B, 0x5FA83A, 0xC8C8C8, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD,
			0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xDDDDDD, 0xF5D77A, 0xD9A520, 0xDDDDDD, 0xDDDDDD,
			0xFF9900, 0x0000EE };

	private static final int[] NIGHT = { 0x1C1C1C, 0xB0B0B0, 0xFFFFFF, 0x909090, 0xA0A0A0, 0x303030,
			0x404040, 0x606060, 0x909090, 0x202020, 0x606060, 0x2A2A2A, 0x505050, 0xC0C0C0, 0x505A66, 0x9C6A1E,
			0x333333, 0x333333, 0x333333, 0x333333, 0x333333, 0x333333, 0x333333, 0x333333, 0x333333, 0x333333,
			0x2B4A75, 0x222222, 0x2A2A2A, 0x333333, 0x333333, 0x333333, 0x333333, 0x2E2E2E, 0x222222, 0x444444,
			0x333333, 0x333333, 0x333333, 0x333333, 0x333333, 0x333333, 0x3A3A3A, 0xA0A0A0, 0x000000, 0x2A2A2A,
			0x262626, 0x121212, 0x333333, 0x333333, 0x333333, 0x333333, 0x333333, 0x333333, 0x333333, 0x3A3A3A,
			0x262626, 0x555555, 0x444444, 0x333333, 0x333333, 0xC8B060, 0x333333, 0x2B4A75, 0x333333, 0xFFFFFF,
			0xA0A0A0, 0x262626, 0x1E1E1E, 0x3E6A2A, 0x2C4E1E, 0x3A3A3A, 0x333333, 0x333333, 0x333333, 0x333333,
			0x333333, 0x333333, 0x333333, 0x333333, 0x333333, 0x333333, 0x7A6A30, 0x5A4A18, 0x333333, 0x333333,
			0x9C6A1E, 0x6A8CCF };

	static {
		colors = STANDARD;
	}

	public static Font getFont() {
		return defaultFont;
	}

	public static Font getDefault() {
		return defaultFont;
	}

	public static Font getDefaultFont() {
		return defaultFont;
	}

	/** Draws s with the graphics' current font; a null string draws nothing. */
	public static void drawString(String s, int x, int y, int anchor, Graphics g) {
		if (s != null) {
			g.drawString(s, x, y, anchor);
		}
	}

	/**
	 * Chooses the UI font size: -1 small, 0 medium, 1 large (by platform at start-up). The title
	 * font is the bold face of the same size, and BrowserPainter's sizes follow.
	 */
	public static void adjustFontSize(int step) {
		// Any negative step gives small and any positive one large: 2 gives SIZE_LARGE.
		int size = step < 0 ? Font.SIZE_SMALL : step > 0 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
		defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
		// Called after both fonts are set, so BrowserPainter takes its sizes from the new plain
		// font.
		BrowserPainter.applyFont(defaultFont);
	}

	/** Page zoom level (10 full, 8, 4, 2): below 10 the caption font is the small one. */
	public static void setZoom(byte level) {
		// Only 10 and above gives the medium size; 8, 4 and 2 give the small one.
		text = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, level >= 10 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
		indent = text;
	}

	public static int getSkin() {
		return skin;
	}

	/**
	 * Makes skin i current: 0 standard, 1 night, 2.. custom in install order. An index with no
	 * skin behind it selects the standard skin.
	 */
	public static void setSkin(int i) {
		int[] c = null;
		if (i == 1) {
			c = NIGHT;
		} else if (i >= 2) {
			// Each custom lookup reads the whole record store, so a deleted skin is seen at once.
			Object[] custom = readCustomSkin(i - 2);
			c = custom == null ? null : (int[]) custom[2];
		}
		if (c == null) {
			// Falls back to 0 so skin never names an index with no colours behind it.
			i = 0;
			c = STANDARD;
		}
		skin = i;
		// colors is the STANDARD or NIGHT array itself for the built-ins, so writing into colors
		// would change that skin.
		colors = c;
	}

	/** 1 when the current skin is dark (its background is darker than mid grey), else 0. */
	public static int getSkinStyle() {
		int bg = colors[0];
		// Weights 299/587/114 per thousand: 0x1C1C1C gives 28, so 1; 0xFFFFFF gives 255, so 0.
		int luma = (((bg >> 16) & 0xFF) * 299 + ((bg >> 8) & 0xFF) * 587 + (bg & 0xFF) * 114) / 1000;
		return luma < 128 ? 1 : 0;
	}

	/**
	 * One slot per custom skin (MAX_CUSTOM_SKINS): the names of the installed ones in install
	 * order (skin index = slot + 2), null for a free slot.
	 */
	public static Object[] getCustomSkinNames() {
		Vector all = readCustomSkins();
		Object[] names = new Object[MAX_CUSTOM_SKINS];
		// Records beyond MAX_CUSTOM_SKINS are left out of the names.
		for (int i = 0; i < all.size() && i < names.length; i++) {
			names[i] = ((Object[]) all.elementAt(i))[1];
		}
		return names;
	}

	/**
	 * Installs a custom skin (colours beyond COLOR_COUNT are ignored, missing ones come from the
	 * standard skin). False when MAX_CUSTOM_SKINS are installed or the store fails.
	 */
	public static boolean addSkin(int id, String name, int[] skinColors) {
		// A store that cannot be read counts as holding fewer skins, so the add goes on.
		if (readCustomSkins().size() >= MAX_CUSTOM_SKINS) {
			return false;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(id);
			// writeUTF needs a string, so a null name is stored as "".
			out.writeUTF(name == null ? "" : name);
			for (int i = 0; i < COLOR_COUNT; i++) {
				// Exactly COLOR_COUNT ints are written whatever the input length, as
				// readCustomSkins expects; a null skinColors throws and the method returns false.
				out.writeInt(i < skinColors.length ? skinColors[i] : STANDARD[i]);
			}
			out.close();
			RecordStore rs = RecordStore.openRecordStore(SKIN_STORE, true);
			try {
				byte[] data = bytes.toByteArray();
				rs.addRecord(data, 0, data.length);
			} finally {
				// The store is closed even when addRecord fails.
				rs.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Skin index (2..) of the custom skin with this id, or -1. */
	public static int findSkin(int id) {
		Vector all = readCustomSkins();
		for (int i = 0; i < all.size(); i++) {
			if (((Integer) ((Object[]) all.elementAt(i))[0]).intValue() == id) {
				// Custom skin indexes start at 2, after the two built-ins.
				return i + 2;
			}
		}
		return -1;
	}

	/**
	 * Removes custom skin i (2..). The built-in skins cannot be removed. If the current skin goes,
	 * the standard skin takes over; a later custom skin moves down one index.
	 */
	public static boolean deleteSkin(int i) {
		if (i < 2) {
			return false;
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(SKIN_STORE, true);
			try {
				// Index i is the (i - 2)th record id in ascending order, the same order
				// readCustomSkins lists them in.
				int[] ids = recordIds(rs);
				if (i - 2 >= ids.length) {
					return false;
				}
				rs.deleteRecord(ids[i - 2]);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return false;
		}
		// Keeps skin on the same skin: deleting 2 while on 3 leaves skin at 2. colors is not
		// reread.
		if (skin == i) {
			setSkin(0);
		} else if (skin > i) {
			skin--;
		}
		return true;
	}

	private static int[] recordIds(RecordStore rs) throws RecordStoreException {
		// The array is sized by getNumRecords; n stops there even if the enumeration gives more.
		int[] ids = new int[rs.getNumRecords()];
		RecordEnumeration e = rs.enumerateRecords(null, null, false);
		int n = 0;
		while (e.hasNextElement() && n < ids.length) {
			ids[n++] = e.nextRecordId();
		}
		e.destroy();
		// record ids grow with each add, so ascending ids give install order
		for (int a = 1; a < n; a++) {
			for (int b = a; b > 0 && ids[b - 1] > ids[b]; b--) {
				int t = ids[b];
				ids[b] = ids[b - 1];
				ids[b - 1] = t;
			}
		}
		return ids;
	}

	/** Each entry is {Integer id, String name, int[] colours}. */
	private static Vector readCustomSkins() {
		Vector all = new Vector();
		try {
			RecordStore rs = RecordStore.openRecordStore(SKIN_STORE, true);
			try {
				int[] ids = recordIds(rs);
				for (int i = 0; i < ids.length; i++) {
					// A record that fails to read ends the list at the records read before it.
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(ids[i])));
					Integer id = new Integer(in.readInt());
					String name = in.readUTF();
					int[] c = new int[COLOR_COUNT];
					for (int k = 0; k < COLOR_COUNT; k++) {
						c[k] = in.readInt();
					}
					all.addElement(new Object[] { id, name, c });
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return all;
	}

	private static Object[] readCustomSkin(int index) {
		Vector all = readCustomSkins();
		// index is 0 or more here, since setSkin passes i - 2 only when i >= 2.
		return index < all.size() ? (Object[]) all.elementAt(index) : null;
	}

	/*
	 * Key map: key code -> action id. Dpad: up 23 (focus up), down 24 (focus down), left 25,
	 * right 2; left soft key 144 (menu). Number keys: 2 scroll up 20, 8 scroll down 19, 1 top 22,
	 * 7 bottom 21, 3 forward / next page 10, * previous tab 51, # next tab 52, 0 window list 68,
	 * 9 full screen 1, 6 luminance 156.
	 */
	private static final int[] KEY_CODES = { -1, -2, -3, -4, -6, '2', '8', '1', '7', '3', '*', '#', '0', '9', '6' };
	/**
	 * KEY_ACTIONS[i] is the action of KEY_CODES[i]; both arrays must keep the same length and
	 * order.
	 */
	private static final int[] KEY_ACTIONS = { 23, 24, 25, 2, 144, 20, 19, 22, 21, 10, 51, 52, 68, 1, 156 };

	/** The action id of a key code, or -1 when the key has no action. */
	public static int mapKey(int keyCode) {
		for (int i = 0; i < KEY_CODES.length; i++) {
			// The first match wins, so a repeated key code keeps its earlier action.
			if (KEY_CODES[i] == keyCode) {
				return KEY_ACTIONS[i];
			}
		}
		return -1;
	}

	/** The character of the key bound to an action, or '\u00ff' when none has a printable key. */
	public static char getKeyChar(int action) {
		for (int i = 0; i < KEY_ACTIONS.length; i++) {
			if (KEY_ACTIONS[i] == action && KEY_CODES[i] > 0) {
				return (char) KEY_CODES[i];
			}
		}
		return '\u00ff';
	}
}

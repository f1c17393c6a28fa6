package unnamed;

public class StringUtils
{
	/** Makes sure the language table is loaded before any text is looked up. */
	public static void ensureInitialized()
	{
		if (LocaleManager.language == -1)
		{
			LocaleManager.getInstance().applyDefaultLocale();
		}
	}

	private static int requestCounter = 0;

	/** A new request id, counting up from 1. */
	public static synchronized int nextRequestId()
	{
		// synchronized, so two threads never get the same id. After Integer.MAX_VALUE the counter
		// wraps to negative ids.
		return ++requestCounter;
	}

	/** The 4-byte big-endian int at off. */
	public static int readInt(byte[] data, int off)
	{
		return Bytes.readInt(data, off);
	}

	/** Splits s at every occurrence of sep (not a pattern); empty parts are kept. */
	public static String[] split(String s, String sep)
	{
		java.util.Vector parts = new java.util.Vector();
		int start = 0;
		int at;
		// An empty sep skips the loop and returns s whole. split("a,,b,", ",") gives {"a", "",
		// "b", ""}.
		while (sep.length() > 0 && (at = s.indexOf(sep, start)) >= 0)
		{
			parts.addElement(s.substring(start, at));
			start = at + sep.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	private static final String[] MIME_TYPES = {"text/html", "text/plain", "text/vnd.wap.wml", "application/xhtml+xml",
			"application/vnd.wap.xhtml+xml", "image/jpeg", "image/png", "image/gif"};
	private static final int[] MIME_CODES = {0x0101, 0x0102, 0x0103, 0x0201, 0x0202, 0x0301, 0x0302, 0x0303};

	/**
	 * The proxy's code of a content type, high byte the family (1 text, 2 xhtml, 3 image), low byte
	 * the kind; Integer.MIN_VALUE when the type is null or not in the table. Parameters such as
	 * "; charset=" are ignored.
	 */
	public static int getMimeCode(String mimeType)
	{
		if (mimeType == null)
		{
			return Integer.MIN_VALUE;
		}
		int semicolon = mimeType.indexOf(';');
		// "Text/HTML; charset=utf-8" becomes "text/html", which gives 0x0101.
		String type = (semicolon >= 0 ? mimeType.substring(0, semicolon) : mimeType).trim().toLowerCase();
		for (int i = 0; i < MIME_TYPES.length; i++)
		{
			if (MIME_TYPES[i].equals(type))
			{
				return MIME_CODES[i];
			}
		}
		return Integer.MIN_VALUE;
	}

	private static int tokenCounter;

	/** A request id as text (see nextRequestId). */
	public static String newRequestId()
	{
		return String.valueOf(nextRequestId());
	}

	/** A page token no other load of this run has. */
	public static synchronized String newToken()
	{
		// Two tokens made in the same millisecond still differ by the counter.
		return "p" + Long.toString(System.currentTimeMillis(), 36) + "." + (++tokenCounter);
	}

	/** Whether s starts with prefix, ignoring case; false for null. */
	public static boolean startsWith(String s, String prefix)
	{
		// regionMatches gives false when prefix is longer than s.
		return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static byte[] toUtf8Bytes(String s)
	{
		if (s == null)
		{
			return new byte[0];
		}
		try
		{
			return s.getBytes("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			// Falls back to the platform's default charset.
			return s.getBytes();
		}
	}

	/** len bytes at off read as UTF-8; null for null bytes. */
	public static String bytesToString(byte[] b, int off, int len)
	{
		if (b == null)
		{
			return null;
		}
		try
		{
			return new String(b, off, len, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return new String(b, off, len);
		}
	}

	/** A heap taken as large (AppConfig.init sets the flag from the total memory). */
	public static boolean hasLargeHeap()
	{
		return AppConfig.largeMemory;
	}

	/**
	 * The name to save a download under: the filename of the Content-Disposition header when it
	 * has one, else the last path segment of url without query; "download" when both are empty.
	 */
	public static String extractFileName(String url, String disposition)
	{
		String name = null;
		int i;
		if (disposition != null && (i = disposition.toLowerCase().indexOf("filename=")) >= 0)
		{
			// 9 is the length of "filename=".
			name = disposition.substring(i + 9);
			int end = name.indexOf(';');
			name = (end >= 0 ? name.substring(0, end) : name).trim();
			// A quoted name runs to the closing quote, or to the end if there is none. filename="a
			// b.txt" gives a b.txt. A lone '"' is kept as it is.
			if (name.length() > 1 && name.charAt(0) == '"')
			{
				name = name.substring(1, name.indexOf('"', 1) > 0 ? name.indexOf('"', 1) : name.length());
			}
		}
		if ((name == null || name.length() == 0) && url != null)
		{
			String path = url;
			if ((i = path.indexOf('?')) >= 0)
			{
				path = path.substring(0, i);
			}
			if ((i = path.indexOf('#')) >= 0)
			{
				path = path.substring(0, i);
			}
			// A url ending in '/' gives an empty segment, so the name becomes "download".
			name = path.substring(path.lastIndexOf('/') + 1);
		}
		return name == null || name.length() == 0 ? "download" : name;
	}

	/** The current clip of g. */
	public static Rect getClip(javax.microedition.lcdui.Graphics g)
	{
		return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	/** Sets the clip of g to r (as saved by getClip). */
	public static void setClip(Rect r, javax.microedition.lcdui.Graphics g)
	{
		g.setClip(r.x, r.y, r.width, r.height);
	}

	/** Whether two rectangles share at least one pixel; empty rectangles share none. */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Comparisons are strict, so rectangles that only touch do not intersect. (0,0,10,10) and
		// (10,0,5,5) give false because 10 < 10 fails.
		return w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0 && x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * The smallest rectangle covering a and b, cut to bounds; a or b may be null. Null when nothing
	 * of it lies inside bounds.
	 */
	public static Rect unionClipped(Rect a, Rect b, Rect bounds)
	{
		if (a == null) {
			a = b;
		} else if (b != null) {
			int x = Math.min(a.x, b.x);
			int y = Math.min(a.y, b.y);
			// (0,0,10,10) and (20,5,5,5) give (0,0,25,10).
			a = new Rect(x, y, Math.max(a.x + a.width, b.x + b.width) - x, Math.max(a.y + a.height, b.y + b.height) - y);
		}
		if (a == null) {
			return null;
		}
		int x = Math.max(a.x, bounds.x);
		int y = Math.max(a.y, bounds.y);
		// With bounds (0,0,100,50), the rectangle (90,40,20,20) is cut to (90,40,10,10).
		int w = Math.min(a.x + a.width, bounds.x + bounds.width) - x;
		int h = Math.min(a.y + a.height, bounds.y + bounds.height) - y;
		return w > 0 && h > 0 ? new Rect(x, y, w, h) : null;
	}

	/** A resource image, or null when it is missing or cannot be decoded. */
	public static javax.microedition.lcdui.Image loadImage(String path)
	{
		try {
			return javax.microedition.lcdui.Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** Nearest-neighbour copy of img at width w and height h (alpha kept). */
	public static javax.microedition.lcdui.Image scaleImage(javax.microedition.lcdui.Image img, int w, int h)
	{
		int sw = img.getWidth();
		int sh = img.getHeight();
		// A size of zero or less, or an unchanged size, returns the same image rather than a copy.
		if (w <= 0 || h <= 0 || (sw == w && sh == h)) {
			return img;
		}
		int[] src = new int[sw * sh];
		img.getRGB(src, 0, sw, 0, 0, sw, sh);
		int[] dst = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Nearest source row: with sh = 100 and h = 50, row y = 1 samples source row 2.
			int row = (y * sh / h) * sw;
			for (int x = 0; x < w; x++) {
				dst[y * w + x] = src[row + x * sw / w];
			}
		}
		return javax.microedition.lcdui.Image.createRGBImage(dst, w, h, true);
	}

	/**
	 * Colour levels (AppConfig.colorStyle/colorFilter/colorMode): 10, or 0 and below, leave
	 * colours as they are; 1-9 dim each channel to level/10 (night reading).
	 */
	public static int adjustColor(int rgb, int level)
	{
		if (level <= 0 || level >= 10) {
			return rgb;
		}
		// Level 5 turns 0xFF8040 into 0x7F4020. Alpha is kept.
		int r = ((rgb >> 16) & 0xFF) * level / 10;
		int g = ((rgb >> 8) & 0xFF) * level / 10;
		int b = (rgb & 0xFF) * level / 10;
		return (rgb & 0xFF000000) | (r << 16) | (g << 8) | b;
	}

	/** A copy of colors with adjustColor applied to each. */
	public static int[] adjustColors(int[] colors, byte level)
	{
		int[] out = new int[colors.length];
		for (int i = 0; i < colors.length; i++) {
			out[i] = adjustColor(colors[i], level);
		}
		return out;
	}

	/** ARGB pixels with adjustColor applied; the same array when the level changes nothing. */
	public static int[] filterPixels(int[] pixels, int level)
	{
		// Callers must not expect a copy when the level changes nothing.
		if (level <= 0 || level >= 10) {
			return pixels;
		}
		int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			out[i] = adjustColor(pixels[i], level);
		}
		return out;
	}

	/** Whether s has a character other than white space. */
	public static boolean hasText(String s)
	{
		return s != null && s.trim().length() > 0;
	}

	/** Whether s names an HTML input type (text, password, checkbox ...), ignoring case. */
	public static boolean isInputType(String s)
	{
		return s != null && InputElement.typeOf(s) >= 0;
	}

	/** The clock time of t as "HH:MM" in the local time zone. */
	public static String formatTime(long t)
	{
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(new java.util.Date(t));
		int h = c.get(java.util.Calendar.HOUR_OF_DAY);
		int m = c.get(java.util.Calendar.MINUTE);
		// Zero-padded, so 9:05 gives "09:05".
		return (h < 10 ? "0" : "") + h + (m < 10 ? ":0" : ":") + m;
	}

	/**
	 * s cut to fit width in font f, ending in ellipsis when it was cut. An ellipsis wider than
	 * width gives "".
	 */
	public static String truncateText(String s, int width, javax.microedition.lcdui.Font f, String ellipsis)
	{
		if (s == null || f.stringWidth(s) <= width) {
			return s;
		}
		int room = width - f.stringWidth(ellipsis);
		int n = s.length();
		// The prefix shrinks until the text plus the ellipsis fits. A negative room gives ""
		// whatever n reaches.
		while (n > 0 && f.substringWidth(s, 0, n) > room) {
			n--;
		}
		return room < 0 ? "" : s.substring(0, n) + ellipsis;
	}

	/** truncateText with "..."; the last argument is not used. */
	public static String truncate(String s, int width, javax.microedition.lcdui.Font f, byte unused)
	{
		return truncateText(s, width, f, "...");
	}

	/** A label fitted to width: truncateText with "..."; the alignment is the caller's. */
	public static String fitText(String s, int width, javax.microedition.lcdui.Font f, byte align)
	{
		return truncateText(s == null ? "" : s, width, f, "...");
	}

	/**
	 * Breaks text into lines no wider than width in font f, at spaces where possible and at
	 * newlines always; at most maxLines lines (0 or less: no limit). Each line is a char[].
	 */
	public static java.util.Vector wrapLines(String text, javax.microedition.lcdui.Font f, int width, int maxLines)
	{
		java.util.Vector lines = new java.util.Vector();
		if (text == null) {
			return lines;
		}
		int start = 0;
		int len = text.length();
		// start may equal len, so a text ending in '\n' gets a last, empty line.
		while (start <= len && (maxLines <= 0 || lines.size() < maxLines)) {
			int nl = text.indexOf('\n', start);
			int end = nl < 0 ? len : nl;
			int cut = end;
			// At least one character is kept per line even when it alone is too wide, so the loop
			// always moves on.
			while (cut > start + 1 && f.substringWidth(text, start, cut - start) > width) {
				cut--;
			}
			if (cut < end) {
				// The line breaks at the last space at or before cut, but only when that space
				// lies after start.
				int space = text.lastIndexOf(' ', cut);
				if (space > start) {
					cut = space;
				}
			}
			lines.addElement(text.substring(start, cut).toCharArray());
			// The next line skips the space broken at, or the newline ended on. A break inside a
			// word resumes at cut.
			start = cut < end && text.charAt(cut) == ' ' ? cut + 1 : cut == end ? end + 1 : cut;
			if (nl < 0 && start >= len) {
				break;
			}
		}
		return lines;
	}

	/** v as 4 bytes, big-endian (the inverse of readInt). */
	public static byte[] intToBytes(int v)
	{
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	/** The first file system root as a folder URL, e.g. "file:///c/"; "file:///" when none is listed. */
	public static String getDefaultDirectory()
	{
		try {
			java.util.Enumeration roots = javax.microedition.io.file.FileSystemRegistry.listRoots();
			if (roots.hasMoreElements()) {
				return FileManager.resolvePath("", (String) roots.nextElement());
			}
		} catch (Throwable e) {
			// no file system (JSR-75) on this device
		}
		return "file:///";
	}

	/**
	 * File-type codes of getFileType, one per entry of FILE_TABLES: 1 image, 2 audio, 3 video,
	 * 5 text, 9 web page, 12 e-book, 13 document, 17 application (installed, not opened),
	 * 19 archive. A download of any of these types can be opened or installed from the save screen.
	 */
	private static final int[] FILE_TYPES = {1, 2, 3, 5, 9, 12, 13, 17, 19};
	private static final ExtensionTable[] FILE_TABLES = {
		new ExtensionTable(new String[] {"jpg", "jpeg", "png", "gif", "bmp"}),
		new ExtensionTable(new String[] {"mp3", "wav", "amr", "mid", "midi", "aac"}),
		new ExtensionTable(new String[] {"3gp", "mp4", "avi", "mpg"}),
		new ExtensionTable(new String[] {"txt"}),
		new ExtensionTable(new String[] {"htm", "html", "xhtml", "wml"}),
		new ExtensionTable(new String[] {"umd"}),
		new ExtensionTable(new String[] {"pdf", "doc"}),
		new ExtensionTable(new String[] {"jar", "jad"}),
		new ExtensionTable(new String[] {"zip", "rar"}),
	};

	/** The extension tables of the file types, in the order of FILE_TYPES. */
	public static ExtensionTable[] getTables()
	{
		return FILE_TABLES;
	}

	/** The file-type code (see FILE_TYPES) of a file name by its extension, ignoring case; -1 for an unknown one. */
	public static int getFileType(String name)
	{
		if (name == null) {
			return -1;
		}
		String ext = FileManager.splitFileName(name)[1];
		for (int i = 0; i < FILE_TABLES.length; i++) {
			for (int j = 0; j < FILE_TABLES[i].size(); j++) {
				if (FILE_TABLES[i].get(j).equals(ext)) {
					return FILE_TYPES[i];
				}
			}
		}
		return -1;
	}

	/** A file name made from s: the characters FileManager.isValidFileName refuses become '_'; null gives "". */
	public static String sanitizeName(String s)
	{
		if (s == null) {
			return "";
		}
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Control characters below ' ' become '_' too. The trim then drops leading and
			// trailing spaces.
			b.append("<>\\:/*?|\"".indexOf(c) >= 0 || c < ' ' ? '_' : c);
		}
		return b.toString().trim();
	}

	/**
	 * A UI colour (e.g. 0x017CBF, the save button's blue) as the theme draws it: dimmed by the
	 * colour style, as Theme does with its own colours; all theme ids share that style.
	 */
	public static int getThemeColor(int rgb, int themeId)
	{
		return adjustColor(rgb, AppConfig.colorStyle);
	}

	/** Where an address points: 0 http, 1 https, 2 a local file (file:///), -1 anything else. */
	public static int classifyUrl(String url)
	{
		if (url == null) {
			return -1;
		}
		String u = url.toLowerCase();
		return u.startsWith("http://") ? 0 : u.startsWith("https://") ? 1 : u.startsWith("file:///") ? 2 : -1;
	}

	/**
	 * The value of parameter key in the query of url ("...?a=1&key=value#frag" gives "value"), as
	 * written, not decoded. Names match exactly. null when url has no such parameter.
	 */
	public static String getParam(String key, String url)
	{
		int start;
		if (key == null || url == null || (start = url.indexOf('?')) < 0)
		{
			return null;
		}
		int end = url.indexOf('#', start);
		// The fragment is dropped before the pairs are split. "?a&b=2" gives "" for a and "2" for
		// b.
		String[] pairs = split(end < 0 ? url.substring(start + 1) : url.substring(start + 1, end), "&");
		for (int i = 0; i < pairs.length; i++)
		{
			int eq = pairs[i].indexOf('=');
			if ((eq < 0 ? pairs[i] : pairs[i].substring(0, eq)).equals(key))
			{
				return eq < 0 ? "" : pairs[i].substring(eq + 1);
			}
		}
		return null;
	}

	/**
	 * Keeps url in the typed-address history (CookieJar.inputHistory) as an entry of the given
	 * kind: 2 for an address the user chose to open outside the browser (BrowserController2 adds
	 * searches as kind 7). flag is not used.
	 */
	public static void record(byte kind, byte flag, String url)
	{
		CookieJar.addEntry(CookieJar.inputHistory, kind, url);
	}

	/**
	 * Writes v big-endian into b from off: 8 bytes, or only its low-order bytes when b ends
	 * sooner, so a 4-byte array gets the int layout (BrowserController stores the hot-word
	 * version that way).
	 */
	public static void writeLong(byte[] b, int off, long v)
	{
		// A 4-byte array at off 0 gets the low 4 bytes in int layout. An off at or past the end
		// writes nothing.
		for (int i = Math.min(b.length - off, 8) - 1; i >= 0; i--, v >>>= 8)
		{
			b[off + i] = (byte) v;
		}
	}
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The language table of the user interface. Language 11 (Indonesian) is read from the resource
 * /strings_id.txt, any other language from /strings_en.txt (English): UTF-8 text, one key=text
 * per line, lines starting with # ignored, \n in a text a line break. A key that is not in the
 * table reads as itself.
 */
public final class Strings
{
	private static Strings instance;
	/**
	 * load replaces the whole table at once, so get sees either the old table or the new one,
	 * never one half filled.
	 */
	private static Hashtable table = new Hashtable();

	public static synchronized Strings getInstance()
	{
		if (instance == null) {
			instance = new Strings();
		}
		return instance;
	}

	/** Replaces the table with the one of lang; keeps the old table if the resource is missing. */
	public final void load(short lang)
	{
		InputStream in = getClass().getResourceAsStream(lang == 11 ? "/strings_id.txt" : "/strings_en.txt");
		if (in == null) {
			return;
		}
		try {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// Reading stops at end of stream (-1).
			while ((n = in.read(buf)) > 0) {
				all.write(buf, 0, n);
			}
			// The resource is decoded only after it is read in full, so a multi-byte UTF-8
			// character split across two reads stays whole.
			table = parse(new String(all.toByteArray(), "UTF-8"));
		} catch (IOException e) {
			// keep the table loaded before
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
	}

	private static Hashtable parse(String text)
	{
		Hashtable t = new Hashtable();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			// A last line without '\n' is still read.
			start = end + 1;
			// Accepts files with "\r\n" line endings.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			int eq = line.indexOf('=');
			// Lines without '=' or with an empty key are skipped. Only the first '=' splits, so a
			// text may contain '='.
			if (eq > 0 && line.charAt(0) != '#') {
				t.put(line.substring(0, eq), unescape(line.substring(eq + 1)));
			}
		}
		return t;
	}

	private static String unescape(String s)
	{
		int i = s.indexOf("\\n");
		if (i < 0) {
			return s;
		}
		StringBuffer b = new StringBuffer();
		int from = 0;
		// Only the two characters backslash and n are replaced; no other escape is read. "a\nb"
		// becomes a line break between a and b.
		for (; i >= 0; i = s.indexOf("\\n", from)) {
			b.append(s.substring(from, i)).append('\n');
			from = i + 2;
		}
		return b.append(s.substring(from)).toString();
	}

	/** The text of key in the loaded language, or the key itself. */
	public static String get(String key)
	{
		String s = (String) table.get(key);
		return s != null ? s : key;
	}
}

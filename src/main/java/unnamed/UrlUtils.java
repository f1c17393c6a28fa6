package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * URL helpers: scheme codes, host, resolving relative links, form escaping. ResourceStore's static
 * URL methods are these under the names their callers use.
 */
public final class UrlUtils
{
	/** Scheme codes: 0 none (relative), 1 http, 5 https, 9 browser-internal, 2 tel/wtai, 6 sms, 10 any other. */
	public static int getScheme(String url)
	{
		if (url == null)
		{
			return 0;
		}
		int colon = url.indexOf(':');
		// The colon must end a valid scheme name, so a leading ':' or no colon at all gives 0.
		if (colon <= 0 || !isSchemeName(url.substring(0, colon)))
		{
			return 0;
		}
		String scheme = url.substring(0, colon).toLowerCase();
		if (scheme.equals("http"))
		{
			return 1;
		}
		if (scheme.equals("https"))
		{
			return 5;
		}
		if (scheme.equals("browser"))
		{
			return 9;
		}
		if (scheme.equals("tel") || scheme.equals("wtai"))
		{
			return 2;
		}
		if (scheme.equals("sms"))
		{
			return 6;
		}
		return 10;
	}

	private static boolean isSchemeName(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// The first character must be a letter; later ones may also be digits, '+', '-' or
			// '.'.
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'))))
			{
				return false;
			}
		}
		return s.length() > 0;
	}

	/** Prefixes scheme when url has none, e.g. ("a.example/x", "http://") gives "http://a.example/x". */
	public static String ensureScheme(String url, String scheme)
	{
		if (url == null)
		{
			return null;
		}
		url = url.trim();
		return getScheme(url) != 0 ? url : scheme + url;
	}

	/** Trimmed, with "http://" when there is no scheme; without its #fragment when dropFragment. */
	public static String normalize(String url, boolean dropFragment)
	{
		if (url == null)
		{
			return null;
		}
		url = ensureScheme(url, "http://");
		int hash;
		// Only the first '#' and what follows it are dropped.
		if (dropFragment && (hash = url.indexOf('#')) >= 0)
		{
			url = url.substring(0, hash);
		}
		return url;
	}

	/** The index just past "scheme://", or 0 when url has no authority part. */
	private static int authorityStart(String url)
	{
		int i = url.indexOf("://");
		// The URL needs both a "://" after position 0 and a recognised scheme name; otherwise it
		// has no authority.
		return i > 0 && getScheme(url) != 0 ? i + 3 : 0;
	}

	/** The index where the path (or ?query, #fragment) begins after the authority. */
	private static int authorityEnd(String url, int start)
	{
		int end = url.length();
		for (int i = start; i < url.length(); i++)
		{
			char c = url.charAt(i);
			if (c == '/' || c == '?' || c == '#')
			{
				end = i;
				break;
			}
		}
		return end;
	}

	/** "scheme://host[:port]", plus "/" when withSlash; "" for a URL with no authority. */
	public static String hostPrefix(boolean withSlash, String url)
	{
		int start = authorityStart(url);
		if (start == 0)
		{
			return "";
		}
		String prefix = url.substring(0, authorityEnd(url, start));
		return withSlash ? prefix + "/" : prefix;
	}

	/** The host name without user info and port, or "" when there is none. */
	public static String getHost(String url)
	{
		if (url == null)
		{
			return "";
		}
		int start = authorityStart(url);
		if (start == 0)
		{
			return "";
		}
		String authority = url.substring(start, authorityEnd(url, start));
		// Takes the text after the last '@', so user info never leaks into the host.
		int at = authority.lastIndexOf('@');
		if (at >= 0)
		{
			authority = authority.substring(at + 1);
		}
		int colon = authority.indexOf(':');
		return colon >= 0 ? authority.substring(0, colon) : authority;
	}

	/** Lower-case "host:port" (port 80 when none), the per-host count key. */
	public static String hostKey(String url)
	{
		String host = getHost(url).toLowerCase();
		int start = authorityStart(url);
		String authority = start == 0 ? "" : url.substring(start, authorityEnd(url, start));
		int colon = authority.lastIndexOf(':');
		String port = colon >= 0 ? authority.substring(colon + 1) : (getScheme(url) == 5 ? "443" : "80");
		return host + ":" + port;
	}

	/**
	 * Resolves url against base (RFC 3986 style: "//host", "/path", "?query", "#frag", and
	 * relative paths with "." and ".." segments). An absolute url, or a null base, is returned as
	 * it is.
	 */
	public static String resolve(String url, String base)
	{
		if (url == null)
		{
			// A null url resolves to the base itself.
			return base;
		}
		url = url.trim();
		if (base == null || base.length() == 0 || getScheme(url) != 0)
		{
			return url;
		}
		int start = authorityStart(base);
		if (start == 0)
		{
			return url;
		}
		if (url.length() == 0)
		{
			return base;
		}
		if (url.startsWith("//"))
		{
			return base.substring(0, start - 2) + url;
		}
		String prefix = hostPrefix(false, base);
		String path = base.substring(prefix.length());
		int cut = firstOf(path, "?#");
		String basePath = cut >= 0 ? path.substring(0, cut) : path;
		if (url.charAt(0) == '#')
		{
			int hash = path.indexOf('#');
			// Only the base's fragment is replaced; its query stays.
			return prefix + (hash >= 0 ? path.substring(0, hash) : path) + url;
		}
		if (url.charAt(0) == '?')
		{
			return prefix + (basePath.length() == 0 ? "/" : basePath) + url;
		}
		String merged;
		if (url.charAt(0) == '/')
		{
			merged = url;
		}
		else
		{
			int slash = basePath.lastIndexOf('/');
			// Replaces the last base segment: base path "/a/b.html" with "c.png" gives "/a/c.png";
			// a base path without a slash gives "/c.png".
			merged = (slash >= 0 ? basePath.substring(0, slash + 1) : "/") + url;
		}
		return prefix + removeDots(merged);
	}

	private static int firstOf(String s, String chars)
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (chars.indexOf(s.charAt(i)) >= 0)
			{
				return i;
			}
		}
		return -1;
	}

	/** Drops "." and ".." segments of the path part (the query and fragment stay as they are). */
	private static String removeDots(String path)
	{
		int cut = firstOf(path, "?#");
		String tail = cut >= 0 ? path.substring(cut) : "";
		String[] segments = StringUtils.split(cut >= 0 ? path.substring(0, cut) : path, "/");
		String[] kept = new String[segments.length];
		int n = 0;
		for (int i = 0; i < segments.length; i++)
		{
			String segment = segments[i];
			boolean last = i == segments.length - 1;
			if (segment.equals("."))
			{
				// A trailing "." or ".." leaves an empty last segment, so the result ends in '/'.
				if (last)
				{
					kept[n++] = "";
				}
			}
			else if (segment.equals(".."))
			{
				// A ".." never removes the first kept segment.
				if (n > 1)
				{
					n--;
				}
				if (last)
				{
					kept[n++] = "";
				}
			}
			else
			{
				kept[n++] = segment;
			}
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++)
		{
			if (i > 0)
			{
				sb.append('/');
			}
			sb.append(kept[i]);
		}
		// The result always starts with '/'.
		if (sb.length() == 0 || sb.charAt(0) != '/')
		{
			sb.insert(0, '/');
		}
		return sb.append(tail).toString();
	}

	/**
	 * Form-encodes s: letters, digits and "-_.*" stay, a space becomes '+', every other byte
	 * %XX; the bytes are UTF-8 when utf8, else ISO-8859-1.
	 */
	public static String escape(String s, boolean utf8)
	{
		if (s == null)
		{
			return "";
		}
		byte[] bytes = bytes(s, utf8);
		StringBuffer sb = new StringBuffer(bytes.length + 8);
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*')
			{
				sb.append((char) b);
			}
			else if (b == ' ')
			{
				sb.append('+');
			}
			else
			{
				appendHex(sb, b);
			}
		}
		return sb.toString();
	}

	static void appendHex(StringBuffer sb, int b)
	{
		// b must be in 0..255; 32 gives "%20" and 233 gives "%E9".
		sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
	}

	static byte[] bytes(String s, boolean utf8)
	{
		try
		{
			return s.getBytes(utf8 ? "UTF-8" : "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			// An unsupported charset name falls back to the platform's default encoding.
			return s.getBytes();
		}
	}

	/** The reverse of escape: '+' is a space and %XX a byte; a broken escape stays as it is. */
	public static String unescape(String s, boolean utf8)
	{
		if (s == null)
		{
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '+')
			{
				out.write(' ');
			}
			else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0)
			{
				out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			}
			else
			{
				// Plain characters are encoded in the same charset as the escapes, so both decode
				// together. "a%20b+c" gives "a b c".
				byte[] b = bytes(String.valueOf(c), utf8);
				out.write(b, 0, b.length);
			}
		}
		try
		{
			return new String(out.toByteArray(), utf8 ? "UTF-8" : "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(out.toByteArray());
		}
	}

	private static int hex(char c)
	{
		if (c >= '0' && c <= '9')
		{
			return c - '0';
		}
		if (c >= 'a' && c <= 'f')
		{
			return c - 'a' + 10;
		}
		if (c >= 'A' && c <= 'F')
		{
			return c - 'A' + 10;
		}
		return -1;
	}

	/** The last path segment, without query or fragment; unescaped when decode. */
	public static String getFileName(String url, boolean decode)
	{
		if (url == null)
		{
			return "";
		}
		int start = authorityStart(url);
		String path = url.substring(start == 0 ? 0 : authorityEnd(url, start));
		int cut = firstOf(path, "?#");
		if (cut >= 0)
		{
			path = path.substring(0, cut);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		// Decoding always uses UTF-8.
		return decode ? unescape(name, true) : name;
	}
}

package unnamed;

/**
 * Percent-encoding of a whole URL before it is handed to the platform (MIDlet.platformRequest):
 * the URL's own punctuation stays, spaces, controls and non-ASCII characters become %XX of their
 * UTF-8 bytes.
 */
public final class UrlCodec
{
	public static String encode(String url)
	{
		if (url == null)
		{
			return null;
		}
		byte[] bytes = UrlUtils.bytes(url, true);
		StringBuffer sb = new StringBuffer(bytes.length + 8);
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xFF;
			// Keeps printable ASCII other than space and the listed characters; '%' also stays, so
			// existing escapes pass unchanged. "a b" gives "a%20b", and "é" gives "%C3%A9".
			if (b > 32 && b < 127 && b != '"' && b != '<' && b != '>' && b != '\\' && b != '^' && b != '`' && b != '{' && b != '|' && b != '}')
			{
				sb.append((char) b);
			}
			else
			{
				UrlUtils.appendHex(sb, b);
			}
		}
		return sb.toString();
	}
}

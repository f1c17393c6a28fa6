package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cookies that replies set (Set-Cookie, Set-QCookie), kept per host (or per ".domain" when the
 * cookie names one) and sent back as the Cookie and QCookie headers. Saved to the config store
 * under {@link #STORE_KEY}: int count, then per cookie UTF kind ("Cookie"/"QCookie"), UTF host,
 * UTF name, UTF value. Also keeps the typed-URL history (inputHistory).
 */
public final class CookieJar
{
	static final int STORE_KEY = 65600;

	private static CookieJar instance;

	/** URLs typed or searched, newest last. */
	public static Vector inputHistory = new Vector();

	/** kind -> host or .domain -> (name -> value) */
	private final Hashtable jars = new Hashtable(2);

	private CookieJar()
	{
		jars.put("Cookie", new Hashtable());
		jars.put("QCookie", new Hashtable());
	}

	public static synchronized CookieJar getInstance()
	{
		if (instance == null)
		{
			instance = new CookieJar();
			// The saved cookies are read once, on first use.
			instance.load();
		}
		return instance;
	}

	/** A stream over saved bytes. */
	public static DataInputStream openStream(byte[] data)
	{
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/** Adds url to the history list (kind 7: typed or searched), dropping an older copy. */
	public static void addEntry(Vector list, byte kind, String url)
	{
		if (list == null || url == null)
		{
			return;
		}
		// Removing first moves an existing url to the end, so each url is kept once, newest last.
		list.removeElement(url);
		list.addElement(url);
	}

	public static void removeEntry(String url)
	{
		inputHistory.removeElement(url);
	}

	/**
	 * Keeps a cookie a reply set: header is "Set-Cookie" or "Set-QCookie", value "name=value;
	 * attributes". An expired or empty value deletes it.
	 */
	public final synchronized void store(String url, String header, String value)
	{
		if (url == null || header == null || value == null)
		{
			return;
		}
		// Any header other than Set-QCookie is kept as a Cookie.
		String kind = header.equalsIgnoreCase("Set-QCookie") ? "QCookie" : "Cookie";
		String[] parts = StringUtils.split(value, ";");
		int eq = parts[0].indexOf('=');
		// A first part with no '=' or with an empty name is ignored.
		if (eq <= 0)
		{
			return;
		}
		String name = parts[0].substring(0, eq).trim();
		String content = parts[0].substring(eq + 1).trim();
		String scope = UrlUtils.getHost(url);
		// An empty value deletes the cookie rather than storing "".
		boolean expired = content.length() == 0;
		for (int i = 1; i < parts.length; i++)
		{
			String attribute = parts[i].trim();
			String lower = attribute.toLowerCase();
			if (lower.startsWith("domain="))
			{
				String domain = lower.substring(7).trim();
				if (domain.length() > 0)
				{
					// The domain is lowercased and given a leading dot: "Example.com" and
					// ".example.com" both become ".example.com".
					scope = domain.charAt(0) == '.' ? domain : "." + domain;
				}
			}
			else if (lower.startsWith("max-age=") && lower.substring(8).trim().startsWith("0"))
			{
				expired = true;
			}
		}
		// With no host in url and no domain attribute, nothing is stored.
		if (scope == null || scope.length() == 0)
		{
			return;
		}
		Hashtable byScope = (Hashtable) jars.get(kind);
		Hashtable cookies = (Hashtable) byScope.get(scope);
		if (cookies == null)
		{
			cookies = new Hashtable();
			byScope.put(scope, cookies);
		}
		if (expired)
		{
			// Deleting can leave an empty table for the scope; it adds nothing to headers or saved
			// rows.
			cookies.remove(name);
		}
		else
		{
			cookies.put(name, content);
		}
	}

	/** The "Cookie" and "QCookie" header values for url; a name is absent when there is none. */
	public final synchronized Hashtable getCookies(String url)
	{
		Hashtable result = new Hashtable(2);
		String host = UrlUtils.getHost(url);
		if (host == null || host.length() == 0)
		{
			return result;
		}
		host = host.toLowerCase();
		for (Enumeration kinds = jars.keys(); kinds.hasMoreElements();)
		{
			String kind = (String) kinds.nextElement();
			Hashtable byScope = (Hashtable) jars.get(kind);
			StringBuffer header = new StringBuffer();
			for (Enumeration scopes = byScope.keys(); scopes.hasMoreElements();)
			{
				String scope = (String) scopes.nextElement();
				// ".example.com" matches "example.com" and "a.example.com" but not
				// "badexample.com".
				boolean matches = scope.charAt(0) == '.' ? (host.endsWith(scope) || host.equals(scope.substring(1))) : host.equals(scope);
				if (!matches)
				{
					continue;
				}
				Hashtable cookies = (Hashtable) byScope.get(scope);
				for (Enumeration names = cookies.keys(); names.hasMoreElements();)
				{
					String name = (String) names.nextElement();
					// Cookies of every matching scope go into one header joined by "; ", e.g.
					// "a=1; b=2", in hashtable order; a name set in two matching scopes appears
					// twice.
					if (header.length() > 0)
					{
						header.append("; ");
					}
					header.append(name).append('=').append(cookies.get(name));
				}
			}
			// A kind with no matching cookie gets no entry in the result.
			if (header.length() > 0)
			{
				result.put(kind, header.toString());
			}
		}
		return result;
	}

	/** Forgets every cookie and saves the empty jar. */
	public final synchronized void clear()
	{
		// Only the per-scope tables are emptied; both kind tables stay, so store and getCookies
		// still find them.
		for (Enumeration kinds = jars.elements(); kinds.hasMoreElements();)
		{
			((Hashtable) kinds.nextElement()).clear();
		}
		save();
	}

	/** Writes the cookies to the config store. */
	public final synchronized void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Rows are collected first so the count can be written before them.
			Vector rows = new Vector();
			for (Enumeration kinds = jars.keys(); kinds.hasMoreElements();)
			{
				String kind = (String) kinds.nextElement();
				Hashtable byScope = (Hashtable) jars.get(kind);
				for (Enumeration scopes = byScope.keys(); scopes.hasMoreElements();)
				{
					String scope = (String) scopes.nextElement();
					Hashtable cookies = (Hashtable) byScope.get(scope);
					for (Enumeration names = cookies.keys(); names.hasMoreElements();)
					{
						String name = (String) names.nextElement();
						rows.addElement(new String[] {kind, scope, name, (String) cookies.get(name)});
					}
				}
			}
			out.writeInt(rows.size());
			for (int i = 0; i < rows.size(); i++)
			{
				String[] row = (String[]) rows.elementAt(i);
				for (int j = 0; j < 4; j++)
				{
					out.writeUTF(row[j]);
				}
			}
			out.close();
			PrefStore.getInstance().putBytes(STORE_KEY, bytes.toByteArray());
		}
		catch (Exception e)
		{
			// cookies are kept in memory only
		}
	}

	private void load()
	{
		try
		{
			byte[] data = PrefStore.getInstance().getBytes(STORE_KEY);
			// Fewer than 4 bytes cannot hold the count, so that means no cookies.
			if (data == null || data.length < 4)
			{
				return;
			}
			DataInputStream in = openStream(data);
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				String kind = in.readUTF();
				String scope = in.readUTF();
				String name = in.readUTF();
				String value = in.readUTF();
				Hashtable byScope = (Hashtable) jars.get(kind);
				// A row of an unknown kind is skipped after all four strings are read, so the rows
				// after it stay aligned.
				if (byScope == null)
				{
					continue;
				}
				Hashtable cookies = (Hashtable) byScope.get(scope);
				if (cookies == null)
				{
					cookies = new Hashtable();
					byScope.put(scope, cookies);
				}
				cookies.put(name, value);
			}
		}
		catch (IOException e)
		{
			// a damaged record leaves the jar as far as it was read
		}
		catch (RuntimeException e)
		{
			// no store yet
		}
	}
}

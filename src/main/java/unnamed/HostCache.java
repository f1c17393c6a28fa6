package unnamed;

import java.util.Vector;

/**
 * Start-up restore of what earlier getLite replies stored (UpdateHandler writes it): the server
 * cookie, the three tokens, the clock offset, the home page data, the item list of the current
 * language and the extra-file lists (with the settings of browser.cfg among them). Runs once after
 * CacheManager.init (BrowserController2.startBrowser).
 */
public final class HostCache
{
	private HostCache()
	{
	}

	public static void load()
	{
		PrefStore store = PrefStore.getInstance();
		char[] cookie = store.getChars(65540);
		// A missing or empty cookie leaves the current one.
		if( cookie != null && cookie.length > 0 )
			AppConfig.setCookie(new String(cookie));
		for( int i = 0; i < 3; i++ )
		{
			// The tokens sit under three keys in a row, 524303 to 524305; a missing one keeps what
			// tokens[i] held.
			byte[] token = store.getBytes(524303 + i);
			if( token != null && token.length > 0 )
				AppConfig.tokens[i] = token;
		}
		AppConfig.timeOffset = store.getLong(524307);
		byte[] home = PrefStore.getHomeStore().getBytes(524323);
		if( home != null && home.length > 0 )
			AppConfig.homeContent = home;
		// Language 11 reads its own pair of keys for the items and their timeout.
		loadItems(store, LocaleManager.language == 11 ? 524347 : 524344, LocaleManager.language == 11 ? 524359 : 524358);
		loadExtras(PrefStore.getConfigStore().getBytes(LocaleManager.language == 11 ? 65569 : 65568));
		try
		{
			// APPID and the upload flag of a stored browser.cfg count from the start
			UpdateHandler.applyBrowserConfig();
		}
		catch( java.io.IOException e )
		{
			// an unreadable file leaves both unset
		}
	}

	/** The item list: UTF-8 lines (text, link, text, link ...), then sequence and source; timeout apart. */
	private static void loadItems( PrefStore store, int key, int timeoutKey )
	{
		byte[] text = store.getBytes(key);
		if( text == null || text.length == 0 )
			return;
		String[] lines = StringUtils.split(StringUtils.bytesToString(text, 0, text.length), "\r\n");
		Vector items = new Vector(lines.length);
		for( int i = 0; i < lines.length; i++ )
			if( lines[i].length() > 0 )
				items.addElement(lines[i]);
		AppConfig.itemList = items;
		// Sequence and source sit at key + 1 and key + 2: 524345 and 524346 for key 524344.
		AppConfig.itemSequence = store.getLong(key + 1);
		AppConfig.itemSource = store.getInt(key + 2);
		AppConfig.itemTimeout = store.getInt(timeoutKey);
	}

	/** Extra files: vectors 0 names, 1 values, 2 versions, as UpdateHandler.applyConfig wrote them. */
	private static void loadExtras( byte[] saved )
	{
		if( saved == null || saved.length == 0 )
			return;
		try
		{
			PacketBuffer in = new PacketBuffer(saved, 0);
			// Each sample gives read the element type: String for names and versions, byte[] for
			// values.
			Vector names = in.read(RequestBody.sample(""), 0, false);
			Vector values = in.read(RequestBody.sample(new byte[0]), 1, false);
			Vector versions = in.read(RequestBody.sample(""), 2, false);
			// The three lists are applied together or not at all; only names and values must be of
			// equal size.
			if( names != null && values != null && versions != null && names.size() == values.size() )
			{
				AppConfig.extraList = names;
				AppConfig.extraValues = values;
				AppConfig.extraVersions = versions;
			}
		}
		catch( Exception e )
		{
			// a damaged record leaves the lists empty
		}
	}
}

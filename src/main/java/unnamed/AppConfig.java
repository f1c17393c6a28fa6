package unnamed;

public class AppConfig
{
	/** A statistics event of type with the pairs keys[i]=values[i]; this client reports none, so it is dropped. */
	public static void sendEvent(String type, String[] keys, String[] values, boolean now)
	{
	}

	/** The device's platform name (microedition.platform), "" when the device gives none; works before init(). */
	public static String getIdentifier()
	{
		String id = System.getProperty("microedition.platform");
		return id == null ? "" : id;
	}

	// Server addresses: "9" the RPC server (getLite, news, offline poll), "10" the page proxy
	// ("10" + "s" for https pages). A getLite reply replaces them (setServers); the defaults are
	// placeholders on *.example hosts, which the start command routes to the stand-in server.
	private static final java.util.Hashtable servers = new java.util.Hashtable(4);
	static
	{
		servers.put("9", "http://lite.portal.example/lite");
		servers.put("10", "http://broker.portal.example/broker");
	}

	/** The current address of server key; "10s" is "10" plus "s" unless set on its own; null if unknown. */
	public static String getServer(String key)
	{
		synchronized (servers)
		{
			String address = (String) servers.get(key);
			// The length check keeps a bare "s" from looking up the empty key.
			if (address == null && key != null && key.endsWith("s") && key.length() > 1)
			{
				String base = (String) servers.get(key.substring(0, key.length() - 1));
				address = base == null ? null : base + "s";
			}
			return address;
		}
	}

	/** Takes the first non-empty address of the list for key; an empty or null list keeps the old one. */
	public static void setServers(String key, java.util.Vector addresses)
	{
		if (key == null || addresses == null)
		{
			return;
		}
		for (int i = 0; i < addresses.size(); i++)
		{
			Object address = addresses.elementAt(i);
			if (address != null && address.toString().trim().length() > 0)
			{
				// Only the write is locked; readers in getServer see either the old address or the
				// new one.
				synchronized (servers)
				{
					servers.put(key, address.toString().trim());
				}
				return;
			}
		}
	}

	/** Sent to the page proxy with each page request (RequestData). */
	public static String clientId = "unnamed-browser";
	public static String clientVersion = "1.0";
	/** UI language code sent with page requests: 1 English, 11 Indonesian. */
	public static byte languageCode = 1;
	/** Seconds the proxy may take to fetch a page; 0 leaves it to the proxy. */
	public static int connectTimeout = 0;
	/** Device description for the proxy (screen and platform); empty when unknown. */
	public static String deviceInfo = "";
	/** Whether the proxy is to fetch through its own upstream proxy, except for directHosts. */
	public static boolean proxyEnabled = false;
	/**
	 * Compared lower-cased by isDirectHost, so entries must be stored in lower case.
	 */
	public static java.util.Vector directHosts = new java.util.Vector();
	/** Asks the proxy to keep secure pages secure end to end. */
	public static boolean secureMode = false;

	/** The language name of a language code: 1 "en", 11 "id", otherwise null. */
	public static String getLanguage(byte code)
	{
		switch (code)
		{
		case 1:
			return "en";
		case 11:
			return "id";
		default:
			return null;
		}
	}

	public static boolean isDirectHost(String host)
	{
		return host != null && directHosts.contains(host.toLowerCase());
	}

	/*
	 * Settings and state of the loading pipeline, the start-up chain (UpdateHandler) and the
	 * page view. Stored under the config store: 524298 deviceId, 524299 device data,
	 * 524300 guid, 524320/524321 URL tables "11"/"12" (UTF lines "name\turl"), 524322 their max age;
	 * under the home store 524323 the home page data of the start-up reply.
	 */

	// -- settings blob (BrowserController2.loadSettings/saveSettings) and display flags --
	public static byte displayMode, retryCount = Config.maxRetries;
	public static boolean fullScreen, cookiesEnabled = true, loadImages = true, showStatusBar = true, preloadPages = true;
	public static short textSize = 4, entryLimit = Config.maxEntries, hostLimit = Config.maxHosts;
	public static boolean cacheEnabled = true, showTips = true, keyboardHints = true, debugMode;
	public static boolean reportEnabled = Config.reportEnabled, showKeyTips = true, uploadEnabled;
	private static boolean autoFit = true;

	// -- screen and layout --
	public static int screenWidth = 240, screenHeight = 320, pageWidth = 236, displayWidth = 236;
	/** bit 0: the page is laid out to the screen width (auto fit) */
	public static byte displayFlag = 1;
	/** page zoom in tenths (10 = 100 %); BrowserController2 offers 2, 4, 8, 10 */
	public static byte zoomLevel = 10;
	public static boolean limitScroll = true, doubleBuffering = true, bufferEnabled = true;
	/** set by init on a heap of 2 MB or more */
	public static boolean largeMemory;
	public static int themeId, colorFilter, colorMode;
	public static byte colorStyle;

	// -- fonts: size ids 0 small, 1 medium, 2 large --
	/** size id of the UI font (lists, download screens) */
	public static byte fontId = 1;
	/** size id of page text before zoom */
	public static byte defaultFontSize = 1;
	/** index for get(int): the width of the mark that ends cut text */
	public static final byte TRUNCATION_MARK = 0;
	private static final String ELLIPSIS = "...";
	/** get(int)/getSetting(int) values; setting 0: 1 = fit long titles to the width */
	private static final byte[] settings = { 1 };

	// -- identity --
	public static String guid = "", qua = "", authToken = "", deviceId = "", appId = "";
	public static String channel = "0", version = "2.0", build = "1";
	public static int clientFlag;
	public static byte[] identityBytes = new byte[0];
	/** keys of PayloadCipher: the identity of policy 1, and the getLite body */
	public static final byte[] identityKey = { 0x62, 0x06, 0x36, 0x04, 0x2a, 0x77, 0x7D, 0x2d, 0x75, 0x7F, 0x6a, 0x4C, 0x7E, 0x53, 0x74, 0x5A };
	public static final byte[] requestKey = { 0x22, 0x0C, 0x4f, 0x1F, 0x7f, 0x07, 0x34, 0x1A, 0x04, 0x62, 0x47, 0x6b, 0x3F, 0x29, 0x67, 0x74 };
	/** token, signature, nonce of the start-up reply */
	public static byte[][] tokens = { new byte[0], new byte[0], new byte[0] };
	/** IP addresses (byte[4], or byte[6] with a port) the server told to clear; null when none */
	public static java.util.Vector ipList;
	public static java.util.Vector defaultIps = new java.util.Vector(1);
	/** local clock minus server clock, ms */
	public static long timeOffset;
	public static java.util.Vector redirects = new java.util.Vector(1);
	private static LiteResponse lastResponse;

	// -- start-up chain (UpdateHandler, CacheManager.onTimer) --
	/** 0 idle, 1 a getLite request is out, 2 the update check is done */
	public static int requestState;
	public static int stage, tickCount, tickInterval = 1, autoNewsElapsed;
	/** seconds between hot-item refreshes (BrowserController.scheduleRefresh) */
	public static int refreshInterval = 60;
	public static boolean liteLoaded, itemsLoaded, updateChecked, promptLoaded, newsRequested;

	// -- news and hot items --
	public static boolean newsChanged, friendsChanged;
	public static int newsCount;
	public static int hotCursor = 2, hotItemCount, hotVersion;
	/** item list lines: text, link, text, link ... */
	public static java.util.Vector itemList;
	public static long itemSequence;
	public static int itemSource, itemTimeout;

	// -- home page --
	public static String homeUrl = Config.homeUrl;
	/** home page parts by Integer key, stored under the home scheme at start */
	public static java.util.Hashtable homePageData = new java.util.Hashtable(1);
	/** page data of the start-up reply (policy 8) */
	public static byte[] homeContent;
	public static boolean homepageDone1, homepageDone2, homepageDone3;
	/** pages whose text hands back an access token (BrowserController.applyResponse) */
	public static java.util.Vector oauthUrls = new java.util.Vector(1);
	static {
		// the portal's sign-in reply page
		oauthUrls.addElement(ResourceStore.resolve("/oauth/done", Config.homeUrl));
	}

	// -- social network --
	public static boolean facebookConnected, facebookIconShown, facebookOn, facebookSync;
	public static boolean fbPromptEnabled = true, fbSessionActive, fbTokenPending;
	public static int fbRetryCount;

	// -- extra files of the start-up reply (policy 128): names, bytes, versions --
	public static java.util.Vector extraList = new java.util.Vector(2), extraValues = new java.util.Vector(2), extraVersions = new java.util.Vector(2);

	private static final java.util.Hashtable imageCache = new java.util.Hashtable(8);
	private static final String[][] urlNames = new String[2][], urlTargets = new String[2][];

	/** Runs once at start (BrowserController2.startBrowser), before any request. */
	public static void init()
	{
		// 2097152 bytes is 2 MB.
		largeMemory = Runtime.getRuntime().totalMemory() >= 2097152L;
		PrefStore store = PrefStore.getConfigStore();
		char[] id = store.getChars(524300);
		// The id is made once; later starts read the stored one back.
		if( id == null || id.length == 0 )
		{
			// a random id made once per installation
			StringBuffer hex = new StringBuffer(32);
			java.util.Random random = new java.util.Random(System.currentTimeMillis() ^ Runtime.getRuntime().freeMemory());
			// One hex digit per random value, 32 digits in all.
			while( hex.length() < 32 )
				hex.append(Integer.toHexString(random.nextInt() & 0xF));
			id = hex.toString().toCharArray();
			store.putChars(524300, id);
		}
		guid = new String(id);
		// identityBytes follows guid, so it must be set after guid.
		identityBytes = StringUtils.toUtf8Bytes(guid);
		loadDeviceId();
		// With the defaults this gives "JAVA/2.0/1/0/240x320". It is built once, so a later
		// setScreenSize does not change it.
		qua = new StringBuffer("JAVA/").append(version).append('/').append(build).append('/').append(channel)
				.append('/').append(screenWidth).append('x').append(screenHeight).toString();
		reloadUrls();
	}

	public static String getUserAgent()
	{
		String platform = System.getProperty("microedition.platform");
		// With no platform property: "MIDP-2.0 CLDC-1.1 J2ME Browser/2.0".
		return new StringBuffer("MIDP-2.0 CLDC-1.1 ").append(platform == null ? "J2ME" : platform)
				.append(" Browser/").append(version).toString();
	}

	/** The account the requests speak for: the installation id. */
	public static String getAccount()
	{
		return guid;
	}

	/** 1 direct connection, 2 through the gateway (config 65539). */
	public static int getNetworkType()
	{
		// Any value above 1 in config 65539 counts as the gateway.
		return PrefStore.getConfigStore().getInt(65539) > 1 ? 2 : 1;
	}

	/** Client options sent to the server; 0: bit 0 images, bit 1 cookies, bit 2 preloading, bit 3 cache. */
	public static byte getOption( byte id )
	{
		if( id != 0 )
			return 0;
		// Example: images and cookies on, the rest off, gives 3.
		return (byte)((loadImages ? 1 : 0) | (cookiesEnabled ? 2 : 0) | (preloadPages ? 4 : 0) | (cacheEnabled ? 8 : 0));
	}

	public static void loadDeviceId()
	{
		char[] id = PrefStore.getConfigStore().getChars(524298);
		// A stored id that is missing keeps the current deviceId.
		if( id != null )
			deviceId = new String(id);
	}

	/** Keeps the device id and device data the server assigned (type: 0 = from a start-up reply). */
	public static void saveDeviceData( byte type, byte[] data, String id )
	{
		PrefStore store = PrefStore.getConfigStore();
		if( id != null )
		{
			deviceId = id;
			store.putChars(524298, id.toCharArray());
		}
		// Commits even when both id and data are null.
		if( data != null )
			store.putBytes(524299, data);
		store.commit();
	}

	/** The session key of the start-up reply authorises later requests (Q-AUTH). */
	public static void setSessionKey( byte[] key )
	{
		// A null or empty key keeps the previous authToken.
		if( key == null || key.length == 0 )
			return;
		StringBuffer hex = new StringBuffer(key.length * 2);
		for( int i = 0; i < key.length; i++ )
		{
			// The mask after the shift removes sign extension: the byte -1 gives "ff", not a
			// negative index.
			hex.append("0123456789abcdef".charAt((key[i] >> 4) & 0xF));
			hex.append("0123456789abcdef".charAt(key[i] & 0xF));
		}
		authToken = hex.toString();
	}

	/**
	 * The cookie of the start-up reply ("a=b; c=d") becomes the QCookie of the portal host, where
	 * the offline-message poll looks for its "msid".
	 */
	public static void setCookie( String value )
	{
		String[] pairs = StringUtils.split(value, ";");
		for( int i = 0; i < pairs.length; i++ )
			if( pairs[i].trim().length() > 0 )
				CookieJar.getInstance().store(homeUrl, "Set-QCookie", pairs[i].trim());
	}

	/** "a.b.c.d", with ":port" for a 6-byte address. */
	public static String formatIp( byte[] ip )
	{
		if( ip == null )
			return "";
		StringBuffer text = new StringBuffer();
		for( int i = 0; i < 4 && i < ip.length; i++ )
		{
			if( i > 0 )
				text.append('.');
			// & 0xFF makes the byte unsigned: -64 prints as 192.
			text.append(ip[i] & 0xFF);
		}
		if( ip.length >= 6 )
			text.append(':').append(((ip[4] & 0xFF) << 8) | (ip[5] & 0xFF));
		return text.toString();
	}

	/** After the server cleared its IP list: drops the cached pages and images of the old servers. */
	public static void clearLocalCache()
	{
		CacheManager.getInstance().clearResources();
		EntryStore.getInstance().purge(3, true);
	}

	public static void setRedirects( java.util.Vector list )
	{
		if( list != null )
			redirects = list;
	}

	/** The option map of the start-up reply; nothing in the client uses it. */
	public static void setOptions( int count, java.util.Hashtable map )
	{
	}

	public static void setMaxAge( int seconds )
	{
		PrefStore.getConfigStore().putInt(524322, seconds);
	}

	/** Page data of the start-up reply becomes the home page; written to storage only when keep. */
	public static void applyPage( LiteResponse rsp, boolean keep )
	{
		// Recorded even when the reply has no page data; that case keeps the previous homeContent.
		lastResponse = rsp;
		if( rsp == null || rsp.homeContent == null || rsp.homeContent.length == 0 )
			return;
		homeContent = rsp.homeContent;
		if( keep )
			PrefStore.getHomeStore().putBytes(524323, homeContent);
	}

	public static LiteResponse getLastResponse()
	{
		return lastResponse;
	}

	/** The page shown in tab "1" when none is saved: the server's home page data, or an empty page. */
	public static byte[] getDefaultHomePage()
	{
		// A new empty array on each call when there is no home page data.
		return homeContent != null ? homeContent : new byte[0];
	}

	// -- search engines and URL tables "11" (English) / "12" (Indonesian) --

	public static String[] getSearchEngineNames( String table )
	{
		return urlNames[tableIndex(table)];
	}

	/** Search URL prefixes; the escaped query is appended. */
	public static String[] getSearchEngineUrls( String table )
	{
		return urlTargets[tableIndex(table)];
	}

	private static int tableIndex( String table )
	{
		// Any table name but "12", null included, means the English table.
		return "12".equals(table) ? 1 : 0;
	}

	public static void saveUrlTable( String table, String[] names, String[] urls )
	{
		StringBuffer lines = new StringBuffer();
		// Pairs up to the shorter array. Names must hold no tab and neither part a newline, since
		// reloadUrls splits on them. The tables in memory change only when reloadUrls runs.
		for( int i = 0; i < names.length && i < urls.length; i++ )
			lines.append(names[i]).append('\t').append(urls[i]).append('\n');
		PrefStore store = PrefStore.getConfigStore();
		store.putBytes(524320 + tableIndex(table), StringUtils.toUtf8Bytes(lines.toString()));
		store.commit();
	}

	/** Reads both tables from storage; a table never stored holds the built-in engine. */
	public static void reloadUrls()
	{
		PrefStore store = PrefStore.getConfigStore();
		for( int t = 0; t < 2; t++ )
		{
			java.util.Vector names = new java.util.Vector(4), urls = new java.util.Vector(4);
			byte[] saved = store.getBytes(524320 + t);
			String[] lines = saved == null ? new String[0] : StringUtils.split(StringUtils.bytesToString(saved, 0, saved.length), "\n");
			for( int i = 0; i < lines.length; i++ )
			{
				int tab = lines[i].indexOf('\t');
				// Lines without a tab, or with an empty name, are skipped.
				if( tab > 0 )
				{
					names.addElement(lines[i].substring(0, tab));
					urls.addElement(lines[i].substring(tab + 1));
				}
			}
			// A table stored empty, or never stored, gets the one built-in engine.
			if( names.size() == 0 )
			{
				names.addElement(t == 1 ? "Cari" : "Search");
				urls.addElement(ResourceStore.resolve("/search?q=", Config.homeUrl));
			}
			urlNames[t] = new String[names.size()];
			urlTargets[t] = new String[urls.size()];
			names.copyInto(urlNames[t]);
			urls.copyInto(urlTargets[t]);
		}
	}

	public static String getHelpUrl()
	{
		return Config.helpUrl;
	}

	public static String getDetailsUrl()
	{
		return ResourceStore.resolve("details.html", Config.helpUrl);
	}

	public static String getAgreementUrl()
	{
		return ResourceStore.resolve("agreement.html", Config.helpUrl);
	}

	/** Hosts of the portal, its help and report pages, and the servers "9"/"10". */
	public static boolean isInternalDomain( String host )
	{
		if( host == null || host.length() == 0 )
			return false;
		// getServer may give null for an unknown key; such entries are skipped.
		String[] known = { Config.homeUrl, Config.helpUrl, Config.reportUrl, homeUrl, getServer("9"), getServer("10") };
		for( int i = 0; i < known.length; i++ )
			if( known[i] != null && host.equalsIgnoreCase(ResourceStore.getHost(known[i])) )
				return true;
		return false;
	}

	/** Internal hosts and the hosts of the server's redirect list get the trusted flag. */
	public static boolean isTrustedHost( String host )
	{
		if( isInternalDomain(host) )
			return true;
		for( int i = 0; host != null && i < redirects.size(); i++ )
			if( host.equalsIgnoreCase(ResourceStore.getHost(String.valueOf(redirects.elementAt(i)))) )
				return true;
		return false;
	}

	/** Skins are installed only from internal hosts. */
	public static boolean isSkinDomain( String host )
	{
		return isInternalDomain(host);
	}

	public static boolean supportsFileSystem()
	{
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	// -- screen, layout and theme --

	public static void setScreenSize( short width, short height )
	{
		screenWidth = width;
		screenHeight = height;
		// With auto fit on, a new screen size also sets the page layout width.
		if( autoFit )
			setLayoutWidth(calcLayoutWidth(width, height, fontHeight(defaultFontSize)));
	}

	/** The width pages are laid out to: the screen less the scroll bar, at least 8 lines of text wide. */
	public static int calcLayoutWidth( int width, int height, int fontHeight )
	{
		// Example: 240 wide with a 16-pixel font gives max(236, 128) = 236; 120 wide gives 128,
		// wider than the screen.
		return Math.max(width - 4, fontHeight * 8);
	}

	public static void setLayoutWidth( int width )
	{
		pageWidth = width;
		displayWidth = width;
	}

	public static boolean isAutoFit()
	{
		return autoFit;
	}

	public static void setAutoFit( boolean fit )
	{
		autoFit = fit;
		// Bit 0 of displayFlag mirrors autoFit; turning fit off keeps the current layout width.
		displayFlag = (byte)(fit ? displayFlag | 1 : displayFlag & ~1);
		if( fit )
			setLayoutWidth(calcLayoutWidth(screenWidth, screenHeight, fontHeight(defaultFontSize)));
	}

	/** 1 on a large screen (240 pixels wide or more), else 0. */
	public static int getScreenType()
	{
		return screenWidth >= 240 ? 1 : 0;
	}

	/** javax.microedition.lcdui.Font size class of the device: 1 small screen (smaller UI font), 2 large (larger), 3 middle. */
	public static int platformType()
	{
		if( screenWidth < 176 )
			return 1;
		// Example: 176x208 gives 3; 320x240 also gives 3, since the height is below 320.
		return screenWidth >= 320 && screenHeight >= 320 ? 2 : 3;
	}

	/**
	 * Platform code sent to the server: 1 for Nokia handsets, whose file system refuses to save
	 * jar/jad files under their own names (FileManager renames them), else 0.
	 */
	public static int getPlatform()
	{
		return StringUtils.startsWith(getIdentifier(), "nokia") ? 1 : 0;
	}

	public static int getThemeId()
	{
		return themeId;
	}

	/** Changes whenever the theme, colour style or colour mode changes (ListView reloads its colours). */
	public static int getThemeVersion()
	{
		// Example: theme 2, style 1, mode 3 gives 512 ^ 16 ^ 3 = 531. Values stay apart only while
		// colorMode and colorStyle are below 16.
		return themeId << 8 ^ colorStyle << 4 ^ colorMode;
	}

	// -- fonts by size id and zoom --

	private static javax.microedition.lcdui.Font sizedFont( int id )
	{
		// Ids below 0 clamp to small and above 1 to large, so shifted ids never go out of range.
		int size = id <= 0 ? javax.microedition.lcdui.Font.SIZE_SMALL : id == 1 ? javax.microedition.lcdui.Font.SIZE_MEDIUM : javax.microedition.lcdui.Font.SIZE_LARGE;
		return javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, size);
	}

	/** Page font of size id at the current zoom: 8 is one size smaller, 4 and below two. */
	public static javax.microedition.lcdui.Font getFont( int id )
	{
		// Example: zoom 8 turns id 1 into small; zoom 4 turns id 2 into small; zoom 10, or 0 and
		// below, leaves it unchanged.
		int shift = zoomLevel >= 10 || zoomLevel <= 0 ? 0 : zoomLevel >= 8 ? 1 : 2;
		return sizedFont(id - shift);
	}

	/** UI font of size id, one size smaller on small screens and larger on large ones. */
	public static javax.microedition.lcdui.Font getScaledFont( int id )
	{
		int type = platformType();
		return sizedFont(type == 1 ? id - 1 : type == 2 ? id + 1 : id);
	}

	/** Plain system fonts for labels: 0 small, 1 medium. */
	public static javax.microedition.lcdui.Font getFallbackFont( int id )
	{
		return sizedFont(id);
	}

	public static byte fontHeight( int id )
	{
		// Cast to byte: a height above 127 would wrap.
		return (byte)getFont(id).getHeight();
	}

	public static byte getFontHeight( int id )
	{
		return fontHeight(id);
	}

	/**
	 * Vertical correction for text drawn top-anchored in a box of the font's height; MIDP fonts
	 * start at the top of their cell, so there is none.
	 */
	public static int getFontBaseline( int id )
	{
		return 0;
	}

	public static int getFontOffset( int id )
	{
		return getFontBaseline(id);
	}

	public static int getFontWidth( int id )
	{
		return getFont(id).charWidth('0');
	}

	/** The widest character of the default font, for a first guess of how many fit. */
	public static byte charWidth()
	{
		return (byte)javax.microedition.lcdui.Font.getDefaultFont().charWidth('W');
	}

	public static String getEllipsis()
	{
		return ELLIPSIS;
	}

	public static byte getEllipsisWidth()
	{
		return (byte)javax.microedition.lcdui.Font.getDefaultFont().stringWidth(ELLIPSIS);
	}

	/** Small measures: TRUNCATION_MARK the width of the ellipsis. */
	public static byte get( int id )
	{
		return id == TRUNCATION_MARK ? getEllipsisWidth() : 0;
	}

	public static byte getSetting( int id )
	{
		return id >= 0 && id < settings.length ? settings[id] : 0;
	}

	// -- images --

	/**
	 * The image /name from the jar; with a cell size, cell (frame, row) of that size cut out of
	 * it. keep holds the decoded image for later calls. null when the image is missing.
	 */
	public static javax.microedition.lcdui.Image loadImage( String name, int frame, int row, int cellWidth, int cellHeight, boolean keep )
	{
		// The cache key is the name as given, so "a.png" and "/a.png" are cached apart. A cached
		// image is used even when keep is false.
		javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image)imageCache.get(name);
		if( image == null )
		{
			image = StringUtils.loadImage(name.startsWith("/") ? name : "/" + name);
			if( image == null )
				return null;
			if( keep )
				imageCache.put(name, image);
		}
		if( cellWidth <= 0 || cellHeight <= 0 )
			return image;
		// Example: frame 2, row 1, 16x16 cells gives the cell at (32, 16).
		int x = frame * cellWidth, y = row * cellHeight;
		// A cell reaching past the image edge gives null instead of throwing.
		if( x + cellWidth > image.getWidth() || y + cellHeight > image.getHeight() )
			return null;
		return javax.microedition.lcdui.Image.createImage(image, x, y, cellWidth, cellHeight, 0);
	}

	// -- extra files --

	private static int extraIndex( String name )
	{
		// extraList, extraValues and extraVersions are parallel: index i of each describes the
		// same file.
		return extraList.indexOf(name);
	}

	/** The version the server gave with extra file name, "" when it is not here. */
	public static Object getFileVersion( String name )
	{
		int i = extraIndex(name);
		return i >= 0 && i < extraVersions.size() ? extraVersions.elementAt(i) : "";
	}

	/** The text of extra file name (UTF-8), null when it is not here. */
	public static String readFile( String name ) throws java.io.IOException
	{
		int i = extraIndex(name);
		if( i < 0 || i >= extraValues.size() )
			return null;
		Object value = extraValues.elementAt(i);
		// Values are either String or byte[]; any other type would throw ClassCastException here.
		if( value instanceof String )
			return (String)value;
		byte[] data = (byte[])value;
		return new String(data, 0, data.length, "UTF-8");
	}

	/** The icon package kjava_icons.zip as the server sent it, null when not here. */
	public static byte[] getFileBytes()
	{
		int i = extraIndex("kjava_icons.zip");
		return i >= 0 && i < extraValues.size() && extraValues.elementAt(i) instanceof byte[] ? (byte[])extraValues.elementAt(i) : null;
	}

	// -- news, items, social state --

	public static void resetNews()
	{
		newsChanged = false;
		friendsChanged = false;
		newsCount = 0;
		newsRequested = false;
	}

	/** Empties the stored news content and stamps; an empty stamp is still compared on the next reply. */
	public static void clearNews()
	{
		PrefStore store = PrefStore.getInstance();
		store.putChars(524363, new char[0]);
		store.putChars(524365, new char[0]);
		store.putChars(524366, new char[0]);
	}

	public static void resetItemList()
	{
		itemList = null;
		itemSequence = 0;
		itemSource = 0;
		itemTimeout = 0;
	}

	public static void resetFacebook()
	{
		facebookConnected = false;
		fbSessionActive = false;
		fbTokenPending = false;
		fbRetryCount = 0;
		// the news count of GetFBNews, which the badge on the tile shows
		newsCount = 0;
	}
}

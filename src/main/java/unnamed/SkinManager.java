package unnamed;

/**
 * Skins installed from the web (URL action 5): the checks before the request, and the install of the
 * reply (BrowserController, event 105). A skin is named by the "id" parameter of its URL; Fonts
 * keeps the custom skins, one slot each, under that id.
 */
public final class SkinManager
{
	private SkinManager()
	{
	}

	/** The skin named by the URL's "id" parameter, or null when it names none. */
	public static Object parse(String url)
	{
		String id = StringUtils.getParam("id", url);
		if (id == null || id.length() == 0)
			return null;
		return id;
	}

	/** True when the URL names a skin and a custom skin slot is free. */
	public static boolean canInstall(Object skin)
	{
		if (skin == null)
			return false;
		// No slot list counts as every slot free.
		Object[] names = Fonts.getCustomSkinNames();
		if (names == null)
			return true;
		for (int i = 0; i < names.length; i++)
			if (names[i] == null)
				return true;
		return false;
	}

	/** True when a custom skin with this id is installed. */
	public static boolean isInstalled(int id)
	{
		return Fonts.findSkin(id) >= 0;
	}

	/**
	 * Installs the skin of a URL action 5 reply: "name=" and "colors=" lines (colours as hex RGB in
	 * Fonts colour-index order, comma separated) for the skin named by the URL's "id". Returns the
	 * skin's name, or null when the reply holds no skin or Fonts has no room.
	 */
	public static String install(String url, byte[] data)
	{
		try
		{
			String text = StringUtils.bytesToString(data, 0, data.length);
			String name = null;
			String colors = null;
			String[] lines = StringUtils.split(text, "\n");
			for (int i = 0; i < lines.length; i++)
			{
				// The trim also drops the '\r' of "\r\n" line endings.
				String line = lines[i].trim();
				if (line.startsWith("name="))
					name = line.substring(5).trim();
				else if (line.startsWith("colors="))
					colors = line.substring(7).trim();
			}
			if (name == null || colors == null)
				return null;
			String[] hex = StringUtils.split(colors, ",");
			int[] values = new int[hex.length];
			for (int i = 0; i < hex.length; i++)
				values[i] = Integer.parseInt(hex[i].trim(), 16);
			// parse gives the id as text. An id that is not a decimal number throws here, so
			// nothing is installed.
			return Fonts.addSkin(Integer.parseInt((String)parse(url)), name, values) ? name : null;
		}
		catch (Exception e)
		{
			// Any failure, including null data, means the reply is not installed.
			return null;
		}
	}
}

package unnamed;

/**
 * Checks for skins installed from the web (URL action 5). A skin is named by the "id" parameter of
 * its URL; Fonts keeps the custom skins, one slot each, under that name.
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
		Object[] names = Fonts.getCustomSkinNames();
		if (names == null)
			return false;
		String name = Integer.toString(id);
		for (int i = 0; i < names.length; i++)
			if (names[i] != null && name.equals(names[i].toString()))
				return true;
		return false;
	}
}

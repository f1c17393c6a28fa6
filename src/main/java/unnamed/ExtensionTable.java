package unnamed;

/**
 * A list of file extensions without the dot, e.g. {"jpg","png"}; StringUtils.getTables() gives
 * the extensions a download can be opened with.
 */
public final class ExtensionTable
{
	private final String[] extensions;

	public ExtensionTable(String[] extensions)
	{
		// The array is kept as given, not copied, so changes made to it later show through.
		this.extensions = extensions;
	}

	public final int size()
	{
		return extensions.length;
	}

	public final String get(int index)
	{
		return extensions[index];
	}
}

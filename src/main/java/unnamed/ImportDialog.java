package unnamed;

/**
 * Opens a file of the phone in a new tab: the user picks it in a DirectoryBrowser and the file's
 * address is opened.
 */
public final class ImportDialog implements InputListener
{
	private final BrowserController2 app;

	/** kind, type and data are those of the caller's request; the file picker needs none of them. */
	public ImportDialog(BrowserController2 app, int kind, byte type, Object data)
	{
		this.app = app;
	}

	public final void show()
	{
		app.browseFile(this);
	}

	public final void onFileSelected(String name, String dir)
	{
		app.openUrlPage("file:///" + dir + name, false);
	}
}

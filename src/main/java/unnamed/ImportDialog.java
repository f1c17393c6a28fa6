package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;

/**
 * Opens a file of the phone: the user picks it in a DirectoryBrowser. A page saved by
 * DownloadSaveScreen (a .rob file) is restored into a new tab; any other file is offered to the
 * phone (showNotify, then platformRequest).
 */
public final class ImportDialog implements InputListener
{
	/** The first four bytes of a saved page, 01 2F 0A FC. */
	private static final int SAVED_PAGE = 0x012F0AFC;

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
		int handle = FileManager.createFile(name, dir, Connector.READ);
		DataInputStream in = FileManager.openInputStream(handle);
		try
		{
			// After the mark and the length come BrowserController2.serializePage's parts: state, page data, session.
			if (in != null && in.readInt() == SAVED_PAGE)
			{
				// The length after the mark is skipped: each part carries its own length.
				in.readInt();
				byte[] state = readPart(in);
				byte[] data = readPart(in);
				byte[] session = readPart(in);
				// The session part may be absent (-1), but a file with the mark and no state or
				// page data falls through and is offered to the phone.
				if (data != null && state != null)
				{
					Page tab = new Page(LocaleManager.translate("qtj_browser_about_blank"), app);
					app.pageStack.addPage(tab);
					tab.controller.restoreSession(data, state);
					if (session != null)
						SessionManager.deserialize(session);
					// The new tab was added last, so its index is the page count minus one.
					app.pageStack.selectPage(app.pageStack.getPageCount() - 1);
					// Returning skips showNotify; the finally block still closes the handle.
					return;
				}
			}
		} catch (IOException e)
		{
		} finally
		{
			FileManager.closeHandle(handle);
		}
		// Reached for a file that is not a saved page, and after a read error, which is swallowed.
		app.showNotify(FileManager.resolvePath(name, dir));
	}

	/** An int length (-1 for none) and that many bytes. */
	private static byte[] readPart(DataInputStream in) throws IOException
	{
		int length = in.readInt();
		if (length < 0)
			return null;
		byte[] part = new byte[length];
		in.readFully(part);
		return part;
	}
}

package unnamed;

/**
 * Receives the entry chosen in a DirectoryBrowser: the file or folder name and the directory it
 * was listed in (the listener BrowserController2.browseFile takes).
 */
public interface InputListener
{
	/**
	 * @param name the chosen entry; a folder name ends with '/'
	 * @param dir the directory listed, e.g. "c/photos/"; "" for the list of roots
	 */
	void onFileSelected(String name, String dir);
}

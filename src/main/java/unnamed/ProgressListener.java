package unnamed;

/**
 * Receives the id of a chosen menu item: MenuItem calls onProgress(id, 0).
 */
public interface ProgressListener
{
	/**
	 * Called when a menu item is chosen.
	 * 
	 * @param id the id of the menu item
	 * @param detail 0 from MenuItem
	 */
	void onProgress(int id, int detail);
}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Callbacks into the page view: repaints, load state, HTTP status and error texts, and the
 * dialogs a page asks for.
 */
public interface BrowserHost {

	public boolean hasItem(String element);

	public void repaintLater();

	public void setItems(int command, Vector items);

	public void showEntry(String value, String label,
	                      boolean checked, String group,
	                      int type);

	public void resume();

	public void onPageSwapped();

	public void refresh();

	public void repaintArea(int x, int y, int width, int height);

	public void showUploadError(String text);

	public void showLoadState(int state, String message);

	public void showUploadLimitError(String text);

	public void offerCall(String number);

	public void showMenu();

	public void showDialog(String type, String title, String msg,
	                       Hashtable items);

	public void setText(String title, String url);

	public boolean isBusy();

	/**
	 * Returns the user's choice, so the caller waits on it.
	 */
	public boolean confirm(String s1, String s2);

	public void showHttpStatus(int status, String statusText);

	public void hideMenu();

	public void clearView();

	public void leavePage();

	public void offerSms(String recipient, String body);

	public void setFlag(String element, boolean flag);

	public void setCount(String element, int incr);

	public void showTransferEnd(int code, String fileName);

	/** Asks before an external address is opened; true when the host took it over. */
	public boolean confirmExternal(String url);

	public void showAlert(String text, int id);

	public void openMenu();

	/** true when the host filled the login fields itself. */
	public boolean offerAutoFill();

	/** true when the host logged in itself, so the normal action is skipped. */
	public boolean autoLogin(String user, String password);

	public void showMessage(String text, boolean asDialog);

	/** Edits a field; the text comes back through BrowserController.setFieldText. */
	public void showInputDialog(String title, String value, boolean password, String format, int maxLength);

	public void openInputPicker();

	public void openAttachment();

	public void repaint();

	public void startDownload(String name, String url, String info, Hashtable headers);
}

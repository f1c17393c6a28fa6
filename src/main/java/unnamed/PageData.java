package unnamed;

import java.util.Hashtable;

/**
 * A history entry: how to fetch a page again and the view state to restore when the user comes
 * back to it (scroll, focus, caret, font size, form values).
 * formValues maps a node index (Integer) of Document.nodes to Boolean (checkbox/radio checked),
 * String (text, password, file and textarea value) or Integer (list selection).
 */
public final class PageData {
	public String url;
	public String originalUrl;
	public byte[] body;
	public String referer;
	public String method;
	public boolean stale;
	public ContentEvent response;
	public byte[] cachedData;
	public byte fontSize = -1;
	public String nextUrl;
	public Hashtable formValues;

	private int scrollX;
	private int scrollY;
	private int focusIndex = -1;
	private int cursorX = -1;
	private int cursorY = -1;

	public PageData(String url, byte[] body, String referer, String method) {
		this.url = url;
		// originalUrl keeps the URL the entry was made with, whatever url is later set to.
		this.originalUrl = url;
		this.body = body;
		this.referer = referer;
		this.method = method;
	}

	/** Remembers the scroll position, focus, caret, font size and next-page link of the view. */
	public void saveView(BrowserView view) {
		scrollX = view.scrollX;
		scrollY = view.scrollY;
		focusIndex = view.focusIndex;
		cursorX = view.cursorX;
		cursorY = view.cursorY;
		fontSize = view.fontSizeIndex;
		nextUrl = view.nextUrl;
	}

	/** Records the current values of the document's form controls in formValues. */
	public void saveForm(Document doc) {
		formValues = new Hashtable();
		for (int i = 0; i < doc.nodes.size(); i++) {
			Object node = doc.nodes.get(i);
			if (node instanceof InputElement) {
				InputElement input = (InputElement) node;
				// Types 3 and 4 keep their checked state. Types up to 2 and type 12 keep their
				// value, when it is set. Other inputs are not saved.
				if (input.inputType == 3 || input.inputType == 4) {
					// Keys are node indexes, so values land on the right controls only if the
					// restored document has the same node order.
					formValues.put(new Integer(i), new Boolean(input.checked));
				} else if ((input.inputType <= 2 || input.inputType == 12) && input.value != null) {
					formValues.put(new Integer(i), input.value);
				}
			} else if (node instanceof ListElement) {
				formValues.put(new Integer(i), new Integer(((ListElement) node).selected));
			}
		}
	}

	/**
	 * Puts the saved state back into the view and the saved form values into its model. A value
	 * whose node no longer has the matching kind is skipped.
	 */
	public void restoreView(BrowserView view) {
		// A cursorX of -1, the initial value, leaves the view's scroll, focus and caret untouched.
		if (cursorX >= 0) {
			view.scrollX = scrollX;
			view.scrollY = scrollY;
			view.focusIndex = focusIndex;
			view.cursorX = cursorX;
			view.cursorY = cursorY;
		}
		// -1 means no font size was saved.
		if (fontSize != -1) {
			view.fontSizeIndex = fontSize;
		}
		if (formValues == null || view.model == null) {
			return;
		}
		int count = view.model.nodes.size();
		for (int i = 0; i < count; i++) {
			Object saved = formValues.get(new Integer(i));
			Object node = view.model.nodes.get(i);
			if (saved instanceof Boolean && node instanceof InputElement) {
				((InputElement) node).checked = ((Boolean) saved).booleanValue();
			} else if (saved instanceof String && node instanceof InputElement) {
				((InputElement) node).setValue((String) saved);
			} else if (saved instanceof Integer && node instanceof ListElement) {
				ListElement list = (ListElement) node;
				int selected = ((Integer) saved).intValue();
				// A saved index outside the current items is ignored.
				if (selected >= 0 && selected < list.items.size()) {
					list.selected = (byte) selected;
					// The highlight follows the restored selection.
					list.highlighted = list.selected;
				}
			}
		}
	}
}

package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The program's clipboard: one text, kept while the program runs. Pasting inserts it at the caret of
 * a TextField or TextBox.
 */
public final class Clipboard
{
	private static Clipboard instance;
	private String text;

	/**
	 * Synchronized so two threads asking first still share one clipboard.
	 */
	public static synchronized Clipboard getInstance()
	{
		if (instance == null)
			instance = new Clipboard();
		return instance;
	}

	public final boolean hasContent()
	{
		return text != null && text.length() > 0;
	}

	public final void copy(String text)
	{
		this.text = text;
	}

	/** Empties the clipboard (clear data). */
	public final void clear()
	{
		text = null;
	}

	/**
	 * Inserts the text at the caret of target (a TextField or TextBox), within its size limit; a
	 * text that does not fit is shown as a tip instead.
	 */
	public final void pasteInto(Object target, BrowserController2 app)
	{
		if (!hasContent())
			return;
		try
		{
			if (target instanceof TextField)
			{
				TextField field = (TextField)target;
				// room is what the field still takes; when it is 0 or less, fit throws and the
				// catch below shows the text as a tip instead.
				int room = field.getMaxSize() - field.size();
				field.insert(fit(room), field.getCaretPosition());
			} else if (target instanceof TextBox)
			{
				TextBox box = (TextBox)target;
				int room = box.getMaxSize() - box.size();
				box.insert(fit(room), box.getCaretPosition());
			}
		} catch (IllegalArgumentException e)
		{
			BrowserPainter.showTip(text, 2000L);
		}
	}

	private String fit(int room)
	{
		if (room <= 0)
			throw new IllegalArgumentException();
		// Example: room 5 and text "abcdefgh" insert "abcde".
		return text.length() > room ? text.substring(0, room) : text;
	}
}

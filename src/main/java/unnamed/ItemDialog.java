package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Forms about one item, by kind: 0 a bookmark (title and address; OK adds it first in the
 * bookmarks), 1 a message to send by SMS (number and text; OK sends it).
 */
public final class ItemDialog implements CommandListener
{
	private final BrowserController2 app;
	private final byte kind;
	private TextField first;
	private TextField second;
	private Command okCommand;
	private Command backCommand;

	public ItemDialog(BrowserController2 app, byte kind)
	{
		this.app = app;
		this.kind = kind;
	}

	/** An empty form. */
	public final void show()
	{
		open("", "");
	}

	/** Kind 0: url and title of the bookmark; kind 1: number and text of the message. */
	public final void open(String address, String text)
	{
		Form form;
		if (kind == 0)
		{
			form = new Form(LocaleManager.translate("qtj_browser_bookmark"));
			// Kind 0: the first field holds the title (the text argument) and the second the
			// address.
			first = new TextField(LocaleManager.translate("qtj_page"), text != null ? text : "", 256, TextField.ANY);
			second = new TextField(LocaleManager.translate("qtj_download_file_url"), address != null ? address : "", 1024, TextField.URL);
			okCommand = new Command(LocaleManager.translate("qtj_save"), Command.OK, 1);
		} else
		{
			form = new Form(LocaleManager.translate("qtj_send_message"));
			// Kind 1: the address argument is the phone number, at most 32 characters.
			first = new TextField(LocaleManager.translate("qtj_phonenumber"), address != null ? address : "", 32, TextField.PHONENUMBER);
			second = new TextField(LocaleManager.translate("qtj_message_content"), text != null ? text : "", 1024, TextField.ANY);
			okCommand = new Command(LocaleManager.translate("qtj_send_message"), Command.OK, 1);
		}
		backCommand = new Command(LocaleManager.translate("qtj_game_back"), Command.BACK, 1);
		form.append(first);
		form.append(second);
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		app.canvas.show(form, true);
	}

	/** Kind 1: a message telling of a page (title, address, text) to a number the user enters. */
	public final void open(String title, String url, String body)
	{
		StringBuffer text = new StringBuffer();
		if (title != null && title.length() > 0)
			text.append(title).append(' ');
		if (url != null)
			text.append(url);
		if (body != null && body.length() > 0)
			text.append(' ').append(body);
		// For example, title "A", url "u" and body "b" give "A u b"; with no title or body, the
		// text is just the url. The number field is left empty.
		open("", text.toString());
	}

	public final void commandAction(Command c, Displayable d)
	{
		// The form closes first, for OK and Back alike.
		app.canvas.goBack();
		if (c != okCommand)
			return;
		if (kind == 0)
		{
			String url = second.getString();
			// An empty address adds no bookmark, though the form has already closed.
			if (url != null && url.length() > 0)
				app.addBookmark(0, first.getString(), url);
		} else
		{
			app.sendSmsAsync(first.getString(), second.getString(), app);
		}
	}
}

package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Asks before the settings go back to their defaults; OK resets, saves and applies them.
 * showDefault() opens the help page, the defaults' description, in a new tab.
 */
public final class ResetDialog implements CommandListener
{
	private final BrowserController2 app;
	private Command okCommand;

	public ResetDialog(BrowserController2 app)
	{
		this.app = app;
	}

	public final void show()
	{
		Form form = new Form(LocaleManager.translate("qtj_mi_alert_title"));
		form.append(LocaleManager.translate("qtj_flux_cleardata") + " " + LocaleManager.translate("qtj_more_details") + "?");
		// Kept so that commandAction can tell OK from the Back command, which is not stored.
		okCommand = new Command(LocaleManager.translate("qtj_game_ok"), Command.OK, 1);
		form.addCommand(okCommand);
		form.addCommand(new Command(LocaleManager.translate("qtj_game_cancel"), Command.BACK, 1));
		form.setCommandListener(this);
		app.canvas.show(form, true);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// The form is left first, for either command, before any setting changes.
		app.canvas.goBack();
		if (c == okCommand)
		{
			// Reset comes before init, so that initSettings applies the defaults just written.
			app.resetSettings();
			app.initSettings();
		}
	}

	public static void showDefault()
	{
		// With no controller yet, nothing opens.
		BrowserController2 app = BrowserController.app;
		if (app != null)
			app.openUrlPage(AppConfig.getHelpUrl(), false);
	}
}

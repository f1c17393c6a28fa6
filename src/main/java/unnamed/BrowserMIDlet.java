package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The start class: strings first, then the display host and the app controller, whose start-up
 * runs on its own thread because it waits for the first-run intro.
 */
public final class BrowserMIDlet extends MIDlet implements Runnable
{
	private BrowserController2 app;

	protected void startApp()
	{
		// startApp runs again on resume after pauseApp; then the main screen is only shown again.
		if (app != null)
		{
			DisplayHost.getInstance().showMain();
			return;
		}
		// Strings are loaded first so that the screens built next use the chosen language.
		LocaleManager.getInstance().applyDefaultLocale();
		app = new BrowserController2(new DisplayHost(this));
		// Lets startApp return to the platform while start-up waits for the intro.
		new Thread(this).start();
	}

	public void run()
	{
		app.startBrowser();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		if (app != null)
			app.saveState();
	}
}

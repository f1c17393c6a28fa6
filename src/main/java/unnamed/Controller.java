package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen with soft-key commands, an optional popup menu and an optional message dialog. Input
 * goes first to the dialog, then to the menu, then to the soft-key commands, and the rest to
 * handleKeyEvent (keys) or onPointerEvent (pointer).
 */
public abstract class Controller extends BaseScreen
{
	public MessageDialog dialog;
	public Menu menu;
	public MenuItem leftCommand;
	public MenuItem rightCommand;

	public Controller()
	{
		super();
	}

	public Controller(DisplayHost host)
	{
		super(host);
	}

	public boolean handleEvent(WindowMessage msg)
	{
		int type = msg.getEType();
		// An open dialog takes every event, soft keys too; nothing reaches the menu or the screen.
		if (dialog != null)
		{
			dialog.handleInput(msg);
			return true;
		}
		if (menu != null)
		{
			// handleInput returning false closes the menu. The field is cleared only while it
			// still holds that menu, so one opened meanwhile stays; the chosen item runs after
			// that, so it can open a new menu.
			Menu open = menu;
			if (!open.handleInput(msg))
			{
				if (menu == open)
					menu = null;
				MenuItem chosen = open.getChosen();
				if (chosen != null)
					chosen.activate();
			}
			return true;
		}
		if (type == 257)
		{
			if (msg.wParam == DisplayHost.leftSoftKey)
			{
				runCommand(leftCommand, true);
				return true;
			}
			if (msg.wParam == DisplayHost.rightSoftKey)
			{
				runCommand(rightCommand, false);
				return true;
			}
			handleKeyEvent(msg);
			return true;
		}
		// Types from 260 on are pointer events.
		if (type >= 260)
		{
			// A tap on the soft-key bar runs the command under it.
			if (type == 262 && msg.lParam >= bounds.y + bounds.height - BrowserPainter.barHeight)
			{
				if (msg.wParam < bounds.width / 3)
				{
					runCommand(leftCommand, true);
					return true;
				}
				if (msg.wParam > bounds.width * 2 / 3)
				{
					runCommand(rightCommand, false);
					return true;
				}
			}
			onPointerEvent(msg);
			return true;
		}
		return false;
	}

	private void runCommand(MenuItem command, boolean left)
	{
		// With no command, the left key falls back to onOptionKey and the right key to goBack.
		if (command != null)
			command.activate();
		else if (left)
			onOptionKey();
		else
			goBack();
	}

	/** Paints the items, the soft-key bar, then the dialog and the menu on top. */
	protected void paint(Graphics g)
	{
		paintItems(g);
		String left = leftCommand != null ? leftCommand.label : "";
		String right = rightCommand != null ? rightCommand.label : "";
		// While a dialog is shown, its labels replace the commands' labels on the bar.
		if (dialog != null)
		{
			left = dialog.getOkLabel();
			right = dialog.getCancelLabel();
		}
		BrowserPainter.drawTitleBar(bounds, left, right, g);
		paintOverlays(g);
	}

	/** Paints the dialog and the menu, if shown. */
	protected final void paintOverlays(Graphics g)
	{
		if (dialog != null)
		{
			dialog.setActive(false);
			dialog.paint(bounds.y + bounds.height - BrowserPainter.barHeight, g);
		}
		if (menu != null)
			menu.paint(g);
	}

	/** Runs a command id (menu items and key actions). */
	public void handleCommand(int command, int subcommand)
	{
	}

	protected void onPointerEvent(WindowMessage msg)
	{
	}

	protected void paintItems(Graphics g)
	{
	}

	protected void onHide()
	{
	}

	protected void buildCommands()
	{
	}

	protected void handleKeyEvent(WindowMessage msg)
	{
	}

	/** The left soft key when there is no left command. */
	protected void onOptionKey()
	{
	}
}

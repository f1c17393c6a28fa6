package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageScreen extends BaseScreen implements CommandListener {

	private String               titleText   = "";
	public Image                 image = null;
	boolean                      redrawNeeded    = false;
	public MessageDialog         dialog;

	// last scaled copy of the image, recreated on every paint
	private Image                scaledImage = null;
	public boolean               fullscreen    = false;

	public ImageScreen(ProgressListener parent, BrowserController2 controller) {
		// Covers the whole screen height, so y always ends up 0.
		super.bounds = new Rect(super.repainter.getScreenRect());
		super.bounds.height = super.repainter.getHeight();
		super.bounds.x = 0;
		super.bounds.y = super.repainter.getHeight() - super.bounds.height;
	}

	protected final void paint(Graphics g) {
		// clear screen
		g.setColor(SessionManager.getTheme().getBackgroundColor());
		g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);

		// draw
		g.setFont(Fonts.getDefault());

		if (image != null) {
			int useHeight;

			// we have an image object to show
			if (fullscreen) {
				useHeight = (super.bounds.height);
			} else {
				useHeight = (super.bounds.height - BrowserPainter.barHeight - BrowserPainter.itemHeight);
			}

			// check image dimensions
			int imageHeight = image.getHeight();
			int imageWidth = image.getWidth();

			// check if height image matters
			if (imageHeight > useHeight) {
				double factor = (double) imageHeight / useHeight;

				imageHeight = (int) (imageHeight / factor);
				imageWidth = (int) (imageWidth / factor);
			}

			// check if width image matters
			if (imageWidth > super.bounds.width) {
				double factor = (double) imageWidth / super.bounds.width;

				imageHeight = (int) (imageHeight / factor);
				imageWidth = (int) (imageWidth / factor);
			}

			// scale the image keeping its aspect ratio
			scaledImage = StringUtils.scaleImage(image, imageWidth, imageHeight);

			// draw centered in the available area
			g.drawImage(scaledImage, super.bounds.width / 2, useHeight / 2 + (fullscreen ? 0 : BrowserPainter.itemHeight), Graphics.HCENTER | Graphics.VCENTER);
		} else if (dialog != null) {
			// no image fetched, show the dialog instead
			dialog.setActive(false);
			dialog.paint(super.repainter.getScreenRect().height - BrowserPainter.barHeight, g);
		}

		String cmdBack = LocaleManager.translate("qtj_game_back");
		String cmdFullscreen = LocaleManager.translate("qtj_browser_open_fullscreen_mode");

		if (dialog != null) {
			// With a dialog shown the fullscreen soft key gets no label.
			cmdFullscreen = "";
		}

		// Wrap the strings
		titleText = AppCanvas.caption;
		titleText = StringUtils.fitText(titleText, super.repainter.getWidth() , Fonts.titleFont, AppConfig.getSetting(0));

		if (!fullscreen) {
			// Draw list item
			BrowserPainter.drawListItem(titleText, super.bounds.x, super.bounds.y, super.bounds.width, BrowserPainter.alignCenter, g);

			// Draws title bar with the soft key labels
			BrowserPainter.drawTitleBar(super.bounds, cmdFullscreen, cmdBack, g);
		}
	}

	public final boolean handleEvent(WindowMessage event) {
		// handle WindowMessage
		switch (event.getEType()) {
		// FIRE toggles fullscreen and also leaves the screen; star or the left soft key (labelled full
		// screen) only toggles and repaints; the back keys leave.
		case 257:
			int keyCode = event.wParam;

			int gameCode = super.repainter.getGameAction(keyCode);

			if (gameCode == Canvas.FIRE) {
				this.toggleFullscreen();
				super.repainter.goBack();
			} else if (gameCode == Canvas.RIGHT || gameCode == Canvas.DOWN || super.repainter.isBackKey(keyCode)) {
				super.repainter.goBack();
			} else if (gameCode == Canvas.UP || gameCode == Canvas.LEFT) {
				super.repainter.repaint(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
			} else if (keyCode == Canvas.KEY_STAR || keyCode == DisplayHost.leftSoftKey) {
				this.toggleFullscreen();
				super.repainter.repaint(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
			}
			break;
		case 260:
		case 261:
		case 262:
			// These events only close the screen from fullscreen mode; otherwise they are ignored.
			if (fullscreen) {
				this.toggleFullscreen();
				super.repainter.goBack();
			}
			break;
		default:
			break;
		}
		// Every event is reported handled, so nothing falls through to other handlers.
		return true;
	}

	public final void toggleFullscreen() {
		if (fullscreen) {
			fullscreen = false;
		} else {
			fullscreen = true;
		}
	}

	public final void goBack() {
		super.repainter.goBack();
	}

	public final void reset() {
		redrawNeeded = false;
		super.repainter.repaint(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
	}

	public final boolean isRedrawNeeded() {
		return redrawNeeded;
	}

	public final void setRedrawNeeded(boolean repaint) {
		// The argument is ignored; calling this always marks a redraw, and only reset clears it.
		redrawNeeded = true;
	}

	/**
	 * Any command leaves the viewer.
	 */
	public final void commandAction(Command c, Displayable d) {
		super.repainter.goBack();
	}
}

package javay.microedition.lcdui;

/**
 * The application's own canvas base. It adds nothing to the standard Canvas; the screens cast the
 * display host to it when they ask for a full repaint.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas
{
}

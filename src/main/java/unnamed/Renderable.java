package unnamed;

import javax.microedition.lcdui.Graphics;

// Interface for on-screen content
public interface Renderable {
    /**
     * Content hosted by the browser view, receiving its pointer and key events and painted with
     * the view and controller.
     */
    void update();
    void paint(Graphics g, BrowserView bc, BrowserController page); // Render content
    void onPointer(int x, int y);
    void onKeyPressed(int key);
    void onKeyReleased(int key);
    void setBounds(Rect bounds);              // Set content area
    void setActive(boolean active);           // Enable/disable content
}

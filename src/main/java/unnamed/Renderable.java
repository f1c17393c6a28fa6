package unnamed;

import javax.microedition.lcdui.Graphics;

// Interface for on-screen content
public interface Renderable {
    /**
     * Page content painted by the browser controller. The scroll calls move already painted
     * pixels by the given amount and mark the uncovered strip for repainting.
     */
    void paint(Graphics g, BrowserView browserView, BrowserController browserController); // Render content
    void refresh();                           // Discard painted content, repaint all
    void scrollBy(int dy);                    // Content moved vertically
    void scrollHorizontally(int dx);          // Content moved horizontally
    void invalidate(Rect area);               // Repaint an area
    void setSize(int width, int height);      // Set content area
    void setEnabled(boolean enabled);         // Enable/disable buffered painting
}

package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ----------------------------------------------------------------
// ScrollBuffer
// Offscreen image buffer with a clipping region and an optional
// background fill.
// ----------------------------------------------------------------


public final class ScrollBuffer {

    // Image and its graphics context
    public Image buffer;
    public Graphics graphics;

    // Background color for clearing; -1 means no fill
    public int clearColor = -1;

    // Top-left corner of the buffer area
    public int originX, originY;

    // Size of the buffer (width, height)
    public int width, height;

    // Current scroll offset
    public int scrollX, scrollY;

    public boolean dirty = false;

    // True when the wrap offset runs along x (scrollX), false along y (scrollY)
    public boolean horizontal;

    // Clipping region (used to clear/draw only a part of the buffer)
    public Rect clip;

    // ------------------------------------------------------------
    // Resize or recreate the buffer with a given size.
    // The origin is reset to 0,0; on failure, memory is freed and
    // creation is retried once.
    // ------------------------------------------------------------
    public final void resize(int x, int y, int w, int h) {
        // Origin, scroll offsets and clip are reset on every call, even when the size is
        // unchanged.
        originX = 0;
        originY = 0;

        // Only recreate if size actually changed
        if (w != width || h != height) {
            // Size is stored before allocating, so after a failed allocation a later call with the
            // same size does not retry. Callers must check buffer for null.
            width = w;
            height = h;

            // Dispose old image and force GC
            if (buffer != null) {
                // Both references are dropped before gc so the old image can be reclaimed before
                // the new one is allocated.
                graphics = null;
                buffer = null;
                System.gc();
            }

            try {
                // Create new buffer
                buffer = Image.createImage(w, h);
                graphics = buffer.getGraphics();
            } catch (Throwable t) {
                // On failure → free memory then retry
                graphics = null;
                buffer = null;
                EntryStore.getInstance().purge(3, true);

                try {
                    buffer = Image.createImage(w, h);
                    graphics = buffer.getGraphics();
                } catch (Throwable t2) {
                    // Give up → disable dependent features
                    graphics = null;
                    buffer = null;
                    AppConfig.bufferEnabled = false;
                    SessionManager.setStorageEnabled(false);
                }
            }
        }

        resetClip();
    }

    // ------------------------------------------------------------
    // Reset clipping region to the entire buffer
    // ------------------------------------------------------------
    public final void resetClip() {
        scrollX = 0;
        scrollY = 0;
        // Covers the whole buffer, e.g. 240×320 gives Rect(0, 0, 240, 320).
        clip = new Rect(originX, originY, width, height);
    }

    // ------------------------------------------------------------
    // Apply current clip region onto the graphics context
    // Also fills background with selected color
    // ------------------------------------------------------------
    public final void applyClip() {
        if (clip != null) {
            // clipRect intersects with the current clip, so repeated calls can only shrink it.
            // Needs a non-null graphics.
            graphics.clipRect(clip.x, clip.y, clip.width, clip.height);
            if (clearColor != -1) {
                graphics.setColor(clearColor);
                graphics.fillRect(clip.x, clip.y, clip.width, clip.height);
            }
        }
    }

    // ------------------------------------------------------------
    // Check if a rectangle (x,y,w,h) intersects with the clip region.
    // Returns true if the given area needs drawing.
    // ------------------------------------------------------------
    public final boolean intersects(int x, int y, int w, int h) {
        // A null clip means nothing needs drawing.
        return clip != null &&
                StringUtils.intersects(x, y, w, h, clip.x, clip.y, clip.width, clip.height);
    }
}

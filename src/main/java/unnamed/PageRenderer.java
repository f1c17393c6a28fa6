/*
 * Draws a browser page model onto an LCDUI Graphics, either directly or through a shared
 * wrap-around ScrollBuffer image that is repainted only in its dirty region. paint() is the entry
 * point: it takes the theme, normalizes the selection, then either refreshes the dirty part of the
 * buffer and blits it in up to three pieces, or clears and redraws every visible node straight
 * onto g. Both paths go through drawElements or drawElement, which dispatch on the node tag to the
 * box, text, image, input-field, list and border helpers, with getX/getY deciding whether scroll
 * offsets are added. scrollVertical, scrollHorizontal and addDirtyRegion only move the buffer's
 * wrap offset and grow its dirty clip; the next paint() does the drawing. Overlays such as the
 * focused item, an open list popup, selection carets and the pointer image are drawn after the
 * page.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Width, height, enabled and theme belong to each instance, but the scroll buffer and the two
 * cursor images are static and shared by every PageRenderer, so setEnabled on one instance creates
 * or drops the buffer that all instances use.
 */
public final class PageRenderer implements Renderable {
    
    /**
     * Wrap-around back buffer used while double buffering is on: scrollX and scrollY mark where
     * the screen's top-left sits inside the image, horizontal tells which axis carries that
     * offset, and clip is the dirty rectangle still to repaint, null when nothing is pending. It
     * is null whenever buffering is turned off.
     */
    public static ScrollBuffer buffer;
    private int width;
    private int height;
    /**
     * Starts from AppConfig.doubleBuffering and is applied again by the constructor through
     * setEnabled, so the buffer exists before the first paint.
     */
    private boolean enabled = AppConfig.doubleBuffering;
    private Theme theme;
    /**
     * Pointer images shared across instances; drawCursor draws nothing until both are non-null.
     */
    private static Image handImage = null;
    private static Image mouseImage = null;
    
    
    /**
     * Since width and height are still 0 here, setEnabled sizes a newly created buffer to 0 by 0;
     * setSize gives it real dimensions later.
     */
    public PageRenderer() {
        CacheManager
                .getInstance();
        setEnabled(enabled);
    }
     
    /**
     * Does nothing without a view and model. Draw order matters: page content first (buffer blit
     * or direct draw), then the focused-item overlay, the open list popup, the selection carets
     * and last the pointer, each painting over the one before. The view's selection state is saved
     * at the start and restored at the end, so normalizeSelection only affects this frame.
     */
    public final void paint(Graphics g, BrowserView browserView, BrowserController browserController) {
        if (browserView == null || browserView.model == null) {
            return;
        }

        // The cursor images are loaded once and kept in statics. If a load fails (also when the
        // resource is missing), its image stays null, no cursor is drawn, and the load is tried
        // again on the next paint.
        if (handImage == null || mouseImage == null) {
            InputStream handStream = getClass().getResourceAsStream("/hand.png");
            try {
                byte[] bytes = readStreamBytes(handStream);
                handImage = Image.createImage(bytes, 0, bytes.length);
                handStream.close();
            } catch (Exception handException) {
                handException.printStackTrace();
            }
            InputStream mouseStream = getClass().getResourceAsStream("/mouse.png");
            try {
                byte[] bytes = readStreamBytes(mouseStream);
                mouseImage = Image.createImage(bytes, 0, bytes.length);
                mouseStream.close();
            } catch (Exception mouseException) {
                mouseException.printStackTrace();
            }
        }

        // The theme field is refreshed on every paint and is read by drawSelection, drawElement
        // and most helpers, so those helpers rely on paint having run first.
        theme = SessionManager.getTheme();
        // Saved before normalizeSelection can change mark and cursor; setSelectionState at the end
        // puts the saved values back.
        int[] selectionState = browserView.getSelectionState();
        browserView.normalizeSelection();
        // The caller's clip is kept so it can be restored before the pointer is drawn; clipRect
        // then narrows drawing to the renderer's own width by height. If that intersection is
        // empty, page drawing is skipped.
        Rect clip = StringUtils.getClip(g);
        g.clipRect(0, 0, width, height);
        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            // Buffered path: the buffer image is refreshed only while its clip marks a dirty area,
            // and is blitted to g on every paint.
            if (enabled) {
                // The background is the theme fill when the theme ignores page colors, otherwise
                // the model's background color passed through the configured color filter; the
                // unbuffered path makes the same choice.
                int bgColor = theme.isIgnoreCustom() ? theme.getFillColor() : StringUtils.adjustColor(browserView.model.backgroundColor, AppConfig.colorFilter);
                PageRenderer.buffer.clearColor = bgColor;
                // When the view's redrawAll flag is set it is cleared before reset() runs, so the
                // request is handled once.
                if (browserView.redrawAll) {
                    browserView.redrawAll = false;
                    reset();
                }
                ScrollBuffer sb = PageRenderer.buffer;
                // A null clip means nothing is dirty, so the existing image is only blitted below.
                if (sb.clip != null) {
                    Graphics target;
                    // Three cases decide where this pass draws: with no wrap offset the whole
                    // image is recreated, with a vertical offset only the rows above the wrap
                    // line, with a horizontal offset only the columns left of it. When the dirty
                    // clip misses that region, target stays null and this draw is skipped.
                    if (sb.scrollX == 0 && sb.scrollY == 0) {
                        // No scroll offset: recreate the whole buffer image
                        sb.clip = new Rect(0, 0, sb.width, sb.height);
                        sb.applyClip();
                        sb.buffer = null;
                        // A new image is allocated for every unscrolled redraw and the graphics
                        // object is replaced with the new image's one, so no earlier translation
                        // carries over.
                        sb.buffer = Image.createImage(sb.width, sb.height);
                        sb.graphics = sb.buffer.getGraphics();
                        target = sb.graphics;
                    } else if (!sb.horizontal) {
                        // Only the part of the buffer above the wrap line, height minus scrollY,
                        // is drawn in this pass. Its translation is reset first so the offsets do
                        // not pile up from frame to frame.
                        if (StringUtils.intersects(sb.originX, sb.originY, sb.width, sb.height - sb.scrollY,
                                sb.clip.x, sb.clip.y, sb.clip.width, sb.clip.height)) {
                            // Example with height 100 and scrollY 30: screen row 10 is drawn to
                            // buffer row 40, and the clip covers screen rows 0 to 69, which land
                            // in buffer rows 30 to 99.
                            sb.graphics.translate(0, -sb.graphics.getTranslateY());
                            sb.graphics.translate(0, sb.scrollY);
                            sb.graphics.setClip(sb.originX, sb.originY, sb.width, sb.height - sb.scrollY);
                            sb.applyClip();
                            target = sb.graphics;
                        } else {
                            target = null;
                        }
                    } else if (StringUtils.intersects(sb.originX, sb.originY, sb.width - sb.scrollX, sb.height,
                            sb.clip.x, sb.clip.y, sb.clip.width, sb.clip.height)) {
                        // Same as the vertical case on the x axis: the x translation is zeroed and
                        // then set to scrollX, so screen column c lands in buffer column c +
                        // scrollX for the columns left of width - scrollX.
                        sb.graphics.translate(-sb.graphics.getTranslateX(), 0);
                        sb.graphics.translate(sb.scrollX, 0);
                        sb.graphics.setClip(sb.originX, sb.originY, sb.width - sb.scrollX, sb.height);
                        sb.applyClip();
                        target = sb.graphics;
                    } else {
                        target = null;
                    }
                    // Font and color are set on the target before drawElements, since helpers such
                    // as drawInputField read g.getFont() rather than choosing a font.
                    if (target != null) {
                        target.setFont(AppConfig.getFont(browserView.fontSizeIndex));
                        target.setColor(theme.getTextColor());
                        drawElements(browserView, target);
                    }

                    // Repaint the strip that wrapped around the buffer edge
                    if (sb.scrollX == 0 && sb.scrollY == 0) {
                        sb.clip = new Rect(0, 0, sb.width, sb.height);
                        sb.applyClip();
                    } else if (!sb.horizontal && sb.scrollY != 0) {
                        // With height 100 and scrollY 30, wrapTop is 70: screen rows 70 to 99 map
                        // to buffer rows 0 to 29, hence the translation of -70 and a clip starting
                        // at originY + 70 that is 30 rows tall.
                        int wrapTop = sb.height - sb.scrollY;
                        if (StringUtils.intersects(sb.originX, sb.originY + wrapTop, sb.width, sb.scrollY,
                                sb.clip.x, sb.clip.y, sb.clip.width, sb.clip.height)) {
                            sb.graphics.translate(0, -sb.graphics.getTranslateY());
                            sb.graphics.translate(0, -wrapTop);
                            sb.graphics.setClip(sb.originX, sb.originY + sb.height - sb.scrollY, sb.width, sb.scrollY);
                            sb.applyClip();
                        }
                    } else if (sb.horizontal && sb.scrollX != 0) {
                        // With width 120 and scrollX 40, wrapLeft is 80, so screen columns 80 to
                        // 119 go to buffer columns 0 to 39.
                        int wrapLeft = sb.width - sb.scrollX;
                        if (StringUtils.intersects(sb.originX + wrapLeft, sb.originY, sb.scrollX, sb.height,
                                sb.clip.x, sb.clip.y, sb.clip.width, sb.clip.height)) {
                            sb.graphics.translate(-sb.graphics.getTranslateX(), 0);
                            sb.graphics.translate(-wrapLeft, 0);
                            sb.graphics.setClip(sb.originX + sb.width - sb.scrollX, sb.originY, sb.scrollX, sb.height);
                            sb.applyClip();
                        }
                    }
                    Graphics wrapGraphics = sb.graphics;
                    if (wrapGraphics != null) {
                        wrapGraphics.setFont(AppConfig.getFont(browserView.fontSizeIndex));
                        wrapGraphics.setColor(theme.getTextColor());
                        drawElements(browserView, wrapGraphics);
                    }
                    // Clearing the clip marks the buffer as up to date, so later paints only blit
                    // until a scroll or addDirtyRegion dirties it again. The controller's view is
                    // then asked to repaint an empty area.
                    PageRenderer.buffer.clip = null;
                    browserController.view.repaintArea(0, 0, 0, 0);
                }
                // The image is blitted in up to three pieces. With height 100 and scrollY 30, the
                // first drawImage at originY - 30 puts buffer rows 30 to 99 at screen rows 0 to
                // 69, and the second at originY + 70 puts rows 0 to 29 at screen rows 70 to 99;
                // whatever falls outside the renderer is cut by the clip set above. Anchor 20 is
                // Graphics.TOP | LEFT.
                int wrapY = sb.height - sb.scrollY;
                int wrapX = sb.width - sb.scrollX;
                g.drawImage(sb.buffer, sb.originX - sb.scrollX, sb.originY - sb.scrollY, 20);
                if (sb.scrollY != 0) {
                    g.drawImage(sb.buffer, sb.originX, sb.originY + wrapY, 20);
                }
                if (sb.scrollX != 0) {
                    g.drawImage(sb.buffer, sb.originX + wrapX, sb.originY, 20);
                }
                // While the page is being dragged the focus overlay is skipped. Otherwise the
                // focused item is drawn straight onto g over the blit, highlighted, when no text
                // cursor is active and the theme is enabled. The translate by the view's scroll
                // stands in for getX/getY, which add no offset when highlight is true.
                if (!browserController.dragged) {
                    boolean themeEnabled = theme.isEnabled();
                    if ((browserView != null) && (browserView.cursorElem < 0) && (themeEnabled) &&
                            (browserView.focusedItem != null)) {
                        Font previousFont = g.getFont();
                        int previousColor = g.getColor();
                        g.setFont(AppConfig.getFont(browserView.fontSizeIndex));
                        int scrollY = browserView.scrollY;
                        int scrollX = browserView.scrollX;
                        g.translate(scrollX, scrollY);
                        drawElement(browserView.focusedItem, g, browserView, true);
                        g.translate(-scrollX, -scrollY);

                        g.setColor(previousColor);
                        g.setFont(previousFont);
                    }
                }
                // A focused node with flags 2 also causes the node just before it in its document
                // to be drawn again, unhighlighted, on top.
                if ((browserView.focusedItem != null) && (browserView.focusedItem.flags == 2)) {
                    int focusedIndex = browserView.focusedItem.document.nodes.indexOf(browserView.focusedItem);
                    LayoutNode previousNode = (LayoutNode) browserView.focusedItem.document.nodes.get(focusedIndex - 1);
                    drawElement(previousNode, g, browserView, false);
                }
            } else {
                // Unbuffered path: the clip is cleared to the background color and every visible
                // node is drawn directly, with g translated by the view's vertical scroll.
                g.setColor(theme.isIgnoreCustom() ? theme.getFillColor() : StringUtils.adjustColor(browserView.model.backgroundColor, AppConfig.colorFilter));
                g.fillRect(clip.x, clip.y, clip.width, clip.height);
                int scrollY = browserView.scrollY;
                // visibleArea is read before the translate, so each node is tested in screen
                // coordinates by adding scrollY to its y.
                Rect visibleArea = StringUtils.getClip(g);
                g.translate(0, scrollY);
                if ((browserView != null) && (browserView.model != null)) {
                    drawElementBorders(browserView.model, browserView, false, g);
                    int count = browserView.model.nodes.size();
                    for (int i = 0; i < count; i++) {
                        LayoutNode node = (LayoutNode) browserView.model.nodes.get(i);
                        boolean visible = StringUtils.intersects(visibleArea.x, visibleArea.y, visibleArea.width, visibleArea.height, node.x, node.y + browserView.scrollY, node.width, node.height);
                        if (visible) {
                            Font previousFont = g.getFont();
                            int previousColor = g.getColor();
                            g.setFont(AppConfig.getFont(browserView.fontSizeIndex));
                            boolean showFocus = false;
                            if ((theme.isEnabled()) && (browserView.cursorElem < 0)) {
                                showFocus = true;
                            }
                            drawElement(node, g, browserView, (node == browserView.focusedItem) && showFocus);
                            g.setColor(previousColor);
                            g.setFont(previousFont);
                        } else if (node.tag == 36) {
                            browserView.removeImage(node.getStringAttr((short) 148));
                        }
                    }
                }
                g.translate(0, -scrollY);
            }
            // In input state 102 an open list is drawn as a popup over the page, but only when the
            // focused item is a ListElement.
            if (browserView.inputState == 102) {
                Font previousFont = g.getFont();
                g.setFont(AppConfig.getFont(browserView.fontSizeIndex));
                if ((browserView.focusedItem != null) &&
                        ((browserView.focusedItem instanceof ListElement))) {
                    int scrollY = browserView.scrollY;
                    g.translate(0, scrollY);
                    ListElement listElement = (ListElement) browserView.focusedItem;
                    // The popup opens downward when there is more room below the list than above
                    // it. Example: viewHeight 300, a list at screen y 50 and height 18 leaves 232
                    // below against 50 above, so downDir is true.
                    int spaceBelow = browserView.viewHeight - (listElement.y + listElement.height + browserView.scrollY);
                    boolean downDir = spaceBelow > listElement.y + browserView.scrollY;
                    drawList(browserView, g, listElement, downDir, listElement.visibleCount);
                    g.translate(0, -scrollY);
                }
                g.setFont(previousFont);
            }
        }
        // Carets are drawn while the renderer's clip still applies; the caller's clip is restored
        // afterwards so the pointer can be drawn anywhere inside it.
        drawSelection(g, browserView);
        g.setClip(clip.x, clip.y, clip.width, clip.height);
        // The pointer is skipped while the controller is exiting or has just handled a key; it is
        // placed 2 pixels left of the view's cursor position.
        if ((!browserController.exitRequested) && (!browserController.keyHandled)) {
            drawCursor(g, browserController, browserView.cursorX - 2, browserView.cursorY);
        }
        // Restores the selection values saved before normalizeSelection.
        browserView.setSelectionState(selectionState);
    }

     
    /**
     * Draws the hand image when the page reports focus, otherwise the plain pointer image, with
     * its top-left corner at x, y.
     */
    private static void drawCursor(Graphics g, BrowserController browserController, int x, int y)
    {

        // No pointer is drawn while a text cursor is active, while the controller is in state
        // 102, or while the cursor images are missing.
        if ((browserController.page.cursorElem >= 0) || (browserController.state == 102)
                || handImage == null || mouseImage == null) {
            return;
        }
        if (browserController.page.hasFocus) {
            g.drawImage(handImage, x, y, 20);
        } else {
            g.drawImage(mouseImage, x, y, 20);
        }
    }
         
    
      /**
       * Reads a whole stream into an exact-size byte array. The buffer starts at 128 bytes and
       * doubles before every read, so the requested length is never zero; the loop ends at the
       * first read returning 0 or -1. Example with a 300-byte stream read in full chunks: 128
       * bytes into 128, 128 more into 256, 44 into 512, then -1 on a 1024 buffer, giving a
       * 300-byte copy. A null stream throws NullPointerException, which paint's catch absorbs.
       */
      private static byte[] readStreamBytes(InputStream input) throws IOException {
            byte[] buffer = null;
            int total = 0;

            while (true) {
                if (buffer == null) {
                    buffer = new byte[128];
                } else {
                    byte[] newBuffer = new byte[buffer.length << 1];
                    System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                    buffer = newBuffer;
                }

                int chunk = input.read(buffer, total, buffer.length - total);
                if (chunk > 0) {
                    total += chunk;
                }
                if (chunk <= 0) {
                    break;
                }
            }

            byte[] result = new byte[total];
            System.arraycopy(buffer, 0, result, 0, total);
            return result;
        }

        private void drawSelection(Graphics g, BrowserView view) {
            // Nothing is drawn without a cursor. With a mark set, both ends of the selection get a
            // caret, with the last argument set to true only for the later end.
            if (view.cursorElem < 0) {
                return;
            }

            // Determine the active selection bounds
            int[] bounds = view.getCharBounds(view.cursorElem, view.cursorItem, view.cursorChar);

            // Each caret gets bounds[0] as x, bounds[1] shifted by the view's vertical scroll as
            // y, and bounds[2] as its third argument; with a mark set, the cursor end is drawn
            // first and bounds then switches to the mark end.
            if (view.markElem >= 0) {
                theme.drawSelectionCaret(g, bounds[0], bounds[1] + view.scrollY, bounds[2], false);
                bounds = view.getCharBounds(view.markElem, view.markItem, view.markChar);
            }

            theme.drawSelectionCaret(g, bounds[0], bounds[1] + view.scrollY, bounds[2], true);
        }

    /**
     * Draws the model's borders, then each node whose bounds meet the buffer's dirty area in
     * scrolled coordinates. It reads PageRenderer.buffer directly, so it is reached only from the
     * buffered path of paint.
     */
    private void drawElements(BrowserView view, Graphics g) {
        Document doc = view.model;

        drawElementBorders(doc, view, false, g);
        int itemCount = doc.nodes.size();

        for (int i = 0; i < itemCount; i++) {
            LayoutNode node = (LayoutNode) doc.nodes.get(i);
            Rect bounds = node.getBounds();

            CacheManager cache = CacheManager.getInstance();

            // When the cache's current URL is "1" and the node has a src attribute, the visibility
            // test uses a rectangle 6 pixels taller, so a node whose extra strip below reaches the
            // dirty region is still drawn.
            if (cache.currentUrl.equals("1") && StringUtils.hasText(node.getStringAttr((short) 148))) {
                bounds.height += 6;
            }

            boolean visible = PageRenderer.buffer.intersects(
                    bounds.x + view.scrollX,
                    bounds.y + view.scrollY,
                    bounds.width,
                    bounds.height);

            if (visible) {
                if (node.flags == 1 && StringUtils.hasText(node.getStringAttr((short) 148)) && node.hidden == false && node.x == 7) {
                    // Draw separator line
                    int pt = getY(view, node.y, false);
                    theme.drawSeparator(g, node.x - 4, pt + node.height + 1, AppConfig.screenWidth - 6, pt + node.height + 1);
                    theme.drawSeparator(g, AppConfig.screenWidth / 2 - 1, pt + 1, AppConfig.screenWidth / 2 - 1, pt + node.height + 1);
                }
                drawElement(node, g, view, false);
            } else if (node.tag == 36) {
                view.removeImage(node.getStringAttr((short) 148));
            }
        }
    }

    /**
     * Dispatches on node.tag; hidden nodes and tags without a case draw nothing. highlight selects
     * the focused look and, through getX/getY, whether scroll offsets are added; attribute 12
     * picks the variant within tags 0x000B and 0x000F.
     */
    private void drawElement(LayoutNode node, Graphics g, BrowserView view, boolean highlight) {
        if (node.hidden) {
            return;
        }

        int inputType = node.getIntAttr((short) 12);

        switch (node.tag) {
            case 0x0003:
            case 0x0031:
                if (node instanceof InputElement) {
                    drawInputField(view, g, (InputElement) node, highlight);
                } else {
                    drawElementBox(node, g, view, false, highlight);
                }
                break;

            // Variant 62 draws attribute 157 as text in the node's attribute-7 color, black when
            // that value is Integer.MIN_VALUE, with anchor 0, which MIDP treats as top-left;
            // variant 91 draws a shape.
            case 0x000B:
                if (inputType == 62) {
                    int y = getY(view, node.y, false);
                    int color = node.getIntAttr((short) 7);
                    if (color != Integer.MIN_VALUE) {
                        g.setColor(color);
                    } else {
                        g.setColor(0x000000);
                    }
                    String text = node.getStringAttr((short) 157);
                    if (text != null) {
                        int x = node.x;
                        g.drawString(text, x, y, 0);
                    }
                } else if (inputType == 91) {
                    drawShapeElement(view, g, node);
                }
                break;

            case 0x000F:
                if (node instanceof InputElement) {
                    drawInputField(view, g, (InputElement) node, highlight);
                } else if (inputType == 43) {
                    int y = getY(view, node.y, false);
                    int color = node.getIntAttr((short) 7);
                    if (color != Integer.MIN_VALUE) {
                        g.setColor(color);
                    } else {
                        g.setColor(0x000000);
                    }
                    int x = node.x;
                    // Taller than one pixel gives a filled block, otherwise a one-pixel line
                    // across the node's width.
                    if (node.height > 1) {
                        int w = node.width;
                        int h = node.height;
                        g.fillRect(x, y, w, h);
                    } else {
                        g.drawLine(x, y, x + node.width, y);
                    }
                } else if (BrowserPainter.richRendering) {
                    int x = getX(view, node.x, highlight);
                    int y = getY(view, node.y, highlight);

                    int color = node.getIntAttr((short) 8);
                    if (view.name.equalsIgnoreCase("1")) {
                        fillBackground(g, node.x - 3, y - 3, node.width + 6, node.height + 3, color);
                    } else {
                        fillBackground(g, x, y, node.width, node.height, color);
                    }

                    drawElementBorders(node, view, highlight, g);
                }
                break;

            case 0x0013: {
                InputElement inputElem = (InputElement) node;
                drawInputField(view, g, inputElem, highlight);
                break;
            }

            // A plain node falls back to a translated default caption when its 0x00A0 text
            // attribute is null or empty.
            case 0x0015:
                if (node instanceof InputElement) {
                    drawInputField(view, g, (InputElement) node, highlight);
                } else {
                    String text = node.getStringAttr((short) 0x00A0);
                    if (text == null || text.length() <= 0) {
                        text = LocaleManager.translate("qtj_game_ok");
                    }

                    int x = getX(view, node.x, highlight);
                    int y = getY(view, node.y, highlight);

                    BrowserPainter.drawButton(highlight && theme.isEnabled(), x, y, node.width, node.height, text, g);
                }
                break;

            case 0x0016:
            case 0x0017: {
                ListElement listElem = (ListElement) node;
                int x = getX(view, listElem.x, highlight);
                int y = getY(view, listElem.y, highlight);

                int width = listElem.width;
                // The box is cut to end 2 pixels before the view's right edge. Example: viewWidth
                // 240, x 200 and width 60 give width 38.
                if (x + width > view.viewWidth - 2) {
                    width = view.viewWidth - 2 - x;
                }

                // Tag 23 nodes are rewritten on first draw to tag 22 with height 18, so every
                // later frame draws them as ordinary tag-22 lists.
                if (listElem.tag == 23) {
                    listElem.height = 18;
                    listElem.tag = 22;
                }

                // Only lists with at least one item draw a combo box, and the caption comes from
                // selected.
                if (listElem.items.size() > 0) {
                    ListItem selectedItem = (ListItem) listElem.items.elementAt(listElem.selected);
                    if (selectedItem.text != null) {
                        BrowserPainter.drawComboBox(selectedItem.text, highlight, x, y, width, listElem.height, view.fontSizeIndex, g);
                    }
                }
                break;
            }

            case 0x001E: {
                InputElement field = (InputElement) node;
                drawInputField(view, g, field, highlight);
                break;
            }

            // Lookup order for an image: the per-view map (loadedImages for the view named "1",
            // imageCache otherwise), then PageLoader2. A found image is stored back in that map;
            // without one, attribute 72 becomes the alt text.
            case 0x0024: {
                Image image = null;
                String src = node.getStringAttr((short) 148);
                String altText = null;

                if (src != null) {
                    if (view.name.equals("1")) {
                        image = (Image) view.loadedImages.get(src);
                    } else {
                        image = (Image) view.imageCache.get(src);
                    }

                    if (image == null) {
                        PageLoader2 loader = PageLoader2.getInstance();
                        image = loader.getImage(src);
                    }

                    if (image != null) {
                        if (view.name.equals("1")) {
                            view.addLoadedImage(src, image);
                        } else {
                            view.addImage(src, image);
                        }
                    } else {
                        // Only use ALT text when there's no image
                        altText = node.getStringAttr((short) 72);
                    }

                    // A src containing qb_hot.png that still has no image falls back to the
                    // bundled resource of that name, stored with addLoadedImage whatever the view
                    // name.
                    if (image == null && src != null && -1 != src.indexOf("qb_hot.png")) {
                        image = AppConfig.loadImage("qb_hot.png", 0, 0, 0, 0, false);
                        if (image != null) {
                            view.addLoadedImage(src, image);
                        }
                    }

                }

                // The region handed to drawCaption is the buffer's dirty clip while buffering is
                // on, otherwise the current clip of g.
                Rect dirtyRegion = null;
                if (enabled && PageRenderer.buffer != null) {
                    dirtyRegion = PageRenderer.buffer.clip;
                } else {
                    dirtyRegion = StringUtils.getClip(g);
                }

                int x = getX(view, node.x, highlight);
                int y = getY(view, node.y, highlight);

                // A highlighted level-1 node gets its image scaled to the node size plus a frame.
                // The frame image is used only when it is exactly 4 pixels larger than the node
                // each way and is drawn 2 pixels up and left; otherwise two nested outlines are
                // drawn in the theme's icon color.
                if (highlight) {
                    if (node.level == 1) {
                        if (image != null) {
                            if (image.getWidth() != node.width
                                    || image.getHeight() != node.height) {
                                image = StringUtils.scaleImage(image,
                                        node.width, node.height);
                            }
                            theme.drawCaption(g, image, altText, view.fontSizeIndex, node.x, y, node.width,
                                    node.height, dirtyRegion);
                        }

                        Image frameImage = AppConfig.loadImage("speed_dialog_frame.png", 0, 0, 0, 0, false);
                        if (frameImage != null) {
                            if (frameImage.getWidth() != (node.width + 4)
                                    || frameImage.getHeight() != (node.height + 4)) {
                                frameImage = null;
                            }
                        }

                        if (frameImage == null) {
                            g.setColor(theme.pickIconColor(true, false, true, highlight));
                            BrowserPainter.drawRectOutline(node.x, y, node.width, node.height, g);
                            BrowserPainter.drawRectOutline(node.x + 1, y + 1, node.width - 2, node.height - 2, g);
                        } else {
                            g.drawImage(frameImage, node.x - 2, y - 2, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else {
                        // Other highlighted images draw their caption only without a buffer, since
                        // on the buffered path the buffer already holds it drawn unhighlighted;
                        // the double outline is drawn in both cases.
                        if (PageRenderer.buffer == null) {
                            theme.drawCaption(g, image, altText, view.fontSizeIndex, x, y, node.width,
                                    node.height, dirtyRegion);
                        }

                        g.setColor(theme.pickIconColor(true, false, true, highlight));
                        BrowserPainter.drawRectOutline(node.x, y, node.width, node.height, g);
                        BrowserPainter.drawRectOutline(node.x + 1, y + 1, node.width - 2, node.height - 2, g);
                    }

                } else {
                    CacheManager cache = CacheManager.getInstance();
                    String url = cache.currentUrl;
                    // When the cache's current URL is "1", a src that parses as an integer is
                    // drawn unscaled, 2 right and 5 down; any other src, null included, makes
                    // parseInt throw NumberFormatException and the image is scaled to the node
                    // size. Both branches use node.x without the horizontal scroll.
                    if (url.equals("1")) {
                        try {
                            Integer.parseInt(src);
                            theme.drawCaption(g, image, altText, view.fontSizeIndex,
                                    node.x + 2, y + 5, node.width,
                                    node.height, dirtyRegion);
                        } catch (NumberFormatException nfe) {
                            if (image != null) {
                                if (image.getWidth() != node.width || image.getHeight() != node.height) {
                                    image = StringUtils.scaleImage(image, node.width, node.height);
                                }
                            }
                            theme.drawCaption(g, image, altText, view.fontSizeIndex, node.x, y, node.width,
                                    node.height, dirtyRegion);
                        }
                    } else {
                        theme.drawCaption(g, image, altText, view.fontSizeIndex, x, y, node.width,
                                node.height, dirtyRegion);
                    }
                }

                // For level-1 nodes whose src contains the checked substring, while any of the
                // three AppConfig conditions holds, a logo is drawn against the node's right edge
                // with its bottom 2 pixels below the node's bottom. The AppConfig flag set below
                // limits countEvent to the first such draw.
                if (node.level == 1
                        && (AppConfig.facebookOn || AppConfig.facebookSync || AppConfig.newsCount > 0)
                        && src != null
                        && src.indexOf("Facebook") != -1) {
                    // Facebook logo
                    Image faceImage = AppConfig.loadImage("facebook_new.png",
                            0, 0, 0, 0, false);

                    theme.drawCaption(g, faceImage, altText, view.fontSizeIndex,
                            node.x + (node.width - faceImage.getWidth()),
                            y + (node.height - faceImage.getHeight() + 2),
                            faceImage.getWidth(), faceImage.getHeight(),
                            dirtyRegion);
                    if (!AppConfig.facebookIconShown) {
                        AppConfig.facebookIconShown = true;
                        BrowserController2.countEvent("Facebook_icon");
                    }
                }

                break;
            }

            // The row is told whether the next node in the document exists and is not hidden;
            // attribute 157, cut to a byte, gives the row kind.
            case 0x0032:
            {
                String text = node.getStringAttr((short) 203);
                ByteWriter nodes = node.document.nodes;
                int nodeIndex = nodes.indexOf(node);
                boolean hasNextVisible = false;
                if (nodeIndex + 1 < nodes.size()) {
                    LayoutNode nextNode = (LayoutNode) nodes.get(nodeIndex + 1);
                    hasNextVisible = !nextNode.hidden;
                }

                byte kind = (byte) node.getIntAttr((short) 157);
                theme.drawListRow(text, kind, highlight, hasNextVisible,
                        getX(view, node.x, highlight),
                        getY(view, node.y, highlight), node.width,
                        node.height, g,
                        view.fontSizeIndex);
            }
            break;

            // Horizontal bars use the scrolled y but the unscrolled x, and ignore highlight.
            case 0x7001:
                theme.drawHorizontalBar(node.x, getY(view, node.y, false), node.width,
                        node.height, g);
                break;

            default:
                break;
        }
    }

    /**
     * Draws a square figure of side equal to the node's smaller dimension, centered along the
     * longer one. Example: a 20 by 10 node gives size 10 with x moved right by 5. Shape 0 is a
     * filled circle, 1 a filled square, 2 a circle outline; other values draw nothing. The y is
     * scrolled but x is not.
     */
    private void drawShapeElement(BrowserView view, Graphics g, LayoutNode node) {
        int shape = node.getIntAttr((short) 157);
        int y = getY(view, node.y, false);
        int size;
        int x = node.x;
        int color = node.getIntAttr((short) 7);

        if (color != Integer.MIN_VALUE) {
            g.setColor(color);
        } else {
            g.setColor(0x000000);
        }

        if (node.width > node.height) {
            size = node.height;
            x += (node.width - node.height) / 2;
        } else {
            size = node.width;
            y += (node.height - node.width) / 2;
        }

        switch (shape) {
            case 0:
                g.fillArc(x, y, size, size, 0, 360);
                break;
            case 1:
                g.fillRect(x, y, size, size);
                break;
            case 2:
                g.drawArc(x, y, size, size, 0, 360);
                break;
        }
    }

    /**
     * Draws a text box node: its own text when it has no children, otherwise each child that
     * carries text in attribute 155 and is on screen.
     */
    private void drawElementBox(LayoutNode node, Graphics g, BrowserView view,
            boolean focusable, boolean highlight) {
        boolean linkVisited = false;
        boolean draw = node.isVisible();

        // When the node is visible, focusable is forced to true whatever the caller passed.
        if (draw) {
            focusable = true;
        }

        CacheManager cache = CacheManager.getInstance();
        if (!cache.currentUrl.equals("1")) {
            view.items.indexOf(node);
        }

        if (view.visitedLinks != null) {
            try {
                // A link counts as visited when its 110 attribute is a key in view.visitedLinks.
                // Exceptions are ignored, so the link just shows as unvisited.
                if (null != node.getStringAttr((short) 110)) {
                    linkVisited = view.visitedLinks.get(node.getStringAttr((short) 110)) != null;
                }
            } catch (Exception e) {
            }
        }

        boolean matching = view.isMatchingItem(node);
        boolean underlineLinks = false;
        // Underlining is switched on when the attribute-151 style string contains "underline"
        // anywhere.
        String style = node.getStringAttr((short) 151);
        if (style != null && style.indexOf("underline") != -1) {
            underlineLinks = true;
        }

        // The node's index in the model goes to drawTextRun, which compares it with the
        // selection's mark and cursor element indices.
        int currentIndex = view.model.nodes.indexOf(node);

        // A childless node fills its own background from attribute 8 and draws itself as one run
        // with child index 0.
        if (node.children == null) {
            int yPos = getY(view, node.y, highlight);
            int bgColor = node.getIntAttr((short) 8);
            fillBackground(g, node.x, yPos, node.width, node.height, bgColor);

            String text = node.getStringAttr((short) 155);
            if (text != null) {
                drawTextRun(g, view, node, focusable, linkVisited, highlight,
                        underlineLinks, matching, currentIndex, 0);
            }
            return;
        }

        int childCount = node.children.length;

        for (int j = 0; j < childCount; j++) {
            LayoutNode child = node.children[j];
            String text = child.getStringAttr((short) 155);
            if (text == null) {
                continue;
            }

            boolean textVisible;

            // Buffered and unhighlighted, a child is tested against the buffer's dirty area;
            // otherwise against the view rectangle in page coordinates. Example: scrollY -100 and
            // viewHeight 300 keep children whose vertical span overlaps rows 100 to 399.
            if (enabled && !highlight) {
                textVisible = PageRenderer.buffer.intersects(child.x + view.scrollX,
                        child.y + view.scrollY, child.width, child.height);
            } else {
                textVisible = child.y < -view.scrollY + view.viewHeight
                        && child.y + child.height > -view.scrollY
                        && child.x < -view.scrollX + view.viewWidth
                        && child.x + child.width > -view.scrollX;
            }
            if (textVisible) {
                drawTextRun(g, view, child, focusable, linkVisited, highlight,
                        underlineLinks, matching, currentIndex, j);
            }
        }
    }

    /**
     * Draws one text run, split around the selection. The selection logic applies only when both
     * mark and cursor are set and nodeIndex lies between markElem and cursorElem; otherwise the
     * text is drawn whole in the color the theme picks.
     */
    private void drawTextRun(Graphics g, BrowserView view, LayoutNode node, boolean focusable, boolean linkVisited, boolean highlight, boolean underlineLinks, boolean matching, int nodeIndex, int childIndex) {
        String text = node.getStringAttr((short) 155);

        if (text == null) {
            return;
        }

        int x = getX(view, node.x, highlight);
        int y = getY(view, node.y, highlight);
        int nodeColor = node.getIntAttr((short) 7);

        int color = theme.pickTextColor(nodeColor, focusable, linkVisited, matching, theme.isEnabled(), highlight, highlight);

        // Check for selection in this text chunk (only if both ends are placed)
        if (view.markElem >= 0 && view.cursorElem >= 0 && nodeIndex >= view.markElem && nodeIndex <= view.cursorElem) {
            // Items before the mark item in the mark's node, or after the cursor item in the
            // cursor's node, lie outside the selection and are drawn plainly.
            if ((nodeIndex == view.markElem && childIndex < view.markItem) || (nodeIndex == view.cursorElem && childIndex > view.cursorItem)) {
                // Draw only the text of this item, without highlighting
                g.setColor(color);
                drawText(g, text, node.x + view.scrollX, y, node.width, node.height, underlineLinks, highlight, matching, view.fontSizeIndex);
                return;
            }

            // Inside the selection - check if start/end
            int selectionStart = -1;
            int selectionEnd = -1;
            Font f = AppConfig.getFont(view.fontSizeIndex);

            // Only runs holding the mark or cursor get a character offset; a run in the middle of
            // the selection is selected from 0 to its full length. Example: "hello world" holding
            // only the mark at char 3 draws "hel" plainly and "lo world" highlighted, starting at
            // node.x plus the width of "hel".
            if (nodeIndex == view.markElem && childIndex == view.markItem) {
                selectionStart = view.markChar;
            }
            if (nodeIndex == view.cursorElem && childIndex == view.cursorItem) {
                selectionEnd = view.cursorChar;
            }

            // Set default values if only one of the selection points is in this chunk
            if (selectionStart == -1) {
                selectionStart = 0;
            }
            if (selectionEnd == -1) {
                selectionEnd = text.length();
            }

            // Draw part BEFORE selection (if exists)
            if (selectionStart > 0) {
                g.setColor(color);
                drawText(g, text.substring(0, selectionStart), node.x + view.scrollX, y, node.width, node.height, underlineLinks, highlight, matching, view.fontSizeIndex);
            }

            // Draw part AFTER selection (if exists)
            if (selectionEnd < text.length()) {
                // The unselected tail starts at the pixel width of the text up to selectionEnd.
                String leadingText = text.substring(0, selectionEnd);
                int leadingWidth = f.stringWidth(leadingText);
                int afterX = node.x + leadingWidth;

                String afterText = text.substring(selectionEnd, text.length());

                g.setColor(color);
                drawText(g, afterText, afterX + view.scrollX, y, node.width, node.height, underlineLinks, highlight, matching, view.fontSizeIndex);
            }

            // Now draw the selected part in reverse mode
            if (selectionEnd > text.length()) {
                selectionEnd = text.length();
            }

            // Calculate text and it's bound
            String selectedText = text.substring(selectionStart, selectionEnd);
            // The highlight rectangle spans the selected substring's width at its x, filled with
            // the theme's fill color before the substring is drawn again in the highlight color.
            int selectedStartX = node.x + f.stringWidth(text.substring(0, selectionStart));
            g.setColor(theme.fillHighlightColor());
            g.fillRect(selectedStartX + view.scrollX, y, f.stringWidth(selectedText), node.height);

            // Paint text again
            g.setColor(theme.getHighlightColor());
            drawText(g, selectedText, selectedStartX + view.scrollX, y, node.width, node.height, underlineLinks, highlight, matching, view.fontSizeIndex);
        } else {
            g.setColor(color);

            // Flags-2 runs get a prefix of spaces at least 29 pixels wide in Fonts.indent,
            // starting from one space, are truncated to the node width in Fonts.text, and are
            // drawn with the node passed along so a highlight uses its gradient style.
            if (node.flags == 2) {
                String spaces = " ";
                while (Fonts.indent.stringWidth(spaces)
                        < 29) {
                    spaces += " ";
                }
                text = spaces + text;
            }

            if (node.flags == 2) {
                drawTextLine(node, g, StringUtils.truncate(text, node.width, Fonts.text, AppConfig.fontHeight(0)),
                        x, y, node.width, node.height, underlineLinks, highlight,
                        matching, view.fontSizeIndex);
            } else {
                drawText(g, text, x, y, node.width, node.height, underlineLinks, highlight, matching, view.fontSizeIndex,
                        view, nodeIndex);
            }
        }
    }

    /**
     * Adds the view's vertical scroll only on the buffered path with drawMode false; highlighted
     * overlays are drawn through a translated Graphics instead, and the unbuffered path translates
     * g itself. A null view leaves y unchanged.
     */
    private int getY(BrowserView view, int y, boolean drawMode) {
        if (drawMode || !enabled) {
            return y;
        } else if (view != null) {
            return y + view.scrollY;
        } else {
            return y;
        }
    }

    /**
     * Horizontal counterpart of getY, adding the view's scrollX under the same conditions.
     */
    private int getX(BrowserView view, int x, boolean drawMode) {
        if (drawMode || !enabled) {
            return x;
        } else if (view != null) {
            return x + view.scrollX;
        } else {
            return x;
        }
    }

    /**
     * Integer.MIN_VALUE and -1 both mean no background and nothing is filled; any other color
     * passes through the configured color filter first.
     */
    private static void fillBackground(Graphics g, int x, int y, int w, int h,
            int bgColor) {
        // Override default background color and fill
        if (bgColor != Integer.MIN_VALUE && bgColor != -1) {
            bgColor = StringUtils.adjustColor(bgColor,
                    AppConfig.colorFilter);

            g.setColor(bgColor);
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * paint runs this for redrawAll, and the scroll methods fall back to it when a shift is too
     * large to be handled by moving the wrap offset.
     */
    public final void reset() {
        if (enabled) {
            buffer.resetClip();
        }
    }

    /**
     * Repeating the current size is a no-op; a new size is also pushed to the buffer while
     * buffering is on.
     */
    public final void setSize(int mWidth, int mHeight) {
        if (mWidth == width && mHeight == height) {
            return;
        }
        width = mWidth;
        height = mHeight;
        if (enabled) {
            buffer.resize(0, 0, width, height);
        }
    }
    
    /**
     * Short form that passes no view and index -1.
     */
    private void drawText(Graphics g, String text, int x, int y, int width,
            int height, boolean drawUnderline, boolean highlight, boolean matching,
            byte fontSize) 
    {
        drawText(g, text, x, y, width, height, drawUnderline, highlight, matching, fontSize, null, -1);
    }
    
    /**
     * Forwards with a null node, so a highlighted run gets the plain filled background rather than
     * the gradient frame.
     */
    private void drawText(Graphics g, String text, int x, int y, int width, int height, boolean drawUnderline, boolean highlight, boolean matching, byte fontSize, BrowserView view, int index) {
        drawTextLine(null, g, text, x, y, width, height, drawUnderline, highlight, matching, fontSize);
    }

    /**
     * Draws one line of text at x, centered vertically in height. With highlight, a node with
     * nonzero flags gets a frame and fill in the theme's three gradient colors and the text
     * switches to the theme's default color; otherwise the whole rectangle is filled in the icon
     * color and the caller's text color is restored.
     */
    private void drawTextLine(LayoutNode node, Graphics g, String text, int x, int y, int width, int height, boolean drawUnderline,
            boolean highlight, boolean matching, byte fontSize) {
        // Example: height 20 with a 14-pixel font gives textY = y + 3; the string is placed at
        // textY plus the negated baseline value, and an underline sits at textY + 14.
        int ascent = -AppConfig.getFontBaseline(fontSize);
        byte fontHeight = AppConfig.fontHeight(fontSize);
        // Center the text vertically inside the given height
        int textY = y + (height - fontHeight) / 2;
        int textColor = g.getColor();

        // Input field background
        if (highlight) {
            // The gradient frame puts colors[0] on the top row and left column, colors[1] one
            // pixel inside, and fills the rest from x + 2, y + 2 with colors[2].
            if (node != null && node.flags != 0) {
                int[] colors = theme.getGradientColors();
                g.setColor(colors[0]);
                g.fillRect(x, y, width, 1);
                g.fillRect(x, y, 1, height);
                g.setColor(colors[1]);
                g.fillRect(x, y + 1, width, 1);
                g.fillRect(x + 1, y + 1, 1, height - 1);
                g.setColor(colors[2]);
                g.fillRect(x + 2, y + 2, width - 2, height - 2);
                g.setColor(theme.getDefaultColor());
            } else {
                g.setColor(theme.pickIconColor(true, matching, true, true));
                g.fillRect(x, y, width, height);
                g.setColor(textColor);
            }
        }

        // Text content
        g.drawString(text, x, textY + ascent, 0x14);

        // Underline style only when enabled
        if (drawUnderline) {
            // The underline runs width - 1 pixels along the bottom of the font's line box.
            g.drawLine(x, textY + fontHeight, x + width - 1, textY + fontHeight);
        }
    }

    /**
     * Draws an InputElement by its inputType; a null g or element throws at once. Types 6 and 9
     * and any unlisted type draw nothing. Types 3 and 4 overwrite the element's size, so layout
     * values can change here.
     */
    private void drawInputField(BrowserView view, Graphics g,
            InputElement inputElement, boolean highlight) {
        if (g == null) {
            throw new NullPointerException();
        }
        if (inputElement == null) {
            throw new NullPointerException();
        }

        byte type = inputElement.inputType;

        if (type == 9) {
            return; // No action
        }

        String text, value;

        int valueX = getX(view, inputElement.x, highlight);
        int valueY = getY(view, inputElement.y, highlight);
        // Cut so the field ends 2 pixels before the view's right edge; only the label buttons of
        // types 10 and 11 use it.
        int width = valueX + inputElement.width > view.viewWidth - 2 ? view.viewWidth - 2 - valueX : inputElement.width;
        String placeHolder = inputElement.getStringAttr((short) 215);
        switch (type) {
            case 0:
                value = inputElement.value;
                if (value == null) {
                    value = "";
                }

                Theme.drawHighlightedText(value, placeHolder, g.getFont(),
                        valueX, valueY, inputElement.width,
                        inputElement.height, inputElement.cursor, highlight,
                        highlight, false, inputElement.editing, g);
                return;

            // Every character of the value is replaced by '*', so the drawn length matches the
            // value; cursor and editing state are passed as for type 0.
            case 1:
                int i;
                text = inputElement.value;
                if (inputElement.value != null) {
                    StringBuffer localValueBuilder = new StringBuffer(inputElement.value);
                    for (i = 0; i < inputElement.value.length(); i++) {
                        localValueBuilder.setCharAt(i, '*');
                    }
                    text = localValueBuilder.toString();
                }
                if (text == null) {
                    text = "";
                }

                Theme.drawHighlightedText(text, placeHolder, g.getFont(),
                        valueX,
                        valueY,
                        inputElement.width,
                        inputElement.height, inputElement.cursor, highlight,
                        highlight, false, inputElement.editing, g);
                return;

            case 2:
                value = inputElement.value;
                if (value == null) {
                    value = "";
                }
                String buttonLabel = LocaleManager.translate("qtj_mi_browse") + "...";
                Font buttonFont = g.getFont();
                int buttonWidth = buttonFont.stringWidth(buttonLabel) + 8;
                // Example: a label 60 pixels wide gives buttonWidth 68, so a 200-wide element
                // leaves fieldWidth 128 and the button starts 4 pixels after the field. The field
                // is drawn without cursor or highlight; the highlight goes to the button.
                int fieldWidth = inputElement.width - buttonWidth - 4;

                Theme.drawHighlightedText(value, placeHolder, g.getFont(),
                        valueX, valueY, fieldWidth, inputElement.height, 0,
                        false, false, false, inputElement.editing, g);
                BrowserPainter.drawButton(highlight && theme.isEnabled(),
                        valueX + 4 + fieldWidth, valueY, buttonWidth,
                        inputElement.height, buttonLabel, g);
                return;

            // Checkboxes and option buttons force the element to 16 by 16 before drawing.
            case 3:
                inputElement.height = 16;
                inputElement.width = 16;
                theme.drawCheckBoxIcon(highlight, inputElement.checked, valueX, valueY, g);
                return;
            case 4: {
                inputElement.height = 16;
                inputElement.width = 16;
                Image optionImage = AppConfig.loadImage("qb_option_0.png", 0, 0, 0, 0, true);
                if (optionImage != null) {
                    // Checked and unchecked states sit side by side in one image
                    if (inputElement.checked) {
                        // Checked draws the right 16-pixel half of qb_option_0.png, unchecked the
                        // left half; a missing image draws nothing, bevel included.
                        BrowserPainter.drawImageClipped(optionImage, valueX, valueY, 16, 0, 16, 16, g);
                    } else {
                        BrowserPainter.drawImageClipped(optionImage, valueX, valueY, 0, 0, 16, 16, g);
                    }
                    if (highlight) {
                        BrowserPainter.drawBevel(valueX, valueY, 16, 16, g);
                    }
                }
                return;
            }

            // Types 5 and 7 are buttons showing the value or a translated default label; type 8
            // does the same with a different default.
            case 5:
            case 7:
                text = inputElement.value;
                if (text == null || text.length() <= 0) {
                    text = LocaleManager.translate("qtj_game_ok");
                }
                BrowserPainter.drawButton(highlight && theme.isEnabled(), valueX,
                        valueY, inputElement.width,
                        inputElement.height, text, g);
                return;

            case 6:
                return;

            case 8:
                text = inputElement.value;
                if (text == null || text.length() <= 0) {
                    text = LocaleManager.translate("qtj_flux_cleardata");
                }
                BrowserPainter.drawButton(highlight && theme.isEnabled(), valueX,
                        valueY, inputElement.width,
                        inputElement.height, text, g);
                return;

            case 10:
            case 11: {
                if (type == 11) {
                    Image searchImage = AppConfig.loadImage("qb_search.png", 0, 0, 0, 0, false);
                    String label = LocaleManager.translate("qtj_mi_search");

                    // On screens 128 pixels wide or less the translated label is replaced by a
                    // single space.
                    if (AppConfig.screenWidth <= 128) {
                        label = " ";
                    }
                    int labelHeight = inputElement.height - 2;
                    theme.drawLabelButton(label, valueX, valueY, width - 2,
                            labelHeight, highlight && theme.isEnabled(),
                            g, AppConfig.fontHeight(view.fontSizeIndex),
                            searchImage);
                    return;
                }
                if (type == 10) {
                    Image urlImage = AppConfig.loadImage("qb_enter_url.png", 0, 0, 0, 0, false);
                    String label = LocaleManager.translate("qtj_browser_input_url_title");
                    int labelHeight = inputElement.height - 2;
                    theme.drawLabelButton(label, valueX, valueY, width - 2,
                            labelHeight, highlight && theme.isEnabled(),
                            g, AppConfig.fontHeight(view.fontSizeIndex),
                            urlImage);
                }
                return;
            }

            // Attribute 138 gives the row count, set to 1 when it is Integer.MIN_VALUE or not
            // positive; the value is wrapped into that many lines in the view's font at the
            // element width minus 2.
            case 12: {
                value = inputElement.value;
                if (value == null) {
                    value = "";
                }
                int rows = inputElement.getIntAttr((short) 138);
                if (rows == Integer.MIN_VALUE || rows <= 0) {
                    rows = 1;
                }
                // Spare space per row. Example: height 60, 3 rows and a 14-pixel font give 20 - 14
                // = 6.
                int space = (inputElement.height / rows)
                        - g.getFont().getHeight();
                Vector linesList = StringUtils.wrapLines(value,
                        AppConfig.getFont(view.fontSizeIndex),
                        inputElement.width - 2, rows);
                Font boxFont = g.getFont();
                int boxWidth = inputElement.width;
                int boxHeight = inputElement.height;
                theme.drawTextBox(linesList, boxFont, valueX, valueY,
                        boxWidth, boxHeight, space, g);

                if (highlight && theme.isEnabled()) {
                    BrowserPainter.drawBevel(valueX, valueY, 
                            inputElement.width, inputElement.height, g);
                }
                return;
            }

            default:
                return;
        }
    }

    /**
     * Draws borders only with rich rendering on. A positive attribute 205 wins and draws that many
     * nested one-pixel outlines; otherwise each side is filled from its own width and color
     * attributes, in the order left, top, right, bottom, so later sides paint over the corners of
     * earlier ones.
     */
    private void drawElementBorders(LayoutNode node, BrowserView view, boolean highlight, Graphics g) {
        if (!BrowserPainter.richRendering) {
            return;
        }
        int x = getX(view, node.x, highlight);
        int y = getY(view, node.y, highlight);
        int border = node.getIntAttr((short) 205);
        int borderColor = node.getIntAttr((short) 206);
        if (border > 0) {
            // Uniform border drawn as nested outlines
            g.setColor(StringUtils.adjustColor(borderColor, AppConfig.colorFilter));
            // Example: border 3 draws outlines at insets 0, 1 and 2 with widths w, w - 2 and w -
            // 4.
            for (int i = 0; i < border; i++) {
                BrowserPainter.drawRectOutline(x + i, y + i, node.width - i * 2, node.height - i * 2, g);
            }
            return;
        }
        int leftWidth = node.getIntAttr((short) 213);
        int leftColor = node.getIntAttr((short) 214);
        if (leftWidth > 0) {
            g.setColor(StringUtils.adjustColor(leftColor, AppConfig.colorFilter));
            g.fillRect(x, y, leftWidth, node.height);
        }
        int topWidth = node.getIntAttr((short) 207);
        int topColor = node.getIntAttr((short) 208);
        if (topWidth > 0) {
            g.setColor(StringUtils.adjustColor(topColor, AppConfig.colorFilter));
            g.fillRect(x, y, node.width, topWidth);
        }
        int rightWidth = node.getIntAttr((short) 209);
        int rightColor = node.getIntAttr((short) 210);
        if (rightWidth > 0) {
            g.setColor(StringUtils.adjustColor(rightColor, AppConfig.colorFilter));
            g.fillRect(x + node.width - rightWidth, y, rightWidth, node.height);
        }
        int bottomWidth = node.getIntAttr((short) 211);
        int bottomColor = node.getIntAttr((short) 212);
        if (bottomWidth > 0) {
            g.setColor(StringUtils.adjustColor(bottomColor, AppConfig.colorFilter));
            g.fillRect(x, y + node.height - bottomWidth, node.width, bottomWidth);
        }
    }

    /**
     * Draws an open list as a framed popup above or below the field, stores that rectangle on the
     * element as popupBounds, and fills it with up to visibleRows entries starting at
     * firstVisible. Rows are lineHeight apart, the font height plus the theme's style value.
     */
    private void drawList(BrowserView view, Graphics g, ListElement listElement, boolean downDir, int visibleRows) {
        if ((g == null) || (listElement == null)) {
            throw new NullPointerException();
        }
        Rect fieldBounds = new Rect();
        fieldBounds.x = (listElement.x + view.scrollX);
        fieldBounds.width = listElement.width;
        short lineHeight = (short) (g.getFont().getHeight() + theme.getStyle());
        // Both directions make the popup visibleRows rows plus 4 pixels tall; downward it starts
        // at the field's bottom, upward it ends at the field's top. The y values are page
        // coordinates since paint translates g by the vertical scroll, while x adds scrollX here.
        if (downDir) // comboBox
        {
            fieldBounds.y = ((short) (listElement.y + listElement.height));
            fieldBounds.height = lineHeight * visibleRows + 4; //Move down
        } else {
            fieldBounds.height = lineHeight * visibleRows + 4;
            fieldBounds.y = listElement.y - fieldBounds.height; //Move up
        }
        // Example: viewWidth 240, x 180 and width 100 cut the popup to 58 wide.
        if (fieldBounds.x + fieldBounds.width > view.viewWidth - 2) {
            fieldBounds.width = view.viewWidth - 2 - fieldBounds.x;
        } //Reset if field is out of screen
        theme.drawFrame(fieldBounds.x, fieldBounds.y, fieldBounds.width, fieldBounds.height, g);

        listElement.popupBounds = fieldBounds;


        //Fill with list items
        int index = listElement.firstVisible;
        int offset = 0;

        int visible = Math.min(listElement.items.size(), visibleRows);
        // Rows are centered when there are fewer items than rows. Example: lineHeight 14,
        // visibleRows 5 and 3 items give height 74 and padding (74 - 42) / 2 = 16.
        int fieldPadding = (fieldBounds.height - (visible * lineHeight)) / 2;

        for (int i = index; i < (index + visibleRows)
                && (i <= listElement.items.size() - 1); i++) {

            Object item = listElement.items.elementAt(i);
            if (item instanceof ListItem) {
                ListItem li = (ListItem) item;
                String textLine = StringUtils
                        .truncate(li.text, fieldBounds.width - 4 - 2,
                        g.getFont(),
                        AppConfig.fontHeight(view.fontSizeIndex));
                if (textLine != null && textLine.length() > 0) {
                    char text[] = textLine.toCharArray();

                    short itemY = (short) (fieldBounds.y
                            + (lineHeight * (i - index)) + fieldPadding);
                    int itemX = fieldBounds.x + 2;
                    // offset counts items still indented after a separator: a separator sets it to
                    // its gap, each item drawn while it is positive moves 10 pixels right, and
                    // every item lowers it by one. With gap 2 the next two items are indented.
                    if (offset > 0) {
                        itemX += 10;
                    }
                    // Multiple-choice lists draw a check item per row, single-choice lists
                    // selectable text 4 pixels narrower; the row whose index equals highlighted is
                    // drawn highlighted.
                    if (listElement.multiple) {
                        theme.drawCheckItem(text, li.selected, listElement.highlighted == i,
                                itemX, itemY,
                                fieldBounds.width - 4 - 2,
                                lineHeight, theme.getStyle(), g);
                    } else {
                        theme.drawSelectableText(text, listElement.highlighted == i,
                                itemX, itemY,
                                fieldBounds.width - 4 - 2 - 4,
                                lineHeight, g);
                    }
                }
                offset--;
            }
            else if (item instanceof ListSeparator) {
                ListSeparator li = (ListSeparator) item;
                char text[] = null;
                offset = li.gap;
                text = li.text == null ? null : li.text.toCharArray();
                // A separator at index 0 cannot hold the highlight, so a highlight there moves to
                // index 1. Separator text is drawn unhighlighted in an italic system font of the
                // current size, and the previous font is restored.
                if (i == 0 && listElement.highlighted == 0) {
                    listElement.highlighted++;
                }
                if (text != null && text.length > 0) {

                    short itemY = (short) (fieldBounds.y
                            + (lineHeight * (i - index)) + fieldPadding);
                    Font previous = g.getFont(); //and their font:
                    g.setFont(Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_ITALIC, previous.getSize()));
                    theme.drawSelectableText(text, false, fieldBounds.x + 2, itemY,
                            fieldBounds.width - 4 - 2 - 4, lineHeight,
                            g);
                    g.setFont(previous); //Restore 
                }
            }
        }
        // A scroll thumb is drawn only when there are more items than fit, scaled from the first
        // visible index times the row height.
        if (visibleRows < listElement.items.size()) {
            BrowserPainter.drawVScrollThumb(index * lineHeight, 
                    listElement.items.size()* lineHeight, fieldBounds.x + fieldBounds.width - 1,
                    fieldBounds.y + 1, fieldBounds.height - 1, g);
        }
    }

    /**
     * Records a vertical scroll by moving the buffer's wrap offset instead of redrawing; only the
     * newly exposed strip is marked dirty for the next paint. Does nothing with buffering off or a
     * zero scroll.
     */
    public final void scrollVertical(int scrollY) {
        if (enabled) {
            // A scroll at least as tall as the renderer leaves nothing to reuse, so the buffer is
            // reset.
            if (Math.abs(scrollY) >= height) {
                reset();

                return;
            }
            ScrollBuffer sb = buffer;
            if (scrollY != 0) {
                // Recorded so paint() knows which axis the wrap offset is on; a zero scroll
                // leaves a pending horizontal offset as it is.
                sb.horizontal = false;
                if (Math.abs(scrollY) >= sb.height) {
                    sb.resetClip();
                    return;
                }
                // Only one axis can carry a wrap offset at a time, so a pending horizontal offset
                // forces a reset instead.
                if (sb.scrollX != 0) {
                    sb.resetClip();
                    return;
                }
                // Shift the wrap-around offset and mark the uncovered strip dirty
                sb.scrollY = (sb.scrollY + scrollY + sb.height) % sb.height;
                // Adding sb.height before the modulo keeps the result non-negative, since the
                // scroll is smaller than the height. Example with height 100 and scrollY 30: a
                // scroll of 20 gives 50, one of -40 gives 90. A scroll of 20 dirties the strip at
                // y 80, 20 tall; a negative one the strip at y 0. The union with the existing clip
                // is cut to the buffer rectangle.
                int stripY = scrollY > 0 ? sb.height - scrollY : 0;
                sb.clip = StringUtils.unionClipped(sb.clip, new Rect(0, stripY, sb.width, Math.abs(scrollY)), new Rect(sb.originX, sb.originY, sb.width, sb.height));
            }
        }
    }

    /**
     * Horizontal counterpart of scrollVertical with the same limits: a shift of at least the
     * width, or a pending vertical offset, resets the buffer.
     */
    public final void scrollHorizontal(int scrollX) {
        if (enabled) {
            if (Math.abs(scrollX) >= width) {
                reset();

                return;
            }
            ScrollBuffer sb = buffer;
            if (scrollX != 0) {
                sb.horizontal = true;
                if (Math.abs(scrollX) >= sb.width) {
                    sb.resetClip();
                    return;
                }
                if (sb.scrollY != 0) {
                    sb.resetClip();
                    return;
                }
                // Shift the wrap-around offset and mark the uncovered strip dirty
                sb.scrollX = (sb.scrollX + scrollX + sb.width) % sb.width;
                // Example with width 120: scrollX 40 and a shift of 30 give (40 + 30 + 120) % 120
                // = 70, and the dirty strip starts at x 90 and is 30 wide.
                int stripX = scrollX > 0 ? sb.width - scrollX : 0;
                sb.clip = StringUtils.unionClipped(sb.clip, new Rect(stripX, 0, Math.abs(scrollX), sb.height), new Rect(sb.originX, sb.originY, sb.width, sb.height));
            }
        }
    }

    /**
     * Turning buffering on creates and sizes the shared buffer only if none exists; turning it off
     * drops the shared buffer, and paint then takes the direct path.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            if (buffer == null) {
                buffer = new ScrollBuffer();
                buffer.resize(0, 0, width, height);
            }
        } else {
            buffer = null;
        }
    }

    /**
     * Requests a full redraw through reset.
     */
    public final void refresh() {
        reset();
    }

    public final void scrollBy(int dy) {
        scrollVertical(dy);
    }

    public final void scrollHorizontally(int dx) {
        scrollHorizontal(dx);
    }

    /**
     * Same as addDirtyRegion.
     */
    public final void invalidate(Rect area) {
        addDirtyRegion(area);
    }

    /**
     * Grows the buffer's dirty clip by region, limited to the buffer rectangle, so the next
     * buffered paint redraws only that area. It tests the buffer itself rather than enabled, so it
     * does nothing once buffering is off.
     */
    public final void addDirtyRegion(Rect region) {
        if (buffer != null) {
            ScrollBuffer sb = buffer;
            sb.clip = StringUtils.unionClipped(sb.clip, region, new Rect(sb.originX, sb.originY, sb.width, sb.height));
        }
    }

}

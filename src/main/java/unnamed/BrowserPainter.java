/*
 * Paints the browser's on-screen chrome with MIDP Graphics: the bottom bar with soft-key labels
 * and a tip or clock, plus buttons, text fields, combo boxes, list rows, menus, download rows,
 * scroll thumbs, gradients and filtered images. All state is static. Metrics come from the default
 * font at class load and are recomputed by applyFont. For tips, notifyAction counts repeated
 * actions and calls showTip, which stores the text and start time and repaints the bar;
 * drawTitleBar then centres or scrolls the tip, keeps asking for repaints until it expires, then
 * clears it so the clock shows. Colours are palette indices into Fonts.colors, and several
 * painters save and restore the caller's clip around their work.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserPainter
{
    /**
     * Row height of a list item: font height plus two pixels above and below. applyFont recomputes
     * it, together with barHeight and the other metrics, when the font changes.
     */
    public static int itemHeight = Fonts.defaultFont.getHeight() + 4;
    /**
     * Height of the bottom bar drawn by drawTitleBar, also used by showTip to repaint only that
     * strip of the screen.
     */
    public static int barHeight = Fonts.defaultFont.getHeight() + 4;
    private static int fontHeight = Fonts.defaultFont.getHeight();
    /**
     * Width of '1', used by drawTextField as a per-character estimate to decide whether trimming
     * the edited text is worth measuring.
     */
    private static int digitWidth = Fonts.defaultFont.charWidth('1');
    /**
     * Twice the width of 'Z', passed to StringUtils.truncate when a text field is not being
     * edited.
     */
    private static int wideCharWidth = Fonts.defaultFont.charWidth('Z') << 1;
    /**
     * drawListItem compares its align argument with these two values; any other value aligns the
     * text to the right.
     */
    public static int alignLeft;
    public static int alignCenter;
    public static boolean patternEnabled;
    /**
     * Scratch rectangle shared by fillGradient and drawTextField for saving and restoring the
     * clip; a call to fillGradient between another method's save and restore would overwrite it.
     */
    private static Rect savedClip;
    /**
     * Null means no tip is shown, and the bar then shows the clock instead.
     */
    private static String tipText;
    private static int tipWidth;
    private static long tipStartTime;
    /**
     * Milliseconds the tip stays. -1 keeps it until it is replaced; otherwise drawTitleBar clears
     * it once the elapsed time exceeds this.
     */
    private static long tipDuration;
    public static boolean showClock;
    /**
     * x, y, width and height of the area the tip was last drawn in, written by drawTitleBar on
     * each paint of a tip.
     */
    private static int[] tipArea;
    /**
     * Number of consecutive notifyAction calls with lastTipType, reset to zero whenever a tip
     * threshold is reached.
     */
    private static int tipCount;
    private static byte lastTipType;
    /**
     * Set by armWindowListTip. The tip for type 9 is shown only while this is true, and it is
     * cleared after any tip is shown.
     */
    private static boolean windowListTipPending;
    /**
     * One 16 by 16 tile of ARGB pixels, built on first use by fillPattern.
     */
    private static int[] shadowPattern;
    /** False on low-memory devices: page boxes get no fills and borders. */
    public static boolean richRendering = true;
    /** Saved with the settings; painting does not depend on it. */
    public static boolean smoothScroll;
    
    static {
        Fonts.defaultFont.stringWidth("...");
        BrowserPainter.alignLeft = 0;
        BrowserPainter.alignCenter = 1;
        BrowserPainter.savedClip = new Rect();
        BrowserPainter.showClock = true;
        BrowserPainter.tipArea = new int[4];
        BrowserPainter.windowListTipPending = false;
    }
    
    /**
     * Stores the text, its width in the current font and the start time, then repaints only the
     * bottom bar. A null text clears the tip without repainting. A positive duration also requests
     * a repaint, so drawTitleBar runs again and can expire or animate the tip.
     */
    public static void showTip(final String text, final long duration) {
        BrowserPainter.tipText = text;
        if (text == null) {
            return;
        }
        BrowserPainter.tipWidth = Fonts.getFont().stringWidth(text);
        BrowserPainter.tipStartTime = System.currentTimeMillis();
        BrowserPainter.tipDuration = duration;
        final DisplayHost host = DisplayHost.getInstance();
        host.repaint(0, host.getScreenRect().height - BrowserPainter.barHeight, host.getScreenRect().width, BrowserPainter.barHeight);
        if (duration > 0L) {
            host.requestRepaint();
        }
    }
    
    /**
     * Follows the skin's style (0 light, 1 dark, see Fonts.getSkinStyle) with the page theme: the
     * theme takes the palette of that style.
     */
    public static void applySkinStyle(final int style) {
        final Theme theme = SessionManager.getTheme();
        theme.baseColors = Theme.createPalette(style);
        // baseColors is assigned first so that applyTheme, called with the configured colour
        // style, sees the new palette.
        theme.applyTheme(AppConfig.colorStyle);
    }
    
    /**
     * Arms or disarms the one-time window list tip that notifyAction shows for type 9.
     */
    public static void armWindowListTip(final boolean armed) {
        BrowserPainter.windowListTipPending = armed;
    }
    
    // Shows the key hint for an action once it has been repeated the given number of times in a row.
    public static void notifyAction(final byte type, final int threshold) {
        // With key tips switched off nothing is counted, so lastTipType and tipCount keep their
        // old values.
        if (!AppConfig.showKeyTips) {
            return;
        }
        // Repeating the same action continues the run. A different action starts a new run of one,
        // except type 11, which neither counts nor ends the current run. Leaving type 5 drops its
        // tip at once.
        if (type == BrowserPainter.lastTipType) {
            ++BrowserPainter.tipCount;
        }
        else {
            if (BrowserPainter.lastTipType == 5) {
                BrowserPainter.tipText = null;
            }
            if (type != 11) {
                BrowserPainter.lastTipType = type;
                BrowserPainter.tipCount = 1;
            }
        }
        // Fires exactly when the run reaches threshold, then resets the count to zero, so with
        // threshold 3 the tip appears on the 3rd, 6th, 9th repeat and so on. Type 9 without the
        // window list tip armed still resets the count but shows nothing.
        if (threshold == BrowserPainter.tipCount && type != 11) {
            if (type != 9 || BrowserPainter.windowListTipPending) {
                // Key tip mode "1" shows an empty tip with zero duration instead of a hint; the
                // next bar paint clears it once any time has passed.
                if (UserPrefs.getInstance().keyTipMode.equals("1")) {
                    showTip("", 0L);
                }
                else if (type != -1) {
                    // Types 12, 13, 5 and 19 show fixed messages, 22 and 23 name keys 2 and 8
                    // directly, and the switch builds the text from the key currently mapped to
                    // each action.
                    if (type == 12) {
                        showTip(LocaleManager.translate("qtj_free_copy_start"), 2000L);
                    }
                    else if (type == 13) {
                        showTip(LocaleManager.translate("qtj_browser_tip_copy_suc"), 2000L);
                    }
                    else if (type == 5) {
                        showTip(LocaleManager.translate("qtj_ibg_press_ok_to_edit"), 2000L);
                    }
                    else if (type == 12) {
                        showTip(LocaleManager.translate("qtj_ibg_end"), 2000L);
                    }
                    else if (type == 13) {
                        showTip(LocaleManager.translate("qtj_browser_tip_copy_suc"), 2000L);
                    }
                    else if (type == 19) {
                        // This tip's duration is the largest int, so in practice it stays until
                        // another tip or a null text replaces it.
                        showTip(LocaleManager.translate("qtj_ibg_key_close_selected"), Integer.MAX_VALUE);
                    }
                    else if (type == 22) {
                        showTip(LocaleManager.translate("qtj_ibg_key") + "2" + " " + LocaleManager.translate("qtj_bookmark_moveup"), 2000L);
                    }
                    else if (type == 23) {
                        showTip(LocaleManager.translate("qtj_ibg_key") + "8" + " " + LocaleManager.translate("qtj_bookmark_movedown"), 2000L);
                    }
                    else {
                        switch (type) {
                            case 1:
                                // keyTip returns null when no key is mapped, and showTip(null)
                                // then clears the tip instead of showing one.
                                showTip(keyTip(20, "qtj_browser_up_scroll"), 2000L);
                                break;
                            case 2:
                                showTip(keyTip(19, "qtj_browser_down_scroll"), 2000L);
                                break;
                            case 3:
                                showTip(keyTip(22, "qtj_browser_to_top_page"), 2000L);
                                break;
                            case 4:
                                showTip(keyTip(21, "qtj_browser_to_bottom_page"), 2000L);
                                break;
                            case 6:
                                showTip(keyTip(10, "qtj_browser_forward"), 2000L);
                                break;
                            case 7:
                                showTip(keyTip(52, "qtj_browser_next_tab"), 2000L);
                                break;
                            case 8:
                                showTip(keyTip(51, "qtj_browser_pre_tab"), 2000L);
                                break;
                            case 9:
                                showTip(keyTip(68, "qtj_browser_window_list"), 2000L);
                                break;
                            case 14:
                                showTip(keyTip(23, "qtj_browser_up_focus"), 2000L);
                                break;
                            case 15:
                                showTip(keyTip(24, "qtj_browser_down_focus"), 2000L);
                                break;
                            case 16:
                                showTip(keyTip(144, "qtj_pop_menu"), 2000L);
                                break;
                            case 17:
                                showTip(keyTip(1, "qtj_browser_open_fullscreen_mode"), 2000L);
                                break;
                            case 18:
                                showTip(keyTip(156, "qtj_luminance_adjust"), 2000L);
                                break;
                            case 20:
                                showTip(keyTip(10, "qtj_browser_next_page"), 2000L);
                                break;
                            default:
                                // Unknown types clear any tip.
                                showTip(null, 0L);
                                break;
                        }
                    }
                }
                BrowserPainter.windowListTipPending = false;
            }
            BrowserPainter.tipCount = 0;
        }
    }
    
    public static String keyTip(final int keyAction, final String textKey) {
        final char key;
        if ((key = Fonts.getKeyChar(keyAction)) != '\u00ff') {
            final StringBuffer buffer = new StringBuffer();
            buffer.append(LocaleManager.translate("qtj_ibg_key")).append(" ").append(key).append(" ").append(LocaleManager.translate(textKey));
            return buffer.toString();
        }
        return null;
    }
    
    /**
     * Paints the bottom bar: two separator lines, a gradient with the skin image tiled over it,
     * the left and right labels, then either the current tip or, when there is no tip, the centred
     * clock. The tip area starts after a margin of the translated menu label's width plus 10 and
     * ends the same distance from the right, keeping it clear of the labels.
     */
    public static void drawTitleBar(final Rect rect, final String leftLabel, final String rightLabel, final Graphics graphics) {
        final int textColor = Fonts.colors[4];
        final int topLineColor = Fonts.colors[44];
        final int secondLineColor = Fonts.colors[45];
        final int gradientTop = Fonts.colors[46];
        final int gradientBottom = Fonts.colors[47];
        graphics.setFont(Fonts.getFont());
        // The bar is barHeight tall and sits flush with the bottom of rect; textOffset centres one
        // line of the current font in it.
        final int barY = rect.y + rect.height - BrowserPainter.barHeight;
        final int textOffset = (BrowserPainter.barHeight - Fonts.getFont().getHeight()) / 2;
        graphics.setColor(topLineColor);
        graphics.drawLine(rect.x, barY, rect.x + rect.width, barY);
        graphics.setColor(secondLineColor);
        graphics.drawLine(rect.x, barY + 1, rect.x + rect.width, barY + 1);
        fillGradient(rect.x, barY + 2, rect.width, BrowserPainter.barHeight - 2, gradientTop, gradientBottom, 1, false, graphics);
        drawImageRepeat(Fonts.images[0], rect.x, barY + 2, rect.width, BrowserPainter.barHeight - 2, true, true, graphics);
        graphics.setColor(textColor);
        final int labelWidth = Fonts.getFont().stringWidth(LocaleManager.translate("qtj_mi_menu")) + 10;
        if (leftLabel != null) {
            Fonts.drawString(leftLabel, 2, barY + textOffset, 20, graphics);
        }
        if (rightLabel != null) {
            Fonts.drawString(rightLabel, rect.width - 2, barY + textOffset, 24, graphics);
        }
        // The clip is narrowed to the tip area while drawing, and the caller's clip is put back
        // afterwards.
        if (BrowserPainter.tipText != null) {
            final int tipW = rect.width - (labelWidth << 1);
            final int tipH = BrowserPainter.barHeight - 2;
            final int tipY = barY + 2;
            final int tipX = labelWidth;
            final Rect clip = StringUtils.getClip(graphics);
            graphics.setClip(tipX, tipY, tipW, tipH);
            drawTip: {
                BrowserPainter.tipArea[0] = tipX;
                BrowserPainter.tipArea[1] = tipY;
                BrowserPainter.tipArea[2] = tipW;
                BrowserPainter.tipArea[3] = tipH;
                final int textY = tipY + (tipH - BrowserPainter.fontHeight) / 2;
                final long currentTimeMillis = System.currentTimeMillis();
                graphics.setColor(Fonts.colors[61]);
                if (BrowserPainter.tipText != null) {
                    // While the tip is live and has a finite duration, each paint asks for another
                    // repaint so the expiry check runs again. Once expired, the tip is cleared
                    // here and the clock is drawn below in the same paint.
                    if (BrowserPainter.tipDuration == -1L || currentTimeMillis - BrowserPainter.tipStartTime <= BrowserPainter.tipDuration) {
                        if (BrowserPainter.tipDuration != -1L) {
                            DisplayHost.getInstance().requestRepaint();
                        }
                        // A tip narrower than the area is centred and stays still.
                        if (BrowserPainter.tipWidth < tipW) {
                            Fonts.drawString(BrowserPainter.tipText, tipX + tipW / 2, textY, 17, graphics);
                            break drawTip;
                        }
                        // The tip is wider than the bar: scroll it as a marquee with two copies
                        final int rawScroll;
                        // Every 500 ms the text moves by (overflow + 50) / 4 + 1 pixels. For a 300
                        // pixel tip in a 200 pixel area the step is 38, so after 1500 ms scroll is
                        // 114. A result below -2147483548 has wrapped around from an overflow and
                        // restarts at zero.
                        int scroll = ((rawScroll = (int)(currentTimeMillis - BrowserPainter.tipStartTime) / 500 * ((BrowserPainter.tipWidth - tipW + 50) / 4 + 1)) < -2147483548) ? 0 : rawScroll;
                        // The offset cycles with period tipWidth + 50 (350 in the example, giving
                        // -114). The second copy trails the first with a 50 pixel gap, so one
                        // enters as the other leaves, and both start 25 pixels into the area.
                        final int scrollX = -(scroll % (BrowserPainter.tipWidth + 50));
                        Fonts.drawString(BrowserPainter.tipText, scrollX + tipX + 25, textY, 20, graphics);
                        Fonts.drawString(BrowserPainter.tipText, scrollX + tipX + BrowserPainter.tipWidth + 50 + 25, textY, 20, graphics);
                        DisplayHost.getInstance().requestAnimationRepaint();
                        break drawTip;
                    }
                    showTip(null, 0L);
                }
            }
            graphics.setClip(clip.x, clip.y, clip.width, clip.height);
        }
        // The clock shows only when there is no tip and showClock is set; a null from formatTime
        // draws nothing.
        if (BrowserPainter.tipText == null && BrowserPainter.showClock) {
            final String time = StringUtils.formatTime(System.currentTimeMillis());
            if (time != null) {
                graphics.setColor(Fonts.colors[3]);
                Fonts.drawString(time, rect.x + rect.width / 2, barY + textOffset, 17, graphics);
            }
        }
    }
    
    /**
     * Paints a gradient button with a double inner frame, a bevel when focused, and its label
     * centred. A label too wide in the current font tries AppConfig font 1, then font 0; only when
     * neither fits is it truncated in the original font. The graphics font and colour are restored
     * afterwards.
     */
    public static void drawButton(final boolean focused, final int x, final int y, final int width, final int height, final String text, final Graphics graphics) {
        final int color = graphics.getColor();
        fillGradient(x + 1, y + 1, width - 2, height - 2, Fonts.colors[55], Fonts.colors[56], 1, false, graphics);
        drawFrame(x + 2, y + 2, width - 5, height - 5, Fonts.colors[58], graphics);
        drawFrame(x + 1, y + 1, width - 3, height - 3, Fonts.colors[57], graphics);
        if (focused) {
            drawBevel(x, y, width, height, graphics);
        }
        graphics.setColor(Fonts.colors[1]);
        final Font font;
        String label = text;
        if ((font = graphics.getFont()).stringWidth(text) > width) {
            if (AppConfig.getFont(1).stringWidth(text) <= width) {
                graphics.setFont(AppConfig.getFont(1));
            }
            else if (AppConfig.getFont(0).stringWidth(text) <= width) {
                graphics.setFont(AppConfig.getFont(0));
            }
            else {
                label = StringUtils.truncate(text, width, font, AppConfig.getEllipsisWidth());
            }
        }
        graphics.drawString(label, x + width / 2, y + (height - graphics.getFont().getHeight()) / 2, 17);
        graphics.setFont(font);
        graphics.setColor(color);
    }
    
    /**
     * Draws the edges one pixel outside the given box and leaves the four outer corner pixels
     * empty. Single pixels are set at the box's own corners instead, which gives a rounded look.
     */
    public static void drawFrame(final int x, final int y, final int width, final int height, final int color, final Graphics graphics) {
        graphics.setColor(color);
        graphics.drawLine(x, y - 1, x + width, y - 1);
        graphics.drawLine(x, y + height + 1, x + width, y + height + 1);
        graphics.drawLine(x - 1, y, x - 1, y + height);
        graphics.drawLine(x + width + 1, y, x + width + 1, y + height);
        graphics.drawLine(x, y, x, y);
        graphics.drawLine(x + width, y, x + width, y);
        graphics.drawLine(x, y + height, x, y + height);
        graphics.drawLine(x + width, y + height, x + width, y + height);
    }
    
    /**
     * Draws a 4 pixel wide rounded thumb against the right edge, within the track from top to top
     * + visible. Its length is visible * visible / total, but at least 14. With visible 100 and
     * total 400 it is 25, and at the last offset, 300, it starts 75 * 300 / 301 = 74 pixels down.
     * Nothing is drawn when everything fits.
     */
    public static void drawVScrollThumb(final int offset, final int total, final int right, final int top, final int visible, final Graphics graphics) {
        if (total <= visible) {
            return;
        }
        int thumbSize;
        if ((thumbSize = visible * visible / total) < 14) {
            thumbSize = 14;
        }
        int thumbY;
        // The position is clamped so the thumb never runs past the bottom of its track, which
        // matters when the 14 pixel minimum or an offset past the end would push it out.
        if ((thumbY = top + (visible - thumbSize) * offset / (total - visible + 1)) + thumbSize > top + visible) {
            thumbY = top + visible - thumbSize;
        }
        graphics.setColor(Fonts.colors[14]);
        graphics.fillRoundRect(right - 4, thumbY, 4, thumbSize, 4, 4);
    }
    
    /**
     * Horizontal counterpart of drawVScrollThumb: the same length and position rules, with the
     * thumb lying along the bottom edge and moving from left.
     */
    public static void drawHScrollThumb(final int offset, final int total, final int left, final int bottom, final int visible, final Graphics graphics) {
        if (total <= visible) {
            return;
        }
        int thumbSize;
        if ((thumbSize = visible * visible / total) < 14) {
            thumbSize = 14;
        }
        int thumbX;
        if ((thumbX = left + (visible - thumbSize) * offset / (total - visible + 1)) + thumbSize > left + visible) {
            thumbX = left + visible - thumbSize;
        }
        graphics.setColor(Fonts.colors[14]);
        graphics.fillRoundRect(thumbX, bottom - 4, thumbSize, 4, 4, 4);
    }
    
    /**
     * Focus ring: an outer rectangle with its corner pixels cut, the full outline one pixel inside
     * it, and one dot inside each inner corner, all in palette colour 15.
     */
    public static void drawBevel(final int x, final int y, final int width, final int height, final Graphics graphics) {
        graphics.setColor(Fonts.colors[15]);
        graphics.drawLine(x + 1, y, x + width - 2, y);
        graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        graphics.drawLine(x, y + 1, x, y + height - 2);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
        drawRectOutline(x + 1, y + 1, width - 2, height - 2, graphics);
        graphics.drawLine(x + 2, y + 2, x + 2, y + 2);
        graphics.drawLine(x + width - 3, y + 2, x + width - 3, y + 2);
        graphics.drawLine(x + 2, y + height - 3, x + 2, y + height - 3);
        graphics.drawLine(x + width - 3, y + height - 3, x + width - 3, y + height - 3);
    }
    
    /**
     * Same shape as drawBevel; theme 1 uses a fixed colour in place of palette entry 86.
     */
    public static void drawFocusBorder(final int x, final int y, final int width, final int height, final Graphics graphics) {
        if (AppConfig.getThemeId() == 1) {
            graphics.setColor(1127253);
        }
        else {
            graphics.setColor(Fonts.colors[86]);
        }
        graphics.drawLine(x + 1, y, x + width - 2, y);
        graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        graphics.drawLine(x, y + 1, x, y + height - 2);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
        drawRectOutline(x + 1, y + 1, width - 2, height - 2, graphics);
        graphics.drawLine(x + 2, y + 2, x + 2, y + 2);
        graphics.drawLine(x + width - 3, y + 2, x + width - 3, y + 2);
        graphics.drawLine(x + 2, y + height - 3, x + 2, y + height - 3);
        graphics.drawLine(x + width - 3, y + height - 3, x + width - 3, y + height - 3);
    }
    
    /**
     * Outlines exactly the width by height pixels starting at (x, y), whereas Graphics.drawRect
     * covers one extra column and row. The sides are drawn full height, and the top and bottom
     * lines stop short so no corner pixel is drawn twice. Uses whatever colour is already set.
     */
    public static void drawRectOutline(final int x, final int y, final int width, final int height, final Graphics graphics) {
        graphics.drawLine(x, y, x, y + height - 1);
        graphics.drawLine(x + 1, y, x + width - 2, y);
        graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
    }
    
    /**
     * Fills with palette colour 26, which drawDownloadItem and drawMenu also use as the selection
     * background.
     */
    public static void fillBackground(final int x, final int y, final int width, final int height, final Graphics graphics) {
        graphics.setColor(Fonts.colors[26]);
        graphics.fillRect(x, y, width, height);
    }
    
    /**
     * Draws one itemHeight tall row starting at y: border lines on its first and last pixel rows,
     * a highlight line below the top border, and the gradient with the skin image filling the
     * rest. With itemHeight equal to font height + 4, the text offset comes out at 2 pixels.
     */
    public static void drawListItem(final String text, final int x, final int y, final int width, final int align, final Graphics graphics) {
        final int borderColor = Fonts.colors[35];
        final int highlightColor = Fonts.colors[42];
        final int gradientTop = Fonts.colors[33];
        final int gradientBottom = Fonts.colors[34];
        final int textColor = Fonts.colors[43];
        graphics.setColor(highlightColor);
        graphics.drawLine(x, y + 1, x + width, y + 1);
        fillGradient(x, y + 2, width, BrowserPainter.itemHeight - 3, gradientTop, gradientBottom, 1, false, graphics);
        drawImageRepeat(Fonts.images[1], x, y + 2, width, BrowserPainter.itemHeight - 3, true, true, graphics);
        graphics.setColor(borderColor);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y + BrowserPainter.itemHeight - 1, x + width, y + BrowserPainter.itemHeight - 1);
        graphics.setColor(textColor);
        graphics.setFont(Fonts.getFont());
        final int height = Fonts.getFont().getHeight();
        final int textOffset = (BrowserPainter.itemHeight - height) / 2;
        if (align == BrowserPainter.alignLeft) {
            Fonts.drawString(text, x + 4, y + textOffset, 20, graphics);
            return;
        }
        if (align == BrowserPainter.alignCenter) {
            Fonts.drawString(text, x + width / 2, y + textOffset, 17, graphics);
            return;
        }
        Fonts.drawString(text, x + width - 4, y + textOffset, 24, graphics);
    }
    
    /**
     * Paints a text field box and its text. Empty text shows the hint in palette colour 10, but
     * only while unfocused. Outside editing, the text is truncated to fit and the cursor is taken
     * as its end. While editing, cursor must lie between 0 and the text's length. The caret is
     * drawn only when cursorVisible, editing and focused are all true.
     */
    public static void drawTextField(final String text, final String hint, final Font font, final int x, final int y, final int width, final int height, final int cursor, final boolean focused, final boolean cursorVisible, final boolean keepStart, final boolean editing, final Graphics graphics) {
        final int fontHeight = font.getHeight();
        final int fillColor = Fonts.colors[11];
        final int borderColor = Fonts.colors[12];
        final int shadeTop = Fonts.colors[27];
        final int shadeBottom = Fonts.colors[28];
        int textColor = Fonts.colors[13];
        drawPanel(x, y, width, height, borderColor, fillColor, graphics);
        fillGradient(x + 1, y + 1, width - 2, 4, shadeTop, shadeBottom, 1, false, graphics);
        if (focused) {
            drawBevel(x, y, width, height, graphics);
        }
        final int textX = x + 3;
        String shown;
        if (text == null || text.length() <= 0) {
            if (!focused && hint != null) {
                shown = hint;
                textColor = Fonts.colors[10];
            }
            else {
                shown = "";
            }
        }
        else {
            shown = text;
        }
        final int textWidth = width - 6;
        int length = cursor;
        if (!editing) {
            length = (shown = StringUtils.truncate(shown, textWidth, font, (byte)BrowserPainter.wideCharWidth)).length();
        }
        else if (shown.length() > textWidth / BrowserPainter.digitWidth - 1) {
            // Drop leading characters until the text before the cursor fits
            int stringWidth;
            // The length test above is a cheap estimate based on the width of '1', so only longer
            // texts are measured. With textWidth 60 and digitWidth 6, texts of more than 9
            // characters are checked. The cursor index moves left by the number of characters
            // removed.
            if ((stringWidth = font.stringWidth(shown.substring(0, length))) > textWidth) {
                int dropped = 0;
                String tail = "";
                while (stringWidth > textWidth) {
                    tail = shown.substring(dropped = dropped + 1, length);
                    stringWidth = font.stringWidth(tail);
                }
                shown = tail;
                length -= dropped;
            }
        }
        final int cursorX = font.stringWidth(shown.substring(0, length));
        // The clip is saved only here, after fillGradient has finished with the same shared
        // rectangle.
        BrowserPainter.savedClip.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(textColor);
        // keepStart keeps the text left aligned, with the caret at its measured spot. Otherwise a
        // caret beyond the text area, which can happen when the length estimate skipped trimming,
        // is pinned to the right edge and the text is right aligned so its end stays visible.
        if (cursorVisible && editing && focused) {
            if (keepStart) {
                graphics.drawLine(textX + cursorX, y + 2, textX + cursorX, y + height - 3);
            }
            else if (cursorX <= textWidth) {
                graphics.drawLine(textX + cursorX, y + 2, textX + cursorX, y + height - 3);
            }
            else {
                graphics.drawLine(x + width - 3, y + 2, x + width - 3, y + height - 3);
            }
        }
        // Text is clipped to the inner area, 3 pixels in from each side.
        graphics.clipRect(textX, y, textWidth, height);
        if (keepStart) {
            Fonts.drawString(shown, textX, y + (height - fontHeight) / 2, 20, graphics);
        }
        else if (cursorX <= textWidth) {
            Fonts.drawString(shown, textX, y + (height - fontHeight) / 2, 20, graphics);
        }
        else {
            Fonts.drawString(shown, x + width - 3, y + (height - fontHeight) / 2, 24, graphics);
        }
        StringUtils.setClip(BrowserPainter.savedClip, graphics);
    }
    
    /**
     * Fills the inside and draws a one pixel border with its four corner pixels left out.
     */
    public static void drawPanel(final int x, final int y, final int width, final int height, final int borderColor, final int color, final Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(borderColor);
        graphics.drawLine(x + 1, y, x + width - 2, y);
        graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        graphics.drawLine(x, y + 1, x, y + height - 2);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    }
    
    /**
     * Paints one row of the download list. Task states -1 and -2 mark the two group header rows,
     * drawn with their count and an expand arrow. Other rows get a progress bar behind the text, a
     * cached display name, an optional icon, a size text and a state text. selected swaps in
     * highlight colours and a thick outline.
     */
    public static void drawDownloadItem(final Graphics graphics, final String fileName, final int received, final int total, final boolean selected, int y, final int width, final int height, final Image image, final DownloadTask task) {
        final Font font = Fonts.getFont();
        int gradientTop;
        int gradientBottom;
        int headerTextColor;
        if (selected) {
            gradientTop = Fonts.colors[2];
            gradientBottom = Fonts.colors[2];
            headerTextColor = Fonts.colors[65];
        }
        else {
            gradientTop = Fonts.colors[67];
            gradientBottom = Fonts.colors[68];
            headerTextColor = Fonts.colors[66];
        }
        graphics.setColor(gradientBottom);
        if (task.state == -1 || task.state == -2) {
            // Group header for running or finished downloads
            if (selected) {
                fillBackground(0, y, width, height, graphics);
            }
            else {
                fillGradient(0, y, width, height, gradientTop, gradientBottom, 1, false, graphics);
            }
            graphics.setColor(headerTextColor);
            graphics.setFont(font);
            boolean expanded;
            // Each header reads its own expanded flag from ListView.
            if (task.state == -1) {
                graphics.drawString(LocaleManager.translate("qtj_download_downing") + " (" + task.count + ")", 2, y + 6, 0);
                expanded = ListView.topExpanded;
            }
            else {
                graphics.drawString(LocaleManager.translate("qtj_download_downed") + " (" + task.count + ")", 2, y + 6, 0);
                expanded = ListView.bottomExpanded;
            }
            graphics.setColor(Fonts.colors[71]);
            graphics.drawLine(0, y + height - 1, width, y + height - 1);
            // Both values hold the divider colour just set, so the arrow is drawn in that colour
            // whether or not the row is selected.
            final int color = graphics.getColor();
            final int otherColor = graphics.getColor();
            int arrowY = y + 8;
            int arrowX = width - 16;
            if (selected) {
                graphics.setColor(color);
            }
            else {
                graphics.setColor(otherColor);
            }
            // Expanded groups show a downward triangle 10 pixels wide, collapsed ones a
            // right-pointing triangle 10 pixels tall.
            if (expanded) {
                arrowX -= 5;
                arrowY += 3;
                graphics.fillTriangle(arrowX, arrowY, arrowX + 10, arrowY, arrowX + 5, arrowY + 5);
                return;
            }
            graphics.fillTriangle(arrowX, arrowY, arrowX + 5, arrowY + 5, arrowX, arrowY + 10);
            return;
        }
        int barTop;
        int barBottom;
        // Known size: the bar spans received / total of the width, so 300 of 1200 bytes in a 240
        // pixel row gives 60. States 2 and 0 take palette colours 82 and 83 instead of 69 and 70.
        if (received < total) {
            barTop = Fonts.colors[69];
            barBottom = Fonts.colors[70];
            if (task.state == 2 || task.state == 0) {
                barTop = Fonts.colors[82];
                barBottom = Fonts.colors[83];
            }
            final int barWidth = (int)((double)received / total * width);
            fillGradient(0, y, barWidth, height, barTop, barBottom, 1, false, graphics);
        }
        else if (total == 0 && received > 0) {
            barTop = Fonts.colors[69];
            barBottom = Fonts.colors[70];
            if (task.state == 2 || task.state == 0) {
                barTop = Fonts.colors[82];
                barBottom = Fonts.colors[83];
            }
            int barWidth = received / 1024 * width / 100;
            final int maxWidth = (int)(width * 0.9);
            if (barWidth > maxWidth) {
                barWidth = maxWidth;
            }
            fillGradient(0, y, barWidth, height, barTop, barBottom, 1, false, graphics);
        }
        if (selected) {
            graphics.setColor(Fonts.colors[63]);
            graphics.drawRect(0, y, width - 1, height - 1);
            graphics.drawRect(1, y, width - 2, height - 2);
            graphics.drawRect(1, y + 1, width - 3, height - 4);
        }
        graphics.setColor(Fonts.colors[71]);
        graphics.drawLine(0, y + height - 1, width, y + height - 1);
        // From here y is the top of the name line, two pixels into the row.
        y += 2;
        // Text starts 16 pixels in without an icon, or 8 pixels past the icon's width with one.
        final int nameWidth = width - ((image == null) ? 16 : (image.getWidth() + 8));
        // The shortened name is stored on the task and reused; it is recomputed only when it is
        // empty or too wide for the current space.
        if (task.displayName.equals("") || font.stringWidth(task.displayName) > nameWidth) {
            if (font.stringWidth(fileName) > nameWidth) {
                // Shorten the base name and keep the end of the file name
                final String[] parts = FileManager.splitFileName(fileName);
                // The kept tail is the last 4 + parts[1].length() characters of fileName. The head
                // is cut one character at a time, starting four short of the first part, until the
                // joined name fits; if nothing fits, the one-character head remains. When the
                // first part has four characters or fewer, the loop does not run and the stored
                // name is left as it was.
                final int tailStart = fileName.length() - 4 - parts[1].length();
                for (int keep = parts[0].length() - 4; keep > 0; --keep) {
                    task.displayName = parts[0].substring(0, keep) + "..." + fileName.substring(tailStart);
                    if (font.stringWidth(task.displayName) < nameWidth) {
                        break;
                    }
                }
            }
            else {
                task.displayName = fileName;
            }
        }
        graphics.setFont(font);
        graphics.setColor(Fonts.colors[66]);
        graphics.drawString(task.displayName, (image == null) ? 16 : (image.getWidth() + 8), y, 0);
        final int infoY = y + (5 + font.getHeight());
        final int lineHeight = font.getHeight() + 2;
        if (image != null) {
            // The icon is placed relative to the info line, raised by half the difference between
            // the row height and the icon height.
            final int imageOffset = (height - image.getHeight()) / 2;
            graphics.drawImage(image, 4, infoY - imageOffset, 0);
            drawImageScaled(image, graphics, 4, infoY - imageOffset, new Rect(4, infoY - imageOffset, image.getWidth(), image.getHeight()));
        }
        graphics.setColor(Fonts.colors[66]);
        final int textOffset = (lineHeight - font.getHeight()) / 2 - 4;
        String sizeText;
        // Sizes up to 1 KB show bytes and larger ones whole kilobytes; a zero total means the size
        // is unknown. Total 800 with 300 received gives "300B/800B". Total 2048 with 1024 received
        // gives "1K/2K". Total 2048 fully received gives "2K". Total 0 gives the unknown size text
        // whatever was received.
        if (total <= 1024 && (received <= 1024 || total != 0)) {
            if (received >= total && total != 0) {
                sizeText = total + "B";
            }
            else if (total == 0) {
                sizeText = LocaleManager.translate("qtj_download_unknown_size");
            }
            else {
                sizeText = received + "B/" + ((total == 0) ? LocaleManager.translate("qtj_download_unknown_size") : (total + "B"));
            }
        }
        else if (received < total && total != 0) {
            sizeText = received / 1024 + "K/" + ((total == 0) ? LocaleManager.translate("qtj_download_unknown_size") : (total / 1024 + "K"));
        }
        else if (total == 0) {
            sizeText = LocaleManager.translate("qtj_download_unknown_size");
        }
        else {
            sizeText = total / 1024 + "K";
        }
        final int textX = (image == null) ? 16 : (image.getWidth() + 8);
        graphics.setFont(font);
        graphics.drawString(sizeText, textX, infoY + textOffset, 0);
        String stateText;
        // State 3 reads complete, 2 paused, 0 ready, 1 downloading, and any other value failed.
        if (task.state == 3) {
            stateText = LocaleManager.translate("qtj_download_file_state_complete");
        }
        else if (task.state == 2) {
            stateText = LocaleManager.translate("qtj_download_pause");
        }
        else if (task.state == 0) {
            stateText = LocaleManager.translate("qtj_download_ready");
        }
        else if (task.state == 1) {
            stateText = LocaleManager.translate("qtj_download_downing_now");
        }
        else {
            stateText = LocaleManager.translate("qtj_download_failed");
        }
        int reserved;
        if (image == null) {
            reserved = textX;
        }
        else {
            reserved = image.getWidth();
        }
        // Each pass takes four characters off the state text and appends "...", making it one
        // character shorter. This repeats until size and state together fit the width less 20
        // pixels and the reserved left space.
        while (font.stringWidth(sizeText + stateText) > width - 20 - reserved) {
            stateText = stateText.substring(0, stateText.length() - 4) + "...";
        }
        graphics.drawString(stateText, width - 4, infoY + textOffset, 24);
    }
    
    /**
     * Only while patternEnabled is set, covers the area from (0, 0) to width by height with copies
     * of a 16 pixel tile, drawn with alpha processing on. The tile count is rounded up: a width of
     * 100 needs 7 columns, and the clip trims the last one. The caller's clip is restored
     * afterwards.
     */
    public static void fillPattern(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (!BrowserPainter.patternEnabled) {
            return;
        }
        // The tile is built once and kept for later calls.
        if (BrowserPainter.shadowPattern == null) {
            BrowserPainter.shadowPattern = new int[256];
            for (int i = 0; i < BrowserPainter.shadowPattern.length; ++i) {
                BrowserPainter.shadowPattern[i] = -1358954496;
            }
        }
        final Rect clip = StringUtils.getClip(graphics);
        graphics.clipRect(0, 0, width, height);
        final int columns = (width + 16 - 1) / 16;
        final int rows = (height + 16 - 1) / 16;
        for (int column = 0; column < columns; ++column) {
            for (int row = 0; row < rows; ++row) {
                graphics.drawRGB(BrowserPainter.shadowPattern, 0, 16, column << 4, row << 4, 16, 16, true);
            }
        }
        StringUtils.setClip(clip, graphics);
    }
    
    // Fills a vertical gradient from topColor to bottomColor, one line per row
    public static void fillGradient(final int x, final int y, final int width, final int height, final int topColor, final int bottomColor, final int mode, final boolean decorate, final Graphics graphics) {
        // The whole box is first filled with topColor, then each row is repainted in its own
        // colour inside a clip narrowed to the box. The caller's clip is put back through the
        // shared savedClip.
        graphics.setColor(topColor);
        graphics.fillRect(x, y, width, height);
        BrowserPainter.savedClip.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        graphics.clipRect(x, y, width, height);
        for (int row = 0; row < height; ++row) {
            // Each channel, alpha included, is mixed as (bottom * row + top * (height - row)) /
            // height. With height 4, a channel going from 200 to 0 takes 200, 150, 100 and 50, so
            // the last row stops one step short of bottomColor. A height of zero or less draws no
            // rows and never divides.
            graphics.setColor((((bottomColor >>> 24) * row + (topColor >>> 24) * (height - row)) / height << 24 & 0xFF000000) | (((bottomColor >> 16 & 0xFF) * row + (topColor >>> 16 & 0xFF) * (height - row)) / height << 16 & 0xFF0000) | (((bottomColor >> 8 & 0xFF) * row + (topColor >>> 8 & 0xFF) * (height - row)) / height << 8 & 0xFF00) | (((bottomColor & 0xFF) * row + (topColor & 0xFF) * (height - row)) / height & 0xFF));
            graphics.fillRect(x, y + row, width, 1);
        }
        StringUtils.setClip(BrowserPainter.savedClip, graphics);
    }
    
    /**
     * Recomputes every font-derived metric of this class from font; call it whenever the UI font
     * changes, or bars and rows keep the old heights.
     */
    public static void applyFont(final Font font) {
        BrowserPainter.itemHeight = font.getHeight() + 4;
        BrowserPainter.barHeight = font.getHeight() + 4;
        BrowserPainter.fontHeight = font.getHeight();
        BrowserPainter.digitWidth = font.charWidth('1');
        BrowserPainter.wideCharWidth = font.charWidth('Z') << 1;
        font.stringWidth("...");
    }
    
    /**
     * Draws image so that its pixel (offsetX, offsetY) lands at (x, y), showing only a width by
     * height window there. Offset (10, 5) at (0, 0) with a 20 by 20 window shows pixels 10 to 29
     * across and 5 to 24 down. Does nothing for a null image and restores the caller's clip
     * afterwards.
     */
    public static void drawImageClipped(final Image image, final int x, final int y, final int offsetX, final int offsetY, final int width, final int height, final Graphics graphics) {
        if (image == null) {
            return;
        }
        final Rect clip = StringUtils.getClip(graphics);
        final int imageX = x - offsetX;
        final int imageY = y - offsetY;
        graphics.clipRect(x, y, width, height);
        drawImageScaled(image, graphics, imageX, imageY, null);
        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
    }
    
    public static void drawImageScaled(final Image image, final Graphics graphics, final int x, final int y, final Rect visible) {
        // With colour mode 10 the image is drawn as is, anchored at its top left. Otherwise its
        // pixels go through StringUtils.filterPixels for the configured mode. A non-null visible
        // limits the work to strips that intersect it.
        if (AppConfig.colorMode == 10) {
            graphics.drawImage(image, x, y, 20);
            return;
        }
        // Draw in strips of about 2560 pixels so the pixel buffer stays small
        final int width = image.getWidth();
        // For a 64 pixel wide, 100 pixel tall image this gives 40 rows per strip, 2 full strips
        // and a last one of 20 rows, all sharing one 2560 int buffer. The image must be at most
        // 2560 pixels wide, or rows is zero and the division fails.
        final int rows = 2560 / image.getWidth();
        final int strips = image.getHeight() / rows;
        final int[] buffer = new int[width * rows];
        for (int i = 0; i < strips; ++i) {
            drawImageStrip(image, graphics, x, y, i * rows, rows, buffer, visible);
        }
        final int rest;
        if ((rest = image.getHeight() % rows) > 0) {
            drawImageStrip(image, graphics, x, y, image.getHeight() - rest, rest, buffer, visible);
        }
    }
    
    private static void drawImageStrip(final Image image, final Graphics graphics, final int x, final int y, final int top, final int rows, final int[] buffer, final Rect visible) {
        // Reads rows pixel rows starting at top into buffer, filters them and draws them at (x, y
        // + top). Strips outside visible are skipped without reading any pixels.
        final int width = image.getWidth();
        if (visible == null || StringUtils.intersects(x, y + top, width, rows, visible.x, visible.y, visible.width, visible.height)) {
            image.getRGB(buffer, 0, width, 0, top, width, rows);
            final int[] filtered = StringUtils.filterPixels(buffer, AppConfig.colorMode);
            final int translateY = graphics.getTranslateY();
            final int translateX = graphics.getTranslateX();
            // Translation is removed before drawing and put back afterwards, so the strip is
            // placed at x and y + top plus the current translation.
            graphics.translate(-translateX, -translateY);
            // Only the part inside the clip is handed over: MicroEmulator's drawRGB ignores the clip and throws past the image's edge.
            final int stripX = translateX + x;
            final int stripY = translateY + y + top;
            // The drawn part is the intersection of the strip and the clip in untranslated
            // coordinates, and the source offset picks the matching pixel. A strip at x 10 clipped
            // from x 15 starts 5 pixels into each row. An empty intersection draws nothing.
            final int left = Math.max(stripX, graphics.getClipX());
            final int upper = Math.max(stripY, graphics.getClipY());
            final int right = Math.min(stripX + width, graphics.getClipX() + graphics.getClipWidth());
            final int lower = Math.min(stripY + rows, graphics.getClipY() + graphics.getClipHeight());
            if (left < right && upper < lower) {
                graphics.drawRGB(filtered, (upper - stripY) * width + left - stripX, width, left, upper, right - left, lower - upper, false);
            }
            graphics.translate(translateX, translateY);
        }
    }
    
    public static void drawComboBox(final String text, final boolean focused, final int x, final int y, final int width, final int height, final byte fontId, final Graphics graphics) {
        // Paints a closed combo box: the field panel, a bevel when focused, a downward triangle
        // near the right edge, and the text truncated to width - 15. The text is centred
        // vertically using the height and offset AppConfig gives for fontId, and the colour is
        // restored afterwards.
        final int color = graphics.getColor();
        final int fillColor = Fonts.colors[11];
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width - 1, height);
        drawPanel(x, y, width - 1, height, Fonts.colors[12], fillColor, graphics);
        if (focused) {
            drawBevel(x, y, width, height, graphics);
        }
        graphics.setColor(Fonts.colors[1]);
        graphics.fillTriangle(x + width - 15, y + 7, x + width - 5, y + 7, x + width - 10, y + 12);
        final byte textHeight = AppConfig.getFontHeight(fontId);
        final int textShift = -AppConfig.getFontOffset(fontId);
        final String label = StringUtils.truncate(text, width - 15, AppConfig.getFont(fontId), textHeight);
        graphics.setColor(Fonts.colors[1]);
        graphics.drawString(label, x + 2, y + (height - textHeight) / 2 + textShift, 20);
        graphics.setColor(color);
    }
    
    public static void drawImageRepeat(final Image image, final int x, final int y, final int width, final int height, final boolean alignTop, final boolean repeat, final Graphics graphics) {
        if (image == null) {
            return;
        }
        // Clips to the box and draws image flush with its right edge, at the top or, when alignTop
        // is false, at the bottom. With repeat, further copies go leftward until the left edge is
        // covered: a 100 pixel box with a 30 pixel image gets copies at offsets 70, 40, 10 and
        // -20. The caller's clip is restored afterwards.
        final Rect clip = StringUtils.getClip(graphics);
        graphics.clipRect(x, y, width, height);
        int imageX = x + width - image.getWidth();
        int imageY = y;
        if (!alignTop) {
            imageY = y + (height - image.getHeight());
        }
        drawImageScaled(image, graphics, imageX, imageY, null);
        if (repeat) {
            while (imageX > x) {
                imageX -= image.getWidth();
                drawImageScaled(image, graphics, imageX, imageY, null);
            }
        }
        StringUtils.setClip(clip, graphics);
    }
    
    public static void drawMenu(final String[] items, final Font font, final int selected, final int x, final int y, final int width, final Graphics graphics) {
        // Draws a boxed menu whose height counts only non-blank items, each row font height + 4
        // tall. Rows sit at their array index, so blank entries are skipped but keep their slot.
        // The row at index selected gets the background fill and colour 2; a value matching no
        // drawn item highlights nothing.
        if (items == null || items.length == 0) {
            return;
        }
        final int rowHeight = font.getHeight() + 4;
        int visibleCount = 0;
        int i = 0;
        while (i < items.length) {
            if (items[i] != null && !items[i].trim().equals("")) {
                ++visibleCount;
            }
            ++i;
        }
        final int menuHeight = visibleCount * rowHeight;
        graphics.setColor(Fonts.colors[0]);
        graphics.fillRect(x, y, width, menuHeight);
        graphics.setColor(Fonts.colors[1]);
        graphics.drawRect(x, y, width - 1, menuHeight);
        graphics.setFont(font);
        for (int j = 0; j < items.length; ++j) {
            if (items[j] != null && !items[j].trim().equals("")) {
                if (selected == j) {
                    fillBackground(x + 2, y + rowHeight * j + 2, width - 4, rowHeight - 2, graphics);
                    graphics.setColor(Fonts.colors[2]);
                }
                else {
                    graphics.setColor(Fonts.colors[1]);
                }
                Fonts.drawString(items[j], x + 4, y + rowHeight * j + 2, 20, graphics);
            }
        }
    }
    
    // Scales the image to 20x20 with nearest-neighbour sampling, first horizontally, then vertically
    public static Image scaleIcon(final Image image, final int targetWidth, final int targetHeight) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        // An icon already 20 by 20 is returned as the same instance, without copying.
        if (width == 20 && height == 20) {
            return image;
        }
        // First pass: 20 columns at the source height, each copied from one source column through
        // a one pixel wide clip. Positions are 16.16 fixed point, starting half a step in. For a
        // 40 pixel wide source the step is 2.0, so column i comes from source column 1 + 2i.
        final Image columns = Image.createImage(20, height);
        final Graphics graphics = columns.getGraphics();
        final int stepX = (width << 16) / 20;
        int sourceX = stepX / 2;
        for (int i = 0; i < 20; ++i) {
            graphics.setClip(i, 0, 1, height);
            graphics.drawImage(image, i - (sourceX >> 16), 0, 20);
            sourceX += stepX;
        }
        // Second pass: the same sampling for rows, taken from the intermediate image, which gives
        // the final 20 by 20 icon.
        final Image scaled = Image.createImage(20, 20);
        final Graphics scaledGraphics = scaled.getGraphics();
        final int stepY = (height << 16) / 20;
        int sourceY = stepY / 2;
        for (int j = 0; j < 20; ++j) {
            scaledGraphics.setClip(0, j, 20, 1);
            scaledGraphics.drawImage(columns, 0, j - (sourceY >> 16), 20);
            sourceY += stepY;
        }
        return scaled;
    }
}

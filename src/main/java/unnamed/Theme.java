package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Theme provides palettes and drawing helpers for UI elements.
 */

public final class Theme {

    /** Cached palette colors. */
    private int[] colors;

    /** Base colors for current theme. */
    public int[] baseColors;

    /** Style identifier for current theme. */
    private int style = 4;

    /** Whether theme rendering is enabled. */
    private boolean enabled = true;

    /** Logo image used for headers. */
    private Image logo = StringUtils.loadImage("/image.png");

    /** Whether custom colors are ignored. */
    public boolean ignoreCustomColors;

    /**
     * Creates a theme and resets its palette.
     */
    public Theme() {
        // The palette must exist before any getter runs, since each color getter reads colors
        // directly.
        this.resetPalette();
    }

    /**
     * Sets the style id.
     *
     * @param style the theme style id.
     */
    public final void setStyle(int style) {
        this.style = style;
    }

    /**
     * Gets the current style id.
     *
     * @return the style id.
     */
    public final int getStyle() {
        return this.style;
    }

    /**
     * Gets the primary fill color.
     *
     * @return the fill color.
     */
    public final int getFillColor() {
        // Colors come from the adjusted palette, not baseColors, so applyTheme changes them.
        return this.colors[0];
    }

    /** Background colour of the screens drawn with the theme; the same as the fill colour. */
    public final int getBackgroundColor() {
        return getFillColor();
    }

    /**
     * Sets the size step of zoom and text size (2, 4, 8, 10): it is the padding added to the font
     * height of list rows, so it is kept as the style.
     */
    public final void setSize(int size) {
        setStyle(size);
    }

    /**
     * Gets the default text color.
     *
     * @return the text color.
     */
    public final int getTextColor() {
        return this.colors[1];
    }

    /**
     * Enables or disables themed drawing.
     *
     * @param enabled true to enable.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns whether themed drawing is enabled.
     *
     * @return true when enabled.
     */
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * drawTextBox renders a multiline text box.
     *
     * @param rows the text rows.
     * @param font the font to use.
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param width the box width.
     * @param height the box height.
     * @param lineSpacing the line spacing.
     * @param g the graphics context.
     */
    public final void drawTextBox(Vector rows, Font font, int x, int y, int width, int height, int lineSpacing, Graphics g) {
        if (rows == null) {
            return;
        }

        // Draws the frame and a 4-pixel gradient strip inside its top edge before the text.
        BrowserPainter.drawPanel(x, y, width, height, colors[4], colors[3], g);
        BrowserPainter.fillGradient(x + 1, y + 1, width - 2, 4, colors[19], colors[20], 1, false, g);

        x += 3;

        g.setColor(colors[1]);
		// Each line step adds half of lineSpacing; a 12-pixel font with spacing 4 gives 14 pixels.
		int rowHeight = font.getHeight() + (lineSpacing / 2);
		int rowY = y + (lineSpacing / 2);

        for (int i = 0; i < rows.size(); i++) {
            // Each row must be a char array; any other element type throws ClassCastException.
            char[] chars = (char[]) rows.elementAt(i);
            drawCharsAt(chars, 0, chars.length, x, rowY, Graphics.LEFT | Graphics.TOP, g);
			rowY += rowHeight;
        }
    }

    /**
     * Draws a checkbox icon with optional focus border.
     *
     * @param focused true to draw the focus border.
     * @param checked true if checked.
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param g the graphics context.
     */
    public final void drawCheckBoxIcon(boolean focused, boolean checked, int x, int y, Graphics g) {
        this.drawCheckBox(checked, x, y, g);

        if (focused) {
            // The focus bevel is 16 by 16, the same size as the checkbox glyph.
            BrowserPainter.drawBevel(x, y, 16, 16, g);
        }
    }

    /**
     * Draws a labeled button with optional icon.
     *
     * @param label the button label.
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param width the button width.
     * @param height the button height.
     * @param selected true if selected.
     * @param g the graphics context.
     * @param align the text fitting flag.
     * @param icon the icon image.
     */
    public final void drawLabelButton(String label, int x, int y, int width, int height, boolean selected, Graphics g, byte align, Image icon) {
		int col = colors[22];
		int txtcol = colors[24];
		int highlight = colors[21];
		Font f = g.getFont();

		if (selected) {
			txtcol = colors[23];
		}

		BrowserPainter.drawPanel(x, y, width, height, highlight, col, g);

		int iconOffset = 0;
		if (icon != null) {
			// Text starts 2 pixels after the icon width, plus the 3-pixel left inset.
			BrowserPainter.drawImageScaled(icon, g, x + 2, y + 3, null);
			iconOffset += 2 + icon.getWidth();
		}

		int textX = x + 3 + iconOffset;
		String text = StringUtils.fitText(label, width, f, align);
		int fontH = f.getHeight();

		g.setColor(txtcol);
		Font oldFont = g.getFont();
		g.setFont(f);
		// Text is centred vertically using the font's full height.
		drawLabel(text, textX, y + (height - fontH) / 2, Graphics.LEFT | Graphics.TOP, g);
		g.setFont(oldFont);

		if (selected) {
			BrowserPainter.drawFocusBorder(x, y, width, height, g);
		}
	}

    /**
     * Draws text with highlight and optional formatting.
     *
     * @param input the input text.
     * @param highlight the highlight text.
     * @param font the font to use.
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param width the box width.
     * @param height the box height.
     * @param length the max length to display.
     * @param caret true to draw caret.
     * @param bold true for bold text.
     * @param underline not used; false is passed on.
     * @param clip true to clip overflow.
     * @param g the graphics context.
     */
    public static void drawHighlightedText(String input, String highlight, Font font, int x, int y, int width, int height, int length, boolean caret, boolean bold, boolean underline, boolean clip, Graphics g) {
        // false is always passed for the underline flag, whatever the caller gives.
        BrowserPainter.drawTextField(input, highlight, font, x, y, width, height, length, caret, bold, false, clip, g);
    }

    /**
     * Draws a single label string at the requested coordinates.
     *
     * @param label the label string.
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param align the anchor flag.
     * @param g the graphics context.
     */
    private static void drawLabel(String label, int x, int y, int align, Graphics g) {
        if (label != null) {
            // The anchor is always left and top; the align argument has no effect.
            g.drawString(label, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws a character subarray at the requested coordinates.
     *
     * @param chars the characters to draw.
     * @param offset the start index.
     * @param length the number of characters.
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param align the anchor flag.
     * @param g the graphics context.
     */
    private static void drawCharsAt(char[] chars, int offset, int length, int x, int y, int align, Graphics g) {
        // Drawing always starts at index 0; the offset argument has no effect.
        g.drawChars(chars, 0, length, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Selects a text color based on flags.
     *
     * @param rgb the base rgb color.
     * @param selected true if selected.
     * @param enabled true to enable.
     * @param pressed true when pressed.
     * @param highlight true for highlight.
     * @param active true when active.
     * @param hovered true when hovered.
     * @return the resolved color.
     */
    public final int pickTextColor(int rgb, boolean selected, boolean enabled, boolean pressed, boolean highlight, boolean active, boolean hovered) {
		int c = 0;

		// Selected states go in order: highlight with active and hovered, pressed, enabled, then
		// default or custom color.
		if (selected) {
			if (highlight && active && hovered) {
				c = colors[13];
			} else if (pressed) {
				c = colors[15];
			} else if (enabled) {
				c = colors[14];
			} else if (rgb == Integer.MIN_VALUE || ignoreCustomColors) {
				c = colors[11];
			} else {
				// A custom color is adjusted with the current color style, like the palette
				// itself.
				c = StringUtils.adjustColor(rgb, AppConfig.colorStyle);
			}
		} else {
			if (rgb == Integer.MIN_VALUE || ignoreCustomColors) {
				c = colors[1];
			} else {
				c = StringUtils.adjustColor(rgb, AppConfig.colorStyle);
			}
		}

		return c;
	}

    /** Returns the default text color. */
    public final int getDefaultColor() {
        return this.colors[11];
    }

    /**
     * Selects an icon color based on flags.
     *
     * @param enabled true to enable.
     * @param selected true if selected.
     * @param highlight true for highlight.
     * @param active true when active.
     * @return the resolved color.
     */
    public final int pickIconColor(boolean enabled, boolean selected, boolean highlight, boolean active) {
		int result = -1;

		// Uses the theme's enabled field, not the enabled argument; -1 means no color when
		// disabled or inactive.
		if (this.enabled && active) {
			if (selected) {
				result = colors[16];
			} else {
				result = colors[12];
			}
		}

		return result;
	}

    /**
     * Returns gradient colors for menu fills.
     *
     * @return the gradient color array.
     */
    public final int[] getGradientColors() {
        // A new array is built on each call, so callers can change it freely.
        return new int[] {
            colors[49],
            colors[50],
            colors[51]
        };
    }

    /**
     * Draws a selectable row background and text.
     *
     * @param chars the characters to draw.
     * @param selected true if selected.
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param width the row width.
     * @param height the row height.
     * @param g the graphics context.
     */
    public final void drawSelectableText(char[] chars, boolean selected, int x, int y, int width, int height, Graphics g) {
        // The caller's color is restored at the end, so drawing has no lasting color change.
        int cc = g.getColor();
		int fh = g.getFont().getHeight();

		if (selected) {
			// The highlight is 2 pixels taller than the font and centred in the row.
			this.fillHighlight(x, y + (height - fh - 2) / 2, width, fh + 2, g);
			g.setColor(this.colors[2]);
		} else {
			g.setColor(this.colors[1]);
		}

		drawCharsAt(chars, 0, chars.length, x + 1, y + (height - fh) / 2, Graphics.LEFT | Graphics.TOP, g);
		g.setColor(cc);
	}

    /** The colour highlighted rows and selected text are filled with. */
    public final int fillHighlightColor() {
        return this.colors[18];
    }

    /**
     * Fills a highlight rectangle with the theme color.
     *
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param width the row width.
     * @param height the row height.
     * @param g the graphics context.
     */
    private void fillHighlight(int x, int y, int width, int height, Graphics g) {
        g.setColor(this.fillHighlightColor());
        g.fillRect(x, y, width, height);
    }

    /**
     * Draws a framed panel with themed colors.
     *
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param width the box width.
     * @param height the box height.
     * @param g the graphics context.
     */
    public final void drawFrame(int x, int y, int width, int height, Graphics g) {
        BrowserPainter.drawPanel(x, y, width, height, this.colors[10], this.colors[9], g);
    }

    /**
     * Draws a checkbox item with text.
     *
     * @param chars the characters to draw.
     * @param checked true if checked.
     * @param selected true if selected.
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param width the row width.
     * @param height the row height.
     * @param pad the padding value.
     * @param g the graphics context.
     */
    public final void drawCheckItem(char[] chars, boolean checked, boolean selected, int x, int y, int width, int height, int pad, Graphics g) {
        g.setColor(this.colors[12]);

        y += 4;
        x += 2;

        // The box is drawn 4 pixels lower and 2 pixels to the right, then y is restored for the
        // text.
        this.drawCheckBox(checked, x, y, g);

        y -= 4;

        if (selected) {
            // The highlight starts past the 16-pixel box plus a 4-pixel gap.
            this.fillHighlight(x + 16 + 4, y + (pad / 2), width - 16 - 6, height, g);
            g.setColor(this.colors[2]);
        } else {
            g.setColor(this.colors[1]);
        }

        drawCharsAt(chars, 0, chars.length, x + 16 + 2 + 2, y + 2, Graphics.LEFT | Graphics.TOP, g);
    }

    /**
     * Draws a checkbox glyph with optional check mark.
     *
     * @param checked true to draw the check mark.
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param g the graphics context.
     */
    private void drawCheckBox(boolean checked, int x, int y, Graphics g) {
        g.setColor(this.colors[5]);
        // The inner fill leaves a 1-pixel edge for the outer outline.
        g.fillRect(x + 1, y + 1, 16 - 2, 16 - 2);

        g.setColor(this.colors[7]);
        BrowserPainter.drawRectOutline(x + 1, y + 1, 16 - 2, 16 - 2, g);

        g.setColor(this.colors[6]);
        BrowserPainter.drawRectOutline(x, y, 16, 16, g);

        if (checked) {
            g.setColor(this.colors[8]);

            int offsetX = 7;
            int offsetY = 9;

            // Three stacked pairs of lines meet at (7, 9) to draw a three-pixel-thick check mark.
            g.drawLine(x + 5, y + 7, x + offsetX, y + offsetY);
            g.drawLine(x + 11, y + 5, x + offsetX, y + offsetY);

            g.drawLine(x + 5, y + 8, x + offsetX, y + offsetY + 1);
            g.drawLine(x + 11, y + 6, x + offsetX, y + offsetY + 1);

            g.drawLine(x + 5, y + 9, x + offsetX, y + offsetY + 2);
            g.drawLine(x + 11, y + 7, x + offsetX, y + offsetY + 2);
        }
    }

    /**
     * Draws a vertical bar with stacked chevron marks.
     *
     * @param g the graphics context.
     * @param cx the x coordinate.
     * @param cy the top y coordinate of the bar.
     * @param height the bar height.
     * @param invert true to place the marks at the top of the bar.
     */
    public final void drawSelectionCaret(Graphics g, int cx, int cy, int height, boolean invert) {
		int center;

		if (invert) {
			// Without invert, the marks sit 16 pixels below the bar's bottom end.
			center = cy;
		} else {
			center = cy + height + 16;
		}

		// Eight marks shrink from 16 to 2 pixels and move up one pixel each.
		drawDiagonalMark(g, cx, center - 1, 16, this.colors[28]);
		drawDiagonalMark(g, cx, center - 2, 14, this.colors[29]);
		drawDiagonalMark(g, cx, center - 3, 12, this.colors[29]);
		drawDiagonalMark(g, cx, center - 4, 10, this.colors[30]);
		drawDiagonalMark(g, cx, center - 5, 8, this.colors[31]);
		drawDiagonalMark(g, cx, center - 6, 6, this.colors[31]);
		drawDiagonalMark(g, cx, center - 7, 4, this.colors[31]);
		drawDiagonalMark(g, cx, center - 8, 2, this.colors[31]);

		g.setColor(this.colors[25]);
		g.fillRect(cx, cy, 2, height);
	}

    /**
     * Draws a diagonal check mark segment.
     *
     * @param g the graphics context.
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param length the mark length.
     * @param color the rgb color.
     */
    private static void drawDiagonalMark(Graphics g, int x, int y, int length, int color) {
        g.setColor(color);
        // Each mark is two V shapes, offset by half their length, both meeting at (x, y).
        g.drawLine(x - (length / 2) + 1, y - (length / 2) + 1, x, y);
        g.drawLine(x + 1, y, x + (length / 2), y - (length / 2) + 1);
        g.drawLine(x - (length / 2) + 1, y - (length / 2), x, y - length + 1);
        g.drawLine(x + 1, y - length + 1, x + (length / 2), y - (length / 2));
    }

    /**
     * Creates a palette for the requested style.
     *
     * @param style the palette style id.
     * @return the palette array.
     */
    public static int[] createPalette(int style) {
        // Palette index meanings are shared by all styles; unknown styles fall back to the default
        // palette.
        switch (style) {
            case 1:
                return new int[] {
                    855568, 5329233, 11711154, 2236962, 2829099, 2105376, 2829099, 1973790, 2048093,
                    1644825, 2434341, 1127510, 1127510, 5336973, 4140901, 1856098, 346133, 2039583, 2048093,
                    1842204, 2236962, 2829099, 2302755, 5132369, 4144959, 1140394, 11194367, 17599, 10264996,
                    16777215, 1994404, 2726116, 2236962, 2105376, 16764526, 16748332, 10033433, 2566959, 3948350,
                    1907997, 1062745, 268844, 0, 0, 2302755, 0, 5329233, 1250583, 1646116, 9552604, 10540787,
                    12641535
                };
            case 0:
            default:
                return new int[] {
                    16777215, 0, 16777215, 16777215, 10132122, 16777215, 8947848, 14277081, 94413,
                    16777215, 10132122, 943272, 1020910, 16777215, 11497414, 1616038, 35584, 14540253, 562678,
                    14013909, 16777215, 11517640, 16777215, 9151931, 12502474, 1140394, 11194367, 17599, 10264996,
                    16777215, 1994404, 2726116, 11184810, 12632256, 16764526, 16748332, 10033433, 13555676,
                    16777215, 15658734, 4632050, 1019361, 16777215, 13885677, 14476779, 15331317, 943272, 16053492,
                    13490396, 9552604, 10540787, 12641535
                };
        }
    }

    /** Resets the palette to the default style. */
    public final void resetPalette() {
        // Always returns to palette 0, then applies the current color style.
        this.baseColors = createPalette(0);
        this.ignoreCustomColors = false;
        this.applyTheme(AppConfig.colorStyle);
    }

    /**
     * Returns whether custom colors are ignored.
     *
     * @return true when ignoring custom colors.
     */
    public final boolean isIgnoreCustom() {
        return this.ignoreCustomColors;
    }

    /**
     * Returns the highlight color.
     *
     * @return the highlight rgb color.
     */
    public final int getHighlightColor() {
        return this.colors[26];
    }

    /**
     * Returns the shadow color.
     *
     * @return the shadow rgb color.
     */
    public final int getShadowColor() {
        return this.colors[27];
    }

    /**
     * drawSeparator draws a separator line.
     *
     * @param g the graphics context.
     * @param x1 the start x coordinate.
     * @param y1 the start y coordinate.
     * @param x2 the end x coordinate.
     * @param y2 the end y coordinate.
     */
    public final void drawSeparator(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(this.colors[33]);
        // Stroke style 1 is dotted in the platform Graphics; 0 restores solid lines for later
        // drawing.
        g.setStrokeStyle(1);
        g.drawLine(x1, y1, x2, y2);
        g.setStrokeStyle(0);
    }

    /**
     * Renders a list row with optional expanded state.
     *
     * @param label the row label.
     * @param style the row style flag.
     * @param active true when active.
     * @param selected true if selected.
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param width the row width.
     * @param height the row height.
     * @param g the graphics context.
     * @param fontId the font id.
     */
    public final void drawListRow(String label, byte style, boolean active, boolean selected, int x, int y, int width, int height, Graphics g, byte fontId) {
		int r = colors[1];
		int textX = x;

        if (style == 0) {
            if (active) {
                r = colors[13];
            }

            if (!active) {
                g.setColor(colors[17]);
                g.fillRect(x, y, width, height);
                g.setColor(colors[33]);
                g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            } else {
                g.setColor(colors[12]);
                g.fillRect(x, y, width, height);
            }

            // The triangle size is rounded up to even so its half is a whole pixel.
            int iconH = AppConfig.getFont(fontId).getHeight() / 2 - 2;
            if (iconH % 2 == 1) {
                iconH++;
            }

            if (active) {
                g.setColor(colors[13]);
            } else {
                g.setColor(colors[1]);
            }

			int size = iconH;
			int halfSize = iconH / 2;
			int triX = x + width - 20;

			// Selected rows draw a downward triangle, others a right-pointing one.
			if (selected) {
				int triY = y + (height - halfSize) / 2;
				g.fillTriangle(triX, triY, triX + size, triY, triX + (size / 2), triY + halfSize);
			} else {
				int triY = y + (height - size) / 2;
				g.fillTriangle(triX, triY, triX, triY + size, triX + (halfSize), triY + halfSize);
			}
		} else {
			Image icon = AppConfig.loadImage("qb_mtt.png", 0, 0, 0, 0, true);
			if (icon != null) {
				int iconY = y + ((height - 12) / 2);
				if (selected) {
					// The icon strip holds two 12-pixel frames; selected rows use the second
					// frame.
					BrowserPainter.drawImageClipped(icon, x + 2, iconY, 12, 0, 12, 12, g);
				} else {
					BrowserPainter.drawImageClipped(icon, x + 2, iconY, 0, 0, 12, 12, g);
				}
				textX = x + 16;
			}
		}


        g.setFont(AppConfig.getFont(fontId));
        g.setColor(r);

		int baseline = AppConfig.getFontBaseline(fontId);
		drawLabel(label, textX, y + (height - AppConfig.getFontHeight(fontId)) / 2 - baseline, Graphics.LEFT | Graphics.TOP, g);

		if (style != 0 && active) {
			BrowserPainter.drawBevel(x, y, width, height, g);
		}
	}

    /**
     * Applies a theme variation to cached colors.
     *
     * @param id the theme variation id.
     */
    public final void applyTheme(byte id) {
        // The cached colors are rebuilt from baseColors on each call.
        this.colors = StringUtils.adjustColors(this.baseColors, id);
    }

    /**
     * Draws a caption header with optional image.
     *
     * @param g the graphics context.
     * @param image the header image.
     * @param label the header label.
     * @param fontId the font id.
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param width the header width.
     * @param height the header height.
     * @param frame the frame rectangle.
     */
    public final void drawCaption(Graphics g, Image image, String label, byte fontId, int x, int y, int width, int height, Rect frame) {
        if (image == null) {
            // The clip is saved and restored so the caption clip does not leak to later drawing.
            Rect old = StringUtils.getClip(g);

            g.clipRect(x, y, width, height);
            g.setColor(this.colors[32]);
            BrowserPainter.drawRectOutline(x, y, width, height, g);
            if (this.logo != null) {
                BrowserPainter.drawImageScaled(this.logo, g, x + 1, y + 1, frame);
            }
            g.setFont(AppConfig.getFont(fontId));
            // The label starts 2 pixels right of the logo (if the resource exists) and is moved up
            // by the font baseline value.
            drawLabel(label, x + (this.logo == null ? 0 : this.logo.getWidth()) + 2, y - AppConfig.getFontBaseline(fontId) + 2, Graphics.LEFT | Graphics.TOP, g);
            g.setClip(old.x, old.y, old.width, old.height);
        } else {
            BrowserPainter.drawImageScaled(image, g, x, y, frame);
        }
    }

    /**
     * Draws a horizontal separator bar.
     *
     * @param x the left x coordinate.
     * @param y the top y coordinate.
     * @param width the bar width.
     * @param height the bar height.
     * @param g the graphics context.
     */
    public final void drawHorizontalBar(int x, int y, int width, int height, Graphics g) {
		int sd = colors[47];
		int sdarkshadow = colors[48];

		g.setColor(sdarkshadow);
		// Dark lines on top and bottom enclose a fill that is 2 pixels shorter than the bar.
		g.drawLine(x, y, x + width, y);
		g.setColor(sd);
		g.fillRect(x, y + 1, width, height - 2);
		g.setColor(sdarkshadow);
		g.drawLine(x, y + height - 1, x + width, y + height - 1);
	}

}

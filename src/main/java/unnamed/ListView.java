/*
 * ListView shows the tasks of the shared DownloadManagerPage.tasks vector as two collapsible
 * groups: a placeholder row with state -1 followed by the unfinished tasks, then a placeholder row
 * with state -2 followed by the completed ones (state 3). rebuildItems regenerates the items
 * vector from a task list whenever a task completes or a group is toggled. paintItems,
 * onPointerEvent and activateSelected all work from the same items, topIndex and selectedIndex.
 * Placeholder rows are headerRowHeight tall while task rows are rowHeight tall, so the pixel
 * arithmetic corrects for that difference. Heights and expansion flags are static, so every
 * instance shares them, and onThemeChange recomputes the heights when the theme version moves.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * ListView draws the download manager list with grouped sections.
 */

public final class ListView extends ViewBase {

    /** Download manager page. */
    private DownloadManagerPage screen;

    // primary row/header heights and padding
    public static int rowHeight = 8 + (Fonts.getDefaultFont().getHeight() << 1);
	/**
	 * With a 12-pixel font, rowHeight is 32 and headerRowHeight is 24, so each header is 8 pixels
	 * (font height minus 4) shorter than a task row; bottomPad is twice that gap, 16.
	 */
	public static int headerRowHeight = 12 + Fonts.getDefaultFont().getHeight();
    private static int bottomPad = 2 * (Fonts.getDefaultFont().getHeight() - 4);
    /**
     * Theme version cached when the class loads; onThemeChange compares it with the current one to
     * decide whether the metrics must be recomputed.
     */
    private static byte themeVersion = (byte)AppConfig.getThemeVersion();

    // expansion of the group under header row -1 and under header row -2
	public static boolean topExpanded;
	public static boolean bottomExpanded;

    public int contentHeight;

    /**
     * Creates the view and populates initial items.
     *
     * @param screen the download manager page.
     */
    public ListView(DownloadManagerPage screen) {
        super(null, screen, "", true);

        this.screen = screen;

        // The items vector is inherited and may not exist yet.
        if (items == null) {
            items = new Vector();
        }

        if (DownloadManagerPage.tasks.size() != 0) {
            Object[] objects = new Object[DownloadManagerPage.tasks.size()];
            DownloadManagerPage.tasks.copyInto(objects);
            for (int i = 0; i < objects.length; i++) {
                items.addElement(objects[i]);
            }
        }
        // The copy is regrouped right away; rebuildItems can take items itself because it sorts
        // the tasks into its own vectors before clearing items.
        rebuildItems(items);
        itemHeight = rowHeight;
    }

    /**
     * Sets the viewport bounds and resets scrolling/selection.
     *
     * @param r the viewport rectangle.
     */
    public final void setViewport(Rect r) {
        this.viewport = new Rect(r);
        // updateVisibleRows needs both the viewport and itemHeight, which the constructor has
        // already set.
        updateVisibleRows();
        topIndex = 0;
        selectedIndex = 0;
    }

    /**
     * Applies theme changes and refreshes layout metrics when needed.
     */
    public final void onThemeChange() {
        if (themeVersion != AppConfig.getThemeVersion()) {
            rowHeight = 8 + (Fonts.getDefaultFont().getHeight() << 1);
            headerRowHeight = 12 + Fonts.getDefaultFont().getHeight();
            bottomPad = 2 * (Fonts.getDefaultFont().getHeight() - 4);
            itemHeight = rowHeight;
            visibleCount = viewport.height / itemHeight;
            updateVisibleRows();
            topIndex = 0;
            selectedIndex = 0;
            themeVersion = (byte) AppConfig.getThemeVersion();
        }
    }

    /**
     * Handles pointer events: select, drag, and release.
     *
     * @param e the window message.
     */
    public final void onPointerEvent(WindowMessage e) {
		// Sums the pixel height of everything above the -2 header; with the top group expanded
		// over 3 tasks and a 12-pixel font this is 24 + 3 * 32 = 120.
		int firstGroupHeight = 0;

		for (int i = 0; i < items.size(); i++) {
			DownloadTask task = (DownloadTask) items.elementAt(i);

			if (task.state == -2) {
				break;
			} else if (task.state == -1) {
				firstGroupHeight += headerRowHeight;
			} else {
				firstGroupHeight += rowHeight;
			}
		}

		int y;

		// Below the first group two short headers lie above the touch point, so twice the gap is
		// added to make y / itemHeight a row index. Example: 12-pixel font, topIndex 0, topMargin
		// 0, lParam 130 > 120 gives y = 146 and row 4, the -2 header spanning 120 to 144.
		if ((topIndex * rowHeight) + e.lParam > firstGroupHeight) {
			y = e.lParam - topMargin + ((rowHeight - headerRowHeight) << 1);
		} else {
			y = e.lParam - topMargin + (rowHeight - headerRowHeight);
		}

        if (260 == e.getEType()) {
            // pointer pressed
            if (e.lParam > topMargin) {
                int pointY = y / itemHeight;
                // Allowing pointY equal to visibleCount lets the partly shown row below the last
                // full row be picked.
                if (pointY <= visibleCount && (topIndex + pointY) < items.size()) {
                    selectedIndex = topIndex + pointY;
                    lastY = e.lParam;
                    requestRepaint();
                }
            }
        } else if (261 == e.getEType()) {
            // pointer dragged; a drag whose press picked no row counts from its first move
            if (lastY == -1) {
                lastY = e.lParam;
            }
            // A move shorter than one row is ignored, so small jitter during a tap is not taken as
            // scrolling.
            if (Math.abs(e.lParam - lastY) >= itemHeight) {
                dragging = true;

                if (items.size() > visibleCount) {
                    // Moving the finger up gives a positive count and scrolls down; integer
                    // division truncates toward zero.
                    int pointDragY = (lastY - e.lParam) / itemHeight;
                    topIndex += pointDragY;

                    if (topIndex + visibleCount > items.size()) {
                        topIndex = items.size() - visibleCount;
                    }

                    // When the list is scrolled to its end and the viewport still has room for
                    // another row, one more row is revealed above.
                    if (topIndex + visibleCount == items.size()) {
                        int freeSpace = viewport.height + (bottomPad << 1) - ((visibleCount + 1) * rowHeight);

                        if (freeSpace > 0) {
                            topIndex--;
                        }
                    }

                    // Dragging down past the top can drive topIndex negative, so it is clamped
                    // last.
                    if (topIndex < 0) {
                        topIndex = 0;
                    }

                    lastY = e.lParam;
                    requestRepaint();
                    // Keeps the scroll thumb visible in paintItems for a while after the drag.
                    this.needsRedraw = true;
                }
            }
        } else if (262 == e.getEType()) {
            // pointer released
            if (!dragging) {
                // y is recomputed from the release position, so the item is activated only if the
                // release lands on the row the press selected.
                if (y / itemHeight == selectedIndex - topIndex) {
                    select();
                    activateSelected();
                }
            }
            lastY = -1;
            dragging = false;
        }
    }

    /** Handles actions for the currently selected item. */
    public final void activateSelected() {
		// States 0 and 1 move to 2 with one more retry; state 2 moves to 3 or back to 0. Headers
		// toggle their group and state 3 returns early, while every other path ends by starting
		// the next download.
		DownloadTask task = (DownloadTask) items.elementAt(selectedIndex);

		if (task.state == 1) {
			task.retries++;
			task.state = 2;
			screen.cancelRequest();
			requestRepaint();
		} else if (task.state == 0) {
			task.retries++;
			task.state = 2;
		} else if (task.state == 2) {
			// Requiring a nonzero totalSize keeps a task with zero size and zero bytes from being
			// marked complete.
			if (task.downloaded == task.totalSize && task.totalSize != 0) {
				task.state = 3;
				// Regrouping moves the finished task under the -2 header.
				rebuildItems(DownloadManagerPage.tasks);
				requestRepaint();
			} else {
				task.state = 0;
			}
		} else if (task.state == -1) {
			topExpanded = !(topExpanded);
			rebuildItems(DownloadManagerPage.tasks);
			requestRepaint();
			return;
		} else if (task.state == -2) {
			bottomExpanded = !(bottomExpanded);
			rebuildItems(DownloadManagerPage.tasks);
			requestRepaint();
			return;
		} else if (task.state == 3) {
			// completed download: some url kinds are passed to the page as command 192 (open)
			if (StringUtils.classifyUrl(task.fileUrl) == 0
					|| StringUtils.classifyUrl(task.fileUrl) == 1
					|| StringUtils.classifyUrl(task.fileUrl) == 2) {
				screen.handleCommand(192, -1);
			}
			return;
		} else if (task.state == 4) {
			screen.restartCurrent();
		}

		screen.startNextDownload();
		requestRepaint();
	}

    /**
     * Paints the list items and scroll thumb.
     *
     * @param g the graphics context.
     */
    public final void paintItems(Graphics g) {
		// Accumulates the heights of the rows scrolled off the top; it becomes the thumb position.
		int scrollOffset = 0;

		if (items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				DownloadTask task = (DownloadTask) items.elementAt(i);

				if (topIndex > i) {
					if (task.state == -1 || task.state == -2) {
						scrollOffset += headerRowHeight;
					} else {
						scrollOffset += itemHeight;
					}
				}

				// One row beyond visibleCount is drawn so that a partly visible bottom row is
				// filled.
				if ((i >= topIndex) && ((i - topIndex) < visibleCount + 1)) {
					int row = i - topIndex;
					int rowY = 0;

					// Example with a 12-pixel font and topIndex 0 over items -1, t, t, -2, c: the
					// rows land at 0, 24, 56, 88 and 64 + 48 = 112, which matches the stacked
					// heights.
					if (task.state != -1) {
						if (task.state == 3) {
							rowY += ((row - 2) * rowHeight) + (headerRowHeight << 1);
						} else {
							rowY += ((row - 1) * rowHeight) + headerRowHeight;
						}
					}

					// If the second visible row starts less than a full row down (and not at
					// exactly one header height), the shortfall is added to scrollOffset so the
					// thumb accounts for it.
					if (i == topIndex + 1) {
						if (task.state == -2) {
							if (rowY < headerRowHeight) {
								scrollOffset += headerRowHeight - rowY;
							}
						} else {
							if (rowY < itemHeight && rowY != headerRowHeight) {
								scrollOffset += itemHeight - rowY;
							}
						}
					}

					// The row is highlighted only while the screen reports idle. Icons are indexed
					// by state (0 to 4, 1 to 1, 2 to 3, 3 to 0, 4 to 2, any other state 0), and
					// headers get headerRowHeight.
					BrowserPainter.drawDownloadItem(g, task.fileName, task.downloaded,
					                    task.totalSize, selectedIndex == i && screen.isIdle(),
					                    rowY, viewport.width,
					                    (task.state == -2 || task.state == -1) ? headerRowHeight : rowHeight,
					                    ((DownloadManagerPage.icons == null) ? null : DownloadManagerPage.icons[(task.state == 0) ? 4 : ((task.state == 1) ? 1 : ((task.state == 2) ? 3 : ((task.state == 3) ? 0 : ((task.state == 4) ? 2 : 0))))]),
					                    task);
				}
			}
		}

        if (needsRedraw) {
			BrowserPainter.drawVScrollThumb(scrollOffset, (items.size() * itemHeight) - bottomPad, viewport.width, 0, viewport.height, g);
			screen.refresh();

			long currentTime = System.currentTimeMillis();

			// timerStart marks the first paint after needsRedraw was set; later drags do not
			// restart it, so the thumb disappears about 500 ms after that paint.
			if (timerStart == -1) {
				timerStart = currentTime;
			} else if (currentTime - timerStart > 500) {
				timerStart = -1;
				needsRedraw = false;
			}
		}
	}

    /** Removes the currently selected task. */
    public final void removeSelected() {
		// Removes the page's current task rather than the row at selectedIndex; the header counts
		// stay stale until the next rebuildItems.
		DownloadTask task = screen.currentTask;
		items.removeElement(task);

		for (int i = 0; i < DownloadManagerPage.tasks.size(); i++) {
			DownloadTask listed = (DownloadTask) DownloadManagerPage.tasks.elementAt(i);

			// The task itself is removed from the shared list, not another one of the same URL.
			if (listed == task) {
				DownloadManagerPage.tasks.removeElementAt(i);
				break;
			}
		}
	}

    /**
     * Returns the currently selected item, or null.
     */
    public final Object getSelected() {
		if (items.size() == 0 || getSelectedIndex() == -1) {
			return null;
		} else {
			return items.elementAt(getSelectedIndex());
		}
	}

    /** Returns the number of items. */
    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Rebuilds display items from the given task list.
     *
     * @param tasks download tasks.
     */
    public final void rebuildItems(Vector tasks) {
        // A null list leaves the current items untouched.
        if (tasks == null) {
            return;
        }

		// Tasks with state -1 or -2 are not sorted into either group, so the old headers are
		// discarded and fresh ones are created.
		Vector completed = new Vector();
		Vector others = new Vector();
		int topCount = 0;
		int footerCount = 0;

        Enumeration en = tasks.elements();
        while (en.hasMoreElements()) {
            DownloadTask task = (DownloadTask) en.nextElement();

            if (task.state == 3) {
				completed.addElement(task);
				footerCount++;
			} else if ((task.state != -1) && (task.state != -2)) {
				others.addElement(task);
				topCount++;
			}
        }

        if (items == null) {
            return;
        }

        // Cleared only after the scan, because tasks may be this same vector.
        items.removeAllElements();

        // header row (-1) followed by the unfinished tasks, header row (-2) followed by the completed ones
        DownloadTask headTask = new DownloadTask();
        headTask.state = -1;
        // The count covers the whole group, whether or not the group is expanded.
        headTask.count = topCount;

        items.addElement(headTask);
        if (topExpanded) {
			Enumeration en1 = others.elements();
			while (en1.hasMoreElements()) {
				DownloadTask task = (DownloadTask) en1.nextElement();
				items.addElement(task);
			}
		}

        DownloadTask footerTask = new DownloadTask();
        footerTask.state = -2;
        footerTask.count = footerCount;

        items.addElement(footerTask);
        if (bottomExpanded) {
			Enumeration en1 = completed.elements();
			while (en1.hasMoreElements()) {
				DownloadTask task = (DownloadTask) en1.nextElement();
				items.addElement(task);
			}
		}

        if (items.size() > 0) {
            // The two headers plus full rows for the rest: 5 items with a 12-pixel font give 3 *
            // 32 + 48 = 144.
            contentHeight = ((items.size() - 2) * rowHeight) + (headerRowHeight << 1);
        }

        // When every row fits, any earlier scroll position is dropped.
        if (items.size() < visibleCount) {
            topIndex = 0;
        }
    }

    /** Returns true if selection is at the last item. */
    public final boolean isLastSelected() {
        if (this.selectedIndex == this.items.size() - 1) {
            return true;
        } else {
            return false;
        }
    }

    /** Requests a repaint of the list view. */
    public final void requestRepaint() {
        this.repainter.flush();
    }

    /** Updates the number of visible rows. */
    private void updateVisibleRows() {
        // Counts whole rows, minus one if the remaining (itemHeight - bottomPad) strip would not
        // fit. Example: height 200, itemHeight 32, bottomPad 16 gives 6, then 192 + 16 > 200
        // reduces it to 5.
        this.visibleCount = viewport.height / itemHeight;
        if ((this.visibleCount * itemHeight) + (itemHeight - bottomPad) > viewport.height) {
            this.visibleCount--;
        }
    }

}

/*
 * Holds the viewing state of one laid-out page: its model nodes, the visible items that can take
 * focus, scroll offsets, a caret in view coordinates, and a text cursor and mark for selection.
 * Callers first pass restoreState a model, page name and title, then call loadPage to rebuild the
 * item, image and name tables. The arrow and scroll methods search items near the caret, move
 * focus, and return how many pixels the view scrolled; clampScrollY and clampScrollX keep each
 * scroll offset between viewSize minus padding and 0. The text-cursor methods walk model.nodes by
 * element, item and character index, and static helpers fill form values from the named input and
 * list elements.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BrowserView {
	public String name;
	public String label;
	protected String url;
	public PageData document;
	public String title;
	/**
	 * Nodes with tag 36 (image nodes) from the current model, without duplicates; loadPage refills
	 * it.
	 */
	public Vector imageNodes;
	public String pageName;
	/**
	 * Visible model nodes in model order that the caret can land on; focusIndex indexes into this
	 * vector, not into model.nodes.
	 */
	public Vector items;
	public Hashtable visitedLinks;
	private Vector pendingItems;
	/**
	 * Maps a name to the InputElement or ListElement that carries it; loadPage fills it only when
	 * model.namingMode is 1.
	 */
	public Hashtable namedItems;
	public boolean redrawAll;
	/**
	 * Index of the focused item in items, or -1 when nothing is focused yet, which makes loadPage
	 * pick a first item.
	 */
	public int focusIndex;
	public int viewWidth;
	public int viewHeight;
	/**
	 * Taken from model.height and model.width in loadPage; the lowest allowed scroll offset is the
	 * view size minus this extent.
	 */
	public int bottomPadding;
	public int rightPadding;
	/**
	 * Scroll offsets are 0 or negative, so a content coordinate is the view coordinate minus the
	 * offset: a caret at view y 50 with scrollY -200 points at content y 250.
	 */
	public int scrollX;
	public int scrollY;
	/**
	 * Caret position in view coordinates; the link-search methods subtract the scroll offsets to
	 * compare it with item bounds.
	 */
	public int cursorX;
	public int cursorY;
	public boolean hasFocus;
	public String encoding;
	public Document model;
	public LayoutNode focusedItem;
	private boolean visible;
	/**
	 * Set by fillLoginFields to the model.nodes index of the password field; -1 otherwise.
	 */
	public int inputIndex;
	/**
	 * Selection ends, each as an index in model.nodes, a child index within that node (0 when it
	 * has no children) and a character offset into the text in attribute 155; -1 means unset.
	 */
	public int markElem;
	public int markItem;
	public int markChar;
	public int cursorElem;
	public int cursorItem;
	public int cursorChar;
	public boolean autoFocus;
	public static int DEFAULT_LINE_HEIGHT = 14;
	public static double LINE_SPACING_FACTOR = 1.25;
	/**
	 * Depth in pixels (42 with the default line height) of the strip searched for the next link,
	 * and also the largest distance a candidate may have to be picked.
	 */
	private static int SCAN_RANGE = 3 * DEFAULT_LINE_HEIGHT;
	/**
	 * Size of one arrow step; it also sets the cross-size of the search strip, and link search
	 * runs only while it is at most DEFAULT_LINE_HEIGHT * LINE_SPACING_FACTOR (17.5). It is
	 * static, so all views share it.
	 */
	public static int scrollStep = DEFAULT_LINE_HEIGHT;
	/**
	 * When set, the next arrow call only refocuses at the caret, clears this flag and resets
	 * scrollStep, without moving anything.
	 */
	public static boolean needsLayout = false;
	public byte fontSizeIndex;
	public int inputState = 101;
	public LayoutNode lastItem;
	/**
	 * Step used by scrollUpward when walking back over items; getItemBefore resets it to 1 on
	 * every call.
	 */
	private int stride;
	/**
	 * Items whose attribute 110 matched the URL passed to setNextUrl; isMatchingItem checks
	 * membership here.
	 */
	private Vector matchingItems;
	/**
	 * Cache for findLoginFields; restoreState clears it so that a new model is searched again.
	 */
	private InputElement[] loginFields;
	/** Image URLs requested for this page and not yet arrived. */
	public Hashtable pendingImages = new Hashtable();
	/** Set when the controller is to show its alert once the page is applied. */
	public boolean pendingAlert;
	/** URL of the page that follows this one; links to it are marked (see setNextUrl). */
	public String nextUrl;
	private boolean complete;

	/**
	 * Images stored by key; addImage and removeImage ignore null keys, and addImage ignores null
	 * images, because Hashtable rejects null.
	 */
	public Hashtable imageCache;
	public Hashtable loadedImages;
	
	/**
	 * A view named "1" starts with font size index 0 and the caret at (60, 12); any other name
	 * uses AppConfig.defaultFontSize and a caret at (100, 100).
	 */
	public BrowserView(String name) {
		super();
		this.imageCache = new Hashtable(1);
		this.loadedImages = new Hashtable(1);
		this.cursorX = 100;
		this.cursorY = 100;
		this.focusIndex = -1;
		this.scrollX = 0;
		this.scrollY = 0;
		this.hasFocus = false;
		this.encoding = "UTF-8";
		this.redrawAll = true;
		this.autoFocus = false;
		this.name = "";
		this.imageNodes = new Vector(5);
		this.items = new Vector();
		this.pendingItems = new Vector();
		this.markElem = -1;
		this.markItem = -1;
		this.markChar = -1;
		this.cursorElem = -1;
		this.cursorItem = -1;
		this.cursorChar = -1;
		this.inputIndex = -1;
		this.stride = 1; // step used when walking back over previous items
		CacheManager.getInstance();
		this.name = name;
		if (name.equalsIgnoreCase("1")) {
			this.fontSizeIndex = 0;
			this.cursorX = 60;
			this.cursorY = 12;
		} else {
			this.fontSizeIndex = AppConfig.defaultFontSize;
		}
	}
	public final boolean getVisible() {
		return this.visible;
	}
	public final void setVisible(boolean value) {
		this.visible = value;
	}
	/**
	 * Rebuilds items, image nodes and named items from the current model. It reads model.nodes without a
	 * null check, so restoreState must have supplied a model first.
	 */
	public final void loadPage(String instanceKey) {
		if (pendingItems != null)
			pendingItems.removeAllElements();
		if (items != null)
			items.removeAllElements();
		imageNodes.removeAllElements();
		if (namedItems != null)
			namedItems.clear();
		// Taking the padding from the model's size lets clampScrollY stop scrolling at the page
		// end; without a model the previous padding stays.
		if (model != null) {
			bottomPadding = this.model.height;
			rightPadding = this.model.width;
		}
		// collectVisibleItems may already set focusIndex from attribute 216, which makes the
		// first-item choice below skip.
		this.collectVisibleItems(instanceKey);
		int lim = this.model.nodes.size();
		for (int j = 0; j < lim; j++) {
			LayoutNode ln = (LayoutNode) this.model.nodes.get(j);
			// tag 36 is an image node
			if (ln.tag == 36) {
				if (!this.imageNodes.contains(ln))
					this.imageNodes.addElement(ln);
			}
		}
		// For any other naming mode namedItems stays cleared, or null if it was never created.
		if (this.model.namingMode == 1) {
			this.namedItems = new Hashtable();
			int lim2 = this.model.nodes.size();
			for (int j = 0; j < lim2; j++) {
				LayoutNode ln = (LayoutNode) this.model.nodes.get(j);
				if (ln instanceof InputElement) {
					InputElement input = (InputElement) ln;
					if(input.name != null){
						this.namedItems.put(input.name, input);
					}
				}else if(ln instanceof ListElement) {
					ListElement list = (ListElement)ln;
					if(list.name!=null){
						this.namedItems.put(list.name, list);
					}
				}

			}
		}
		// With no focus restored, the first item that is not an image gets focus; if every item is
		// an image, focusIndex stays 0.
		if (items != null && items.size() > 0 && focusIndex == -1) {
			focusIndex = 0;
			for (int i = 0; i < items.size(); i++) {
				LayoutNode itItem = (LayoutNode) items.elementAt(i);
				if (itItem.tag != 36) {
					focusIndex = i;
					break;
				}
			}
			// The caret goes onto that item when it is in view, so UP and DOWN move on from it.
			LayoutNode first = (LayoutNode) items.elementAt(focusIndex);
			// Example: first item at y 20 with height 10, scrollY 0, viewHeight 200 gives cursorY
			// 25; cursorX is moved to the item's left edge only when the old caret x falls outside
			// the item.
			if (first.y + first.height / 2 + scrollY < viewHeight) {
				cursorY = first.y + first.height / 2 + scrollY;
				if (!first.containsPoint(cursorX - scrollX, cursorY - scrollY))
					cursorX = first.x + scrollX;
			}
		}
		if (focusIndex >= 0 && focusIndex < items.size()) {
			focusedItem = (LayoutNode) items.elementAt(focusIndex);
		}
	}
	/**
	 * A null target or missing items leaves matchingItems empty, so isMatchingItem then returns
	 * false for every item.
	 */
	public final void filterItemsByName(String targetName) {
		if (this.matchingItems == null)
			this.matchingItems = new Vector(1);
		else
			this.matchingItems.removeAllElements();
		if (targetName != null && this.items != null) {
			int j = this.items.size();
			for (int i = 0; i < j; i++) {
				LayoutNode item = (LayoutNode) this.items.elementAt(i);
				String nameAttr = item.getStringAttr((short) 110);
				// Each item's attribute 110 is passed with pageName through ResourceStore.resolve
				// before it is compared with the target, so relative and absolute forms can both
				// match.
				if (nameAttr != null
						&& targetName.equals(ResourceStore.resolve(item
								.getStringAttr((short) 110),
								this.pageName))) {
					this.matchingItems.addElement(item);
				}
			}
		}
	}
	/**
	 * Rebuilds items from the visible model nodes. When the instance key is "1", nodes whose
	 * attribute 148 is an input type are skipped. The key must not be null.
	 */
	public final void collectVisibleItems(String instanceKey) {
		// hasFocus is reset, then set again only if some visible node has attribute 216 equal to
		// 1; when several do, the last one's index wins.
		int vcount = 0;
		this.hasFocus = false;
		if (this.items != null)
			this.items.removeAllElements();
		else
			this.items = new Vector();

		if (this.model != null && this.model.nodes != null) {
			vcount = this.model.nodes.size();
			for (int j = 0; j < vcount; j++) {
				LayoutNode ln = (LayoutNode) this.model.nodes.get(j);
				if (ln.isVisible()) {
					String inputType = ln.getStringAttr((short) 148);
					if (StringUtils.isInputType(inputType))
						if (instanceKey.equals("1"))
							continue;
					this.items.addElement(ln);
					if (ln.getIntAttr((short) 216) == 1) {
						this.focusIndex = this.items.indexOf(ln);
						this.hasFocus = true;
					}
				}
			}
		}
	}
	public final String getPageName() {
		return this.pageName;
	}
	public final String getTitle() {
		return this.title;
	}
	public final String getDisplayUrl() {
		return this.url;
	}
	public final boolean isComplete() {
		return this.complete;
	}
	public final void setComplete(boolean complete) {
		this.complete = complete;
	}
	/** Records the next page's URL and marks the items that link to it. */
	public final void setNextUrl(String url) {
		this.nextUrl = url;
		this.filterItemsByName(url);
	}
	/**
	 * A null state is ignored. A font size of -1 and a null page name or encoding keep the current
	 * values, but title and url are always overwritten, even with null.
	 */
	public final void restoreState(ContentEvent state) {
		if (state != null) {
			byte newFontSize;
			if ((newFontSize = state.fontSize) != -1)
				this.fontSizeIndex = newFontSize;
			this.model = state.document;
			this.loginFields = null;
			if (this.model != null && this.model.nodes != null
					&& this.model.nodes.size() > 0)
				this.lastItem = (LayoutNode) this.model.nodes
						.get(this.model.nodes.size() - 1);
			else
				this.lastItem = null;
			String newPageName;
			if ((newPageName = state.pageName) != null) {
				// Focus and scroll are reset only when the page name differs ignoring case, so
				// restoring the same page keeps its position.
				if (!newPageName.equalsIgnoreCase(this.pageName)) {
					this.focusIndex = -1;
					this.focusedItem = null;
					this.scrollY = 0;
					this.scrollX = 0;
				}
				this.pageName = newPageName;
			}
			this.title = state.title;
			String newEncoding = state.encoding;
			this.url = state.url;
			if (newEncoding != null) {
				this.encoding = newEncoding;
			}
		}
	}
	public final boolean isListFocused() {
		if (focusedItem == null)
			return false;
		else if(focusedItem instanceof ListElement){
			return true;
		}
		else
			return false;
	}
	public final LayoutNode getNextItem() {
		LayoutNode li = null;
		if (this.focusedItem != null) {
			li = getItemAfter(this.focusIndex);
		}
		return li;
	}
	/**
	 * Returns the item after index, or null at the end of the list or when there are no items;
	 * index -1 yields the first item.
	 */
	private LayoutNode getItemAfter(int index) {
		LayoutNode it = null;
		if (this.items == null || this.items.size() == 0)
			return it;
		if (index >= this.items.size() - 1)
			it = null;
		else
			it = (LayoutNode) items.elementAt(index + 1);
		return it;
	}
	// moves the caret down to the nearest link below it, scrolling when needed
	public final int moveDownToLink() {
		// The returned value is the vertical scroll change in pixels, 0 or positive; a move of
		// only the caret returns 0.
		int oldY = this.scrollY;
		int scrollDistance = 0;
		Rect searchRect = null;
		if (needsLayout) {
			focusAtCursor();
			needsLayout = false;
			scrollStep = DEFAULT_LINE_HEIGHT;
			return 0;
		}
		scrollDistance = scrollStep;
		// A larger step drops focus below and moves the caret or view by the whole step with no
		// link search.
		if (scrollStep <= DEFAULT_LINE_HEIGHT * LINE_SPACING_FACTOR) {
			// Search strip below the caret in content coordinates: with cursorX 100, scrollX 0 and
			// scrollStep 14 it spans x 93 to 107 and runs 42 pixels down from the caret's y.
			int height = SCAN_RANGE;
			int x = this.cursorX - this.scrollX - scrollStep / 2;
			int y = this.cursorY - this.scrollY;
			searchRect = new Rect(x, y, scrollStep, height);
			ByteWriter candidates = new ByteWriter();
			LayoutNode focusedItemTemp = null;
			LayoutNode it = null;
			LayoutNode newNearestParent = null;
			if (this.items != null && this.items.size() > 0) {
				for (int j = 0; j < items.size(); j++) {
					LayoutNode li = getItem(j);
					if (li.intersects(searchRect) || li.contains(searchRect)) {
						// Items with children are tested child by child; a hit child becomes the
						// candidate and its parent is kept so that focus lands on the parent.
						if (li.children != null && li.children.length > 0) {
							for (int k = 0; k < li.children.length; k++) {
								LayoutNode subli = li.children[k];
								if (subli.intersects(searchRect)
										|| subli.contains(searchRect)) {
									int distToMove = subli.y
											- (this.cursorY - this.scrollY);
									if (subli != this.focusedItem
											&& distToMove > 0) {
										candidates
												.add(new NodePair(this
														,
														subli, li));
									}
								}
							}
						} else {
							int distToMove = li.y
									- (this.cursorY - this.scrollY);
							// Only items starting below the caret count, and the focused item is
							// skipped so that the caret moves on from it.
							if (li != this.focusedItem && distToMove > 0) {
								candidates
										.add(new NodePair(this,
												li, null));
							}
						}
					}
				}
				NodePair pair = pickNearestVertical(
						candidates, false);
				if (pair != null) {
					it = pair.node;
					newNearestParent = pair.parent;
				}
				if (it != null) {
					// The move is the distance to the item's vertical center: item y 80, height
					// 20, caret content y 60 gives 30.
					scrollDistance = (it.y + it.height / 2 - (this.cursorY - this.scrollY));
					// When the caret would not land inside the item, its x is moved to the item's
					// nearer edge.
					if (!it.containsPoint(this.cursorX - this.scrollX,
							this.cursorY - this.scrollY + scrollDistance)) {
						if (it.x < this.cursorX - this.scrollX)
							this.cursorX = it.x + it.width + this.scrollX;
						else
							this.cursorX = it.x + this.scrollX;
					}
					focusedItemTemp = it;
					if (newNearestParent != null)
						focusedItemTemp = newNearestParent;
					this.focusedItem = focusedItemTemp;
					this.hasFocus = this.focusItem(this.focusedItem);
				} else {
					// With no link found, the current focus stays only while the caret, after
					// moving one step, is still inside that item.
					if (focusedItem != null
							&& !focusedItem.containsPoint(cursorX - scrollX,
							this.cursorY - this.scrollY
							+ scrollDistance)) {
						this.focusedItem = null;
						this.hasFocus = false;
					}
				}
				// An image without attribute 110 can hold focusedItem but does not count as
				// focused.
				if (this.focusedItem != null
						&& this.focusedItem.tag == 36
						&& this.focusedItem.getStringAttr((short) 110) == null) {
					this.hasFocus = false;
				}
			}
		}else{
			this.hasFocus = false;
			this.focusedItem = null;
		}
		// The caret moves freely until it is 30 pixels from the bottom; past that the view scrolls
		// while the page continues, down to viewHeight minus bottomPadding, otherwise the caret
		// may still move until 15 pixels from the bottom.
		if (this.cursorY < this.viewHeight - 30) {
			this.cursorY += scrollDistance;
		} else if (this.cursorY >= this.viewHeight - 30 && this.scrollY > this.viewHeight - this.bottomPadding) {
			this.scrollY -= scrollDistance;
			if (this.scrollY < this.viewHeight - this.bottomPadding) {
				this.scrollY = this.viewHeight - this.bottomPadding;
			}
		} else if (this.cursorY <= this.viewHeight - 15) {
			this.cursorY += scrollDistance;
		}
		this.clampScrollY();
		return Math.abs(this.scrollY - oldY);
	}
	public final void focusAtCursor() {
		this.focusedItem = this.findItemAt(this.cursorX, this.cursorY);
		if (this.focusedItem != null) {

			this.hasFocus = this.focusItem(this.focusedItem);
			if (this.focusedItem.tag == 36
					&& this.focusedItem.getStringAttr((short) 110) == null) {
				this.hasFocus = false;
			}
		} else {
			this.hasFocus = false;
		}
	}
	/**
	 * True only with scrollY 0 and focus on the first row: no focus, the first item focused, or
	 * the first item's bottom below the focused item's top plus 1. With no items it is true when
	 * nothing can scroll or scrollY is already 0.
	 */
	private boolean isAtTop(boolean fromScrollUpWard) {

		boolean atTop = false;
		if (this.items != null && this.items.size() > 0) {
			Rect focusedBounds = null;
			if (this.focusedItem != null) {
				focusedBounds = this.focusedItem.getBounds();
			}
			LayoutNode firstItem = (LayoutNode) this.items.elementAt(0);
			Rect firstBounds = null;
			if (firstItem != null) {
				firstBounds = firstItem.getBounds();

			}
			if (this.focusedItem == null || (this.focusedItem == firstItem)
					|| (firstBounds != null
					&& focusedBounds != null && (firstBounds.y + firstBounds.height) > (focusedBounds.y + 1))) {
				if (this.scrollY == 0) {
					atTop = true;
				}
			}
		} else { // the page has no items
			if (this.bottomPadding == 0 || this.scrollY == 0)
				atTop = true;
		}
		return atTop;
	}

	// moves the caret up to the nearest link above it, scrolling when needed
	public final int moveUpToLink() {
		int oldY = this.scrollY;
		int scrollDistance = 0;
		Rect searchRect = null;
		if (needsLayout) {
			focusAtCursor();
			needsLayout = false;
			scrollStep = DEFAULT_LINE_HEIGHT;
			return 0;
		}
		scrollDistance = scrollStep;
		if (scrollStep <= DEFAULT_LINE_HEIGHT * LINE_SPACING_FACTOR) {
			int height = SCAN_RANGE;
			int x = this.cursorX - this.scrollX - scrollStep / 2;
			// The strip here ends at the caret and reaches 42 pixels above it.
			int y = this.cursorY - this.scrollY - height;
			searchRect = new Rect(x, y, scrollStep, height);
			ByteWriter candidates = new ByteWriter();
			LayoutNode focusedItemTemp = null;
			LayoutNode it = null;
			LayoutNode newNearestParent = null;
			if (this.items != null && this.items.size() > 0) {
				for (int j = 0; j < items.size(); j++) {
					LayoutNode li = getItem(j);
					if (li.intersects(searchRect) || li.contains(searchRect)) {
						if (li.children != null && li.children.length > 0) {
							for (int k = 0; k < li.children.length; k++) {
								LayoutNode subli = li.children[k];
								if (subli.intersects(searchRect)
										|| subli.contains(searchRect)) {
									// Distance is measured to the item's bottom edge, so only
									// items ending above the caret qualify.
									int distToMove = this.cursorY
											- this.scrollY
											- (subli.y + subli.height);
									if (subli != this.focusedItem
											&& distToMove > 0) {
										candidates
												.add(new NodePair(this
														,
														subli, li));
									}
								}
							}
						} else {
							int distToMove = this.cursorY
									- this.scrollY - (li.y + li.height);
							if (li != this.focusedItem && distToMove > 0) {
								candidates
										.add(new NodePair(this,
												li, null));
							}
						}
					}
				}
				NodePair pair = pickNearestVertical(
						candidates, true);
				if (pair != null) {
					it = pair.node;
					newNearestParent = pair.parent;
				}
				if (it != null) {
					// Positive distance up to the item's vertical center; it is subtracted from
					// cursorY below.
					scrollDistance = this.cursorY - this.scrollY
							- (it.y + it.height / 2);
					if (!it.containsPoint(this.cursorX - this.scrollX,
							this.cursorY - this.scrollY - scrollDistance)) {
						if (it.x < this.cursorX - this.scrollX) {
							this.cursorX = it.x + it.width + this.scrollX;
						} else {
							this.cursorX = it.x + this.scrollX;
						}
					}
					focusedItemTemp = it;
					if (newNearestParent != null)
						focusedItemTemp = newNearestParent;
					this.focusedItem = focusedItemTemp;
				} else {
					if (this.focusedItem != null
							&& !this.focusedItem.containsPoint(this.cursorX
							- this.scrollX, this.cursorY
							- this.scrollY - scrollDistance))
						this.focusedItem = null;
				}
				this.hasFocus = this.focusItem(this.focusedItem);
				if (this.focusedItem != null
						&& this.focusedItem.tag == 36
						&& this.focusedItem.getStringAttr((short) 110) == null) {
					this.hasFocus = false;
				}
			}
		} else {
			this.hasFocus = false;
			this.focusedItem = null;
		}
		// The caret moves up while it is below 30; near the top the view scrolls toward 0 if
		// scrolled, otherwise the caret moves while it is at least 10.
		if (this.cursorY > 30) {
			this.cursorY -= scrollDistance;
		} else if (this.cursorY <= 50 && this.scrollY < 0) {
			this.scrollY += scrollDistance;
			if (this.scrollY > 0) {
				this.scrollY = 0;
			}
		} else if (this.cursorY >= 10) {
			this.cursorY -= scrollDistance;
		}
		this.clampScrollY();
		// Negative or zero, so callers can tell upward scrolling from downward by the sign.
		return -Math.abs(this.scrollY - oldY);
	}
	public final int scrollUpward(boolean scroll) {

		// At the top, the theme is disabled and an exit of the current session is requested
		// instead of scrolling.
		if(isAtTop(true)){
			SessionManager.getTheme().setEnabled(false);
			SessionManager.getCurrentSession().exitRequested = true;
			return 0;
		}
		int graceRange = AppConfig.getFontHeight(this.fontSizeIndex)
						+ SessionManager.getTheme().getStyle();
		// The new offset is one page up less a grace of one line: viewHeight 200, scrollY -500,
		// grace 20 gives -320, and any positive result is capped at 0.
		int scrollDistance = this.viewHeight + this.scrollY - graceRange;
		if (scrollDistance > 0)
			scrollDistance = 0;
		LayoutNode it = null;
		it = this.getPreviousItem();
		int scrollOffset = this.stride;
		LayoutNode candidate = it;
		int iFound = scrollOffset;
		// With scroll set, focus goes to the previous item unless its bottom lies above the new
		// view top.
		if(scroll){
			LayoutNode item  = it;

			if( item!= null){
				Rect r = item.getBounds();
				if ( (r.y + r.height + scrollDistance) < 0) {
					it = null;
				}
			}
		}else{
			// walk back over the items that stay above the new view top
			while (this.focusIndex - iFound >= 0 && it != null
					&& it.getBounds().y > -scrollDistance) {
				iFound = scrollOffset;
				candidate = it;
				it = this.getItemBefore(this.focusIndex - scrollOffset);
				scrollOffset += this.stride;
			}
		}


		if (it != null) {
			this.setFocus(candidate, this.focusIndex - iFound);
		} else if ((this.focusIndex - iFound) == 0) {
			if (this.items != null && this.items.size() != 0)
				this.setFocus((LayoutNode) this.items.firstElement(), 0);
		}
		int oldY = this.scrollY;
		// The short cast truncates the offset to 16 bits.
		this.scrollY = (short) scrollDistance;
		if (this.scrollY > 0) {
			this.scrollY = 0;
		}
		// focusAtCursor then sets focusedItem to the item under the caret, possibly null;
		// focusIndex keeps the value set above unless an item is found there.
		this.focusAtCursor();
		return (this.scrollY == oldY ? 0 : -Math.abs(this.scrollY - oldY));
	}

	public final int scrollDownward() {
		// Returns 0 when already at the bottom or when the page fits in the view.
		if ((this.scrollY == (this.viewHeight - this.bottomPadding) || this.viewHeight >= this.bottomPadding))
			return 0;
		int graceRange = AppConfig.getFontHeight(this.fontSizeIndex)
						+ SessionManager.getTheme().getStyle();
		// One page down less a grace: scrollY 0, viewHeight 200, grace 20 gives -180, floored at
		// viewHeight - bottomPadding.
		int scrollDistance = this.scrollY - this.viewHeight + graceRange;
		if (scrollDistance < (this.viewHeight - this.bottomPadding)) {
			scrollDistance = this.viewHeight - this.bottomPadding;
		}
		LayoutNode it = null;
		int iFound = 1;
		it = this.getNextItem();
		// Items that start above the new view top are skipped; it stays item focusIndex + iFound
		// throughout.
		while (it != null && !(it.getBounds().y > -scrollDistance)) {
			it = this.getItemAfter(this.focusIndex + iFound);
			iFound++;
		}
		if (it != null) {
			Rect r = it.getBounds();
			// Focus moves only to an item that starts inside the new view.
			if (r.y < -scrollDistance + this.viewHeight) {
				this.setFocus(it, this.focusIndex + iFound);
			}
		}
		int oldY = this.scrollY;

		this.scrollY = (short) scrollDistance;
		this.clampScrollY();
		this.focusAtCursor();
		return (this.scrollY == oldY ? 0 : Math.abs(this.scrollY - oldY));
	}

	/**
	 * Only the offset changes; focus and caret stay, and the result is negative.
	 */
	public final int scrollToTop() {
		if (isAtTop(true))
			return 0;
		int originalScrollY = this.scrollY;
		if (this.scrollY != 0) {
			this.scrollY = 0;
		}
		return (this.scrollY == originalScrollY ? 0 : -Math.abs(this.scrollY
				- originalScrollY));
	}
	public final int scrollToBottom() {
		// The last item gets focus even when no scrolling follows.
		if (this.items != null && this.items.size() != 0)
			setFocus((LayoutNode) this.items.lastElement(), this.items.size() - 1);

		if ((this.scrollY == (this.viewHeight - this.bottomPadding) || this.viewHeight > this.bottomPadding))
			return 0;
		int originalScrollY = this.scrollY;
		this.scrollY = this.viewHeight - this.bottomPadding;
		this.clampScrollY();
		return (this.scrollY == originalScrollY ? 0 : Math.abs(this.scrollY
				- originalScrollY));
	}
	public final void setViewport(int width, int height) {
		// When the view shrinks and the focused item crosses the new bottom edge, the content
		// moves up by the shrink: height 300 to 250, scrollY 0, item y 240 and height 20 gives
		// scrollY -50.
		if (height < this.viewHeight) {
			// keep the focused item visible when the view shrinks
			if (focusedItem != null) {
				Rect bounds = focusedItem.getBounds();
				if (bounds != null) {
					if (bounds.y < this.viewHeight - this.scrollY
							&& bounds.y + bounds.height > height - this.scrollY) {
						this.scrollY -= this.viewHeight - height;
					}
				}
			}

		}
		this.viewWidth = width;
		this.viewHeight = height;
		// A scrolled page is pulled back so that no space shows past its end after a resize.
		if (this.scrollY < 0 && this.scrollY < height - this.bottomPadding) {
			this.scrollY = height - this.bottomPadding;
		}
	}
	private LayoutNode getItem(int index) {
		LayoutNode li = null;
		if (this.items != null)
			li = (LayoutNode) this.items.elementAt(index);
		return li;
	}
	/**
	 * Returns the item before index, or null for index 0 or below or when there are no items.
	 */
	private LayoutNode getItemBefore(int index) {
		LayoutNode it = null;
		this.stride = 1;
		if (this.items == null || this.items.size() == 0) {
			return it;
		}
		if (index <= 0)
			it = null;
		else
			it = (LayoutNode) this.items.elementAt(index - 1);
		return it;
	}

	/**
	 * A null item or negative index leaves focus as it is.
	 */
	private void setFocus(LayoutNode item, int index) {
		if (item == null || index < 0)
			return;
		this.focusedItem = item;
		this.focusIndex = index;
	}
	public final LayoutNode getPreviousItem() {
		LayoutNode li = null;
		if (this.focusedItem != null)
			li = getItemBefore(this.focusIndex);
		return li;
	}
	// moves the caret right to the nearest link, scrolling when needed
	public final int moveRightToLink() {
		int oldX = this.scrollX;
		int scrollDistance = 0;
		Rect searchRect = null;

		if (needsLayout) {
			focusAtCursor();
			needsLayout = false;
			scrollStep = DEFAULT_LINE_HEIGHT;
			return 0;
		}

		scrollDistance = scrollStep;
		if (scrollStep <= DEFAULT_LINE_HEIGHT * LINE_SPACING_FACTOR) {
			// Search strip to the right of the caret: 42 pixels wide, scrollStep high and centered
			// on the caret's y.
			int width = SCAN_RANGE;
			int x = this.cursorX - this.scrollX;
			int y = this.cursorY - this.scrollY - scrollStep / 2;
			searchRect = new Rect(x, y, width, scrollStep);
			ByteWriter candidates = new ByteWriter();
			LayoutNode focusedItemTemp = null;
			LayoutNode it = null;
			LayoutNode newNearestParent = null;
			if (this.items != null && this.items.size() > 0) {
				for (int j = 0; j < items.size(); j++) {
					LayoutNode li = getItem(j);
					if (li.intersects(searchRect) || li.contains(searchRect)) {
						if (li.children != null && li.children.length > 0) {
							for (int k = 0; k < li.children.length; k++) {
								LayoutNode subli = li.children[k];
								if (subli.intersects(searchRect)
										|| subli.contains(searchRect)) {
									// Distance is measured to the item's left edge, so only items
									// starting right of the caret qualify.
									int distToMove = subli.x
											- (this.cursorX - this.scrollX);
									if (subli != this.focusedItem
											&& distToMove > 0) {
										candidates
												.add(new NodePair(this
														,
														subli, li));
									}
								}
							}
						} else {
							int distToMove = li.x
									- (this.cursorX - this.scrollX);
							if (li != this.focusedItem && distToMove > 0) {
								candidates
										.add(new NodePair(this,
												li, null));
							}
						}
					}
				}
				NodePair pair = pickNearestHorizontal(
						candidates, false);
				if (pair != null) {
					it = pair.node;
					newNearestParent = pair.parent;
				}
				if (it != null) {
					// Move to the item's horizontal center; when that misses the item, the caret y
					// goes to the item's top if it lies below, or its bottom otherwise.
					scrollDistance = (it.x + it.width / 2 - (this.cursorX - this.scrollX));
					if (!it.containsPoint(this.cursorX - this.scrollX
							+ scrollDistance, this.cursorY - this.scrollY)) {
						if (it.y > this.cursorY - this.scrollY)
							this.cursorY = it.y + this.scrollY;
						else
							this.cursorY = it.y + it.height + this.scrollY;
					}
					focusedItemTemp = it;
					if (newNearestParent != null)
						focusedItemTemp = newNearestParent;
					this.focusedItem = focusedItemTemp;
				} else {
					if (this.focusedItem != null
							&& !this.focusedItem.containsPoint(this.cursorX
							- this.scrollX + scrollDistance, this.cursorY
							- this.scrollY))
						this.focusedItem = null;
				}
				this.hasFocus = this.focusItem(this.focusedItem);
				if (this.focusedItem != null
						&& this.focusedItem.tag == 36
						&& this.focusedItem.getStringAttr((short) 110) == null) {
					this.hasFocus = false;
				}
			}
		} else {
			this.hasFocus = false;
			this.focusedItem = null;
		}

		// Near the right edge (30 pixels) the view scrolls while the page extends, down to
		// viewWidth - rightPadding; otherwise the caret may still move until 12 pixels from the
		// edge.
		if (this.cursorX < this.viewWidth - 30) {
			this.cursorX += scrollDistance;
		} else if (this.cursorX >= this.viewWidth - 30 && this.scrollX > this.viewWidth - this.rightPadding) {
			this.scrollX -= scrollDistance;
			if (this.scrollX < this.viewWidth - this.rightPadding) {
				this.scrollX = this.viewWidth - this.rightPadding;
			}
		} else if (this.cursorX <= this.viewWidth - 12) {
			this.cursorX += scrollDistance;
		}
		this.clampScrollX();
		return Math.abs(this.scrollX - oldX);
	}

	// moves the caret left to the nearest link, scrolling when needed
	public final int moveLeftToLink() {
		int oldX = this.scrollX;
		int scrollDistance = 0;
		Rect searchRect = null;

		if (needsLayout) {
			focusAtCursor();
			needsLayout = false;
			scrollStep = DEFAULT_LINE_HEIGHT;
			return 0;
		}

		scrollDistance = scrollStep;
		if (scrollStep <= DEFAULT_LINE_HEIGHT * LINE_SPACING_FACTOR) {
			int width = SCAN_RANGE;
			// The strip ends at the caret and reaches 42 pixels to its left; distance is measured
			// to each item's right edge.
			int x = this.cursorX - this.scrollX - width;
			int y = this.cursorY - this.scrollY - scrollStep / 2;
			searchRect = new Rect(x, y, width, scrollStep);
			ByteWriter candidates = new ByteWriter();
			LayoutNode it = null;
			LayoutNode newNearestParent = null;
			if (this.items != null && this.items.size() > 0) {
				for (int j = 0; j < items.size(); j++) {
					LayoutNode li = getItem(j);
					if (li.intersects(searchRect) || li.contains(searchRect)) {
						if (li.children != null && li.children.length > 0) {
							for (int k = 0; k < li.children.length; k++) {
								LayoutNode subli = li.children[k];
								if (subli.intersects(searchRect)
										|| subli.contains(searchRect)) {
									int distToMove = this.cursorX
											- this.scrollX
											- (subli.x + subli.width);
									if (subli != this.focusedItem
											&& distToMove > 0) {
										candidates
												.add(new NodePair(this
														,
														subli, li));
									}
								}
							}
						} else {
							int distToMove = this.cursorX
									- this.scrollX - (li.x + li.width);
							if (li != this.focusedItem && distToMove > 0) {
								candidates
										.add(new NodePair(this,
												li, null));
							}
						}
					}
				}
			}
			NodePair pair = pickNearestHorizontal(candidates,
					true);
			if (pair != null) {
				it = pair.node;
				newNearestParent = pair.parent;
			}
			if (it != null) {
				scrollDistance = this.cursorX - this.scrollX
						- (it.x + it.width / 2);
				if (!it.containsPoint(this.cursorX - this.scrollX
						- scrollDistance, this.cursorY - this.scrollY)) {
					if (it.y > this.cursorY - this.scrollY)
						this.cursorY = it.y + this.scrollY;
					else
						this.cursorY = it.y + it.height + this.scrollY;
				}
				this.focusedItem = it;
				if (newNearestParent != null)
					this.focusedItem = newNearestParent;
			} else {
				if (this.focusedItem != null
						&& !this.focusedItem.containsPoint(this.cursorX
						- this.scrollX - scrollDistance,
						this.cursorY - this.scrollY))
					this.focusedItem = null;
			}
			this.hasFocus = this.focusItem(this.focusedItem);
			if (this.focusedItem != null
					&& this.focusedItem.tag == 36
					&& this.focusedItem.getStringAttr((short) 110) == null) {
				this.hasFocus = false;
			}
		} else {
			this.hasFocus = false;
			this.focusedItem = null;
		}

		// The caret moves left while past 30; near the left edge the view scrolls toward 0 if
		// scrolled, otherwise the caret moves while still positive.
		if (this.cursorX > 30) {
			this.cursorX -= scrollDistance;
		} else if (this.cursorX <= 50 && this.scrollX < 0) {
			this.scrollX += scrollDistance;
			if (this.scrollX > 0) {
				this.scrollX = 0;
			}
		} else if (this.cursorX > 0) {
			this.cursorX -= scrollDistance;
		}
		this.clampScrollX();
		return -Math.abs(this.scrollX - oldX);
	}
	/**
	 * The caret fields are shifted to content coordinates for the search and shifted back before
	 * returning. Candidates on the caret's row, whose vertical span contains the caret y, win
	 * first; only if none exists are all candidates compared.
	 */
	private NodePair pickNearestHorizontal(
			ByteWriter candidates, boolean pickPrior) {
		int i;
		int nearestDistance = BrowserView.SCAN_RANGE;
		int distance = nearestDistance;
		NodePair pair = null;
		this.cursorY -= this.scrollY;
		this.cursorX -= this.scrollX;
		for (i = 0; i < candidates.size(); i++) {
			NodePair entry = (NodePair) candidates.get(i);
			LayoutNode li = entry.node;
			if (li.y <= this.cursorY && (li.y + li.height) >= this.cursorY) {
				if (pickPrior)
					distance = this.cursorX - (li.x + li.width);
				else
					distance = li.x - this.cursorX;
				// Distances above SCAN_RANGE are rejected, and ties go to the later candidate
				// because of <=: distances 10 then 10 pick the second.
				if (distance <= nearestDistance) {
					nearestDistance = distance;
					pair = entry;
				}
			}
		}
		if (pair == null) { // no item in the same line
			for (i = 0; i < candidates.size(); i++) {
				NodePair entry = (NodePair) candidates.get(i);
				LayoutNode li = entry.node;
				if (pickPrior)
					distance = this.cursorX - (li.x + li.width);
				else
					distance = li.x - this.cursorX;
				if (distance <= nearestDistance) {
					nearestDistance = distance;
					pair = entry;
				}
			}
		}
		this.cursorX += this.scrollX;
		this.cursorY += this.scrollY;
		return pair;
	}

	/**
	 * Same scheme by column: candidates whose horizontal span contains the caret x are preferred,
	 * and distance runs to the item's top edge going down or its bottom edge going up.
	 */
	private NodePair pickNearestVertical(
			ByteWriter candidates, boolean pickPrior) {
		int nearestDistance = BrowserView.SCAN_RANGE;
		int distance = nearestDistance;
		NodePair pair = null;
		this.cursorY -= this.scrollY;
		this.cursorX -= this.scrollX;
		for (int i = 0; i < candidates.size(); i++) {
			NodePair entry = (NodePair) candidates.get(i);
			LayoutNode li = entry.node;
			if (li.x <= this.cursorX && (li.x + li.width) >= this.cursorX) {
				if (pickPrior)
					distance = this.cursorY - (li.y + li.height);
				else
					distance = li.y - this.cursorY;
				if (distance <= nearestDistance) {
					nearestDistance = distance;
					pair = entry;
				}
			}
		}
		if (pair == null) {
			for (int i = 0; i < candidates.size(); i++) {
				NodePair entry = (NodePair) candidates.get(i);
				LayoutNode li = entry.node;
				if (pickPrior)
					distance = this.cursorY - (li.y + li.height);
				else
					distance = li.y - this.cursorY;
				if (distance <= nearestDistance) {
					nearestDistance = distance;
					pair = entry;
				}
			}
		}
		this.cursorX += this.scrollX;
		this.cursorY += this.scrollY;
		return pair;
	}



	/**
	 * Assumes the focused item is a list element (see isListFocused). highlighted is a byte, so
	 * lists longer than 127 options overflow.
	 */
	public final boolean selectNextOption() {
		ListElement e = (ListElement) this.focusedItem;
		if ((e.highlighted < e.items.size() - 1) && (e.highlighted >= 0))
			e.highlighted = (byte) (e.highlighted + 1);
		else
			e.highlighted = (byte) (e.items.size() - 1);
		// skip a separator so that it is not selected
		if (e.items.elementAt(e.highlighted) instanceof ListSeparator) {
			if ((e.highlighted < e.items.size() - 1) && (e.highlighted >= 0))
				e.highlighted = (byte) (e.highlighted + 1);
			else
				e.highlighted = (byte) (e.items.size() - 1);

		}
		// l is the number of visible rows, at most the option count.
		int l = (e.visibleCount <= e.items.size()) ? e.visibleCount : e.items.size();
		// Centering example: highlighted 5 and l 4 give firstVisible 3, then clamped to the range
		// from 0 to size - l.
		if (e.scrollPos < 0) {
			// no scroll assigned yet
			// -> first visible item will be in the middle
			e.firstVisible = (e.highlighted) - (l) / 2;
			if (e.firstVisible < 0)
				e.firstVisible = 0;
			else if ((e.firstVisible + (l) > e.items.size()))
				e.firstVisible = e.items.size() - (l);
		} else {
			// Example: scrollPos 2, l 4, highlighted 6; since 2 <= 6 - 4, firstVisible becomes 3
			// and the option shows as the last row.
			if (e.scrollPos > e.highlighted) {
				// currently selected item is before the current scroll position
				e.firstVisible = e.highlighted;
			} else if (e.scrollPos <= (e.highlighted - l)) {
				// currently selected item is below the current scroll position
				// -> let it be the last visible item in the field
				e.firstVisible = e.highlighted - l + 1;
			} else {
				// currently selected item is already visible
				// -> dont scroll!
				e.firstVisible = e.scrollPos;
			}
		}
		e.scrollPos = e.firstVisible;
		return true; // set scrolled flag
	}
	public final boolean selectPreviousOption() {
		ListElement e = (ListElement) this.focusedItem;
		int l = e.items.size();

		// Moves back one option unless at 0 or outside the list, in which case it goes to 0.
		if ((e.highlighted <= l - 1) && (e.highlighted > 0))
			e.highlighted = (byte) (e.highlighted - 1);
		else
			e.highlighted = 0;

		// skip a separator so that it is not selected
		if (e.items.elementAt(e.highlighted) instanceof ListSeparator) {
			if ((e.highlighted <= l - 1) && (e.highlighted > 0))
				e.highlighted = (byte) (e.highlighted - 1);
			else
				e.highlighted = 0;

		}
		// l is reused here as the visible row count.
		l = ((e.visibleCount <= l) ? e.visibleCount : l);
		if (e.scrollPos < 0) {
			// no scroll assigned yet
			// -> first visible item will be in the middle
			e.firstVisible = (e.highlighted) - (l) / 2;
			if (e.firstVisible < 0)
				e.firstVisible = 0;
			else if ((e.firstVisible + (l) > e.items.size()))
				e.firstVisible = e.items.size() - (l);
		} else {
			if (e.scrollPos > e.highlighted) {
				// currently selected item is before the current scroll position
				e.firstVisible = e.highlighted;
			} else if (e.scrollPos <= (e.highlighted - l)) {
				// currently selected item is below the current scroll position
				// -> let it be the last visible item in the field
				e.firstVisible = e.highlighted - l + 1;
			} else {
				// currently selected item is already visible
				// -> dont scroll!
				e.firstVisible = e.scrollPos;
			}
		}
		e.scrollPos = e.firstVisible;
		return true; // set scrolled flag
	}
	/**
	 * index is into model.nodes, not items. The node's top is scrolled to the view top, within
	 * clamp limits; the result is oldY minus newY, positive when the content moved up.
	 */
	public final int scrollToItem(int index) {
		ByteWriter itemsList = this.model == null ? null
				: this.model.nodes;
		if (index < 0 || itemsList == null || itemsList.size() == 0 || index >= itemsList.size())
			return 0;
		LayoutNode li = (LayoutNode) itemsList.get(index);
		int locationY = li.getBounds().y;
		int oldY = this.scrollY;
		this.scrollY = -locationY;
		this.clampScrollY();
		int scrolled = oldY - this.scrollY;
		if (this.items != null) {
			// When scrolling up, focusIndex -1 makes the search below start from the first item,
			// since getItemAfter(-1) returns it.
			if (scrolled < 0)
				this.focusIndex = -1;
			LayoutNode next = null;
			next = this.getNextItem();
			int iFound = 1;
			// The first item starting below the target node gets focus.
			while ( next != null &&  next.getBounds().y <= locationY) {
				next = this.getItemAfter(this.focusIndex + iFound);
				iFound++;
			}
			if (next != null)
				this.setFocus(next, this.focusIndex + iFound);
		}
		return scrolled;
	}
	public final boolean focusAtPoint(int x, int y) {
		boolean found = false;
		if (this.items == null || this.items.size() <= 0)
			return found;
		found = this.focusItem(this.findItemAt(x, y));
		return found;
	}
	private boolean focusItem(LayoutNode item) {
		return focusIfListed(item, this.items);
	}
	/**
	 * Returns the first item in list order whose area holds the point, given in view coordinates.
	 */
	private LayoutNode findItemAt(int x, int y) {
		int pointX = x - scrollX;
		int pointY = y - scrollY;
		LayoutNode li = null;
		if (this.items == null || this.items.size() <= 0)
			return li;
		for (int j = 0; j < items.size(); j++) {
			LayoutNode candidate = getItem(j);
			if (candidate.containsPoint(pointX, pointY))
				return candidate;
		}
		return li;
	}
	/**
	 * Focus changes only when the item is in the vector; otherwise nothing changes and false is
	 * returned.
	 */
	private boolean focusIfListed(LayoutNode item, Vector items) {
		boolean itemFound = false;
		int j = -1;
		if (item != null && items != null)
			j = items.indexOf(item);
		if (item != null && j >= 0) {
			this.focusedItem = item;
			this.focusIndex = this.items.indexOf(item);
			itemFound = true;
		}
		return itemFound;
	}
	public final boolean isMatchingItem(LayoutNode item) {
		boolean matching = false;
		int i = 0;
		if (this.matchingItems != null) {
			i = this.matchingItems.indexOf(item);
			if(i!=-1){
				matching = true;
			}
		}
		return matching;
	}
	/**
	 * Page name wins over title; null if the view or both values are null.
	 */
	public static String getDisplayName(BrowserView view) {
		String text = null;
		if (view != null) {
			if (view.pageName != null)
				text = view.pageName;
			else
				if(view.title!=null)
					text = view.title;
		}
		return text;
	}
	/**
	 * loadPage can still run afterwards: it checks these vectors for null, and collectVisibleItems
	 * recreates items.
	 */
	public final void clear() {
		if (this.pendingItems != null) {
			this.pendingItems.removeAllElements();
			pendingItems = null;
		}
		if (this.items != null) {
			this.items.removeAllElements();
			items = null;
		}
		if (this.namedItems != null) {
			this.namedItems.clear();
			this.namedItems = null;
		}
		this.matchingItems = null;
		this.visible = false;
	}
	/**
	 * Returns false, changing nothing, when no password field exists; a username field is
	 * optional.
	 */
	public final boolean fillLoginFields(String username, String password) {
		InputElement[] loginFields = this.findLoginFields();
		// make sure that we have at least a password field to set
		if (loginFields[1] != null) {
			// set the password field
			loginFields[1].setValue(password);
			loginFields[1].inputType = 1;
			// focus into password field
			this.inputIndex = this.model.nodes
					.indexOf(loginFields[1]);
			// set the username field
			if (loginFields[0] != null) {
				loginFields[0].setValue(username);
			}
			return true;
		}
		return false;
	}
	/**
	 * The result is computed once per model and cached, even when both entries are null, until
	 * restoreState supplies a model again.
	 */
	public final InputElement[] findLoginFields() {
		if (this.loginFields != null)
			return this.loginFields;
		InputElement[] result = new InputElement[2];
		this.loginFields = result;
		// search for password fields
		if (this.model == null || this.model.nodes == null) {
			return result;
		}
		boolean passwordFound = false;
		for (int i = 0, lim = this.model.nodes.size(); i < lim; i++) {
			LayoutNode li = (LayoutNode) this.model.nodes.get(i);
			if (li instanceof InputElement) {
				InputElement input = (InputElement) li;
				// A password field is an input of type 1, or of type 0 whose name or attribute 114
				// passes isPasswordName; the first such node wins.
				if ((input.inputType == 1)
						|| ((input.inputType == 0) && (isPasswordName(input.name)
						|| isPasswordName(input
								.getStringAttr((short) 114))))) {
					// we found probably a password field
					result[1] = input;
					passwordFound = true;
					break;
				}
			}else{
				// Nodes of type 99 whose attribute 127 looks like a password name point through a
				// variable reference in attribute 160 to a named input of type 0 or 1.
				int type = li.getIntAttr((short) 12);
				if(type==99){
					String value = li.getStringAttr((short) 127);
					if(isPasswordName(value)){
						String[] variable = parseVariable(li.getStringAttr((short) 160));
						String variableName = (variable==null) ? null : variable[0];
						if(variableName==null){
							continue;
						}
						Object named = this.namedItems.get(variableName);
						if(named instanceof InputElement){
							InputElement input = (InputElement)named;
							if(input.inputType == 1 || input.inputType == 0){
								result[1]=input;
								passwordFound = true;
								break;
							}
						}

					}
				}

			}
		}
		// The username is the nearest type 0 input before the password field; if that field is not
		// in model.nodes, indexOf gives -1 and none is sought.
		if (passwordFound) {
			// look for username before the password field
			int passwordIdx = this.model.nodes.indexOf(result[1]);
			for (int i = passwordIdx - 1; i >= 0; i--) {
				LayoutNode li = (LayoutNode) this.model.nodes.get(i);
				if (li instanceof InputElement) {
					InputElement input = (InputElement) li;
					if ((input.inputType == 0)) {
						result[0] = input;
						break;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Case-insensitive: "userPassword" and "P" match, "pw" does not.
	 */
	private static boolean isPasswordName(String s) {
		if (s == null)
			return false;
		s = s.toLowerCase();
		return (s.endsWith("password") || s.endsWith("pwd")
				|| s.endsWith("passwd") || s.equals("pass") || s.equals("p"));
	}
	public final void addImage(String key, Image image) {
		if(key==null || image==null) return;
		imageCache.put(key, image);
	}
	public final void addLoadedImage(String key, Image image) {
		if(key==null || image==null) return;
		loadedImages.put(key, image);
	}
	public final void removeImage(String key) {
		if(key==null) return;
		imageCache.remove(key);
	}

	public final int[] getSelectionState() {
		return new int[] { this.markElem, this.markItem, this.markChar,
				this.cursorElem, this.cursorItem, this.cursorChar };
	}
	/**
	 * Expects at least six entries in the order getSelectionState returns.
	 */
	public final void setSelectionState(int[] state) {
		this.markElem = state[0];
		this.markItem = state[1];
		this.markChar = state[2];
		this.cursorElem = state[3];
		this.cursorItem = state[4];
		this.cursorChar = state[5];
	}
	/**
	 * Needs a model and a valid cursorElem. Inside text the cursor advances one character; at the
	 * end it moves to the next child, or to a later focusable element.
	 */
	public final int moveCursorForward() {
		ByteWriter layoutNodes = this.model.nodes;
		LayoutNode elem = (LayoutNode) layoutNodes
				.get(this.cursorElem);
		String text = getItemText(elem, this.cursorItem);
		if (text != null && this.cursorChar < text.length()) {
			this.cursorChar++;
		} else { // jump to the next item
			int lim2 = elem.children == null ? 1 : elem.children.length;
			if (this.cursorItem >= lim2 - 1) {
				for (int i = this.cursorElem + 1; i < this.model.nodes.size(); ++i) {
					elem = (LayoutNode) this.model.nodes
							.get(i);
					// As soon as any child of a later focusable element has text, the cursor goes
					// to item 0, character 0 of that element; if none is found it stays put.
					if (elem.isFocusable()) {
						lim2 = elem.children == null ? 1 : elem.children.length;
						int j;
						for (j = 0; j < lim2; ++j) {
							text = getItemText(elem, j);
							if (text != null) {
								this.cursorElem = i;
								this.cursorItem = 0;
								this.cursorChar = 0;
								break;
							}
						}
						if (j < lim2)
							break; // stop searching if an item was found
					}
				}
			} else {
				this.cursorItem++;
				this.cursorChar = 0;
			}
		}
		return scrollToCursor();
	}
	/**
	 * Keeps the cursor's character box at least one grace line inside the view: viewHeight 200,
	 * grace 20, char y 190 and height 14 with scrollY 0 give scrollY -24. The result is old minus
	 * new offset.
	 */
	private int scrollToCursor() {
		int vScroll = this.scrollY;
		int graceRange = AppConfig.getFontHeight(this.fontSizeIndex)
						+ SessionManager.getTheme().getStyle();
		int[] charBounds = this.getCharBounds(this.cursorElem,
				this.cursorItem, this.cursorChar);
		if (charBounds[1] + charBounds[2] + this.scrollY + graceRange > this.viewHeight) {
			this.scrollY = -charBounds[1] - charBounds[2] + this.viewHeight
					- graceRange;
		} else if (charBounds[1] - graceRange + this.scrollY < 0) {
			this.scrollY = -charBounds[1] + graceRange;
		}
		this.clampScrollY();
		return vScroll - this.scrollY;
	}
	/**
	 * Text comes from attribute 155 of the node itself, or of the given child when it has
	 * children.
	 */
	private static String getItemText(LayoutNode li, int itemIndex) {
		if (li.children == null)
			return li.getStringAttr((short) 155);
		else
			return li.children[itemIndex].getStringAttr((short) 155);
	}
	/**
	 * Scans forward for text at least one grace line below the cursor's row; items ending left of
	 * the caret x park the cursor at their end while the search goes on along that row, which
	 * stops once an item lies two grace lines below.
	 */
	public final int moveCursorDownLine() {
		Font font = AppConfig.getFont(this.fontSizeIndex);
		int graceRange = AppConfig.getFontHeight(this.fontSizeIndex)
						+ SessionManager.getTheme().getStyle();
		int[] charBounds = this.getCharBounds(this.cursorElem,
				this.cursorItem, this.cursorChar);
		int lim1 = this.model.nodes.size();
		boolean lineFound = false;
		for (int i = this.cursorElem; i < lim1; ++i) {
			LayoutNode elem = (LayoutNode) this.model.nodes.get(i);
			if (elem.isFocusable()) {
				int lim2 = elem.children == null ? 1 : elem.children.length;
				int j;
				for (j = 0; j < lim2; ++j) {
					LayoutNode item = getSubItem(elem, j);
					String text;
					if (item.y >= charBounds[1] + graceRange * 2 && lineFound)
						break;

					if ((text = item.getStringAttr((short) 155)) == null) {
						continue;
					} else if (item.y < charBounds[1] + graceRange) {
						continue;
					}
					if (item.x + item.width < charBounds[0]) {
						this.cursorItem = j;
						this.cursorElem = i;
						this.cursorChar = text.length(); // jump to the
						// end of the line
						// and keep searching
						// for the next item
						// in the line
						lineFound = true;
					} else {
						// The first character whose preceding text width reaches the caret x is
						// chosen; if each character were 6 pixels wide and the caret 13 pixels
						// into the item, k would be 3.
						int k;
						this.cursorElem = i;
						for (k = 0; k < text.length(); ++k) 
							if (font.stringWidth(text.substring(0, k)) >= charBounds[0] - item.x)
								break;
						this.cursorItem = j;
						this.cursorChar = k;
						break;
					}
				}
				if (j < lim2)
					break;
			}
		}
		return scrollToCursor();
	}
	private static LayoutNode getSubItem(LayoutNode li, int itemIndex) {

		if (li.children == null) {
			return li;
		} else {
			return li.children[itemIndex];
		}
	}
	public final int moveCursorBackward() {
		if (this.cursorChar > 0) {
			this.cursorChar--;
		} else { // jump to the previous item
			// At a first item the cursor goes to the end of the last item of the previous
			// focusable element; with none before, nothing moves.
			if (this.cursorItem == 0) {
				ByteWriter layoutNodes = this.model.nodes;
				for (int i = this.cursorElem - 1; i >= 0; --i) {
					LayoutNode elem = (LayoutNode) layoutNodes
							.get(i);
					if (elem.isFocusable()) {
						this.cursorElem = i;
						this.cursorItem = elem.children == null ? 0
								: elem.children.length - 1;
						String text = getItemText(elem,
								this.cursorItem);
						if (text == null)
							return moveCursorBackward();
						this.cursorChar = text.length();
						return scrollToCursor();
					}
				}
			} else {
				this.cursorItem--;
				String text = getItemText(
						(LayoutNode) this.model.nodes
								.get(this.cursorElem),
						this.cursorItem);
				// An item without text is skipped by stepping back again.
				if (text == null)
					moveCursorBackward();
				else
					this.cursorChar = text.length();
			}
		}
		return scrollToCursor();
	}
	/**
	 * Mirror of moveCursorDownLine that scans backward; items right of the caret x park the cursor
	 * at their end while the search goes on.
	 */
	public final int moveCursorUpLine() {
		Font font = AppConfig.getFont(this.fontSizeIndex);
		int graceRange = AppConfig.getFontHeight(this.fontSizeIndex)
						+ SessionManager.getTheme().getStyle();
		int[] charBounds = this.getCharBounds(this.cursorElem,
				this.cursorItem, this.cursorChar);
		boolean textFound = false;
		for (int i = this.cursorElem; i >= 0; --i) {
			LayoutNode elem = (LayoutNode) this.model.nodes.get(i);
			if (elem.isFocusable()) {
				int lim2 = elem.children == null ? 1 : elem.children.length;
				int j;
				for (j = lim2 - 1; j >= 0; --j) { 
					LayoutNode item = getSubItem(elem, j);
					String text;
					if (( text = item.getStringAttr((short) 155)) == null)
						continue;
					else if (item.y <= charBounds[1] - graceRange * 2 && textFound)
						break;
					else if (item.y > charBounds[1] - graceRange)
						continue;
					if (item.x > charBounds[0]) {
						this.cursorItem = j;
						this.cursorElem = i;
						this.cursorChar = text.length();
						textFound = true;
					} else {
						int k;
						this.cursorElem = i; 
						this.cursorItem = j; 
						// k ends at 0 or more, since the empty prefix has width 0 and item.x is
						// not right of the caret here.
						for (k = text.length(); k >= 0; --k) 
							if (font.stringWidth(text.substring(0, k)) 
									<= charBounds[0] - item.x)
								break;
						this.cursorChar = k;
						break;
					}
				}
				if (j >= 0)
					break;
			}
		}
		return scrollToCursor();
	}
	/**
	 * Returns {x, y, height} in content coordinates; charIndex must not exceed the text length. A
	 * node that is not focusable gives its own box.
	 */
	public final int[] getCharBounds(int elemIndex, int itemIndex, int charIndex) {
		int x, y, h;
		LayoutNode elem = (LayoutNode) this.model.nodes
				.get(elemIndex);
		Font font = AppConfig.getFont(this.fontSizeIndex);
		x = elem.x;
		y = elem.y;
		h = elem.height;
		// if elem is focusable (like a group or some input box)
		if (elem.isFocusable()) {
			if (elem.children == null) { 
				if (elem.getStringAttr((short) 155) != null)
					x += font.stringWidth(elem.getStringAttr((short) 155)
							.substring(0, charIndex));
			} else {
				LayoutNode item = elem.children[itemIndex];
				String text = getItemText(elem, itemIndex);
				x = item.x;
				if (text != null)
					x += font.stringWidth(text.substring(0, charIndex));
				y = item.y;
				h = item.height;
			}
		}
		return new int[] { x, y, h };
	}
	public final int handleTouch(int pointX, int pointY) {
		int graceRange = AppConfig.getFontHeight(this.fontSizeIndex)
						+ SessionManager.getTheme().getStyle();
		Font font = AppConfig.getFont(this.fontSizeIndex);
		int vScroll = 0;
		int oldY = this.scrollY;
		// A touch within two grace lines of the top scrolls up one line, and one near the bottom
		// scrolls down; the return value carries that change, negative for up.
		if (pointY < graceRange * 2) {
			this.scrollY += graceRange;
			if (this.scrollY > 0) {
				this.scrollY = 0;
			}
			vScroll = -Math.abs(this.scrollY - oldY);
		} else if (pointY > this.viewHeight - graceRange * 2) {
			this.scrollY -= graceRange;
			this.clampScrollY();
			vScroll = Math.abs(this.scrollY - oldY);
		}
		int lim1 = this.model.nodes.size() - 1;
		int contentY = pointY - this.scrollY;
		int[] result = new int[] { -1, -1, -1 };
		// Hits are tested in content coordinates; the cursor moves only when some text item holds
		// the point, at the first character whose preceding width reaches it.
		for (int i = 0; i <= lim1; ++i) {
			LayoutNode elem = (LayoutNode) this.model.nodes.get(i);
			if (elem.isFocusable()) {
				int lim2 = elem.children == null ? 1 : elem.children.length;
				int j;
				for (j = 0; j < lim2; ++j) {
					LayoutNode item = getSubItem(elem, j);
					final String text;
					if ((text = item.getStringAttr((short) 155)) == null || !item.getBounds().contains(pointX, contentY))
						continue;
					result[0] = i;
					result[1] = j;
					// handle sub string item
					int k;
					for (k = 0; k < text.length(); ++k) {
						if (font.stringWidth(text.substring(0, k)) >= pointX - item.x)
							break;
					}
					result[2] = k;
					break;
				}
				if (j < lim2)
					break;
			}
		}
		if (result[0] >= 0 && result[1] >= 0) {
			this.cursorElem = result[0];
			this.cursorItem = result[1];
			this.cursorChar = result[2];
		}
		return vScroll;
	}
	/**
	 * The order is normalized only for extraction, then restored, so mark and cursor stay as they
	 * were.
	 */
	public final String getSelectedText() {
		int[] selectionState = this.getSelectionState();
		this.normalizeSelection();
		String result = extractText(this.model, this.markElem,
				this.markItem, this.markChar, this.cursorElem, this.cursorItem,
				this.cursorChar);
		this.setSelectionState(selectionState);
		return result;
	}
	/**
	 * Selects from the start to the end of the last node; a stop character of -1 takes that item's
	 * whole text. Needs a model with at least one node.
	 */
	public final String getFullText() {
		int elemIndex = this.model.nodes.size() - 1;
		LayoutNode elem = (LayoutNode) this.model.nodes.get(elemIndex);
		int itemIndex = elem.children == null ? 0 : elem.children.length - 1;
		return extractText(this.model, 0, 0, 0, elemIndex, itemIndex, -1);
	}
	private String extractText(Document doc, int startElem, int startItem,
			int startChar, int stopElem, int stopItem, int stopChar) {
		StringBuffer result = new StringBuffer();
		int graceRange = AppConfig.getFontHeight(this.fontSizeIndex)
						+ SessionManager.getTheme().getStyle();
		int elemIndex, itemIndex;
		// This keeps lastY + graceRange at Integer.MAX_VALUE without overflow, so no newline comes
		// before the first element.
		int lastY = Integer.MAX_VALUE - graceRange; 
		LayoutNode elem, item;
		for (elemIndex = startElem; elemIndex <= stopElem; ++elemIndex) {
			elem = (LayoutNode) doc.nodes.get(elemIndex);
			if (!elem.isFocusable())
				continue;
			else if (elem.y >= lastY + graceRange)
				result.append('\n');
			// calculate the last row of the element
			if (elem.children == null) {
				lastY = elem.y;
			} else {
				item = elem.children[elem.children.length - 1];
				lastY = item.y;
			}
			int lim2 = elem.children == null ? 1 : elem.children.length;
			for (itemIndex = 0; itemIndex < lim2; ++itemIndex) {
				if (elemIndex == startElem && itemIndex < startItem)
					continue;
				if (elemIndex == stopElem && itemIndex > stopItem)
					break;
				// Only the boundary items are cut: start char 2 and stop char 4 in one item with
				// text "abcdef" give "cd"; s or e at -1 means from the start or to the end.
				int s = -1;
				int e = -1;
				if (elemIndex == startElem && itemIndex == startItem)
					s = startChar;
				if (elemIndex == stopElem && itemIndex == stopItem)
					e = stopChar;
				String text = getItemText(elem, itemIndex);
				if (text == null)
					continue;
				if (s < 0 && e < 0) {
					result.append(text);
				} else {
					if (s < 0)
						s = 0;
					if (e < 0)
						e = text.length();
					result.append(text.substring(s, e));
				}
			}
		}
		return result.toString();
	}
	/**
	 * Swaps the ends when the cursor comes before the mark, comparing element, then item, then
	 * character.
	 */
	public final void normalizeSelection() {
		if (this.cursorElem < this.markElem
				|| (this.cursorElem == this.markElem && this.cursorItem < this.markItem)
				|| (this.cursorElem == this.markElem
				&& this.cursorItem == this.markItem && this.cursorChar < this.markChar)) {
			this.swapSelectionEnds();
		}
	}
	public final void swapSelectionEnds() {
		int tempElem = this.markElem;
		int tempChar = this.markChar;
		int tempItem = this.markItem;
		this.markElem = this.cursorElem;
		this.markItem = this.cursorItem;
		this.markChar = this.cursorChar;
		this.cursorElem = tempElem;
		this.cursorChar = tempChar;
		this.cursorItem = tempItem;
	}
	/**
	 * Null or empty source yields "". Each named item's reference is replaced by its escaped
	 * value: with "$(" present, "a=$(user)" becomes "a=bob" when user holds "bob"; otherwise
	 * "$user" is replaced.
	 */
	public static String substituteVariables(Hashtable namedItems,
			String source, boolean newStyle) {
		String prefixedVarName, varName;
		if (source == null || source.length() == 0) {
			return "";
		}
		for (Enumeration keys = namedItems.keys(); keys.hasMoreElements();) {
			varName = (String) keys.nextElement();
			// "$(name)" form when present, otherwise "$name"
			newStyle = false;
			if (source.indexOf("$(") > 0) {
				prefixedVarName = "$(";
				newStyle = true;
			} else if (source.indexOf("$") > 0) {
				prefixedVarName = "$";
			} else {
				return source; // no variable - return the input
			}
			if (varName.length() > 0) {
				int i = -1;
				int j = -1;
				while (true) {
					if (newStyle) {
						i = source.indexOf(prefixedVarName.concat(varName), j);
						if (i > 0) {
							j = source.indexOf(')', i);
						}
					} else {
						i = source.indexOf(prefixedVarName.concat(varName), j);
						if (i > 0) {
							j = i + varName.length();
						}
					}
					if (i <= 0 || j <= 0) {
						break;
					}
					String begin = source.substring(0, i);
					String end = source.substring(j + 1);
					// elements are either InputElements or ListElements
					LayoutNode li=null;
					String valueText = "";
					// Inputs give their value, escaped when not empty; lists give the selected
					// option's value or attribute 160 when nothing is selected, each escaped.
					li = (LayoutNode) namedItems.get(varName);
					if ((li instanceof InputElement)) {
						InputElement inpElem = (InputElement) li;
						valueText = inpElem.value;
						if (valueText == null) {
							valueText = "";
						}
						if (valueText.length() != 0) { // non-zero field value
							valueText = ResourceStore.escape(valueText, true);
						}
					} else if ((li instanceof ListElement)) {
						ListElement lstElem = (ListElement) li;
						byte selectedIndex = lstElem.selected;
						if (selectedIndex >= 0) { // escaped value of the selected item
							valueText = ResourceStore.escape(((ListItem) lstElem.items
									.elementAt(selectedIndex)).value, true);
						} else {
							valueText = ResourceStore.escape(
									lstElem.getStringAttr((short) 160),
									true);
						}
					}
					source = begin.concat(valueText).concat(end);
				}
			}
		}
		return source;
	}
	/**
	 * Emits name=value& for each post field of type 99, using attribute 127 as the name, so the
	 * result ends in '&' and is empty when no field qualifies.
	 */
	public static String buildQueryString(
			WmlTarget target, Hashtable namedItems, boolean unescape) {
		StringBuffer sb = new StringBuffer();
		InputElement inpElem;
		LayoutNode li;
		int lim = target.postFields.size();
		for (int j = 0; j < lim; ++j) {
			li = (LayoutNode) target.postFields.elementAt(j);
			if (li.getIntAttr((short) 12) == 99) {
				String valueText = li.getStringAttr((short) 160);
				// A value starting with '$' is a reference to a named element; other values are
				// sent as they are.
				String[] result = parseVariable(valueText);
				String varName;
				String varMod;
				if (result != null) {
					varName = result[0];
					varMod = result[1];
					valueText = null;
					Object obj = namedItems.get(varName);
					if ((obj instanceof InputElement)) {
						inpElem = (InputElement) obj;
						if (inpElem.value != null)
							valueText = inpElem.value;
					} else if ((obj instanceof ListElement)) {
						ListElement lstElem = (ListElement) (obj);
						// Multiple-choice lists join selected option values with ';': a and b give
						// "a;b;", then the last ';' is cut.
						if (lstElem.multiple) {
							// valueText is sequence of selected values
							valueText = "";
							int lim1 = lstElem.items.size();
							for (int j1 = 0; j1 < lim1; ++j1) {
								Object entry = lstElem.items
										.elementAt(j1);
								if (entry instanceof ListItem) {
									ListItem option = (ListItem) entry;
									if (option.selected) { // for multiple choice
										// lists concatenate values
										valueText = valueText
												+ WmlTarget
														.getOptionValue(option)
												+ ";";
									}
								}
							}
							if (valueText.length() > 1) {
								valueText = valueText.substring(0, valueText
										.length() - 1);
							}
						} else if (lstElem.selected >= 0) {
							valueText = ((ListItem) lstElem.items
									.elementAt(lstElem.selected)).value;
						} else {
							valueText = lstElem.getStringAttr((short) 160);
						}
					}
					// Whatever the modifier did, the value then passes through
					// ResourceStore.escape before it is appended.
					if (valueText == null) {
						valueText = "";
					} else if ("escape".equals(varMod)) {
						valueText = ResourceStore
								.escape(valueText, true);
					} else if ("unesc".equals(varMod)) {
						valueText = ResourceStore
								.unescape(valueText,
										true);
					}
				}
				if (valueText == null)
					valueText = "";
				valueText = ResourceStore.escape(valueText,
						true);
				sb.append(li.getStringAttr((short) 127)).append('=').append(
						valueText).append('&');
			}
		}
		return sb.toString();
	}
	// result[0]: element (inside the brackets before the first ':' character,
	// or the rest of the string if there are no brackets)
	// result[1]: modifier (after the first ':' character or "noesc" if ':' is
	// missing)
	// returns null if the reference doesn't start with '$'
	private static String[] parseVariable(String varRef) {
		String result[] = null;
		if (varRef != null && varRef.length() > 0) {
			String varName = null;
			String varMod;
			// Examples: "$(user:escape)" gives user and escape, "$(user)" and "$user" give user
			// and noesc, and "user" gives null.
			if (varRef.charAt(0) == '$') {
				int begin = varRef.indexOf('(', 1);
				if (begin >= 0) {
					int end = varRef.lastIndexOf(')');
					begin++;
					int separator = varRef.indexOf(':', begin);
					if (separator >= 0) {
						varName = varRef.substring(begin, separator);
						varMod = varRef.substring(separator + 1, end);
					} else {
						varName = varRef.substring(begin, end);
						varMod = "noesc";
					}
				} else {
					varName = varRef.substring(1);
					varMod = "noesc";
				}
				result = new String[2];
				result[0] = varName;
				result[1] = varMod;
			}
		}
		return result;
	}
	/**
	 * Lower bound first, then 0, so a page shorter than the view stays at 0: viewHeight 200 and
	 * bottomPadding 150 give a bound of 50, then 0. The caret y is kept within 5 pixels of either
	 * edge.
	 */
	public final void clampScrollY() {
		if (this.scrollY < this.viewHeight - this.bottomPadding) {
			this.scrollY = this.viewHeight - this.bottomPadding;
		}
		if (this.scrollY > 0) {
			this.scrollY = 0;
		}
		if (this.cursorY > this.viewHeight - 5) {
			this.cursorY = this.viewHeight - 5;
		}
		if (this.cursorY < 5) {
			this.cursorY = 5;
		}
	}
	/**
	 * Horizontal counterpart: scrollX stays in [viewWidth - rightPadding, 0] and the caret in [1,
	 * viewWidth - 5].
	 */
	public final void clampScrollX() {
		// The same order applies: a page narrower than the view ends at scrollX 0.
		if (this.scrollX < this.viewWidth - this.rightPadding) {
			this.scrollX = this.viewWidth - this.rightPadding;
		}
		if (this.scrollX > 0) {
			this.scrollX = 0;
		}
		if (this.cursorX > this.viewWidth - 5)
			this.cursorX = this.viewWidth - 5;
		if (this.cursorX <= 1)
			this.cursorX = 1;
	}
}

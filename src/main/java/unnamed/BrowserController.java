/*
 * Drives one browser tab: it holds the page on screen (page), the page being built (pendingPage),
 * a back/forward history of PageData entries indexed by historyIndex, and the input state for
 * keys, pointer, forms and lists. A navigation builds an HttpRequest, pushes a history entry with
 * a fresh pending view, and hands the request to the shared PageLoader2 under instanceKey. The
 * loader reports back through onEvent, onPageEvent and onStateChanged, and applyResponse fills the
 * pending view part by part. Usually paint swaps the pending view in through commitPage once it
 * has a model; restores and commitEntry swap it directly. navDirection records how to undo an
 * index change when a load is abandoned, and most handlers synchronize on historyLock (the current
 * entry) while page swaps use the static pageLock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The constructor registers each instance with the cache manager's event sender, restoreSession
 * passes it to the loader as listener, and scheduleRefresh hands it to a DownloadJob whose tag
 * onTimer checks.
 */
public final class BrowserController implements Callback, TaskListener {
    /**
     * A decimal string of nextInstanceId, so keys range over "0" to "255" and repeat after 256
     * tabs. It tags every PageLoader2 call and the event registration of this tab; openWithReferer
     * compares it by reference, and the tab whose key is "1" gets the hot-item refresh in
     * commitPage and onTimer.
     */
    public String instanceKey = new StringBuffer().append(nextInstanceId()).append("").toString();
    /**
     * page is what paint draws; pendingPage receives the next response. They start as two separate
     * empty views, and commitPage points page at pendingPage only once pendingPage has a model, so
     * the old page stays on screen until the new one has content.
     */
    public BrowserView page = new BrowserView(this.instanceKey);
    private BrowserView pendingPage = new BrowserView(this.instanceKey);
    /**
     * Image sources gathered by serializeState when images are not released; the contains check
     * keeps each source once.
     */
    Vector seenUrls = new Vector();
    private PageData currentEntry;
    public BrowserHost view;
    /**
     * Input mode read by the pointer and command handlers: 101 is normal browsing, 102 while a
     * list popup is open (openList), 103 while a field is edited inline (handleInputField).
     * setState copies the value into page.inputState.
     */
    public int state = 101;
    public int width;
    private int height;
    public boolean suppressRedraw = false;
    private int bottomInset;
    /**
     * Once true, loadPage no longer fetches and asks view.confirmExternal about the target
     * instead; buildRequest clears it for URL action 2.
     */
    private boolean abortLoad;
    private static int idCounter = 0;
    private boolean suppressInput;
    private static TaskScheduler scheduler;
    public boolean needsRepaint = false;
    /**
     * Set by reload: commitPage then leaves the previous entry's saved view alone, and
     * commitNavigation does not remove the current entry. loadPage and commitNavigation clear it.
     */
    private boolean navigating;
    private final Rect verticalScrollBar = new Rect();
    private final Rect horizontalScrollBar = new Rect();
    /**
     * True while showEntry reloads or reparses a history entry until commitEntry shows it. While
     * set, paging and jump moves return at once, scroll-bar taps and drags do not scroll,
     * handleAnchor refuses, and applyResponse commits only on the final part.
     */
    private boolean busy;
    public Vector history = new Vector(5, 2);
    /**
     * Index of the current entry in history, -1 when empty. goBack and goForward move it before
     * the page arrives; commitNavigation and state 5006 move it back.
     */
    private int historyIndex = -1;
    private final Object lock = new Object();
    /**
     * pendingRequest and pendingHandle describe one tracked transfer (its request and
     * ProgressTracker handle); finishPending ends both and resets them to null and -1.
     */
    private HttpRequest pendingRequest = null;
    private int pendingHandle = -1;
    /**
     * The request kept for URL action 5 by buildRequest: loadPage fetches it without a history
     * entry, resendDeferred repeats it, onEvent case 105 installs its reply, and commitNavigation
     * cancels it.
     */
    private HttpRequest deferredRequest = null;
    /**
     * Maps the key returned by postFetch to the entry being refetched, so onStateChanged can find
     * and drop that entry when the key reports a state; forgetEntry removes a key and sets the
     * table back to null once it is empty.
     */
    private Hashtable entriesByKey;
    /**
     * Scroll bars are drawn only while this is set. scrollbarShownAt is -1 until the first paint
     * that shows them, then that paint's time; paint clears both 500 ms later.
     */
    private boolean scrollbarsVisible;
    private long scrollbarShownAt = -1L;
    // 0 = new page, 1 = back, 2 = forward
    private byte navDirection;
    public boolean exitRequested = false;
    public boolean keyHandled = true;
    /** Set by the app when it opens this tab for a new page and selects it. */
    public boolean activated;
    /** True for the tab the app opens first at start-up, the start page. */
    public boolean startPage;
    /** The shown page's #fragment while it has not arrived yet. */
    private String pendingAnchor;
    /**
     * One loader shared by all tabs; every call passes instanceKey as the tab key.
     */
    private final PageLoader2 pageLoader = PageLoader2.getInstance();
    /**
     * The application object, set outside this class; handleLink, applyResponse and the image
     * viewer use it.
     */
    public static BrowserController2 app;
    /**
     * Limit for inline numeric editing, set by handleInputField and checked by onKey before a
     * digit is inserted.
     */
    private int maxInputLength;
    /**
     * Pointer tracking shared by handlePointer and handleListPointer: tapped means a press focused
     * a node, dragged that a drag scrolled, dragStartX and dragStartY the last point used (-1 when
     * none), pressOnControl that the press grabbed the caret or mark, and dragMode is 1 after a
     * press, 2 for a vertical and 3 for a horizontal drag.
     */
    private boolean tapped = false;
    public boolean dragged = false;
    private boolean dragStarted = false;
    private int dragStartX = -1;
    private int dragStartY = -1;
    private boolean pressOnControl;
    private int dragMode = 0;
    /**
     * Static lock shared by all tabs for swapping page and for the hot-item update in onTimer.
     */
    private static Object pageLock;

    static {
        app = null;
        pageLock = new Object();
    }

    /**
     * The instance is registered under its key with the cache manager's event sender; close
     * unregisters it. view must not be null, since nearly every action ends in a call on it.
     */
    protected BrowserController(BrowserHost view) {
        this.view = view;
        CacheManager.getInstance().eventSender.register(this.instanceKey, this);
        this.needsRepaint = false;
    }

    /**
     * Pre-increments the shared counter and keeps it below 256, so ids run 1, 2, ..., 255, 0, 1;
     * for example 255 becomes 256 % 256 = 0. Being static synchronized, tabs created on different
     * threads get distinct consecutive ids.
     */
    private static synchronized int nextInstanceId() {
        return idCounter = ++idCounter % 256;
    }

    /**
     * Runs at the start of every paint and from restoreSession and serializeState: it shows
     * pendingPage once it differs from page and has a model. Unless a reload is running, the view
     * of the page being replaced is saved into the entry before the current one, which for a new
     * page is the entry of the page being left, since pushEntry has already made the new entry
     * current.
     */
    private void commitPage() {
        if (this.page != this.pendingPage && this.pendingPage != null && this.pendingPage.model != null) {
            PageData previous;
            if (!this.navigating && (previous = this.previousEntry()) != null && this.page != null) {
                previous.saveView(this.page);
            }

            synchronized (pageLock) {
                // For the tab with key "1" every swap clears the hot-item offset and count,
                // because onTimer removes hotItemCount items after its anchor and the new page
                // holds none of the old ones; it also schedules the refresh job that onTimer
                // handles.
                if (this.instanceKey.equalsIgnoreCase("1") && this.page != this.pendingPage) {
                    PageLoader2.hotOffset = 0;
                    AppConfig.hotItemCount = 0;
                    this.scheduleRefresh(AppConfig.refreshInterval);
                }

                // The swap and updateBounds happen under pageLock, which onTimer also holds while
                // it edits the page's items.
                this.page = this.pendingPage;
                this.updateBounds();
                // a link to another page's #fragment opens that page at the anchor; one not yet
                // arrived is looked for again in the later parts (applyResponse)
                int hash = this.page.url == null ? -1 : this.page.url.indexOf('#');
                this.pendingAnchor = this.busy || hash < 0 ? null : this.page.url.substring(hash);
                if (this.pendingAnchor != null && this.handleAnchor(this.pendingAnchor)) {
                    this.pendingAnchor = null;
                }
                // The host hears of the swap while the lock is still held.
                this.view.onPageSwapped();
            }
        }
    }

    /**
     * Node text for the access-token search in applyResponse: a leaf gives its own attribute 155,
     * a node with children the children's attribute 155 joined in order, without the parent's own
     * value.
     */
    private static String collectText(LayoutNode node) {
        if (node.children == null) {
            return node.getStringAttr((short) 155);
        }
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < node.children.length; index++) {
            buffer.append(node.children[index].getStringAttr((short) 155));
        }
        return buffer.toString();
    }

    /**
     * Order matters: the background is filled, commitPage may swap in the pending view, and only
     * then does the renderer paint page, so a frame shows the page that is current after the swap.
     * Any exception is caught and dropped, leaving the canvas as painted so far.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setColor(SessionManager.getTheme().getFillColor());
            graphics.fillRect(0, 0, this.width, this.height);
            this.commitPage();
            SessionManager.getRenderer().paint(graphics, this.page, this);
            if (!this.scrollbarsVisible) {
                return;
            }

            if (this.page != null) {
                // The bars are 4 px strips: the vertical one at the right edge of the page view
                // over its full height, the horizontal one along the bottom of the whole canvas.
                // handlePointer hit-tests these same rectangles, which are set only here. The
                // thumb painters get -scrollY and -scrollX as positive offsets, since the page
                // scrolls by negative values.
                this.verticalScrollBar.set(this.page.viewWidth - 4, 0, 4, this.page.viewHeight);
                this.horizontalScrollBar.set(0, this.height - 4, this.page.viewWidth, 4);
                BrowserPainter.drawVScrollThumb(-this.page.scrollY, this.page.bottomPadding,
                        this.verticalScrollBar.x + this.verticalScrollBar.width, this.verticalScrollBar.y,
                        this.verticalScrollBar.height, graphics);
                BrowserPainter.drawHScrollThumb(-this.page.scrollX, this.page.rightPadding,
                        this.horizontalScrollBar.x, this.horizontalScrollBar.y + this.horizontalScrollBar.height,
                        this.horizontalScrollBar.width, graphics);
            } else {
                // Without a page the bars become empty rectangles, so no tap can hit them.
                this.verticalScrollBar.set(0, 0, 0, 0);
                this.horizontalScrollBar.set(0, 0, 0, 0);
            }

            // Asks for another frame while the bars show, so a later paint sees the 500 ms expiry.
            // Example: bars first painted at t = 1000 ms are hidden by the first paint at t = 1501
            // ms or later.
            this.view.repaintLater();
            long now = System.currentTimeMillis();
            // scroll bars stay visible for half a second after the last scroll
            if (this.scrollbarShownAt != -1L) {
                if (now - this.scrollbarShownAt > 500L) {
                    this.scrollbarShownAt = -1L;
                    this.scrollbarsVisible = false;
                }
                return;
            }
            this.scrollbarShownAt = now;
        } catch (Exception e) {
        }
    }

    /**
     * Only a page with a model is redrawn; redrawAll marks the whole page before the repaint.
     */
    public final void refreshPage() {
        if (this.page != null && this.page.model != null) {
            this.page.redrawAll = true;
            this.repaint();
        }
    }

    /**
     * Acts on the shared renderer rather than one tab; relayout and applyTheme call it so the
     * buffer is rebuilt.
     */
    public static void refreshCurrent() {
        SessionManager.getRenderer().refresh();
    }

    /**
     * Rebuilds a tab from serializeState's output: pageData is the page content, stateData the
     * view. stateData is read as a UTF url, ints scrollX, scrollY, a focus index (skipped),
     * bottomPadding and a count, then count tagged values keyed by node index (3: boolean, 2:
     * string, 0: int), then a font-size byte. A read error stops parsing and keeps the defaults
     * for the fields not reached.
     */
    public final void restoreSession(byte[] pageData, byte[] stateData) {
        String url = "";
        int scrollX = 0;
        int scrollY = 0;
        int paddingY = 0;
        byte fontSize = AppConfig.defaultFontSize;
        Hashtable formValues = new Hashtable();
        ByteArrayInputStream recordBytes = new ByteArrayInputStream(stateData);
        DataInputStream recordStream = new DataInputStream(recordBytes);
        try {
            url = recordStream.readUTF();
            scrollX = recordStream.readInt();
            scrollY = recordStream.readInt();
            recordStream.readInt();
            paddingY = recordStream.readInt();
            int count = recordStream.readInt();
            for (int index = 0; index < count; index++) {
                byte valueTag;
                if ((valueTag = recordStream.readByte()) == 3) {
                    formValues.put(new Integer(recordStream.readInt()), new Boolean(recordStream.readBoolean()));
                } else if (valueTag == 2) {
                    formValues.put(new Integer(recordStream.readInt()), recordStream.readUTF());
                } else if (valueTag == 0) {
                    formValues.put(new Integer(recordStream.readInt()), new Integer(recordStream.readInt()));
                }
            }
            fontSize = recordStream.readByte();
        } catch (Exception e) {
        } finally {
            try {
                recordStream.close();
            } catch (Exception e) {
            }
            try {
                recordBytes.close();
            } catch (Exception e) {
            }
        }

        // An entry is pushed for the url before loading so the restored page has its own history
        // entry. Form values ride on it only for restoreView, which runs if loadWithListener has
        // produced a model by the time it returns, and are cleared afterwards.
        HttpRequest request = new HttpRequest(url);
        PageData entry = new PageData(request.url, request.body, request.getHeader("Referer"), request.method);
        this.pushEntry(entry);
        this.currentEntry = entry;
        this.currentEntry.formValues = formValues;
        this.pageLoader.loadWithListener(this.instanceKey, url, pageData, this);
        if (this.pendingPage.model != null) {
            this.currentEntry.restoreView(this.pendingPage);
        }

        this.currentEntry.formValues = null;
        // Scroll, font and padding from the record override whatever the load set; commitPage then
        // shows the view at once instead of waiting for a paint.
        this.pendingPage.url = url;
        this.pendingPage.scrollX = scrollX;
        this.pendingPage.scrollY = scrollY;
        this.pendingPage.fontSizeIndex = fontSize;
        this.pendingPage.bottomPadding = paddingY;
        this.commitPage();
    }

    /**
     * Loads like a typed address: no Referer header is sent.
     */
    public final void openUrl(String url) {
        this.loadPage(url, false);
    }

    public final void setStartPage(boolean value) {
        this.startPage = value;
    }

    /**
     * Opens target in this tab as a new page. title, when given, names the page until the page
     * reports its own title. Returns false when there is no target.
     */
    public final boolean openLink(String target, String title) {
        if (target == null || target.length() == 0) {
            return false;
        }
        // the start page's address (a History entry of it) opens it from its data, as Back does
        if ("browser://homepage/".equals(target)) {
            this.applyHomeData(AppConfig.getDefaultHomePage());
            return true;
        }
        this.openUrl(target);
        // The title goes only on a new pending view; when loadPage made none (pendingPage is still
        // the page on screen, as after a refused skin URL), the shown page keeps its title.
        if (title != null && this.pendingPage != null && this.pendingPage != this.page) {
            this.pendingPage.title = title;
        }
        return true;
    }

    /**
     * After a zoom change. The server lays pages out for the font size, so the shared buffer is
     * dropped and the page is fetched again.
     */
    public final void relayout() {
        refreshCurrent();
        // A fetch is only needed when a document is shown.
        if (this.hasDocument()) {
            this.reload();
        }
    }

    /**
     * Called by SessionManager when it gets a new Theme: the buffer painted in the old colours is
     * dropped and the tab is painted again.
     */
    public final void applyTheme() {
        refreshCurrent();
        this.repaint();
    }

    public final void reload() {
        // For a current entry, navigating is set so commitPage leaves the previous entry's view
        // alone and commitNavigation keeps the entry. originalUrl becomes the address the page
        // last arrived from (applyResponse stores event.url in url), and the entry is reused
        // rather than a new one pushed. Without an entry the shown url is loaded as a new page.
        if (this.page != null) {
            synchronized (this.historyLock()) {
                if (this.currentEntry != null) {
                    this.navigating = true;
                    if (this.currentEntry.url != null && this.currentEntry.url.length() > 0) {
                        this.currentEntry.originalUrl = this.currentEntry.url;
                    }

                    this.createPendingEntry(this.currentEntry);
                    this.navDirection = 0;
                    if (this.rebuildStartPage(this.currentEntry.originalUrl)) {
                        return;
                    }
                    // The request passes through buildRequest, so skin action URLs keep their
                    // handling on reload, but fetchContent is called directly, bypassing
                    // prepareRequest and the history push.
                    HttpRequest request = this.buildRequest(this.currentEntry.originalUrl, 50);
                    this.pageLoader.fetchContent(this.instanceKey, request);
                } else {
                    this.loadPage(this.page.url, false);
                }
            }
        }
    }

    /** The start page has no stored copy: an entry of it is built again from its data, not fetched. */
    private boolean rebuildStartPage(String url) {
        // Only the exact start-page address matches; the stored home-page bytes are then posted to
        // the loader under this tab's key.
        if (!"browser://homepage/".equals(url)) {
            return false;
        }
        this.pageLoader.postData(this.instanceKey, AppConfig.getDefaultHomePage(), false);
        return true;
    }

    /**
     * scroll is the scroll amount from a focus move. 0 means the focus moved without scrolling.
     * Moving up with no scroll at the very top of the page (caret y under 10 px and scrollY 0)
     * hands focus out of the page when exitAtTop is set.
     */
    private void handleSelection(int scroll, boolean exitAtTop, LayoutNode previousFocus) {
        // Three cases: no scroll at the very top may hand focus out of the page; no scroll
        // elsewhere redraws only the old and new focus and then the screen; a non-zero scroll
        // shifts the renderer's buffer by that amount and shows the scroll bars.
        if (scroll == 0 && this.page.cursorY < 10 && this.page.scrollY == 0) {
            if (exitAtTop) {
                this.view.leavePage();
                SessionManager.getCurrentSession().exitRequested = true;
            }
        } else if (scroll == 0) {
            SessionManager.getTheme().setEnabled(true);
            // Both regions are redrawn because the old focus must lose its highlight and the new
            // one gain it.
            if (scroll == 0 && previousFocus != this.page.focusedItem) {
                if (previousFocus != null) {
                    this.drawRegion(previousFocus);
                }

                if (this.page.focusedItem != null) {
                    this.drawRegion(this.page.focusedItem);
                }
            }

            this.view.repaintArea(0, 0, this.width, this.height);
        } else {
            SessionManager.getRenderer().scrollBy(scroll);
            if (null != this.page.focusedItem) {
                this.drawRegion(this.page.focusedItem);
            }

            this.scrollbarsVisible = true;
            this.repaint();
        }
    }

    /**
     * A node split into parts is redrawn part by part; each rectangle is moved into screen
     * coordinates by adding scrollY. A node without parts uses its own rectangle.
     */
    private void drawRegion(LayoutNode node) {
        if (node.children != null && node.children.length != 0) {
            int count = node.children.length;
            for (int index = 0; index < count; index++) {
                LayoutNode part = node.children[index];
                this.view.repaintArea(part.x, part.y + this.page.scrollY, part.width, part.height);
            }
            return;
        }
        this.view.repaintArea(node.x, node.y + this.page.scrollY, node.width, node.height);
    }

    /** Moves the focus to the nearest link below (the DOWN key; onKey maps DOWN the same way). */
    public final int moveFocusDown() {
        // The result stays -1 when there is no page.
        int result = -1;
        if (this.page != null) {
            LayoutNode node = this.page.focusedItem;
            result = this.page.moveDownToLink();
            this.handleSelection(result, false, node);
        }
        return result;
    }

    /**
     * Java evaluates arguments left to right, so the caret bounds are read before moveCursorUpLine
     * moves the caret; updateSelectionRect then repaints the span between the old and new
     * positions and applies the scroll the move returned. moveCaretDown, moveCaretLeft and
     * moveCaretRight follow the same pattern.
     */
    public final void moveCaretUp() {
        this.updateSelectionRect(this.page.getCharBounds(this.page.cursorElem, this.page.cursorItem, this.page.cursorChar),
                this.page.moveCursorUpLine());
    }

    /**
     * Moves the focus to the nearest link above (the UP key); at the top of the page the focus
     * goes to the host.
     */
    public final int moveFocusUp() {
        SessionManager.getTheme().setEnabled(true);
        int result = -1;
        if (this.page != null) {
            LayoutNode node = this.page.focusedItem;
            result = this.page.moveUpToLink();
            this.handleSelection(result, true, node);
        }
        return result;
    }

    public final void moveCaretDown() {
        this.updateSelectionRect(this.page.getCharBounds(this.page.cursorElem, this.page.cursorItem, this.page.cursorChar),
                this.page.moveCursorDownLine());
    }

    /**
     * A result of -1 means the link move failed; on the left side that hands focus out of the
     * page, on the right (selectRight) it does nothing. Any other result is a horizontal scroll
     * amount.
     */
    public final int selectLeft() {
        int result = -1;
        if (this.page != null) {
            result = this.page.moveLeftToLink();
            this.handleHorizontalMove(result, true);
        }
        return result;
    }

    public final void moveCaretLeft() {
        this.updateSelectionRect(this.page.getCharBounds(this.page.cursorElem, this.page.cursorItem, this.page.cursorChar),
                this.page.moveCursorBackward());
    }

    public final int selectRight() {
        int result = -1;
        if (this.page != null) {
            result = this.page.moveRightToLink();
            this.handleHorizontalMove(result, false);
        }
        return result;
    }

    /**
     * Unlike handleSelection, a result of 0 still reaches the renderer as a zero scroll and
     * repaints the whole screen.
     */
    private void handleHorizontalMove(int scroll, boolean exitAtEdge) {
        if (scroll == -1) {
            if (exitAtEdge) {
                this.view.leavePage();
                SessionManager.getCurrentSession().exitRequested = true;
            }
        } else {
            SessionManager.getRenderer().scrollHorizontally(scroll);
            this.scrollbarsVisible = true;
            this.view.repaintArea(0, 0, this.width, this.height);
        }
    }

    public final void moveCaretRight() {
        this.updateSelectionRect(this.page.getCharBounds(this.page.cursorElem, this.page.cursorItem, this.page.cursorChar),
                this.page.moveCursorForward());
    }

    /**
     * Pages up; pageDown pages down. These selection moves are ignored while a cached page is
     * being restored, because the page they act on is about to be replaced.
     */
    public final int pageUp(boolean flag) {
        if (this.busy) {
            return -1;
        }
        if (this.page != null) {
            LayoutNode node = this.page.focusedItem;
            int result = this.page.scrollUpward(false);
            this.handleSelection(result, true, node);
            return result;
        }
        return -1;
    }

    public final int pageDown() {
        if (this.busy) {
            return -1;
        }
        if (this.page != null) {
            LayoutNode node = this.page.focusedItem;
            int result = this.page.scrollDownward();
            this.handleSelection(result, false, node);
            return result;
        }
        return -1;
    }

    /**
     * The scroll result passes through handleSelection first, so at the top of the page focus may
     * leave it as with UP; then focusAtCursor picks a focus at the new position. moveToBottom does
     * the same toward the end without the exit case.
     */
    public final void moveToTop() {
        if (this.busy) {
            return;
        }
        if (this.page != null) {
            LayoutNode node = this.page.focusedItem;
            this.handleSelection(this.page.scrollToTop(), true, node);
            this.page.focusAtCursor();
        }
    }

    public final void moveToBottom() {
        if (this.busy) {
            return;
        }
        if (this.page != null) {
            LayoutNode node = this.page.focusedItem;
            this.handleSelection(this.page.scrollToBottom(), false, node);
            this.page.focusAtCursor();
        }
    }

    /**
     * Abandons the navigation in flight when its page has not been shown (page still differs from
     * pendingPage): a new page's entry is removed unless this is a reload or there is no earlier
     * entry, and a back or forward move has its index change reversed, per navDirection.
     * currentEntry is re-read from historyIndex, the tracked transfer ends silently, and the
     * loader cancels either the deferred skin request or the entry's load.
     */
    public final void commitNavigation() {
        // Read before currentEntry is replaced below, so the cancel targets the load that was
        // running.
        String url = this.currentEntry != null ? this.currentEntry.originalUrl : null;
        if (this.page != null && this.page != this.pendingPage) {
            if (this.navDirection == 0) {
                if (!this.navigating && this.hasPrevious()) {
                    this.removeEntry(this.currentEntry);
                }
            } else if (this.navDirection == 1) {
                this.historyIndex++;
            } else if (this.navDirection == 2) {
                this.historyIndex--;
            }

            this.pendingPage = null;
            this.currentEntry = this.currentEntryOrNull();
        }

        this.navigating = false;
        this.finishPending(2, false);
        if (this.deferredRequest != null) {
            this.pageLoader.cancelLoad(this.instanceKey, this.deferredRequest.targetUrl);
            this.deferredRequest = null;
            return;
        }
        this.pageLoader.cancelLoad(this.instanceKey, url);
    }

    /**
     * Called when Back or Forward interrupts a restore still in progress; the loader drops its
     * work for the entry being restored before another one starts.
     */
    private void endRestore() {
        if (this.currentEntry != null) {
            this.pageLoader.cancelLoad(this.instanceKey, this.currentEntry.originalUrl);
        }
    }

    /**
     * Nothing happens unless a value changed. The page viewport gets height minus bottomInset
     * while the renderer and AppConfig get the full size. Example: 240x320 with a 20 px inset
     * gives a 240x300 viewport.
     */
    public final void setSize(int width, int height, int bottomInset) {
        if (this.width != width || this.height != height || this.bottomInset != bottomInset) {
            this.width = width;
            this.height = height;
            this.bottomInset = bottomInset;
            this.updateBounds();
            SessionManager.getRenderer().setSize(width, height);
            AppConfig.setScreenSize((short) width, (short) height);
        }
    }

    private void updateBounds() {
        if (this.page != null) {
            this.page.setViewport(this.width, this.height - this.bottomInset);
        }
    }

    /**
     * Makes this tab the current session, served by the shared renderer and theme, then repaints
     * it; the loader gets this tab's key first.
     */
    public final void onShow() {
        this.pageLoader.setHomeUrl(this.instanceKey);
        SessionManager.setCurrentSession(this);
        this.refreshPage();
    }

    /**
     * Drops the list of images the page still waits for.
     */
    public final void clearPendingImages() {
        if (this.page != null) {
            this.page.pendingImages.clear();
        }
    }

    /**
     * The index is decremented right away, with navDirection 1 recording how to undo it.
     * commitNavigation or state 5006 adds it back if the page never arrives. The load it starts
     * is entered backward (CacheEntry.autoLoad), so a card's onenterbackward loads, not its onenterforward.
     */
    public final boolean goBack() {
        // A restore still running is cancelled before another entry is shown.
        if (this.busy) {
            this.endRestore();
        }

        PageData entry;
        if ((entry = this.previousEntry()) == null) {
            return false;
        }
        synchronized (this.historyLock()) {
            this.pageLoader.backwardTab = this.instanceKey;
            this.showEntry(entry);
            this.navDirection = 1;
            this.historyIndex--;
        }
        return true;
    }

    /**
     * Saves the view and form of the page being left, then loads the target entry. A cached body
     * is parsed again locally and the start page is built again from its data. A stale entry is
     * fetched as a plain GET. Anything else is fetched again with its original method, body and
     * referer.
     */
    private void showEntry(PageData entry) {
        // The page being left keeps its scroll and form state in its entry, so returning to it can
        // restore them.
        if (this.currentEntry != null && this.page != null) {
            this.currentEntry.saveView(this.page);
            if (this.page.model != null) {
                this.currentEntry.saveForm(this.page.model);
            }
        }

        this.currentEntry = entry;
        this.createPendingEntry(entry);
        // A stored body is parsed again with the font size it was laid out with; busy makes
        // applyResponse call commitEntry on the final part.
        if (entry.cachedData != null) {
            this.busy = true;
            this.pageLoader.submitBuffer(this.instanceKey, entry.cachedData, entry.fontSize);
            return;
        }
        if (this.rebuildStartPage(entry.originalUrl)) {
            return;
        }
        // Entries marked stale by removeEntriesFor are fetched as a fresh GET without busy, so
        // applyResponse treats the reply as a new page and refreshes the entry's url and response.
        if (entry.stale) {
            HttpRequest request = new HttpRequest(entry.url);
            this.pageLoader.fetchContent(this.instanceKey, request);
            return;
        }
        // The key from postFetch is kept so onStateChanged can map a report for it back to this
        // entry.
        this.busy = true;
        if (entry != null) {
            String key = this.pageLoader.postFetch(this.instanceKey, entry.url, entry.referer, entry.method, entry.body);
            if (this.entriesByKey == null) {
                this.entriesByKey = new Hashtable(1);
            }
            this.entriesByKey.put(key, entry);
        }
    }

    /**
     * Forward history comes first; with none, the page's next url opens as a new page only if the
     * loader already prefetched it. The index moves after showEntry with navDirection 2, so an
     * abandoned load can reverse it.
     */
    public final boolean goForward() {
        if (this.busy) {
            this.endRestore();
        }

        int next = this.historyIndex + 1;
        PageData entry = next < this.history.size() ? (PageData) this.history.elementAt(next) : null;
        if (entry == null) {
            if (this.pageLoader.isPrefetched(this.instanceKey, this.page.nextUrl)) {
                this.loadPage(this.page.nextUrl, false);
                return true;
            }
            return false;
        }
        synchronized (this.historyLock()) {
            this.showEntry(entry);
            this.navDirection = 2;
            this.historyIndex++;
        }
        return true;
    }

    /**
     * Tears the tab down: the loader forgets the tab's key, history is emptied and set to null (so
     * history methods must not run afterwards), the page is cleared and the listener unregistered.
     */
    public final void close() {
        this.pageLoader.removeUrl(this.instanceKey);
        if (this.history != null) {
            this.history.removeAllElements();
            this.history = null;
        }

        this.page.clear();
        CacheManager.getInstance().eventSender.unregister(this);
    }

    /**
     * Scrolls to a "#name" anchor: the "#" is removed and the first model node whose attribute 114
     * or 127 equals the rest is brought into view. "top" and "bottom" apply only when no node has
     * that name; for example "#bottom" with no such node calls moveToBottom. Returns false while
     * busy, for null or a bare "#", and when nothing matches.
     */
    private boolean handleAnchor(String anchor) {
        if (this.busy) {
            return false;
        }
        if (anchor != null && anchor.length() > 1) {
            String key = anchor.substring(1);
            ByteWriter nodes = this.page.model.nodes;
            for (int index = 0; index < nodes.size(); index++) {
                LayoutNode node = (LayoutNode) nodes.get(index);
                String id = node.getStringAttr((short) 114);
                String anchorName = node.getStringAttr((short) 127);
                if (key.equals(id) || key.equals(anchorName)) {
                    // scrollToItem returns how far the page moved; the renderer's buffer shifts by
                    // the same amount so the painted image matches.
                    int offset = this.page.scrollToItem(index);
                    SessionManager.getRenderer().scrollBy(offset);
                    return true;
                }
            }

            if (key.equals("top")) {
                this.moveToTop();
                return true;
            }

            if (key.equals("bottom")) {
                this.moveToBottom();
                return true;
            }
        }
        return false;
    }

    /**
     * History first: prepareRequest pushes the entry and a fresh pending view, then the fetch
     * starts, so responses land in the view made for this request.
     */
    private void loadRequest(HttpRequest request) {
        this.prepareRequest(request);
        this.sendRequest(this.instanceKey, request);
    }

    /**
     * A null request does nothing. The current entry keeps the scroll and form values of the page
     * being left before the new entry replaces it as current.
     */
    private void prepareRequest(HttpRequest request) {
        if (request != null) {
            if (this.currentEntry != null && this.page != null) {
                this.currentEntry.saveView(this.page);
                if (this.page.model != null) {
                    this.currentEntry.saveForm(this.page.model);
                }
            }

            // An address containing a fixed marker, matched in upper case, replaces the current
            // entry instead of stacking on it, so that page does not stay in the back history.
            if (this.currentEntry != null && request.url.toUpperCase().indexOf("MTT-Q-GUID") != -1
                    && this.history.size() > 0) {
                this.removeEntry(this.currentEntry);
            }

            // The entry records url, body, Referer and method, which showEntry uses to repeat the
            // request.
            PageData entry = new PageData(request.url, request.body, request.getHeader("Referer"),
                    request.method);
            this.pushEntry(entry);
            this.currentEntry = entry;
            synchronized (this.historyLock()) {
                this.createPendingEntry(this.currentEntry);
            }
        }
    }

    /**
     * Common path for links and addresses: any tracked transfer ends silently, the reload flag and
     * deferred request are cleared, and the target is resolved against the current page's display
     * name. buildRequest may return null after a skin alert, and then nothing is fetched.
     */
    private void loadPage(String url, boolean sendReferer) {
        this.finishPending(2, false);
        this.navigating = false;
        this.deferredRequest = null;
        String baseUrl;
        // When the current page has no display name its title is set to the target and the target
        // is resolved against null.
        if ((baseUrl = BrowserView.getDisplayName(this.page)) == null) {
            this.page.title = url;
        }

        String targetUrl = ResourceStore.resolve(url, baseUrl);
        HttpRequest request;
        if ((request = this.buildRequest(targetUrl, 50)) != null) {
            if (!this.abortLoad) {
                // The Referer is sent only when a caller asks for it, as handleLink and list items
                // do.
                if (sendReferer) {
                    request.setHeader("Referer", baseUrl);
                }

                this.markFocusedVisited();
                // For URL action 5 buildRequest has just stored this same request as
                // deferredRequest, so it is fetched directly, with no history entry and no new
                // pending view.
                if (request.type == 57 && request.equals(this.deferredRequest)) {
                    this.pageLoader.fetchContent(this.instanceKey, request);
                    return;
                }

                this.loadRequest(request);
                return;
            }

            // With abortLoad set the target is offered to the host instead; only an accepted
            // target is recorded and its link marked visited.
            if (this.view.confirmExternal(targetUrl)) {
                StringUtils.record((byte) 2, (byte) 0, targetUrl);
                this.markFocusedVisited();
            }
        }
    }

    /**
     * Returns the number in the "KmttWap_Act" parameter of skin URLs (a skin domain, or a fixed
     * skin path found after the first character). Any other URL, a missing or empty parameter, a
     * non-numeric value or any exception gives -1.
     */
    private static int getActionCode(String url) {
        try {
            String action;
            if (!AppConfig.isSkinDomain(ResourceStore.getHost(url)) && url.indexOf("203.0.113.10/skin") <= 0
                    || (action = StringUtils.getParam("KmttWap_Act", url)) == null || action.length() <= 0) {
                return -1;
            }
            return Integer.parseInt(action);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Makes the request and applies the skin actions: 2 replaces it with a type-55 POST carrying
     * DeviceInfo.collect() and clears abortLoad; 3 turns it into a silent multipart POST of type
     * 57 with retries 5; 5 does the same when SkinManager can install the skin and keeps it as
     * deferredRequest. Other codes leave a plain request of the given type; null means an alert
     * was shown instead.
     */
    private HttpRequest buildRequest(String url, int type) {
        HttpRequest request = new HttpRequest(url);
        request.type = type;
        int actionCode;
        if ((actionCode = getActionCode(url)) == 2) {
            this.abortLoad = false;
            byte[] data = DeviceInfo.collect();
            request = new HttpRequest(55, url, data);
            request.method = "POST";
            request.setHeader("Content-Type", "application/multipart-formdata");
        } else if (actionCode == 3) {
            request.type = 57;
            request.method = "POST";
            request.retries = 5;
            request.setHeader("Content-Type", "application/multipart-formdata");
            request.silent = true;
        } else if (actionCode == 5) {
            if (SkinManager.canInstall(SkinManager.parse(url))) {
                request.type = 57;
                request.method = "POST";
                request.retries = 5;
                request.setHeader("Content-Type", "application/multipart-formdata");
                request.silent = true;
                this.deferredRequest = request;
                String skinId;
                if ((skinId = StringUtils.getParam("id", url)) != null) {
                    try {
                        // A skin id already installed stops the request with an alert; an id that
                        // is not a number is ignored and the request goes ahead.
                        if (SkinManager.isInstalled(Integer.parseInt(skinId))) {
                            request = null;
                            this.view.showAlert(LocaleManager.translate("qtj_skin_exist_alert"),
                                    BrowserController2.skinExistsAlert);
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                // When SkinManager refuses the skin an alert is shown and nothing is fetched.
                this.view.showAlert(LocaleManager.translate("qtj_skin_full_alert"), BrowserController2.skinFullAlert);
                request = null;
            }
        }
        return request;
    }

    /**
     * The key is compared by identity, so callers must pass this tab's instanceKey object itself.
     * The load goes straight to sendRequest, so no history entry or pending view is made.
     */
    public final void openWithReferer(String key, String target, String referer) {
        if (key == this.instanceKey) {
            this.deferredRequest = null;
            HttpRequest request = new HttpRequest(target);
            if (referer != null) {
                request.setHeader("Referer", referer);
            }
            this.sendRequest(key, request);
        }
    }

    /**
     * Keeps page.inputState equal to state so the page sees the current input mode.
     */
    private void setState(int newState) {
        this.state = newState;
        if (this.page != null) {
            this.page.inputState = newState;
        }
    }

    /**
     * Acts on the focused node by its tag. For tags 3, 49, 21 and 36 a script node id in attribute
     * 200 wins and is sent as a broker event. For tags 3 and 49, attribute 12 equal to 2 follows
     * the href in attribute 110 and 93 runs the target whose id is in attribute 201. checkLogin
     * lets the host's auto-login take a filled login form first.
     */
    public final void handleActivate(boolean checkLogin) {
        LayoutNode node;
        if ((node = this.page.focusedItem) != null) {
            int scriptNode = node.getIntAttr((short) 200);
            switch (node.tag) {
                case 3:
                case 49: {
                    if (scriptNode != Integer.MIN_VALUE) {
                        this.dispatchBrokerEvent(scriptNode, (byte) -73, checkLogin);
                        return;
                    }
                    int linkType;
                    if ((linkType = node.getIntAttr((short) 12)) == 2) {
                        String href;
                        if ((href = node.getStringAttr((short) 110)) != null) {
                            this.handleLink(href, node);
                        }
                        break;
                    }
                    int targetId;
                    // The target is found by id among the model's forms and only the first match
                    // runs: kind 1 builds a request from the action and the page variables, kind 2
                    // goes back when possible, kind 3 reloads.
                    if (linkType == 93 && (targetId = node.getIntAttr((short) 201)) != Integer.MIN_VALUE) {
                        int count = this.page.model.forms.size();
                        for (int index = 0; index < count; index++) {
                            WmlTarget target = (WmlTarget) this.page.model.forms.elementAt(index);
                            if (targetId == target.id) {
                                if (checkLogin && this.tryAutoLogin()) {
                                    return;
                                }
                                try {
                                    if (target.kind == 1) {
                                        boolean sendReferer = target.sendReferer;
                                        String action = target.action;
                                        // method 0 means POST, as in submitForm.
                                        boolean post = target.method == 0;
                                        String href = BrowserView.substituteVariables(this.page.namedItems, action, true);
                                        String query;
                                        // The encoder can leave a trailing "&" or "&amp;". Either
                                        // one is removed so the query does not end in an empty
                                        // pair. Example: "a=1&b=2&" becomes "a=1&b=2".
                                        if ((query = BrowserView.buildQueryString(target, this.page.namedItems, true)).length() > 0
                                                && query.charAt(query.length() - 1) == '&') {
                                            query = query.substring(0, query.length() - 1);
                                        } else if (query.length() >= 5 && query
                                                .substring(query.length() - 5, query.length()).compareTo("&amp;") == 0) {
                                            query = query.substring(0, query.length() - 5);
                                        }

                                        String targetUrl = ResourceStore.resolve(href, this.page.url);
                                        HttpRequest request;
                                        if (post) {
                                            request = new HttpRequest(targetUrl);
                                            request.body = StringUtils.toUtf8Bytes(query);
                                            request.method = "POST";
                                        } else {
                                            String fullUrl;
                                            // Without a '?' the query starts a new query string.
                                            // Otherwise it is appended, with a '&' added first if
                                            // needed.
                                            if (targetUrl.indexOf('?') < 0) {
                                                fullUrl = new StringBuffer().append(targetUrl).append('?').append(query)
                                                        .toString();
                                            } else {
                                                if (targetUrl.charAt(targetUrl.length() - 1) != '&') {
                                                    targetUrl = new StringBuffer().append(targetUrl).append('&')
                                                            .toString();
                                                }
                                                fullUrl = new StringBuffer().append(targetUrl).append(query).toString();
                                            }
                                            request = new HttpRequest(fullUrl);
                                            request.method = "GET";
                                        }

                                        // The Referer is the page's display name, sent only when
                                        // the target asks for it.
                                        String referer = BrowserView.getDisplayName(this.page);
                                        if (sendReferer) {
                                            request.setHeader("Referer", referer);
                                        }

                                        this.loadRequest(request);
                                        return;
                                    }

                                    if (target.kind == 2) {
                                        if (this.hasPrevious()) {
                                            this.goBack();
                                        }
                                        return;
                                    }

                                    if (target.kind == 3) {
                                        this.reload();
                                    }
                                    return;
                                } catch (Throwable e) {
                                    return;
                                }
                            }
                        }
                    }
                    return;
                }
                case 15:
                    if (node instanceof InputElement) {
                        InputElement input = (InputElement) node;
                        // inputType 3 flips the box. inputType 4 is a radio: inside a form the
                        // form picks it; outside one every radio in the document with the same
                        // name, ignoring case, is cleared and then this one checked.
                        if (input.inputType == 3) {
                            input.checked = !input.checked;
                            this.refreshPage();
                        } else if (input.inputType == 4) {
                            if (input.form != null) {
                                input.form.selectRadio(input);
                            } else {
                                int count = input.document.nodes.size();
                                for (int index = 0; index < count; index++) {
                                    Object other;
                                    InputElement radio;
                                    if ((other = input.document.nodes.get(index)) instanceof InputElement
                                            && (radio = (InputElement) other).inputType == 4 && radio.name != null
                                            && radio.name.equalsIgnoreCase(input.name)) {
                                        radio.checked = false;
                                    }
                                }
                                input.checked = true;
                            }
                        }
                        this.refreshPage();
                        return;
                    }
                    break;
                case 19:
                    this.view.openMenu();
                    return;
                case 21:
                    if (scriptNode != Integer.MIN_VALUE) {
                        this.dispatchBrokerEvent(scriptNode, (byte) -73, checkLogin);
                        return;
                    }
                    if (node instanceof InputElement) {
                        InputElement input = (InputElement) node;
                        // Type 8 resets the whole form; type 7 submits it with this element as the
                        // submitter.
                        if (input.inputType == 8) {
                            input.form.reset();
                            this.refreshPage();
                            break;
                        }
                        if (input.inputType == 7) {
                            this.submitForm(input, checkLogin);
                        }
                        return;
                    }
                    break;
                case 22:
                case 23:
                    if (node instanceof ListElement) {
                        this.openList((ListElement) node);
                        return;
                    }
                    break;
                case 30:
                    if (node instanceof InputElement) {
                        // findLoginFields gives [user field, password field], either possibly
                        // null. The field is edited unless it is one of them, a user field exists
                        // and the host accepts offerAutoFill; the host is asked only in that case.
                        InputElement[] loginFields = this.page.findLoginFields();
                        if (node != loginFields[0] && node != loginFields[1] || null == loginFields[0]
                                || !this.view.offerAutoFill()) {
                            this.handleInputField();
                        }
                        return;
                    }
                    break;
                case 36: {
                    if (scriptNode != Integer.MIN_VALUE) {
                        this.dispatchBrokerEvent(scriptNode, (byte) -73, checkLogin);
                        return;
                    }
                    if (node instanceof InputElement) {
                        this.submitForm((InputElement) node, checkLogin);
                        return;
                    }
                    String href;
                    if ((href = node.getStringAttr((short) 110)) != null) {
                        String label = node.getStringAttr((short) 148);
                        // A level-1 link counts an event; when its label names one particular
                        // service, that service's prompt flag is cleared if a session, pending
                        // token or retry count is recorded, and its state is reset.
                        if (node.level == 1) {
                            BrowserController2.countEvent("Speeddial_java");
                            if (label.indexOf("Facebook") != -1) {
                                if (AppConfig.fbSessionActive || AppConfig.fbTokenPending || AppConfig.fbRetryCount > 0) {
                                    AppConfig.fbPromptEnabled = false;
                                }
                                AppConfig.resetFacebook();
                            }
                        }
                        this.handleLink(href, node);
                    } else if (node.getStringAttr((short) 148) != null) {
                        // An image without a link opens in the image viewer.
                        ImageScreen viewer = new ImageScreen(null, app);
                        viewer.image = PageLoader2.getInstance().getImage(node.getStringAttr((short) 148));
                        DisplayHost.getInstance().show(viewer, true);
                    }
                    return;
                }
                case 50: {
                    // The node after the separator tells the section's state: hidden means it is
                    // expanded now, otherwise collapsed, with no focus node to limit the shift.
                    ByteWriter nodes = node.document.nodes;
                    int next = nodes.indexOf(node) + 1;
                    boolean hidden = ((LayoutNode) nodes.get(next)).hidden;
                    this.shiftFollowing(node, null, this.page, hidden);
                    this.refreshPage();
                    break;
                }
                default:
                    break;
            }
        }
    }

    // shows or hides the nodes belonging to a collapsible section and moves the nodes below it
    private void shiftFollowing(LayoutNode separator, LayoutNode focusedNode, BrowserView display, boolean expand) {
        ByteWriter nodes;
        int separatorPos;
        // The section is the attribute-204 nodes after the separator. changed is true when the
        // last of them is not already in the wanted state; only then can focusedNode limit the
        // shift.
        int first = (separatorPos = (nodes = separator.document.nodes).indexOf(separator)) + 1;
        int last = separatorPos + separator.getIntAttr((short) 204);
        boolean changed = ((LayoutNode) nodes.get(last)).hidden != expand;
        for (int index = first; index <= last && index < nodes.size(); index++) {
            ((LayoutNode) nodes.get(index)).hidden = !expand;
        }

        LayoutNode lastNode = (LayoutNode) nodes.get(last);
        int distance = 0;
        LayoutNode nextSeparator;
        // Collapsing onto another separator removes the gap between the two separators; otherwise
        // the distance runs from the separator's bottom to the last node's bottom plus 3 px.
        // Example: separator y 100 height 20, last node y 180 height 30 gives 180 + 30 - 100 - 20
        // + 3 = 93, so later nodes move up 93 px when hiding.
        if (!expand && last + 1 < nodes.size() && (nextSeparator = (LayoutNode) nodes.get(last + 1)).tag == 50) {
            distance = nextSeparator.y - (separator.y + separator.height);
        }

        if (distance == 0) {
            distance = lastNode.getBounds().y + lastNode.getBounds().height - separator.y - separator.height + 3;
        }

        int from = last + 1;
        int shift = expand ? distance : -distance;
        // The page's total height changes by the same amount, so the scroll limits follow.
        display.bottomPadding += shift;
        int focusIndex;
        // When the section changed and focusedNode lies after it, shifting starts after
        // focusedNode; applyResponse passes the last item laid out before the current part, so
        // nodes placed earlier are not shifted again.
        if (changed && focusedNode != null && (focusIndex = nodes.indexOf(focusedNode)) > from) {
            from = focusIndex + 1;
        }

        // The shift stops at display.lastItem, or at the last node when the view has none.
        int to = display.lastItem == null ? nodes.size() - 1 : nodes.indexOf(display.lastItem);
        for (int index = from; index <= to; index++) {
            LayoutNode node = (LayoutNode) nodes.get(index);
            node.y += shift;
            if (node.children != null) {
                for (int part = 0; part < node.children.length; part++) {
                    node.children[part].y += shift;
                }
            }
        }

        int oldScrollY = display.scrollY;
        // Expanding a separator whose attribute 157 is 0 scrolls it to the top of the view.
        if (expand && separator.getIntAttr((short) 157) == 0) {
            display.scrollY = -separator.y;
        }

        display.clampScrollY();
        // The scroll change from clamping is applied to cursorY too, so the caret stays
        // measured from the same content.
        int moved = oldScrollY - display.scrollY;
        display.cursorY -= moved;
        display.collectVisibleItems(this.instanceKey);
    }

    /**
     * Follows url from node. In documents with urlMode 1 page variables are substituted first, and
     * a "#..." target scrolls within the page. Otherwise the scheme of url resolved against the
     * display name picks the action: 1, 5 and 9 load the target with a Referer, 2 offers a call, 6
     * offers a text message, 10 goes to app.showNotify, any other is ignored. The scheme and
     * message parts come from url, the page load from the substituted target.
     */
    private void handleLink(String url, LayoutNode node) {
        // A tap on an AttributeTable node counts a "hotword" event.
        if (node instanceof AttributeTable) {
            BrowserController2.countEvent("hotword");
        }

        String target = url;
        if (node.document.urlMode == 1) {
            target = BrowserView.substituteVariables(this.page.namedItems, new String(url).trim(), true);
        }

        if (target.length() > 0) {
            if (target.startsWith("#")) {
                this.markFocusedVisited();
                this.handleAnchor(target);
                this.repaint();
                return;
            }

            String resolved;
            switch (ResourceStore.getScheme(resolved = ResourceStore.resolve(url, BrowserView.getDisplayName(this.page)))) {
                case 1:
                case 5:
                case 9:
                    this.loadPage(target, true);
                    return;
                case 2: {
                    String number = "";
                    if (StringUtils.startsWith(url, "wtai://wp/mc;")) {
                        number = url.substring("wtai://wp/mc;".length());
                    } else if (StringUtils.startsWith(url, "tel:")) {
                        number = url.substring(4);
                    }
                    this.view.offerCall(number);
                    return;
                }
                case 6: {
                    String body = "";
                    int queryIndex;
                    String recipient;
                    if ((queryIndex = resolved.indexOf("?")) > 0) {
                        // Four characters are skipped, the recipient runs to the "?" and the body
                        // from "body=" to the end. Example: "sms:12345?body=hi%20there" gives
                        // recipient "12345" and body "hi%20there" before unescaping.
                        recipient = resolved.substring(4, queryIndex);
                        int bodyIndex;
                        if ((bodyIndex = resolved.indexOf("body=")) > 0) {
                            body = resolved.substring(bodyIndex + 5, resolved.length());
                        }
                    } else {
                        recipient = resolved.substring(4);
                    }

                    // With a recipient the host offers to send; without one the app opens its
                    // message form with just the body.
                    if (recipient != null && recipient.length() > 0) {
                        this.view.offerSms(recipient, ResourceStore.unescape(body, true));
                        break;
                    }
                    app.showSmsForm(ResourceStore.unescape(body, true));
                    return;
                }
                case 10:
                    app.showNotify(resolved);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Opens a list's popup on the side of the node with more room. Rows are font height plus theme
     * style; the popup is rows times that plus 4 px, shrunk until it fits and capped at 5 rows.
     * Example: 8 items, 20 px rows, 130 px free: 164 and 144 px are too tall, 6 rows (124 px) fit,
     * and the cap makes it 5. A multi-select list starts from its default selections each time.
     */
    private void openList(ListElement node) {
        this.setState(102);
        int spaceBelow = this.page.viewHeight - (node.y + node.height + this.page.scrollY);
        int spaceAbove = node.y + this.page.scrollY;
        boolean openBelow = spaceBelow > spaceAbove;
        int available = openBelow ? spaceBelow : spaceAbove;
        Theme theme = SessionManager.getTheme();
        int visibleItems = node.items.size();
        int itemHeight = AppConfig.getFont(this.page.fontSizeIndex).getHeight() + theme.getStyle();
        node.itemHeight = itemHeight;
        int listHeight = itemHeight * visibleItems + 4;
        for (; listHeight > available && visibleItems > 0; visibleItems--, listHeight = itemHeight * visibleItems + 4) {
        }

        if (visibleItems > 5) {
            visibleItems = 5;
        }

        node.highlighted = node.selected;
        // The selected row becomes the last visible one. Example: selected 7 with 5 rows gives
        // firstVisible 3 (rows 3 to 7); selected 2 gives -2, clamped to 0.
        node.firstVisible = node.highlighted - visibleItems + 1;
        if (node.firstVisible < 0) {
            node.firstVisible = 0;
        }

        node.visibleCount = (byte) visibleItems;
        this.state = 102;
        if (node.multiple) {
            int optionCount = node.items.size();
            for (int optionIndex = 0; optionIndex < optionCount; optionIndex++) {
                Object option;
                if ((option = node.items.elementAt(optionIndex)) instanceof ListItem) {
                    ((ListItem) option).selected = ((ListItem) option).defaultSelected;
                }
            }
        }

        this.state = 102;
        this.repaint();
    }

    /**
     * With a list open, commands UP and DOWN move inside it. Any other command closes the list
     * and activates the focused node.
     */
    public final boolean handleCommand(int command) {
        // With a list focused, any command other than UP and DOWN changes nothing and returns
        // false; only without one does a command reset the state to 101 and activate the focused
        // node.
        if (this.page.isListFocused()) {
            boolean handled = false;
            switch (command) {
                case Canvas.UP:
                    handled = this.page.selectPreviousOption();
                    this.repaint();
                    break;
                case Canvas.DOWN:
                    handled = this.page.selectNextOption();
                    this.repaint();
                    break;
                default:
                    break;
            }
            return handled;
        }
        this.setState(101);
        this.handleActivate(true);
        return true;
    }

    /**
     * The host is asked to log in only when both login fields hold non-empty text; the result
     * tells whether it took over.
     */
    private boolean tryAutoLogin() {
        boolean handled = false;
        InputElement[] loginFields;
        if ((loginFields = this.page.findLoginFields())[0] != null && loginFields[0].value != null
                && loginFields[0].value.length() > 0 && loginFields[1] != null && loginFields[1].value != null
                && loginFields[1].value.length() > 0) {
            handled = this.view.autoLogin(loginFields[0].value, loginFields[1].value);
        }
        return handled;
    }

    /**
     * Sends a script event to the current page url. Headers carry the node id and event code;
     * nodeIds and nodeValues carry, in the same order, each field with an id in attribute 199
     * whose value changed: text as UTF-8 against attribute 160, boxes and radios as "1" or "0"
     * against attribute 83 ("true" or "checked"), lists as the selected index against
     * initialSelected. The body is the hash of the id list, and loadRequest gives it a history
     * entry.
     */
    private void dispatchBrokerEvent(int scriptNode, byte event, boolean checkLogin) {
        if (checkLogin && this.tryAutoLogin()) {
            return;
        }
        HttpRequest request = new HttpRequest(this.page.url);
        if (scriptNode != Integer.MIN_VALUE) {
            request.setHeader("BrokerRequestType", "BrokerJSRequest");
            request.setHeader("iJSNode", new StringBuffer().append("").append(scriptNode).toString());
            request.setHeader("cJSEvent", String.valueOf(-73));
            Vector ids = new Vector();
            Vector values = new Vector();
            for (int index = 0; index < this.page.model.nodes.size(); index++) {
                LayoutNode element;
                int fieldId;
                if (((element = (LayoutNode) this.page.model.nodes.get(index)) instanceof InputElement
                        || element instanceof ListElement)
                        && (fieldId = element.getIntAttr((short) 199)) != Integer.MIN_VALUE) {
                    Integer key = new Integer(fieldId);
                    // A field that fails to encode or has no value is skipped without stopping the
                    // rest.
                    try {
                        if (element instanceof InputElement) {
                            InputElement input;
                            if ((input = (InputElement) element).inputType != 4 && input.inputType != 3) {
                                if (!input.value.equals(element.getStringAttr((short) 160))) {
                                    values.addElement(input.value.getBytes("UTF-8"));
                                    ids.addElement(key);
                                }
                            } else {
                                String initial;
                                boolean initiallyChecked = (initial = input.getStringAttr((short) 83)) != null
                                        && initial.length() != 0
                                        && (initial.equalsIgnoreCase("true") || initial.equalsIgnoreCase("checked"));
                                if (input.checked && !initiallyChecked) {
                                    values.addElement("1".getBytes());
                                    ids.addElement(key);
                                } else if (!input.checked && initiallyChecked) {
                                    values.addElement("0".getBytes());
                                    ids.addElement(key);
                                }
                            }
                        } else {
                            ListElement list;
                            if (element instanceof ListElement
                                    && (list = (ListElement) element).initialSelected != list.selected) {
                                values.addElement(String.valueOf(list.selected).getBytes("UTF-8"));
                                ids.addElement(key);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            request.nodeIds = new int[ids.size()];
            request.nodeValues = new byte[ids.size()][];
            for (int index = 0; index < ids.size(); index++) {
                request.nodeIds[index] = ((Integer) ids.elementAt(index)).intValue();
                request.nodeValues[index] = (byte[]) values.elementAt(index);
            }

            request.body = String.valueOf(ids.hashCode()).getBytes();
        }

        request.setHeader("Referer", BrowserView.getDisplayName(this.page));
        this.loadRequest(request);
    }

    /**
     * Sends the form of element; method 0 is POST. A POST with enctype "multipart/form-data" gets
     * its body from form.writeMultipart, which returns a status. Every other form is encoded as a
     * query in the page's encoding and sent as a UTF-8 body for POST or appended to the action url
     * for GET.
     */
    private void submitForm(InputElement element, boolean checkLogin) {
        if (checkLogin && this.tryAutoLogin()) {
            return;
        }
        WmlTarget form;
        if ((form = element.form) == null) {
            return;
        }

        boolean post = form.method == 0;
        HttpRequest request;
        if (post && element.form.enctype != null && element.form.enctype.equals("multipart/form-data")) {
            StringBuffer message = new StringBuffer(LocaleManager.translate("qtj_ibg_form_error"));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            String action;
            String targetUrl;
            // The multipart action is resolved against the page name, the plain one below against
            // page.url.
            if ((action = form.action) != null && action.length() != 0) {
                targetUrl = ResourceStore.resolve(action, this.page.getPageName());
            } else {
                targetUrl = this.page.url;
            }

            request = new HttpRequest(targetUrl);
            // Status 1 continues; 4 shows a size message and continues; 2, 3 and 5 report an error
            // and send nothing; any other value sends the request at once without the multipart
            // body or headers set below.
            switch (form.writeMultipart(request, stream, element)) {
                case 1:
                    break;
                case 2:
                    this.view.showUploadLimitError(message.append(LocaleManager.translate("qtj_ibg_file_more_than_nk")).toString());
                    return;
                case 3:
                    this.view.showUploadError(message.append(LocaleManager.translate("qtj_ibg_file_read_exception")).toString());
                    return;
                case 4:
                    this.view.showMessage(LocaleManager.translate("qtj_upload_file_lagger_than_1m"), false);
                    break;
                case 5:
                    this.view.showUploadError(message.append(LocaleManager.translate("qtj_ibg_exception")).toString());
                    return;
                default:
                    request.setHeader("Referer", BrowserView.getDisplayName(this.page));
                    this.loadRequest(request);
                    return;
            }

            byte[] body = stream.toByteArray();
            try {
                stream.close();
            } catch (IOException e) {
            }

            request.method = "POST";
            // The boundary header drops the first two characters of form.boundary.
            request.setHeader("Content-Type",
                    new StringBuffer().append("multipart/form-data; boundary=").append(form.boundary.substring(2)).toString());
            request.setHeader("Cache-Control", "no-cache");
            request.body = body;
        } else {
            String charset = this.page.encoding;
            String query = element.form.encode(element, charset);
            String action;
            String targetUrl;
            if ((action = element.form.action) != null && action.length() != 0) {
                targetUrl = ResourceStore.resolve(action, this.page.url);
            } else {
                targetUrl = this.page.url;
            }

            if (post) {
                request = new HttpRequest(targetUrl);
                request.method = "POST";
                request.body = StringUtils.toUtf8Bytes(query);
            } else {
                if (query != null && query.length() != 0) {
                    int hashIndex = targetUrl.lastIndexOf('#');
                    int slashIndex = targetUrl.lastIndexOf('/');
                    String fragment = "";
                    if (hashIndex > 0 && hashIndex > slashIndex) {
                        fragment = targetUrl.substring(hashIndex);
                        targetUrl = targetUrl.substring(0, hashIndex);
                    }

                    String fullUrl;
                    if (targetUrl.indexOf('?') < 0) {
                        if (slashIndex < 7) {
                            targetUrl = new StringBuffer().append(targetUrl).append('/').toString();
                        }
                        fullUrl = new StringBuffer().append(targetUrl).append('?').append(query).toString();
                    } else {
                        if (targetUrl.charAt(targetUrl.length() - 1) != '&') {
                            targetUrl = new StringBuffer().append(targetUrl).append('&').toString();
                        }
                        fullUrl = new StringBuffer().append(targetUrl).append(query).toString();
                    }
                    targetUrl = new StringBuffer().append(fullUrl).append(fragment).toString();
                }

                request = new HttpRequest(targetUrl);
                request.method = "GET";
            }
        }

        request.setHeader("Referer", BrowserView.getDisplayName(this.page));
        this.loadRequest(request);
    }

    /**
     * The dialog's text is assigned directly rather than through setText, and the tab returns to
     * state 101 even when no input is focused.
     */
    public final void setFieldText(String text) {
        if (this.page != null && this.page.focusedItem instanceof InputElement) {
            InputElement input = (InputElement) this.page.focusedItem;
            input.value = text;
        }

        this.setState(101);
        this.refreshPage();
    }

    /**
     * Edits the focused field, which must be an InputElement or the cast fails. A format
     * containing "n" is edited inline (state 103) unless suppressInput is set by a tap; otherwise,
     * and for a tapped numeric field, the host's dialog, picker or attachment chooser opens by
     * inputType, and suppressInput is cleared.
     */
    public final void handleInputField() {
        InputElement element = (InputElement) this.page.focusedItem;
        int formatIndex = -1;
        if (element.format != null) {
            formatIndex = element.format.toLowerCase().indexOf('n');
        }

        // an "n" format (numeric) is edited inline on the page
        if (formatIndex != -1 && !this.suppressInput) {
            String lengthSpec;
            // The text before the "n" is the length: "*" gives 1024, a number is used as is,
            // anything else 1. Attribute 123 when positive, or else 1024, then replaces it.
            // Example: format "4N" yields 4 before attribute 123 is applied.
            if ((lengthSpec = element.format.substring(0, formatIndex)).equals("*")) {
                this.maxInputLength = 1024;
            } else {
                try {
                    this.maxInputLength = Integer.parseInt(lengthSpec);
                } catch (Exception e) {
                    this.maxInputLength = 1;
                }
            }

            int maxLength;
            if ((maxLength = element.getIntAttr((short) 123)) == Integer.MIN_VALUE || maxLength <= 0) {
                maxLength = 1024;
            }

            if (maxLength > 0) {
                this.maxInputLength = maxLength;
            }

            // Only types 0 and 1 start inline editing, with the caret after the existing text.
            if (element.inputType == 0 || element.inputType == 1) {
                element.editing = true;
                this.setState(103);
                if (element.value == null) {
                    element.value = "";
                }
                element.cursor = element.value.length();
                this.repaint();
            }
            return;
        }

        this.suppressInput = false;
        boolean password = false;
        String value = element.value;
        switch (element.inputType) {
            case 1:
                password = true;
                // A password field at page.inputIndex opens the dialog empty; the case falls
                // through into the text case with password set.
                if (this.page.inputIndex >= 0
                        && this.page.model.nodes.indexOf(element) == this.page.inputIndex) {
                    value = "";
                }
            case 0:
            case 12: {
                if (value == null) {
                    value = "";
                }
                int maxLength;
                if ((maxLength = element.getIntAttr((short) 123)) == Integer.MIN_VALUE || maxLength <= 0) {
                    maxLength = 1024;
                }
                this.view.showInputDialog("", value, password, element.format, maxLength);
                break;
            }
            case 10:
                BrowserController2.countEvent("InputP");
                this.view.openInputPicker();
                return;
            case 2: // a file field: the host lets the user pick the file
            case 11:
                this.view.openAttachment();
                return;
            default:
                break;
        }
    }

    /**
     * PageItem of the focused node, or null without a page or focus; getNextInfo and
     * getPreviousInfo do the same for the page's next and previous items.
     */
    public final PageItem getFocusInfo() {
        if (this.page != null && this.page.focusedItem != null) {
            return PageItem.fromElement(this.page, this.page.focusedItem);
        }
        return null;
    }

    public final PageItem getNextInfo() {
        LayoutNode node;
        if (this.page != null && (node = this.page.getNextItem()) != null) {
            return PageItem.fromElement(this.page, node);
        }
        return null;
    }

    public final PageItem getPreviousInfo() {
        LayoutNode node;
        if (this.page != null && (node = this.page.getPreviousItem()) != null) {
            return PageItem.fromElement(this.page, node);
        }
        return null;
    }

    /**
     * Activation happens only in state 101; in the list or inline-edit states false tells the
     * caller nothing was done.
     */
    public final boolean dispatchSelect() {
        if (this.page != null && this.state == 101) {
            this.handleActivate(true);
            return true;
        }
        return false;
    }

    /**
     * Backspace on the focused field: the character before the caret goes. Example: "abc" with the
     * caret at 2 becomes "ac" with the caret at 1; at the end the last character goes; at 0
     * nothing changes.
     */
    public final void deleteChar() {
        InputElement input;
        if (this.page.focusedItem instanceof InputElement
                && (input = (InputElement) this.page.focusedItem).value.length() > 0) {
            if (input.cursor < input.value.length() && input.cursor > 0) {
                input.value = new StringBuffer().append(input.value.substring(0, input.cursor - 1))
                        .append(input.value.substring(input.cursor, input.value.length())).toString();
                input.cursor--;
            } else if (input.cursor == input.value.length()) {
                input.value = input.value.substring(0, input.value.length() - 1);
                input.cursor--;
            }
        }

        this.repaint();
    }

    /**
     * Leaves inline editing and returns to normal browsing; the whole page is redrawn without the
     * caret.
     */
    public final void endInlineEdit() {
        if (this.page.focusedItem instanceof InputElement) {
            InputElement input = (InputElement) this.page.focusedItem;
            this.setState(101);
            input.editing = false;
            this.refreshPage();
        }
    }

    /**
     * Key handling during inline editing. A focus that is not an input ends editing: the state
     * resets, the node is activated and false returned. Otherwise true is returned for any key.
     */
    public final boolean onKey(int keyCode, int action) {
        if (!(this.page.focusedItem instanceof InputElement)) {
            this.setState(101);
            this.handleActivate(true);
            return false;
        }

        InputElement input;
        if ((input = (InputElement) this.page.focusedItem).value == null) {
            input.value = "";
        }

        // digit keys '0'..'9'
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // keyCode - KEY_NUM0 is the digit itself, since KEY_NUM0 to KEY_NUM9 are the character
            // codes '0' to '9'; for example KEY_NUM7 inserts 7 at the caret. A digit past
            // maxInputLength is dropped.
            if (input.value.length() < this.maxInputLength) {
                if (input.cursor == input.value.length()) {
                    input.value = new StringBuffer().append(input.value).append(keyCode - Canvas.KEY_NUM0).toString();
                } else {
                    input.value = new StringBuffer().append(input.value.substring(0, input.cursor))
                            .append(keyCode - Canvas.KEY_NUM0).append(input.value.substring(input.cursor)).toString();
                }
                input.cursor++;
            }
            this.repaint();
        } else if (action == Canvas.LEFT) {
            if (input.cursor > 0) {
                input.cursor--;
            }
            this.repaint();
        } else if (action == Canvas.RIGHT) {
            if (input.cursor < input.value.length()) {
                input.cursor++;
            }
            this.repaint();
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            // UP and DOWN end editing and move the focus to the next link above or below.
            this.setState(101);
            input.editing = false;
            if (action == Canvas.UP) {
                this.page.moveUpToLink();
            } else {
                this.page.moveDownToLink();
            }
            this.refreshPage();
        }
        return true;
    }

    /**
     * A multi-select list toggles the highlighted row and stays open; a single list returns its
     * highlight to the current selection and closes.
     */
    public final void cancelListSelection() {
        if (this.page.isListFocused()) {
            ListElement listNode;
            if ((listNode = (ListElement) this.page.focusedItem).multiple) {
                if (listNode.highlighted >= 0) {
                    ListItem item = (ListItem) listNode.items.elementAt(listNode.highlighted);
                    item.selected = !item.selected;
                }
            } else {
                listNode.highlighted = listNode.selected;
                this.setState(101);
            }
            this.repaint();
        }
    }

    /**
     * A single list adopts a new highlight as its selection; the selected item then sends its
     * script event when it has one and the choice changed, or else loads its url with a Referer. A
     * multi-select list only toggles the highlighted row. Either way the state returns to 101.
     */
    public final void confirmListSelection() {
        if (this.page.isListFocused()) {
            ListElement listNode;
            if ((listNode = (ListElement) this.page.focusedItem).multiple) {
                if (listNode.highlighted >= 0) {
                    ListItem item = (ListItem) listNode.items.elementAt(listNode.highlighted);
                    item.selected = !item.selected;
                }
            } else {
                if (listNode.highlighted >= 0 && listNode.highlighted != listNode.selected) {
                    listNode.selected = listNode.highlighted;
                    // -1 leaves no highlight pending once it has been adopted.
                    listNode.highlighted = -1;
                }

                if (listNode.selected < listNode.items.size() && listNode.selected >= 0) {
                    ListItem item;
                    if ((item = (ListItem) listNode.items.elementAt(listNode.selected)).eventId != 0
                            && listNode.selected != listNode.initialSelected) {
                        this.dispatchBrokerEvent(item.eventId, (byte) -73, false);
                    } else if (item.url != null) {
                        this.loadPage(item.url.trim(), true);
                    }
                }
            }
        }

        this.setState(101);
        this.refreshPage();
    }

    private void repaint() {
        this.view.repaint();
    }

    /**
     * The page's display url, or null before any document is shown.
     */
    public final String getCurrentUrl() {
        if (this.page != null && this.page.model != null) {
            return this.page.getDisplayUrl();
        }
        return null;
    }

    public final boolean hasDocument() {
        if (this.page != null && this.page.model != null) {
            return true;
        }
        return false;
    }

    public final String getTitle() {
        if (this.page != null) {
            return this.page.title;
        }
        return null;
    }

    public final String getUrl() {
        if (this.page != null) {
            return this.page.url;
        }
        return null;
    }

    public final String getPageName() {
        if (this.page != null) {
            return this.page.pageName;
        }
        return null;
    }

    /**
     * Text of a focused field of type 0, 1 or 12 ("" when empty); null for any other focus.
     */
    public final String getFocusedText() {
        String text = null;
        if (this.page.focusedItem instanceof InputElement) {
            InputElement input = (InputElement) this.page.focusedItem;
            if (input.inputType == 0 || input.inputType == 12 || input.inputType == 1) {
                if (input.value != null && input.value.length() > 0) {
                    text = input.value;
                } else {
                    text = "";
                }
            }
        }
        return text;
    }

    /**
     * For a focused node whose attribute 12 is 2, its href (attribute 110) is recorded in
     * visitedLinks, the buffer area under it is invalidated (3 px less tall, in page coordinates
     * plus scrollY) and the node redrawn.
     */
    public final void markFocusedVisited() {
        if (this.page != null && this.page.focusedItem != null) {
            LayoutNode current;
            if ((short) (current = this.page.focusedItem).getIntAttr((short) 12) == 2) {
                if (this.page.visitedLinks == null) {
                    this.page.visitedLinks = new Hashtable();
                }

                this.page.visitedLinks.put(current.getStringAttr((short) 110), Boolean.TRUE);
                Rect bounds = current.getBounds();
                bounds.y += this.page.scrollY;
                bounds.height -= 3;
                SessionManager.getRenderer().invalidate(bounds);
                this.drawRegion(current);
            }
        }
    }

    public final void setAbortLoad(boolean value) {
        this.abortLoad = true;
    }

    /**
     * Puts text into the focused input through setText and returns its result. Empty text is not
     * applied to the field at page.inputIndex, and false is returned then.
     */
    public final boolean applyFieldText(String text) {
        boolean applied = false;
        if (this.page != null && this.page.focusedItem != null && (text.length() != 0 || this.page.inputIndex < 0
                || this.page.model.nodes.indexOf(this.page.focusedItem) != this.page.inputIndex)) {
            if (this.page.focusedItem instanceof InputElement) {
                InputElement input = (InputElement) this.page.focusedItem;
                applied = input.setText(text);
                this.refreshPage();
            }
            return applied;
        }
        return false;
    }

    /**
     * An entry with the start-page address is pushed first, so Back and reload later rebuild the
     * page through rebuildStartPage; then the bytes go to the loader.
     */
    public final void sendBytes(byte[] data) {
        this.prepareRequest(new HttpRequest("browser://homepage/"));
        this.pageLoader.postData(this.instanceKey, data, false);
    }

    /**
     * Shows the stored home-page data in this tab as sendBytes does. Nothing happens without
     * data.
     */
    public final void applyHomeData(byte[] data) {
        if (data != null && data.length > 0) {
            this.sendBytes(data);
        }
    }

    /**
     * Shows the current entry's stored response again as a new page. The bytes are read before
     * prepareRequest replaces currentEntry; the new entry (empty url) keeps them as cachedData so
     * showEntry can parse them again, and they are laid out with the current font size.
     */
    public final void reparseResponse() {
        byte[] content = this.currentEntry.response.content;
        this.prepareRequest(new HttpRequest(""));
        this.currentEntry.cachedData = content;
        this.pageLoader.submitBuffer(this.instanceKey, content, this.page.fontSizeIndex);
    }

    /**
     * navDirection 0 makes an abandoned load be undone as a new page, its entry removed.
     */
    private void sendRequest(String key, HttpRequest request) {
        if (request != null) {
            this.navDirection = 0;
            this.pageLoader.fetchContent(key, request);
        }
    }

    /**
     * A fresh empty view for entry: its title is the original url until the page reports one, and
     * its viewport is the current size minus the inset.
     */
    private void createPendingEntry(PageData entry) {
        if (entry != null) {
            this.pendingPage = new BrowserView(this.instanceKey);
            this.pendingPage.document = entry;
            this.pendingPage.title = entry.originalUrl;
            this.pendingPage.url = entry.url;
            this.pendingPage.viewWidth = this.width;
            this.pendingPage.viewHeight = this.height - this.bottomInset;
        }
    }

    /**
     * Shows a restored entry once its last part arrived, but only while entry is still current and
     * the pending view's page name equals entry.url, so a late reply for an abandoned entry is
     * ignored. The saved view is applied, the page laid out, busy cleared, and the view swapped in
     * at once rather than on the next paint.
     */
    private void commitEntry(PageData entry) {
        if (entry != null && this.currentEntry == entry && this.pendingPage != null
                && this.pendingPage.getPageName().equals(entry.url)) {
            entry.restoreView(this.pendingPage);
            this.pendingPage.loadPage(this.instanceKey);
            if (this.pageLoader.isPrefetched(this.instanceKey, entry.nextUrl)) {
                this.pendingPage.setNextUrl(entry.nextUrl);
            }

            this.busy = false;
            this.showStatus(entry);
            synchronized (pageLock) {
                this.page = this.pendingPage;
                this.updateBounds();
            }
        }
    }

    private void forgetEntry(String key) {
        if (this.entriesByKey != null && key != null) {
            this.entriesByKey.remove(key);
            if (this.entriesByKey.size() == 0) {
                this.entriesByKey = null;
            }
        }
    }

    /**
     * 518 with [url] marks the pending page complete once, when it belongs to the current entry,
     * and still reaches view.setItems; null or empty content throws. 801 with [url] gives the
     * pending page its next url and repaints. Events other than 801 and 1000 go to view.setItems
     * after the lock is released.
     */
    public final void onPageEvent(int eventType, Vector content) {
        synchronized (this.historyLock()) {
            switch (eventType) {
                case 518:
                    if (content != null && content.size() > 0) {
                        String url = (String) content.elementAt(0);
                        // Skipped when the url belongs to another entry, there is no pending view,
                        // or it is already complete.
                        if (this.currentEntry != null && !this.currentEntry.url.equals(url) || this.pendingPage == null
                                || this.pendingPage.isComplete()) {
                            break;
                        }
                        this.pendingPage.setComplete(true);
                        this.refreshPage();
                        break;
                    }
                    throw new NullPointerException("stateChange null parameter Exception!");
                case 801:
                    this.pendingPage.nextUrl = (String) content.elementAt(0);
                    this.pendingPage.setNextUrl(this.pendingPage.nextUrl);
                    this.pendingPage.redrawAll = true;
                    BrowserPainter.notifyAction((byte) 20, 1);
                    this.repaint();
                    return;
                case 1000:
                    // 1000 [url, referer]: a timed link is due (WML ontimer, a Refresh header).
                    this.loadPage((String) content.elementAt(0), false);
                    return;
                default:
                    break;
            }
        }

        this.view.setItems(eventType, content);
    }

    /**
     * State 5006 undoes the current navigation as commitNavigation does (entry removed, or index
     * change reversed) but cancels nothing in the loader. Other states drop a refetched entry
     * mapped in entriesByKey. A state for the tracked transfer's key then ends it with code 2 and
     * a notice; any other state goes to the host.
     */
    public final void onStateChanged(int state, String key, String message) {
        if (state == 5006) {
            if (this.navDirection == 0) {
                this.removeEntry(this.currentEntryOrNull());
            } else if (this.navDirection == 1) {
                this.historyIndex++;
            } else if (this.navDirection == 2) {
                this.historyIndex--;
            }

            this.currentEntry = this.currentEntryOrNull();
            this.pendingPage = null;
        } else synchronized (this.historyLock()) {
            PageData entry;
            // For other states, an entry whose fetch reports back under a known key is dropped and
            // busy is cleared. The lock waits for showEntry to map the key: a stored copy can fail
            // before it has.
            if (this.entriesByKey != null && key != null && (entry = (PageData) this.entriesByKey.get(key)) != null) {
                this.busy = false;
                this.removeEntry(entry);
                this.forgetEntry(key);
            }
        }

        if (this.pendingRequest != null && this.pendingRequest.requestKey.equals(key)) {
            this.finishPending(2, true);
            return;
        }
        this.view.showLoadState(state, message);
    }

    /**
     * Loader events, under the history lock: 101 names an image that arrived, 102 is a content
     * event for the tracked transfer, 104 a part of the page being loaded, 105 the reply of a
     * silent POST.
     */
    public final void onEvent(int eventType, String key, Object content) {
        synchronized (this.historyLock()) {
            switch (eventType) {
                case 101: {
                    String imageUrl;
                    if ((imageUrl = (String) content) != null) {
                        // A repaint is needed only when an image node (tag 36) with that source
                        // overlaps the viewport. Example: node y 500 height 50, scrollY -480, view
                        // height 300: 550 > 480 and 500 < 780, so the page is refreshed.
                        this.page.pendingImages.remove(imageUrl);
                        int count = this.page.items.size();
                        for (int index = 0; index < count; index++) {
                            LayoutNode node;
                            if ((node = (LayoutNode) this.page.items.elementAt(index)).tag == 36
                                    && imageUrl.equals(node.getStringAttr((short) 148))
                                    && node.y + node.height > -this.page.scrollY
                                    && node.y < this.page.viewHeight - this.page.scrollY) {
                                this.refreshPage();
                                break;
                            }
                        }
                    }
                    break;
                }
                case 102: {
                    String resourceName = null;
                    // Content that is not a ContentEvent, or null, ends in the catch below.
                    try {
                        ContentEvent event = (ContentEvent) content;
                        resourceName = event.resourceName;
                    } catch (Exception e) {
                        // Code 3 ends the tracked transfer as aborted. A regular event uses -1,
                        // which finishPending ignores.
                        boolean matches = this.pendingRequest != null && resourceName != null
                                && resourceName.equals(this.pendingRequest.resourceName);
                        this.finishPending(3, matches);
                        break;
                    }
                    boolean matches = this.pendingRequest != null && resourceName != null
                            && resourceName.equals(this.pendingRequest.resourceName);
                    this.finishPending(-1, matches);
                    break;
                }
                case 104:
                    if (this.pendingPage != null) {
                        ContentEvent event = (ContentEvent) content;
                        // The part fills the pending view for the current entry; key lets
                        // applyResponse forget a restored entry.
                        this.applyResponse(this.pendingPage, event, this.currentEntry, key);
                    }
                    break;
                case 105: {
                    // the reply of a silent POST; for the deferred skin request (URL action 5)
                    // it carries the skin, which is installed and named in a tip
                    ContentEvent event = (ContentEvent) content;
                    String skin;
                    if (this.deferredRequest != null && event != null && event.data != null
                            && (skin = SkinManager.install(this.deferredRequest.url, event.data)) != null) {
                        BrowserPainter.showTip(LocaleManager.translate("qtj_mi_install") + ": " + skin, 2000L);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Ends the tracked transfer; nothing happens when none is tracked or code is negative. Code 0
     * reports completion to ProgressTracker, any other an abort. When the transfer's target is the
     * current entry's url, that entry leaves history. With notify the host gets state 5009 and the
     * end code with the file name after the last "/" (".../files/a.zip" gives "a.zip").
     */
    private void finishPending(int code, boolean notify) {
        if (this.pendingHandle < 0 && this.pendingRequest == null || code < 0) {
            return;
        }

        synchronized (this.lock) {
            if (code == 0) {
                ProgressTracker.finish(this.pendingHandle);
            } else {
                ProgressTracker.abort(this.pendingHandle);
            }

            this.pendingHandle = -1;
            String target = null;
            if (this.pendingRequest != null) {
                target = this.pendingRequest.targetUrl;
                String url = this.currentEntry != null ? this.currentEntry.url : null;
                if (this.pendingRequest.targetUrl.equals(url)) {
                    this.removeEntry(this.currentEntry);
                }

                this.pendingRequest.cancel();
                this.pendingRequest = null;
            }

            if (notify) {
                String fileName = null;
                int slashIndex;
                if (target != null && (slashIndex = target.lastIndexOf('/')) >= 0) {
                    fileName = target.substring(slashIndex + 1);
                }

                // pendingRequest is already null here, so this call cannot end the transfer a
                // second time.
                this.onStateChanged(5009, null, "");
                this.view.showTransferEnd(code, fileName);
            }
        }
    }

    /**
     * No loader key is passed, so no restored entry is forgotten.
     */
    public final void onResponse(ContentEvent event) {
        this.applyResponse(this.pendingPage, event, this.currentEntry, null);
    }

    /**
     * PageLoader2 hands over a page it rebuilt from stored bytes (a session restore). It is shown
     * like any other response.
     */
    public final void openRestoredPage(ContentEvent event) {
        this.onResponse(event);
    }

    /**
     * The app is closing (SessionManager.endSessions): a tracked transfer ends, and the loader
     * drops the tab's requests and cached page. Nothing it meets may stop the stores from being
     * saved after it, so errors are dropped.
     */
    public final void endSession() {
        try {
            this.finishPending(2, false);
            this.pageLoader.removeUrl(this.instanceKey);
        } catch (Exception e) {
        }
    }

    /**
     * Applies one part of a response to display. A reply from an address other than originalUrl
     * (ignoring case) clears the entry's method. During a restore only the last part commits the
     * entry; otherwise the entry takes the final url and response, the part is laid out, and each
     * separator without attribute 202 starts collapsed. Anchor, alert, repaint and the login-token
     * check follow.
     */
    private void applyResponse(BrowserView display, ContentEvent event, PageData entry, String key) {
        if (event != null && event.root != null) {
            String originalUrl = entry.originalUrl;
            String url = event.url;
            if (originalUrl != null && !originalUrl.equalsIgnoreCase(url)) {
                entry.method = null;
            }

            boolean complete = event.complete;
            // The last item before this part; shiftFollowing starts after it so nodes placed by
            // earlier parts are not shifted again.
            LayoutNode lastNode = display.lastItem;
            display.restoreState(event);
            if (this.busy) {
                if (complete) {
                    this.commitEntry(entry);
                    this.forgetEntry(key);
                }
            } else {
                entry.url = url;
                entry.stale = false;
                entry.response = event.response;
                this.showStatus(entry);
                display.loadPage(this.instanceKey);
                for (int index = 0; index < display.items.size(); index++) {
                    LayoutNode node;
                    if ((node = (LayoutNode) display.items.elementAt(index)).tag == 50
                            && !node.getBoolAttr((short) 202)) {
                        this.shiftFollowing(node, lastNode, display, false);
                    }
                }
            }

            display.setComplete(complete);
            if (this.pendingAnchor != null && display == this.page && (this.handleAnchor(this.pendingAnchor) || complete)) {
                this.pendingAnchor = null;
                this.refreshPage();
            }
            // A page with a pending alert tells the host with event 519.
            if (display.pendingAlert) {
                this.view.setItems(519, null);
            }

            // A repaint is needed only while new content can be on screen: no earlier item, or the
            // earlier last item ends above the bottom. Example: last item y 250 height 30, scrollY
            // -100, height 320: 180 < 320, so the page is refreshed.
            if (lastNode == null || lastNode.getBounds().y + lastNode.getBounds().height + display.scrollY < this.height) {
                this.refreshPage();
            }

            // pages listed for login hand back an access token in their text
            if (-1 != AppConfig.oauthUrls.indexOf(display.url)) {
                for (int index = 0; index < display.model.nodes.size(); index++) {
                    String text = collectText((LayoutNode) display.model.nodes.get(index));
                    if (text != null && -1 != text.indexOf("access_token=")) {
                        // The token is everything after the first "=" in the node text; for
                        // example "access_token=abc" gives "abc". It is stored, the page stack
                        // reset and the home page opened, and handling of this response stops.
                        String token = text.substring(text.indexOf("=") + 1);
                        PrefStore.getInstance().put(524362, true);
                        PrefStore.getInstance().put(524364, token.toCharArray());
                        app.pageStack.reset();
                        app.openUrlPage(AppConfig.homeUrl, false);
                        UpdateHandler.instance.requestNews();
                        return;
                    }
                }
            }
            return;
        }
        // A null event or root is reported to the caller as an exception.
        throw new NullPointerException("handle a null HTMLDocument or null root Exception!");
    }

    /**
     * Reports the entry's HTTP status to the host except for internal hosts; without a response
     * the status is 0 and the text null.
     */
    private void showStatus(PageData entry) {
        if (!AppConfig.isInternalDomain(ResourceStore.getHost(entry.url))) {
            int status = 0;
            String statusText = null;
            if (entry.response != null) {
                status = entry.response.status;
                statusText = entry.response.statusText;
            }
            this.view.showHttpStatus(status, statusText);
        }
    }

    // pointer kinds: 260 = pressed, 261 = dragged, 262 = released
    public final boolean onPointerPressed(int x, int y) {
        // Pointer events go to the list handler while a popup is open (102) and to the page
        // handler in states 101 and 103; each pointer method returns false. keyHandled is set on
        // press only.
        this.keyHandled = true;
        switch (this.state) {
            case 101:
            case 103:
                this.handlePointer(260, x, y);
                break;
            case 102:
                this.handleListPointer(260, x, y);
                break;
            default:
                break;
        }
        return false;
    }

    public final boolean onPointerDragged(int x, int y) {
        switch (this.state) {
            case 101:
            case 103:
                this.handlePointer(261, x, y);
                break;
            case 102:
                this.handleListPointer(261, x, y);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * previous and the current caret are [x, y, height] in page coordinates. On one line the dirty
     * strip spans the two x values with 2 px to spare each side; across lines it is full width
     * from the upper line to the lower one plus a line height. Example: [40, 100, 16] to [60, 100,
     * 16] gives x 38, width 24, height 16. The strip is moved by scrollY, invalidated and
     * repainted, then a non-zero scroll is applied.
     */
    private void updateSelectionRect(int[] previous, int scroll) {
        int[] caret = this.page.getCharBounds(this.page.cursorElem, this.page.cursorItem, this.page.cursorChar);
        int x;
        int y;
        int w;
        int h;
        if (previous[1] == caret[1]) {
            x = Math.min(previous[0], caret[0]) - 2;
            y = previous[1];
            w = Math.abs(previous[0] - caret[0]) + 4;
            h = previous[2];
        } else {
            x = 0;
            y = Math.min(previous[1], caret[1]);
            w = this.width;
            h = Math.abs(previous[1] - caret[1]) + previous[2];
        }

        if (w > 0 && h > 0) {
            Rect dirty = new Rect(x, y + this.page.scrollY, w, h);
            SessionManager.getRenderer().invalidate(dirty);
            this.view.repaintArea(x, y + this.page.scrollY, w, h);
        }

        if (scroll != 0) {
            SessionManager.getRenderer().scrollBy(scroll);
            this.scrollbarsVisible = true;
        }

        this.repaint();
    }

    public final boolean onPointerReleased(int x, int y) {
        switch (this.state) {
            case 101:
            case 103:
                this.handlePointer(262, x, y);
                break;
            case 102:
                this.handleListPointer(262, x, y);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Pointer handling for the open list popup; returns true when a press outside closed it or a
     * separator row was pressed.
     */
    private boolean handleListPointer(int kind, int x, int y) {
        boolean closed = false;
        if (this.page != null && this.page.focusedItem != null && this.page.focusedItem instanceof ListElement) {
            ListElement list = (ListElement) this.page.focusedItem;
            if (260 == kind) {
                Rect bounds = list.popupBounds;
                // The popup bounds are in page coordinates and are moved by scrollY to compare
                // with the screen point.
                bounds.y += this.page.scrollY;
                if (!bounds.contains(x, y)) {
                    list.highlighted = list.selected;
                    this.refreshPage();
                    this.setState(101);
                    closed = true;
                } else {
                    int row;
                    // The row is the distance from the popup top divided by the row height; a
                    // separator row keeps the old highlight.
                    if ((row = (y - bounds.y) / list.itemHeight) < list.visibleCount
                            && list.firstVisible + row < list.items.size()) {
                        list.highlighted = (byte) (list.firstVisible + row);
                        if (list.items.elementAt(list.highlighted) instanceof ListSeparator) {
                            list.highlighted = list.selected;
                            return true;
                        }
                        this.dragStartY = y;
                        this.repaint();
                    }
                }
            } else if (261 == kind) {
                // A drag of at least one row scrolls a list with more items than rows:
                // firstVisible moves by the whole rows dragged, clamped to 0..items - rows.
                // Example: 20 px rows, drag from y 200 to 150: (200 - 150) / 20 = 2 rows further
                // down the list.
                if (Math.abs(y - this.dragStartY) >= list.itemHeight) {
                    this.dragged = true;
                    if (list.items.size() > list.visibleCount) {
                        int rows = (this.dragStartY - y) / list.itemHeight;
                        list.firstVisible += rows;
                        if (list.firstVisible + list.visibleCount > list.items.size()) {
                            list.firstVisible = list.items.size() - list.visibleCount;
                        }
                        if (list.firstVisible < 0) {
                            list.firstVisible = 0;
                        }
                        this.dragStartY = y;
                        this.repaint();
                    }
                }
            } else if (262 == kind) {
                int top = list.popupBounds.y + this.page.scrollY;
                // Release confirms only without a drag and on the row the press highlighted.
                if (!this.dragged && (y - top) / list.itemHeight == list.highlighted - list.firstVisible) {
                    this.confirmListSelection();
                }
                this.dragStartY = -1;
                this.dragged = false;
            }
            return closed;
        }
        return false;
    }

    /**
     * Touch handling for the page. A press pages along a scroll bar, works the caret and mark
     * while a selection is active, or focuses the node under it. A drag past 10 px picks an axis
     * and scrolls; a release after a tap without a drag activates the tapped node.
     */
    private boolean handlePointer(int kind, int x, int y) {
        boolean handled = false;
        if (260 == kind) {
            this.dragMode = 1;
            this.dragStartY = y;
            this.dragStartX = x;
            this.dragStarted = true;
            // A tap on a bar pages along it by one bar length away from the thumb; the bottom bar
            // takes taps only on a page wider than the view. The thumb is bar²/total, but at
            // least 14 px. Example: a 300 px bar over 1200 px of content gives a 75 px thumb, and
            // at offset 600 its top is 225*600/901 = 149.
            if (this.verticalScrollBar.contains(x, y)
                    || this.horizontalScrollBar.contains(x, y) && this.page.rightPadding > this.horizontalScrollBar.width) {
                if (!this.busy) {
                    int oldScrollY = this.page.scrollY;
                    int oldScrollX = this.page.scrollX;
                    // Offsets are positive (-scrollY); a tap moves one bar length and is clamped
                    // to 0..total - bar.
                    int offsetY = -this.page.scrollY;
                    int totalHeight = this.page.bottomPadding;
                    Rect bar = this.verticalScrollBar;
                    if (totalHeight > bar.height && bar.contains(x, y)) {
                        int thumb;
                        if ((thumb = bar.height * bar.height / totalHeight) < 14) {
                            thumb = 14;
                        }
                        int thumbTop = bar.y + (bar.height - thumb) * offsetY / (totalHeight - bar.height + 1);
                        if (y < thumbTop) {
                            if ((offsetY -= bar.height) < 0) {
                                offsetY = 0;
                            }
                        } else if (y > thumbTop + thumb && (offsetY += bar.height) > totalHeight - bar.height) {
                            offsetY = totalHeight - bar.height;
                        }
                    }
                    this.page.scrollY = -offsetY;

                    int offsetX = -this.page.scrollX;
                    int totalWidth = this.page.rightPadding;
                    bar = this.horizontalScrollBar;
                    if (totalWidth > bar.width && bar.contains(x, y)) {
                        int thumb;
                        if ((thumb = bar.width * bar.width / totalWidth) < 14) {
                            thumb = 14;
                        }
                        int thumbLeft = bar.x + (bar.width - thumb) * offsetX / (totalWidth - bar.width + 1);
                        if (x < thumbLeft) {
                            if ((offsetX -= bar.width) < 0) {
                                offsetX = 0;
                            }
                        } else if (x > thumbLeft + thumb && (offsetX += bar.width) > totalWidth - bar.width) {
                            offsetX = totalWidth - bar.width;
                        }
                    }
                    this.page.scrollX = -offsetX;

                    // The renderer gets old minus new so its buffer shifts with the page.
                    if (oldScrollY != this.page.scrollY || oldScrollX != this.page.scrollX) {
                        if (oldScrollY != this.page.scrollY) {
                            SessionManager.getRenderer().scrollBy(oldScrollY - this.page.scrollY);
                        }
                        if (oldScrollX != this.page.scrollX) {
                            SessionManager.getRenderer().scrollHorizontally(oldScrollX - this.page.scrollX);
                        }
                        this.repaint();
                    }
                }
                // A press on a bar ends here and never focuses a node, even while busy.
                return true;
            }

            // With a caret but no mark, the press moves the caret to the point and the following
            // drag keeps moving it. With a mark, a 31 px wide box around the caret or the mark,
            // from 16 px above its line to 16 px below, grabs that end; grabbing the mark swaps
            // the ends so the caret is the end that moves.
            if (this.page.cursorElem >= 0) {
                if (this.page.markChar < 0) {
                    this.pressOnControl = true;
                    this.updateSelectionRect(
                            this.page.getCharBounds(this.page.cursorElem, this.page.cursorItem, this.page.cursorChar),
                            this.page.handleTouch(x, y));
                } else {
                    int[] caret = this.page.getCharBounds(this.page.cursorElem, this.page.cursorItem, this.page.cursorChar);
                    Rect caretHandle = new Rect(caret[0] + this.page.scrollX - 15, caret[1] + this.page.scrollY - 16, 31,
                            caret[2] + 32);
                    if (caretHandle.contains(x, y)) {
                        this.pressOnControl = true;
                    } else {
                        int[] anchor = this.page.getCharBounds(this.page.markElem, this.page.markItem, this.page.markChar);
                        Rect anchorHandle = new Rect(anchor[0] + this.page.scrollX - 15,
                                anchor[1] + this.page.scrollY - 16, 31, anchor[2] + 32);
                        if (anchorHandle.contains(x, y)) {
                            this.pressOnControl = true;
                            this.page.swapSelectionEnds();
                        }
                    }
                }
                return true;
            }

            // Otherwise the press only focuses; activation waits for a release without a drag.
            this.tapped = this.page.focusAtPoint(x, y);
            if (this.tapped) {
                handled = true;
                this.repaint();
            }
        } else if (261 == kind) {
            // Dragging while a caret without a mark exists hides the host's menu.
            if (this.page.cursorElem >= 0 && this.page.markElem < 0) {
                this.view.hideMenu();
            }

            if (this.pressOnControl) {
                this.updateSelectionRect(
                        this.page.getCharBounds(this.page.cursorElem, this.page.cursorItem, this.page.cursorChar),
                        this.page.handleTouch(x, y));
            } else if (this.dragStarted && Math.abs(y - this.dragStartY) > 10) {
                // The first move past 10 px only picks the axis (2 vertical, 3 horizontal) without
                // scrolling; later moves scroll. Vertical is tested first, and a chosen axis stays
                // until the next press, so movement along the other axis is ignored.
                if (this.dragMode == 1) {
                    this.dragMode = 2;
                } else if (this.dragMode == 2) {
                    this.dragged = true;
                    if (!this.busy) {
                        int oldScrollY = this.page.scrollY;
                        int delta;
                        // When limitScroll is set, one step cannot move past the offsets
                        // the scroll buffer reports: not above the top and not more than one view
                        // height.
                        if ((delta = y - this.dragStartY) > 0 && AppConfig.limitScroll) {
                            if (PageRenderer.buffer.scrollY - delta < 0 && PageRenderer.buffer.scrollY != 0) {
                                delta = PageRenderer.buffer.scrollY;
                            }
                        } else if (delta < 0 && AppConfig.limitScroll
                                && PageRenderer.buffer.scrollY - delta > this.page.viewHeight) {
                            delta = -(this.page.viewHeight - PageRenderer.buffer.scrollY);
                        }

                        // The scroll is clamped after the move and the renderer shifts by the
                        // change actually made; dragStartY follows each step so deltas are per
                        // step.
                        this.page.scrollY += delta;
                        this.page.clampScrollY();
                        this.dragStartY = y;
                        this.scrollbarsVisible = true;
                        SessionManager.getRenderer().scrollBy(oldScrollY - this.page.scrollY);
                    }
                }
            } else if (this.dragStarted && Math.abs(x - this.dragStartX) > 10) {
                if (this.dragMode == 1) {
                    this.dragMode = 3;
                } else if (this.dragMode == 3) {
                    this.dragged = true;
                    if (!this.busy) {
                        int oldScrollX = this.page.scrollX;
                        int delta;
                        // Horizontal steps are always limited by the buffer's offsets, whereas
                        // vertical ones are limited only with limitScroll.
                        if ((delta = x - this.dragStartX) > 0) {
                            if (PageRenderer.buffer.scrollX - delta < 0 && PageRenderer.buffer.scrollX != 0) {
                                delta = PageRenderer.buffer.scrollX;
                            }
                        } else if (delta < 0) {
                            if (PageRenderer.buffer.scrollX - delta > this.page.viewWidth) {
                                delta = -(this.page.viewWidth - PageRenderer.buffer.scrollX);
                            }
                        } else {
                            delta = 0;
                        }

                        this.page.scrollX += delta;
                        this.page.clampScrollX();
                        this.dragStartX = x;
                        this.scrollbarsVisible = true;
                        SessionManager.getRenderer().scrollHorizontally(oldScrollX - this.page.scrollX);
                    }
                }
            }
            this.repaint();
        } else if (262 == kind) {
            // Releasing ends a caret drag; a tap without a drag activates the node with
            // suppressInput set, so a numeric field opens the input dialog rather than inline
            // editing.
            if (this.pressOnControl) {
                this.pressOnControl = false;
            } else if (this.tapped && !this.dragged) {
                this.suppressInput = true;
                this.handleActivate(true);
            }

            this.dragged = false;
            this.tapped = false;
            this.dragStarted = false;
            this.dragStartY = -1;
        }
        return handled;
    }

    /**
     * True when an entry exists before the current one.
     */
    public final boolean hasPrevious() {
        if (this.historyIndex > 0 && this.history.size() > 0) {
            return true;
        }
        return false;
    }

    public final boolean canGoForward() {
        if (this.historyIndex < this.history.size() - 1) {
            return true;
        }
        return false;
    }

    public final void refreshIfActive() {
        if (SessionManager.getCurrentSession() == this) {
            this.refreshPage();
        }
    }

    /**
     * Walks from the end so removals do not shift entries not yet visited. When all sessions
     * together hold more than HistoryLimits.maxCachedPages entries, matches are removed and
     * historyIndex pulled back for each one before it; otherwise they are marked stale so
     * showEntry fetches them again. Example: [A, B, A, C] at index 3, url A, over the limit: index
     * 2 goes (index 2), then index 0 (index 1), leaving [B, C] with C current.
     */
    public final void removeEntriesFor(String url) {
        int index = this.history.size();
        while (--index >= 0) {
            PageData entry;
            if ((entry = (PageData) this.history.elementAt(index)).url.equals(url)) {
                if (SessionManager.countEntries() > HistoryLimits.maxCachedPages) {
                    this.removeEntryAt(index);
                    if (index < this.historyIndex) {
                        this.historyIndex--;
                    }
                    continue;
                }
                entry.stale = true;
            }
        }

        if (this.historyIndex < -1) {
            this.historyIndex = -1;
        }

        this.view.repaint();
    }

    /**
     * Only a history with a valid index is cleared.
     */
    public final void clearHistory() {
        if (this.history != null && this.historyIndex >= 0 && this.historyIndex < this.history.size()) {
            this.history.removeAllElements();
            this.historyIndex = -1;
            this.currentEntry = null;
        }
        this.repaint();
    }

    /**
     * When the download's url is the current entry's, that entry leaves history so Back does not
     * return to it; the pending view is dropped and the host starts the download.
     */
    public final void onDownload(String name, String url, String info, Hashtable headers) {
        if (this.currentEntryOrNull().url.equals(url)) {
            this.removeEntry(this.currentEntryOrNull());
            this.currentEntry = this.currentEntryOrNull();
        }

        this.pendingPage = null;
        this.view.startDownload(name, url, info, headers);
    }

    public final void setStatus(String title, String url) {
        this.view.setText(title, url);
    }

    /**
     * Entry before the current one, or null at the start or out of range.
     */
    private PageData previousEntry() {
        int index;
        if ((index = this.historyIndex - 1) >= 0 && index < this.history.size()) {
            return (PageData) this.history.elementAt(index);
        }
        return null;
    }

    /**
     * Entry at historyIndex, or null when the index is out of range.
     */
    private PageData currentEntryOrNull() {
        if (this.historyIndex >= 0 && this.historyIndex < this.history.size()) {
            return (PageData) this.history.elementAt(this.historyIndex);
        }
        return null;
    }

    /**
     * Removes entry and steps the index back, then, if the shown page has an entry, currentEntry
     * and historyIndex point at it again (index -1 if that entry itself was removed). Example: [A,
     * B, C] at 2 with page on B: removing C gives [A, B] at 1.
     */
    private void removeEntry(PageData entry) {
        if (entry == null) {
            return;
        }

        this.history.removeElement(entry);
        this.historyIndex--;
        if (this.page != null && this.page.document != null) {
            this.currentEntry = this.page.document;
            this.historyIndex = this.history.indexOf(this.currentEntry);
        }
    }

    /**
     * Out-of-range indices and null slots are ignored.
     */
    private void removeEntryAt(int index) {
        if (index >= 0 && index <= this.history.size() - 1) {
            if (this.history.elementAt(index) == null) {
                return;
            }
            this.history.removeElementAt(index);
        }
    }

    /**
     * Appends entry as the new current one. A history already longer than maxHistory loses its
     * oldest entry first, so it can reach maxHistory + 1 after the append. Every entry after the
     * current one is dropped and its cached copy evicted. Example: [A, B, C] at index 0, pushing D
     * evicts C and B and gives [A, D] at index 1.
     */
    private void pushEntry(PageData entry) {
        if (this.history.size() > HistoryLimits.maxHistory) {
            this.removeEntryAt(0);
            this.historyIndex--;
        }

        // drop the forward history
        while (this.historyIndex < this.history.size() - 1) {
            int last = this.history.size() - 1;
            PageData dropped = (PageData) this.history.elementAt(last);
            this.pageLoader.evict(this.instanceKey, dropped.url);
            this.removeEntryAt(last);
        }

        this.history.addElement(entry);
        this.historyIndex++;
    }

    public final boolean fillField(String user, String password) {
        if (this.page.fillLoginFields(user, password)) {
            this.refreshPage();
            return true;
        }
        return false;
    }

    public final boolean isLoginFieldFocused() {
        if (this.page != null) {
            InputElement[] loginFields;
            if ((loginFields = this.page.findLoginFields())[0] != this.page.focusedItem
                    && loginFields[1] != this.page.focusedItem) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The two login values, "" for a missing field, and two nulls without a page.
     */
    public final String[] getLoginValues() {
        String[] texts = new String[2];
        if (this.page != null) {
            InputElement[] loginFields = this.page.findLoginFields();
            texts[0] = loginFields[0] == null ? "" : loginFields[0].value;
            texts[1] = loginFields[1] == null ? "" : loginFields[1].value;
        }
        return texts;
    }

    /**
     * One TaskScheduler, made on first use, serves all tabs. The job id is the hash of
     * instanceKey, its tag "1" is what onTimer checks, and seconds is passed in milliseconds.
     */
    public final void scheduleRefresh(int seconds) {
        if (scheduler == null) {
            scheduler = new TaskScheduler();
        }

        DownloadJob job = new DownloadJob(this.instanceKey.hashCode(), (byte) 1, 1000, seconds * 1000, -2147483647, this);
        job.tag = "1";
        scheduler.schedule(job);
    }

    /**
     * Hot-item refresh. A page with no model is replaced by the pending view first. A focused
     * AttributeTable allows the update only when its label is "HOT". layoutHotItems returns the
     * new items, or null for no update. They replace, right after the "m" field in current.items,
     * the ones inserted last time, counted in AppConfig.hotItemCount, which commitPage clears on a
     * page change.
     */
    public final void onTimer(int id, DownloadJob job) {
        if (job.tag.equalsIgnoreCase("1")) {
            Vector keywords = AppConfig.itemList;
            refresh: {
                synchronized (pageLock) {
                    BrowserView current;
                    if ((current = this.page).model == null) {
                        current = this.pendingPage;
                        this.page = current;
                    }

                    if (this.page.focusedItem instanceof AttributeTable) {
                        String label;
                        if ((label = this.page.focusedItem.getStringAttr((short) 155)) == null) {
                            break refresh;
                        }
                        if (0 != label.compareTo("HOT")) {
                            break refresh;
                        }
                    }

                    Vector items;
                    if ((items = PageLoader2.getInstance().layoutHotItems(current.model, keywords)) != null) {
                        // The hot version is written into 4 bytes and stored for languages 1 and
                        // 11 only.
                        byte[] version = new byte[4];
                        StringUtils.writeLong(version, 0, AppConfig.hotVersion);
                        switch (LocaleManager.language) {
                            case 1:
                                PrefStore.getInstance().put(524346, version);
                                break;
                            case 11:
                                PrefStore.getInstance().put(524346, version);
                                break;
                            default:
                                break;
                        }

                        // the hot items are inserted right after the input field named "m",
                        // where PageLoader2 lays them out
                        String fieldName = "m";
                        // Without an "m" field anchorIndex stays -1 and the items go at the start
                        // of the list.
                        int anchorIndex = -1;
                        for (int index = 0; index < this.page.model.nodes.size(); index++) {
                            LayoutNode node;
                            if ((node = (LayoutNode) this.page.model.nodes.get(index)).tag == 30
                                    && fieldName.equalsIgnoreCase(((InputElement) node).name)) {
                                anchorIndex = current.items.indexOf(node);
                                break;
                            }
                        }

                        // Example: 3 items from last time and the field at index 10: items 11, 12
                        // and 13 are removed, then the new ones inserted from 11.
                        for (int index = 0; index < AppConfig.hotItemCount; index++) {
                            current.items.removeElementAt(anchorIndex + 1);
                        }

                        for (int index = 0; index < items.size(); index++) {
                            current.items.insertElementAt(items.elementAt(index), index + anchorIndex + 1);
                        }

                        AppConfig.hotItemCount = items.size();
                        current.lastItem = PageLoader2.lastItem;
                        current.bottomPadding += PageLoader2.heightDelta;
                        this.refreshPage();
                    }
                }
            }

            if (CacheManager.getInstance().mode.equals("1")) {
                this.page.collectVisibleItems(this.instanceKey);
            }
        }
    }

    /**
     * The current entry doubles as the monitor. With no entry a new object is returned each time,
     * so such blocks do not wait on each other.
     */
    private Object historyLock() {
        if (this.currentEntry == null) {
            return new Object();
        }
        return this.currentEntry;
    }

    /**
     * Ends text selection: mark and caret are cleared, and if the focused node has no visible part
     * the first item with one takes focus.
     */
    public final void resetSelection() {
        this.page.markElem = -1;
        this.page.cursorElem = -1;
        if (this.findFocusableIndex(this.page.focusedItem) < 0) {
            int count = this.page.items.size();
            for (int index = 0; index < count; index++) {
                LayoutNode node = (LayoutNode) this.page.items.elementAt(index);
                if (this.findFocusableIndex(node) >= 0) {
                    this.page.focusedItem = node;
                    this.page.focusIndex = index;
                    break;
                }
            }
        }

        this.refreshPage();
    }

    /**
     * The mark takes the caret's position.
     */
    public final void anchorSelection() {
        this.page.markElem = this.page.cursorElem;
        this.page.markItem = this.page.cursorItem;
        this.page.markChar = this.page.cursorChar;
    }

    /**
     * Starts a selection with no mark and the caret at character 0 of the focused node's first
     * visible part, or else of the first visible focusable or selectable node in the model; with
     * none the caret stays unset.
     */
    public final void beginSelection() {
        this.page.markElem = -1;
        this.page.markItem = -1;
        this.page.markChar = -1;
        int part;
        if ((part = this.findFocusableIndex(this.page.focusedItem)) >= 0) {
            this.page.cursorElem = this.page.model.nodes.indexOf(this.page.focusedItem);
            this.page.cursorItem = part;
            this.page.cursorChar = 0;
            return;
        }

        for (int index = 0; index < this.page.model.nodes.size(); index++) {
            int nodePart;
            if ((nodePart = this.findFocusableIndex((LayoutNode) this.page.model.nodes.get(index))) >= 0) {
                this.page.cursorElem = index;
                this.page.cursorItem = nodePart;
                this.page.cursorChar = 0;
                return;
            }
        }
    }

    /**
     * Index of the first visible child, 0 for a visible node without children, -1 for a node that
     * is neither focusable nor selectable or has nothing visible.
     */
    private int findFocusableIndex(LayoutNode node) {
        int result = -1;
        if (node != null && (node.isFocusable() || node.isSelectable())) {
            if (node.children != null) {
                for (int index = 0; index < node.children.length; index++) {
                    if (this.isVisible(node.children[index])) {
                        return index;
                    }
                }
                return result;
            }

            if (this.isVisible(node)) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Visible means overlapping the view with 5 px margins. Example: view 300 px, scrollY -100: a
     * node at y 390 starts at 290 on screen, under 295, so it counts.
     */
    private boolean isVisible(LayoutNode node) {
        if (node.y + node.height + this.page.scrollY > 5 && node.y + this.page.scrollY < this.page.viewHeight - 5) {
            return true;
        }
        return false;
    }

    public final String getPageTitle() {
        return this.page.getTitle();
    }

    /**
     * The caret bounds with y moved into screen coordinates.
     */
    public final int[] getSelectionBounds() {
        int[] bounds = this.page.getCharBounds(this.page.cursorElem, this.page.cursorItem, this.page.cursorChar);
        bounds[1] += this.page.scrollY;
        return bounds;
    }

    /**
     * Raw bytes of the page's model, or null without a document.
     */
    public final byte[] getPageData() {
        if (this.page != null && this.page.model != null) {
            return this.page.model.rawData;
        }
        return null;
    }

    /**
     * Writes the record restoreSession reads. An unfinished navigation is abandoned and the
     * pending view committed first, so the record describes the page on screen. Image sources are
     * released from the image cache or remembered in seenUrls, depending on releaseImages. Returns
     * null on a write error.
     */
    public final byte[] serializeState(boolean releaseImages) {
        if (this.pendingPage != null && !this.pendingPage.isComplete()) {
            this.commitNavigation();
        }

        this.commitPage();
        Vector images = this.page.imageNodes;
        int count = images.size();
        for (int index = 0; index < count; index++) {
            LayoutNode node;
            String source;
            if ((source = (node = (LayoutNode) images.elementAt(index)).getStringAttr((short) 148)) != null
                    && source.length() > 0) {
                if (releaseImages) {
                    SessionManager.getImageCache().release(source);
                } else if (!this.seenUrls.contains(source)) {
                    this.seenUrls.addElement(source);
                }
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(this.page.url);
            out.writeInt(this.page.scrollX);
            out.writeInt(this.page.scrollY);
            out.writeInt(this.page.focusIndex);
            out.writeInt(this.page.bottomPadding);
            PageData entry = this.currentEntry != null ? this.currentEntry
                    : new PageData(null, null, null, null);
            entry.saveForm(this.page.model);
            // The count comes from saveForm; the values follow in node order with tags 3, 2 and 0.
            out.writeInt(entry.formValues == null ? 0 : entry.formValues.size());
            entry.formValues = null;
            int nodeCount = this.page.model.nodes.size();
            for (int index = 0; index < nodeCount; index++) {
                LayoutNode node;
                if ((node = (LayoutNode) this.page.model.nodes.get(index)) instanceof InputElement) {
                    InputElement input;
                    if ((input = (InputElement) node).inputType == 3 || input.inputType == 4) {
                        out.writeByte(3);
                        out.writeInt(index);
                        out.writeBoolean(input.checked);
                    }

                    if (input.inputType == 2 || input.inputType == 1 || input.inputType == 0 || input.inputType == 12) {
                        out.writeByte(2);
                        out.writeInt(index);
                        out.writeUTF(input.value == null ? "" : input.value);
                    }
                } else if (node instanceof ListElement) {
                    out.writeByte(0);
                    out.writeInt(index);
                    out.writeInt(((ListElement) node).selected);
                }
            }

            // write keeps only the low 8 bits of fontSizeIndex; restoreSession reads it back with
            // readByte.
            out.write(this.page.fontSizeIndex);
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
            try {
                bytes.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each element is a short pair {kind, count}; only kind 1 with a positive count adds text.
     * Example: {1, 3} adds the message label, "(+3)," and the refresh hint.
     */
    public final void showNotifications(Vector notifications) {
        if (notifications != null) {
            String message = "";
            for (int index = 0; index < notifications.size(); index++) {
                short[] counts;
                if ((counts = (short[]) notifications.elementAt(index))[1] > 0) {
                    switch (counts[0]) {
                        case 1:
                            message = new StringBuffer().append(message).append(LocaleManager.translate("qtj_ibg_message"))
                                    .append("(+").append(counts[1]).append("),")
                                    .append(LocaleManager.translate("qtj_ibg_refresh_messagebox")).toString();
                            break;
                        default:
                            break;
                    }
                }
            }

            if (message.length() > 0) {
                this.view.showMessage(message, true);
            }
        }
    }

    /**
     * Sends the deferred skin request again, without a history entry.
     */
    public final void resendDeferred() {
        if (this.deferredRequest != null) {
            this.pageLoader.fetchContent(this.instanceKey, this.deferredRequest);
        }
    }
}

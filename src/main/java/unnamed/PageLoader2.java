/*
 * Loads pages into cache entries for a browser shell and lays out extra rows on a loaded document.
 * Pages come from four sources: live or prefetched network requests (fetchResource, prefetch),
 * stored copies of earlier pages (loadPageData), in-memory buffers (submitBuffer,
 * loadWithListener), and a parsed homepage body (processPage). postFetch and postData do not load
 * anything themselves: they queue a PairComparator message, and the worker thread in run later
 * calls loadPageData or processPage. Each load first passes through openEntry and bindEntry, and
 * then goes either to the dispatcher or straight to the response handler. A repeating scheduler
 * job polls a list of ids while the user is active and pauses after five idle minutes.
 * layoutHotItems depends on the layoutSpacing measurements that processPage leaves behind, so a
 * homepage must be processed before the hot row is laid out.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * As a Runnable it drives the worker loop. As a Callback it receives onTimer for the scheduler
 * jobs it creates, since startTimer passes this to each DownloadJob.
 */
public final class PageLoader2 implements Callback, Runnable {
    /**
     * store, cache and responseHandler all hold the CacheManager singleton (set in the constructor
     * and in refresh). The separate names only mark which role each call site uses.
     */
    private CacheManager store;
    private CacheManager cache;
    /**
     * resources holds single resources (images, raw bytes), and pageResources holds stored copies
     * of whole pages. Both are read from the manager's entryStore.
     */
    private ResourceStore resources;
    private ResourceStore pageResources;
    private Dispatcher2 dispatcher;
    private EventSender eventSink;
    private CacheManager responseHandler;

    /**
     * Carries PairComparator messages from postFetch, postData and stop to the worker thread.
     */
    private MessageQueue messageQueue;
    private Thread worker;
    /**
     * The worker loop runs while this is true. stop clears it.
     */
    private boolean running;

    /**
     * Lazily created by getInstance. Creating it also starts the worker thread.
     */
    static PageLoader2 instance;

    /**
     * Set by onTimer when no activity was seen for 300000 ms, which also stops the poll timer.
     * resumeIfPaused clears it and restarts polling.
     */
    private boolean resumePending;
    /**
     * Time in milliseconds of the last touch. It starts at 0, so the first timer tick before any
     * touch counts as idle.
     */
    private long lastActivity;
    /**
     * Integer ids polled by checkSession, which sends them as shorts. The list's hashCode also
     * becomes timerId.
     */
    private Vector msIds;
    int serverId;
    private int refreshMinutes;
    /**
     * The id of the repeating poll job. It is 0 while the timer is stopped.
     */
    private int timerId;

    /**
     * The last poll request sent. checkSession sends no new poll while this one still has status
     * -1.
     */
    private HttpRequest pendingRequest;
    /** The tab whose next page load BrowserController.goBack started: that load's entry is entered backward (autoLoad). */
    String backwardTab;

    /**
     * Six measurements taken by processPage from the homepage layout and copied by layoutHotItems.
     * [0] is a left x, [1] a line height, [2] a 0/1 flag, [3] and [4] vertical gaps, [5] a
     * horizontal gap.
     */
    private int[] layoutSpacing;

    /**
     * The last node that layoutHotItems placed, whether a hot link or a shifted page node.
     */
    public static LayoutNode lastItem;
    private static Vector hotItems;
    /**
     * How much hotOffset changed in the latest layoutHotItems pass compared to the previous one.
     */
    public static int heightDelta;
    /**
     * The vertical space the hot row took in the latest pass. The next pass first shifts nodes
     * back up by this amount.
     */
    public static int hotOffset = 0;

    private PageLoader2() {
        // The queue must exist before the worker starts, because run takes from it right away.
        messageQueue = new MessageQueue();
        resumePending = false;
        lastActivity = 0;
        running = true;

        // Every component reference comes from the same CacheManager singleton. refresh repeats
        // these reads.
        cache = CacheManager.getInstance();
        resources = cache.entryStore.resources;
        pageResources = cache.entryStore.pageResources;
        dispatcher = cache.dispatcher;
        eventSink = cache.eventSender;
        store = cache;
        responseHandler = CacheManager.getInstance();

        // The thread starts before the preferences are read. That order holds because run only
        // touches messageQueue and the methods it calls.
        worker = new Thread(this);
        worker.start();

        PrefStore prefs = PrefStore.getInstance();
        // Reads the stored id list, server id and refresh period from PrefStore under fixed keys,
        // which startTracking also writes.
        msIds = prefs.getVector(65543, 2);
        serverId = prefs.getInt(65542);
        refreshMinutes = prefs.getInt(65544);
        if (msIds == null) {
            // nothing stored yet: the tracking form's defaults, both counters every 5 minutes
            msIds = new Vector(2);
            msIds.addElement(new Integer(101));
            msIds.addElement(new Integer(102));
            refreshMinutes = 5;
        }

        // After the default above, msIds is non-null here, so the timer starts whenever the list
        // has at least one id.
        if (msIds != null && msIds.size() > 0) {
            startTimer();
        }
    }

    /**
     * Not synchronized. The first caller creates the instance, and with it the worker thread and
     * possibly the poll timer.
     */
    public static PageLoader2 getInstance() {
        if (instance == null) {
            instance = new PageLoader2();
        }
        return instance;
    }

    /**
     * Re-reads the CacheManager singleton and its entryStore, dispatcher and event sender, so the
     * loader follows a manager that was replaced or reset.
     */
    protected final void refresh() {
        cache = CacheManager.getInstance();
        resources = cache.entryStore.resources;
        pageResources = cache.entryStore.pageResources;
        dispatcher = cache.dispatcher;
        eventSink = cache.eventSender;
        store = CacheManager.getInstance();
        responseHandler = CacheManager.getInstance();
    }

    /**
     * A null message is ignored. Every other message goes to the queue that run drains, with the
     * fixed arguments used for all loader messages.
     */
    private void enqueue(PairComparator pair) {
        if (pair == null) {
            return;
        }
        messageQueue.put(pair, 5, false, -1L);
    }

    /**
     * Blocks on the queue, then dispatches by message state. State 1 goes to processPage and state
     * 2 to loadPageData. Any other state, such as the empty message from stop, falls through the
     * switch and is dropped. Exceptions are swallowed so that one bad message does not end the
     * thread.
     */
    public final void run() {
        while (running) {
            try {
                PairComparator pair = (PairComparator)messageQueue.take(0, null, 0);
                if (pair == null) {
                    continue;
                }
                ByteWriter writer = pair.keys;
                switch (pair.state) {
                    case 1: {
                        // Key order matches postData: key 0 is the tab url, key 1 the body.
                        processPage((String)writer.get(0), (byte[])writer.get(1));
                        continue;
                    }
                    case 2: {
                        String url = (String)writer.get(0);
                        String address = (String)writer.get(1);
                        String referer = (String)writer.get(2);
                        String method = (String)writer.get(3);
                        byte[] body = (byte[])writer.get(4);
                        // Key 5 is the token that postFetch generated. It becomes loadPageData's
                        // name, the second argument, so the keys are not passed in storage order.
                        loadPageData(url,
                                            (String)writer.get(5),
                                            address,
                                            referer,
                                            method,
                                            body);
                        continue;
                    }
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Entry point for a foreground page load. It records activity, restarts a paused poll, and
     * then loads through fetchResource.
     */
    public final String fetchContent(String url, HttpRequest request) {
        // a page request is the activity that keeps the offline-message poll going
        touch();
        resumeIfPaused();
        // Type 50 has no case in bindEntry and would be rejected there, so it is turned into 55,
        // the ordinary page type. For example, a type-50 request becomes 55, binds with code 104,
        // and is dispatched.
        if (request.type == 50) {
            request.type = 55;
        }
        return fetchResource(url, request, true, false);
    }

    /**
     * Derives the HTTP method from the body. A non-empty body gives POST, with a form-urlencoded
     * Content-Type added only when none is set or the set value is blank. A null or empty body
     * gives GET.
     */
    private static void configureRequest(HttpRequest request) {
        byte[] body;
        if ((body = request.body) != null && body.length > 0) {
            request.method = "POST";
            String contentType;
            if ((contentType = request.getHeader("Content-Type")) == null
                    || contentType.trim()
                          .equals("")) {
                request.setHeader("Content-Type",
                             "application/x-www-form-urlencoded");
            }
        } else {
            request.method = "GET";
        }
        // Each request configured here gets the same priority.
        request.priority = 5;
        // The trusted flag is only ever set here, never cleared, so a request that was already
        // trusted stays trusted for any host.
        if (AppConfig.isTrustedHost(ResourceStore.getHost(request.url))) {
            request.trusted = true;
        }
    }

    /**
     * Starts a fresh entry for tab url. It closes the entry passed in, cancels scheduler jobs
     * keyed by the url, and discards any page still registered under it. The returned entry is
     * always a newly created object.
     */
    private CacheEntry openEntry(CacheEntry previous, String url, String name, HttpRequest request) {
        if (previous != null) {
            store.closePage(previous, true);
        }
        CacheManager.getInstance().scheduler.cancel(url);
        if (store.findPage(url) != null) {
            store.discardPage(url);
        }
        CacheEntry entry = new CacheEntry();
        entry.appId = url;
        // autoLoad is true only for the first entry opened for the tab that backwardTab names.
        // Clearing backwardTab here keeps later loads of that tab from being marked too.
        if (entry.autoLoad = url.equals(backwardTab)) {
            backwardTab = null;
        }
        // With a null name the entry keeps whatever sessionId a new CacheEntry has.
        if (name != null) {
            entry.sessionId = name;
        }
        entry.requestUrl = request.url;
        entry.altRequestUrl = request.altUrl;
        store.addPage(entry);
        return entry;
    }

    /**
     * Accepts only request types 52, 55, 56 and 57. Any other type returns null without touching
     * the entry or the request. An accepted request gets the entry's url and session id and a
     * fresh request id, and is attached to the store under the tab url.
     */
    private HttpRequest bindEntry(CacheEntry entry, HttpRequest request) {
        int code;
        switch (request.type) {
            case 52: {
                code = 101;
                break;
            }
            case 55: {
                code = 104;
                break;
            }
            case 56: {
                code = 102;
                break;
            }
            case 57: {
                code = 105;
                break;
            }
            default: {
                code = -1;
                break;
            }
        }
        // The mapped code only decides acceptance. It is not stored on the request.
        if (code == -1) {
            return null;
        }
        request.pageUrl = entry.appId;
        request.pageName = entry.sessionId;
        request.requestId = StringUtils.newRequestId();
        store.attachResource(entry.appId, request);
        return request;
    }

    /**
     * Opens an entry for tab url and binds the request to it. A prefetched copy of the same URL is
     * replayed without network access. Otherwise, when the scheme is one the dispatcher handles,
     * the request is enqueued. The return value is the entry's session id, or null when the
     * request type or scheme is rejected or a failure occurs.
     */
    protected final String fetchResource(String url, HttpRequest request, boolean notify, boolean forceReload) {
        int completed = 0;
        CacheEntry entry = null;
        try {
            entry = store.findPage(url);
            CacheEntry entry2 = openEntry(entry, url, null, request);
            if (entry != null && entry == entry2) {
                return entry.sessionId;
            }
            entry = entry2;
            entry.fromCache = false;
            entry.forceReload = forceReload;
            if (bindEntry(entry, request) != null) {
                // The cache key is derived from the request URL alone. getSchemeCode later reads
                // the scheme from this key.
                String key = ResourceStore.cacheKey(request.url, 0);
                request.setCacheKey(key);
                // Types 56 and 57 always go to the network. Only 52 and 55 may be served from a
                // prefetched copy.
                if (request.type != 56) {
                    if (request.type != 57) {
                        entry.setRequest(request);
                        HttpRequest cached;
                        if ((cached = store.getResource(url)) != null) {
                            // The prefetched copy is used only when its URL equals the new
                            // request's URL, ignoring case. A different URL for the same tab falls
                            // through to a network fetch.
                            if (cached.url.equalsIgnoreCase(request.url)) {
                                // Re-labelling the prefetched request with the new page's ids
                                // makes the response handler treat it as this page's own response
                                // rather than a background prefetch.
                                cached.prefetch = false;
                                cached.pageUrl = request.pageUrl;
                                cached.pageName = request.pageName;
                                cached.requestId = request.requestId;
                                byte[] data = cached.responseData;
                                // Feeds the stored bytes and headers back in as a full response
                                // from offset 0, so the handler gets the same input a network
                                // response would give.
                                cached.setResponse(data, 0, data.length, cached.responseHeaders);
                                responseHandler.onResponse(cached);
                                Vector vector;
                                // Resources stored alongside the prefetched page are replayed the
                                // same way, each re-labelled to the new page.
                                if ((vector = store.getResourceList(url)) != null) {
                                    for (int idx = 0; idx < vector.size(); idx++) {
                                        HttpRequest item = (HttpRequest)vector.elementAt(idx);
                                        item.prefetch = false;
                                        item.pageUrl = request.pageUrl;
                                        item.pageName = request.pageName;
                                        item.requestId = request.requestId;
                                        byte[] itemData = item.responseData;
                                        item.setResponse(itemData, 0, itemData.length,
                                                        item.responseHeaders);
                                        responseHandler.onResponse(item);
                                    }
                                }
                                // Removing the prefetched copy afterwards means it is replayed at
                                // most once.
                                store.removeResource(url);
                                return entry.sessionId;
                            }
                        }
                    }
                }
                String result;
                // Only scheme codes 1, 5 and 9 are dispatched. Any other scheme returns null at
                // once.
                switch (ResourceStore.getSchemeCode(key)) {
                    case 1:
                    case 5:
                    case 9: {
                        // Types 55, 56 and 57 send a start event and are configured before
                        // dispatch. Type 52 leaves this block at once and is enqueued with its
                        // method, priority and flags as the caller set them.
                        setup: {
                            if (request.type != 55) {
                                if (request.type != 56) {
                                    if (request.type != 57) {
                                        break setup;
                                    }
                                }
                            }
                            request.preload = Config.preloadEnabled;
                            // Event codes by type: 55 sends 510, 56 sends 600, and 57 sends 710.
                            // Type 57 also has preload forced off, after it was copied from
                            // Config.
                            int eventCode = 510;
                            if (request.type == 56) {
                                eventCode = 600;
                            } else {
                                if (request.type == 57) {
                                    eventCode = 710;
                                    request.preload = false;
                                }
                            }
                            eventSink.send(eventCode, request.pageUrl,
                                                     request.pageName, null, 5);
                            configureRequest(request);
                        }
                        dispatcher.enqueue(request);
                        result = entry.sessionId;
                        break;
                    }
                    default: {
                        return null;
                    }
                }
                return result;
            }
            // Reached only when bindEntry rejected the request. The code after the try then closes
            // the new entry and returns null.
            completed = 1;
        } catch (Exception e1) {
            // Any exception during the load closes the entry opened so far and returns null.
            try {
                if (entry != null) {
                    store.closePage(entry, true);
                }
                return null;
            } catch (Exception e2) {
                return null;
            }
        } catch (Throwable e1) {
            try {
                // For other throwables the entry is closed only if completed was set, and then the
                // throwable is rethrown.
                if (entry != null && completed != 0) {
                    store.closePage(entry, true);
                }
            } catch (Exception e2) {
            }
            throw e1;
        }
        try {
            if (entry != null) {
                store.closePage(entry, true);
            }
        } catch (Exception e1) {
        }
        return null;
    }

    /**
     * Queues an offline page load and returns a token at once. The token travels as the sixth key,
     * and loadPageData receives it as name.
     */
    public final String postFetch(String url, String address, String referer, String method, byte[] body) {
        String token = StringUtils.newToken();
        // The keys are added in the order run reads them back for state 2: url, address, referer,
        // method, body, token.
        PairComparator pair = new PairComparator(this);
        pair.state = 2;
        pair.keys.add(url);
        pair.keys.add(address);
        pair.keys.add(referer);
        pair.keys.add(method);
        pair.keys.add(body);
        pair.keys.add(token);
        enqueue(pair);
        return token;
    }

    /**
     * Restores a stored copy of a page into a new entry for tab url and returns name. Event 5011
     * is sent on every path except a successful hand-off to the response handler, so listeners
     * learn of each load that did not produce a page.
     */
    private String loadPageData(String url, String name, String address, String referer, String method, byte[] body) {
        int completed = 0;
        int handedOff = 0;
        CacheEntry entry = null;
        exit: {
            String result;
            reused: {
                try {
                    // The stored copy is keyed by tab, address and body together, so two posts of
                    // different bodies to one address are separate copies.
                    String key = CacheEntry.buildKey(url, address, body);
                    // With no stored copy, control leaves through the exit block. There handedOff
                    // is 0, so 5011 is sent and name is returned, while entry is still null and
                    // nothing is closed.
                    if (!pageResources.contains(key)) {
                        break exit;
                    }
                    // Type 55 is what makes bindEntry below accept the request.
                    HttpRequest request = new HttpRequest(55, address, body);
                    request.setHeader("Referer", referer);
                    request.pageUrl = url;
                    request.pageName = name;
                    entry = store.findPage(url);
                    CacheEntry entry2 = openEntry(entry, url, name, request);
                    if (entry != null && entry == entry2) {
                        result = entry.sessionId;
                        break reused;
                    }
                    entry = entry2;
                    ListData cards;
                    // If the stored copy disappears between contains and load, the exit path sends
                    // 5011. It also sets completed, so the entry just opened is closed.
                    if ((cards = pageResources.load(key)) == null) {
                        break exit;
                    }
                    request.appendData(cards.body, 0, cards.body == null ? 0 : cards.body.length, false);
                    // a stored copy keeps the tab's font size (ListData holds no buffer type)
                    request.bufferType = (byte)-1;
                    entry.buffered = true;
                    entry.fromCache = true;
                    // An empty stored body counts as a failed restore: 5011 is sent and the entry
                    // is closed.
                    if (cards.body == null || cards.body.length <= 0) {
                        completed = 1;
                        handedOff = 0;
                        break exit;
                    }
                    if (bindEntry(entry, request) != null) {
                        entry.requestUrl = request.url;
                        entry.altRequestUrl = request.altUrl;
                        responseHandler.onResponse(request);
                        // handedOff = 1: the exit block then neither sends 5011 nor closes the
                        // entry, because the queue now owns it.
                        handedOff = 1;
                        break exit;
                    }
                } catch (Exception e1) {
                    // handedOff is only set after onResponse returns, so any exception here
                    // happened before the hand-off. The event is sent and the entry closed.
                    try {
                        if (handedOff == 0) {
                            eventSink.send(5011, url, name, "", 5);
                        }
                        if (entry != null) {
                            store.closePage(entry, true);
                        }
                        return name;
                    } catch (Exception e2) {
                        return name;
                    }
                } catch (Throwable e1) {
                    try {
                        if (handedOff == 0) {
                            eventSink.send(5011, url, name, "", 5);
                            completed = 1;
                        }
                        if (entry != null && completed != 0) {
                            store.closePage(entry, true);
                        }
                    } catch (Exception e2) {
                    }
                    throw e1;
                }
                // Reached only if bindEntry returned null. The load is reported as failed and the
                // entry closed.
                String fallback = null;
                try {
                    completed = 1;
                    fallback = name;
                    eventSink.send(5011, url, name, "", 5);
                    if (entry != null) {
                        store.closePage(entry, true);
                    }
                } catch (Exception e1) {
                }
                return fallback;
            }
            // Path for an entry that openEntry returned unchanged. 5011 is sent, the entry is
            // closed, and its session id is returned.
            try {
                eventSink.send(5011, url, name, "", 5);
                if (entry != null) {
                    store.closePage(entry, true);
                }
            } catch (Exception e1) {
            }
            return result;
        }
        try {
            // After a successful hand-off, handedOff is 1, so no event is sent and completed stays
            // 0. The entry stays open for the response handler.
            if (handedOff == 0) {
                eventSink.send(5011, url, name, "", 5);
                completed = 1;
            }
            if (entry != null && completed != 0) {
                store.closePage(entry, true);
            }
        } catch (Exception e1) {
        }
        return name;
    }

    public final String submitBuffer(String url, byte[] body, byte type) {
        String token = StringUtils.newToken();
        try {
            HttpRequest request = new HttpRequest(55,
                                              "browser://Buffer/",
                                              null);
            request.pageUrl = url;
            // The buffer type travels on the request so the handler can render the body
            // accordingly.
            request.bufferType = type;
            CacheEntry entry = store.findPage(url);
            CacheEntry entry2 = openEntry(entry, url, token, request);
            if (entry != null && entry == entry2) {
                return entry.sessionId;
            }
            // The data is appended before bindEntry attaches the request to the store, so the
            // attached request already carries its body.
            request.appendData(body, 0, body.length, false);
            entry2.buffered = true;
            // The return value can be ignored because type 55 is always accepted.
            bindEntry(entry2, request);
            entry2.requestUrl = request.url;
            entry2.altRequestUrl = request.altUrl;
            responseHandler.onResponse(request);
        } catch (Exception e1) {
        }
        return token;
    }

    /**
     * Queues the body for processPage on the worker thread and returns at once.
     */
    public final void postData(String url, byte[] body, boolean clearMode) {
        PairComparator pair = new PairComparator(this);
        pair.state = 1;
        pair.keys.add(url);
        pair.keys.add(body);
        enqueue(pair);
    }

    /**
     * Builds a page from a raw document body on the worker thread. It parses the body, measures
     * layoutSpacing, rearranges tab "1", marks the entry loaded and hands it to PageLoader.
     * Afterwards the entry is closed through closePage(entry, true) on every path, including
     * success, and null is returned unless openEntry returned the old entry.
     */
    private String processPage(String url, byte[] body) {
        CacheEntry entry = null;
        String result;
        reused: {
            try {
                HttpRequest request = new HttpRequest(55,
                                                      "browser://homepage/",
                                                      null);
                request.preload = false;
                entry = store.findPage(url);
                CacheEntry entry2 = openEntry(entry, url, null, request);
                if (entry != null && entry == entry2) {
                    result = entry.appId;
                    break reused;
                }
                entry = entry2;
                entry2.fromCache = true;
                entry.buffered = true;
                entry.charset = "utf-8";
                // The Document must be created and loaded before Bytes parses the same body into
                // it.
                entry.document = new Document();
                entry.document.load(body);
                new Bytes(entry, entry.document, false).parse(body);
                // Each slot is filled from the first node that qualifies and is never overwritten,
                // because every test also requires the slot to still be 0.
                int[] spacing = new int[6];
                int count = entry.document.nodes.size();
                for (int idx = 0; idx < count; idx++) {
                    LayoutNode item;
                    if ((item = (LayoutNode)entry.document.nodes.get(idx)).tag == 49
                            && item.children == null && spacing[1] == 0) {
                        spacing[1] = item.height;
                    }
                    if (item.tag == 30 && item.children == null && spacing[0] == 0) {
                        spacing[0] = item.x;
                    }
                    // From the first leaf of tag 49: spacing[2] becomes 1 if some later node
                    // starts below it by a positive gap smaller than the leaf's height. For
                    // example, a leaf at y 40 with height 12 and a later node at y 60 give a gap
                    // of 8, so the flag is 1. spacing[5] becomes the horizontal gap to the next
                    // tag-49 leaf, for example x 100 minus (10 + 50) = 40.
                    if (item.tag == 49 && item.children == null && spacing[2] == 0) {
                        LayoutNode anchor = item;
                        for (int k = idx + 1; k < count; k++) {
                            LayoutNode other;
                            int dist;
                            if ((dist = (other = (LayoutNode)entry.document.nodes.get(k)).y
                                                 - anchor.y
                                                 - anchor.height) < anchor.height
                                    && dist > 0 && spacing[2] == 0) {
                                spacing[2] = 1;
                            }
                            if (other.tag == 49 && other.children == null && spacing[5] == 0) {
                                spacing[5] = other.x - anchor.x - anchor.width;
                            }
                        }
                    }
                    // For the first tag-50 node with a positive attribute 204, spacing[3] becomes
                    // the first positive vertical gap to a later node that is smaller than the
                    // node's own height.
                    if (item.tag == 50
                            && item.getIntAttr((short)204) > 0 && spacing[3] == 0) {
                        LayoutNode anchor = item;
                        for (int k = idx + 1; k < count; k++) {
                            LayoutNode other;
                            int dist;
                            if ((dist = (other = (LayoutNode)entry.document.nodes.get(k)).y
                                                 - anchor.y
                                                 - anchor.height) < anchor.height
                                    && dist > 0 && spacing[3] == 0) {
                                spacing[3] = dist;
                            }
                        }
                    }
                    // spacing[4] is the gap between a tag-49 node and the tag-50 node right after
                    // it. For example, previous y 20 with height 14 and this node at y 40 give 6.
                    if (item.tag == 50 && idx > 0 && spacing[4] == 0) {
                        LayoutNode anchor = item;
                        LayoutNode prev;
                        if ((prev = (LayoutNode)entry.document.nodes.get(idx - 1)).tag == 49
                                && spacing[4] == 0) {
                            spacing[4] = anchor.y - prev.y - prev.height;
                        }
                    }
                }
                // Stored for layoutHotItems, which copies this array and does not modify it.
                layoutSpacing = spacing;
                if (url.equals("1")) {
                    try {
                        int shrink = 0;
                        int gap = 3;
                        int titleIndex = 0;
                        int rowOffset = 0;
                        int cellCount = 0;
                        String title;
                        // The header text sought depends on the UI language. It is compared
                        // case-insensitively with attribute 203 of tag-50 nodes.
                        switch (LocaleManager.language) {
                            case 11: {
                                title = "Situs Top";
                                break;
                            }
                            default: {
                                title = "Most Popular";
                                break;
                            }
                        }
                        ByteWriter items = entry.document.nodes;
                        int idx = 0;
                        while (true) {
                            if (idx < items.size()) {
                                LayoutNode item;
                                if ((item = (LayoutNode)items.get(idx)).tag != 50
                                        || !title.equalsIgnoreCase(item.getStringAttr((short)203))) {
                                    idx++;
                                    continue;
                                }
                                // Attribute 204 of the header is the number of grid cells. The
                                // cells are taken to be the nodes directly after the header.
                                cellCount = item.getIntAttr((short)204);
                                LayoutNode next;
                                // The first cell's y is the grid's row position. Every cell is
                                // moved to baseY + 3.
                                int baseY = (next = (LayoutNode)items.get(idx + 1)).y;
                                // Four cells plus 15px of margin must fit the screen. If they do
                                // not, each cell shrinks by the difference. If there is room to spare, it is
                                // shared as 5 gaps. For example, screen 176 with cell 35 gives
                                // (176-140)/5 = 7.
                                if (AppConfig.screenWidth < (next.width << 2) + 15) {
                                    // Worked example: screen 128 and cell 35 give 4*35 + 15 = 155,
                                    // which does not fit. fitWidth is (128-15)/4 = 28, so shrink
                                    // is 7 and each cell loses 7 in width and height.
                                    int fitWidth = (AppConfig.screenWidth - 15) / 4;
                                    shrink = next.width - fitWidth;
                                } else if (AppConfig.screenWidth > (next.width << 2) + 15) {
                                    gap = (AppConfig.screenWidth - (next.width << 2)) / 5;
                                }
                                // Level 1 marks a grid cell, so the pairing pass below leaves it
                                // alone. Cell x is gap*(i+1) + width*i. For example, gap 7 and
                                // width 35 place the third cell (i = 2) at 21 + 70 = 91.
                                for (int i = 0; i < cellCount; i++) {
                                    LayoutNode cell = (LayoutNode)items.get(idx + i + 1);
                                    cell.level = 1;
                                    // rowOffset is overwritten by each cell that sits below the
                                    // first row. It ends up as the offset of the last such cell.
                                    if (cell.y > baseY) {
                                        rowOffset = cell.y - baseY;
                                    }
                                    cell.width -= shrink;
                                    cell.height -= shrink;
                                    cell.x = gap * (i + 1) + cell.width * i;
                                    cell.y = baseY + 3;
                                }
                                titleIndex = idx;
                            }
                            // Nodes after the grid move up by how much it shrank. rowOffset is the
                            // largest extra row offset, so wrapped cells fold into one row.
                            if (cellCount > 0) {
                                for (int i = titleIndex + cellCount + 1; i < items.size(); i++) {
                                    // Worked example: shrink 7 and rowOffset 40 move each later
                                    // node up by 7 + 40 - 3 = 44.
                                    entry.shiftNode((LayoutNode)items.get(i), -(shrink + rowOffset - 3));
                                }
                            }
                            // The while loop runs its body once: the scan advances through the
                            // nodes, and either the header is found or the list ends, and then the
                            // loop breaks.
                            break;
                        }
                    } catch (Exception e1) {
                    }
                    // Second pass over the same nodes. first chooses the column, lastY is the y of
                    // the first image, pairs counts images, and lastBottom is the bottom of the
                    // latest pair.
                    ByteWriter items = entry.document.nodes;
                    int first = 1;
                    int lastY = 0;
                    int lastBottom = 0;
                    int pairs = 0;
                    for (int idx = 0; idx < items.size(); idx++) {
                        entry.currentNode = (LayoutNode)items.get(idx);
                        entry.currentNode.getStringAttr((short)155);
                        // An image node (type 36 with attribute 148) is held in pairNode until the
                        // next node. That node then becomes its text partner at the same y, with
                        // half the screen width, in alternating left/right columns. The grid cells
                        // (level 1) keep the places the first pass gave them.
                        if (entry.pairPending) {
                            // From the third image on, rows are stacked 30 px apart, two images
                            // per row: y = lastY + ((pairs - (pairs even ? 2 : 1)) / 2) * 30. For
                            // example, pairs 3 or 4 gives lastY + 30, and pairs 5 gives lastY +
                            // 60.
                            if (pairs >= 2) {
                                entry.pairNode.y = lastY + (pairs
                                                                  - (pairs % 2 == 0 ? 2 : 1))
                                                                 / 2 * 30;
                            }
                            entry.currentNode.y = entry.pairNode.y;
                            // The text node becomes 28 px high if it was taller than 19, and 29
                            // otherwise. The image height is tested against that new value, which
                            // is always over 19, so the image always becomes 28.
                            entry.currentNode.height = 30
                                                          - (entry.currentNode.height > 19
                                                                     ? 2 : 1);
                            entry.pairNode.height = 30
                                                         - (entry.currentNode.height > 19
                                                                    ? 2 : 1);
                            // Each column is half the screen less 8 px of margins. On a 176-px
                            // screen that is 84.
                            entry.currentNode.width = (AppConfig.screenWidth - 6 - 2) / 2;
                            entry.pairPending = false;
                            items.set(idx, entry.currentNode);
                            // Columns alternate: a left pair starts at x 3, and a right pair at
                            // width + 4, which is 88 for width 84. The image sits 4 px to the
                            // right of its text's x.
                            if (first == 0) {
                                entry.currentNode.x = entry.currentNode.width + 3 + 2 - 1;
                            } else {
                                entry.currentNode.x = 3;
                            }
                            entry.pairNode.x = entry.currentNode.x + 4;
                            lastBottom = entry.currentNode.y + entry.currentNode.height;
                            first = first == 0 ? 1 : 0;
                            entry.currentNode.flags = 2;
                            entry.pairNode.flags = 1;
                        } else if (entry.currentNode.tag == 36 && entry.currentNode.level != 1
                                && StringUtils.hasText(entry.currentNode.getStringAttr((short)148))) {
                            pairs++;
                            entry.pairPending = true;
                            entry.pairNode = entry.currentNode;
                            if (pairs == 1) {
                                lastY = entry.pairNode.y;
                            }
                        } else if (pairs >= 3) {
                            if (entry.shiftY == 0) {
                                entry.shiftY = entry.currentNode.y - lastBottom;
                            }
                            entry.shiftNode(entry.currentNode, -entry.shiftY);
                        }
                    }
                }
                // The entry must be marked loaded before PageLoader parses its cards.
                entry.setLoaded(true);
                PageLoader.getInstance()
                    .parseCards(entry);
                // A URL event is sent only when the entry asks for one.
                if (entry.notifyUrl) {
                    PageLoader.getInstance()
                        .sendUrlEvent(entry);
                }
            } catch (Exception e1) {
                try {
                    if (entry != null) {
                        store.closePage(entry, true);
                    }
                    return null;
                } catch (Exception e2) {
                    return null;
                }
            } catch (Throwable e1) {
                try {
                    if (entry != null) {
                        store.closePage(entry, true);
                    }
                } catch (Exception e2) {
                }
                throw e1;
            }
            // Normal completion also ends here, so the entry is closed after PageLoader has used
            // it.
            try {
                if (entry != null) {
                    store.closePage(entry, true);
                }
            } catch (Exception e1) {
            }
            return null;
        }
        try {
            if (entry != null) {
                store.closePage(entry, true);
            }
        } catch (Exception e1) {
        }
        return result;
    }

    /**
     * Returns true if a matching page was closed, or if no page is open for url (a queued postFetch
     * of (url, address) is then dropped). It returns false only for null arguments or an existing
     * page whose request URLs do not match address.
     */
    public final boolean cancelLoad(String url, String address) {
        if (url != null && address != null) {
            boolean result = false;
            CacheEntry entry;
            if ((entry = store.findPage(url)) != null) {
                if (!address.equalsIgnoreCase(entry.requestUrl)
                        && !address.equalsIgnoreCase(entry.altRequestUrl)) {
                    return result;
                }
                // The entry's session id is dropped from the event tracker before the entry is
                // closed.
                eventSink.tracker.remove(entry.sessionId);
                store.closePage(entry, true);
            } else {
                if (url != null && address != null) {
                    String[] pair = new String[2];
                    pair[0] = url;
                    pair[1] = address;
                    // With no open page, queued messages matching the (url, address) pair are
                    // removed. The method still returns true.
                    messageQueue.removeMatching(pair);
                }
            }
            result = true;
            return result;
        }
        return false;
    }

    /**
     * Fetches nextUrl in the background for tab url, so a later fetchResource of the same URL can
     * replay it. It does nothing while the cache is disabled.
     */
    protected final void prefetch(String url, String name, String nextUrl, String referer) {
        if (!CacheManager.getInstance().enabled) {
            return;
        }
        HttpRequest request;
        if ((request = store.getResource(url)) != null) {
            // If the tab already holds a prefetch of exactly nextUrl (case-sensitive here, unlike
            // isPrefetched), only the next-page event is sent and nothing is fetched again.
            if (request.url.equals(nextUrl)) {
                PageLoader.getInstance()
                    .sendNextPageEvent(url, name, nextUrl, referer);
                return;
            }
        }
        // A null body means configureRequest makes this a GET.
        HttpRequest nextRequest = new HttpRequest(55, nextUrl, null);
        configureRequest(nextRequest);
        nextRequest.prefetch = true;
        nextRequest.preload = false;
        nextRequest.setHeader("Referer", referer);
        nextRequest.pageUrl = url;
        nextRequest.requestId = StringUtils.newRequestId();
        // A fresh token stands in as the page name, because no entry exists yet for this
        // background request.
        nextRequest.pageName = StringUtils.newToken();
        dispatcher.enqueue(nextRequest);
    }

    /** Drops the stored copies of address from tab url (history entries that were cut off). */
    public final void evict(String url, String address) {
        pageResources.removeCopies(url, address);
    }

    /** Ends the worker thread (BackgroundService, at exit). */
    public final void stop() {
        running = false;
        // a message of no state wakes the worker, which then sees running cleared
        enqueue(new PairComparator(this));
    }

    public final void setHomeUrl(String url) {
        // Passes the url on to the cache manager as its current url.
        cache.setCurrentUrl(url);
    }

    /**
     * Forgets everything held for tab url: the current-url mark if it matches, any prefetched
     * resource, the open page, the entryStore data, and any dispatcher requests for it. A null url
     * does nothing.
     */
    public final void removeUrl(String url) {
        if (url == null) {
            return;
        }
        if (url.equals(cache.currentUrl)) {
            cache.setCurrentUrl(null);
        }
        store.removeResource(url);
        store.discardPage(url);
        CacheManager.getInstance().entryStore.remove(url);
        CacheManager.getInstance().dispatcher.cancel(url);
    }

    public final Image getImage(String url) {
        return resources.getImage(url);
    }

    /**
     * Returns the stored body, or null when the url is null, nothing is stored, or the stored
     * entry has no body.
     */
    public final byte[] getBytes(String url) {
        if (url != null) {
            ListData data;
            if ((data = resources.get(url)) != null && data.body != null) {
                return data.body;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the body length in bytes, or 0 in the same cases where getBytes returns null.
     */
    public final long getLength(String url) {
        if (url != null) {
            long length = 0;
            ListData data;
            if ((data = resources.get(url)) != null && data.body != null) {
                length = data.body.length;
            }
            return length;
        }
        return 0;
    }

    /**
     * Stores the pair in the entryStore when one exists. Failures are swallowed.
     */
    public final void storeCookie(String name, String value) {
        try {
            if (cache.entryStore != null) {
                cache.entryStore.put(name, value);
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Sends event 1003 for name, with the value as the only element of the event's data.
     */
    public final void notifyCallback(String name, String value) {
        Vector vector = new Vector(1);
        vector.addElement(value);
        eventSink.send(1003, name, null,
                                 vector, 5);
    }

    public final void onTimer(int alarmId, DownloadJob job) {
        // The poll timer is recognized by its id. After 300000 ms (five minutes) without touch,
        // polling pauses and the timer stops. Otherwise one poll is sent through checkSession.
        if (alarmId == timerId) {
            if (System.currentTimeMillis() - lastActivity >= 300000) {
                resumePending = true;
                stopTimer();
            } else {
                checkSession();
            }
            return;
        }
        // Any other alarm is a download job. With fetchNow set it reloads the job's page at once,
        // with forceReload set. Otherwise it sends event 1000 carrying the request URL and
        // referer.
        if (job.fetchNow) {
            HttpRequest request = new HttpRequest(55, job.requestUrl, null);
            request.prefetch = false;
            request.setHeader("Referer", job.referer);
            fetchResource(job.pageUrl, request, true, true);
        } else {
            Vector vector = new Vector(2);
            vector.addElement(job.requestUrl);
            vector.addElement(job.referer);
            eventSink.send(1000, job.pageUrl, job.pageName,
                                                     vector, 5);
        }
    }

    /**
     * True only when the tab holds a prefetched request whose URL equals address, ignoring case.
     */
    public final boolean isPrefetched(String url, String address) {
        HttpRequest request;
        if ((request = store.getResource(url)) != null) {
            if (request.url.equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The timer id is the hash of the id list, so onTimer can tell it apart from download alarms.
     * The period is refreshMinutes in milliseconds, for example 5 min gives 300000.
     */
    private void startTimer() {
        timerId = msIds.hashCode();
        // Both timing arguments are the same period, and the job repeats FOREVER, with this loader
        // as its callback.
        DownloadJob job = new DownloadJob(timerId, (byte)1,
                                              refreshMinutes * 1000
                                                      * 60,
                                              refreshMinutes * 1000
                                                      * 60,
                                              DownloadJob.FOREVER, this);
        job.requestUrl = "";
        // Page url "0" is what stopTimer cancels by, so only one poll job can be told apart this
        // way.
        job.pageUrl = "0";
        CacheManager.getInstance().scheduler.schedule(job);
    }

    /**
     * Cancels the job keyed "0" and zeroes timerId, so a stale alarm carrying the old id is no
     * longer recognized as the poll timer.
     */
    private void stopTimer() {
        CacheManager.getInstance().scheduler.cancel("0");
        timerId = 0;
    }

    /**
     * Sends one poll only when ids are set and the QCookie for the home host contains "msid" (in
     * any case), and no earlier poll is still at status -1. The poll is a type-101 request with an
     * empty URL, tagged page "1".
     */
    private void checkSession() {
        if (msIds != null && msIds.size() > 0) {
            Hashtable hashtable;
            Object cookie = (hashtable = CookieJar.getInstance()
                                              .getCookies(new StringBuffer().append("http://")
                                                      .append(ResourceStore.getHost(Config.homeUrl))
                                                      .toString()))
                                .get("QCookie");
            if ((pendingRequest == null || pendingRequest.status != -1)
                    && cookie != null
                    && cookie.toString()
                           .toLowerCase()
                           .indexOf("msid") >= 0) {
                HttpRequest request = new HttpRequest(101,
                                                      "", null);
                request.serverId = serverId;
                request.ids = new short[msIds.size()];
                request.pageUrl = "1";
                for (int i = 0; i < msIds.size(); i++) {
                    // Each Integer is cast to short, keeping its low 16 bits. For example, 101
                    // stays 101.
                    request.ids[i] = (short)((Integer)msIds
                                                 .elementAt(i)).intValue();
                }
                pendingRequest = request;
                dispatcher.enqueue(request);
            }
        }
    }

    /**
     * Replaces the polled ids and period and restarts the timer. It then saves them. A null or
     * empty list leaves the timer stopped and removes the stored list. serverId is saved as it is.
     */
    public final void startTracking(Vector ids, int refresh) {
        refreshMinutes = refresh;
        stopTimer();
        msIds = ids;
        if (msIds != null && msIds.size() > 0) {
            startTimer();
        }
        PrefStore prefs = PrefStore.getInstance();
        prefs.putInt(65542, serverId);
        prefs.putInt(65544, refreshMinutes);
        if (msIds != null && msIds.size() > 0) {
            prefs.putVector(65543, msIds);
            return;
        }
        prefs.remove(65543);
    }

    /**
     * Synchronized, so two callers cannot both restart polling. When paused, it polls once at once
     * and then restarts the timer with the current ids and period.
     */
    public final synchronized void resumeIfPaused() {
        if (resumePending) {
            resumePending = false;
            checkSession();
            startTracking(msIds, refreshMinutes);
        }
    }

    public final boolean isPaused() {
        return resumePending;
    }

    public final void touch() {
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Stores the body under url and name in the resource store, removing the old copy first when
     * removeFirst is set.
     */
    public final void storeBytes(String url, String name, byte[] body, boolean clearMode, boolean removeFirst) {
        resources.store(url, name, (short)0, body, removeFirst);
    }

    /**
     * Parses body into a new entry for tab url and passes its content to the listener. It then
     * stores the page through PageLoader. The entry is closed at the end on every path, and
     * failures are swallowed.
     */
    public final void loadWithListener(String url, String address, byte[] body, BrowserController listener) {
        CacheEntry entry = null;
        try {
            HttpRequest request = new HttpRequest(55, address, null);
            request.preload = false;
            entry = store.findPage(url);
            CacheEntry entry2 = openEntry(entry, url, null, request);
            entry = entry2;
            entry2.fromCache = false;
            entry.buffered = false;
            entry.charset = "utf-8";
            entry.document = new Document();
            entry.document.load(body);
            new Bytes(entry, entry.document, false).parse(body);
            entry.setLoaded(true);
            // The listener receives the content before the page is stored, so it does not depend
            // on storeResource succeeding.
            listener.openRestoredPage(entry.getContent());
            PageLoader.getInstance()
                .storeResource(entry, request);
        } catch (Exception e1) {
            try {
                if (entry != null) {
                    store.closePage(entry, true);
                }
            } catch (Exception e2) {
            }
            return;
        } catch (Throwable e1) {
            try {
                if (entry != null) {
                    store.closePage(entry, true);
                }
            } catch (Exception e2) {
            }
            throw e1;
        }
        try {
            if (entry != null) {
                store.closePage(entry, true);
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Inserts a row of "HOT" links after the input node named "m". The row uses the link for
     * element 1 of vector and the text/href pairs from index 2. Nodes after the row move down by
     * hotOffset. Fewer than 4 elements, or a null vector, returns null and leaves doc unchanged.
     */
    public final Vector layoutHotItems(Document doc, Vector vector) {
        if (vector == null) {
            return null;
        }
        if (vector.size() < 4) {
            return null;
        }
        int savedOffset = hotOffset;
        hotItems = new Vector();
        int hotCount = 0;
        // Copying keeps the shared layoutSpacing unchanged while spacing[0] advances along the
        // row.
        int[] spacing = new int[layoutSpacing.length];
        System.arraycopy(layoutSpacing, 0, spacing, 0, layoutSpacing.length);
        // extra[0] sums the 8-px gaps on the current row, and extra[1] sums the text widths on it.
        // extra[2] is the 8-px gap and extra[3] the 5-px right margin.
        int[] extra = new int[4];
        extra[3] = 5;
        extra[2] = 8;
        extra[1] = 0;
        extra[0] = 0;
        ByteWriter newItems = new ByteWriter();
        int hotIndex = -1;
        int insertCount = 0;
        int scanIdx = 0;
        // drop the hot links added by an earlier layout pass
        while (scanIdx < doc.nodes.size()) {
            if (!(doc.nodes.get(scanIdx) instanceof AttributeTable)
                    || !((AttributeTable)doc.nodes.get(scanIdx)).message
                         .equalsIgnoreCase("HOT")) {
                scanIdx++;
                continue;
            }
            // Removes the first "HOT" node and the hotItemCount nodes after it (the row placed last
            // time). Later nodes are then shifted back up by the old hotOffset, so running the
            // layout again does not stack rows.
            for (int removed = 0; removed < AppConfig.hotItemCount; removed++) {
                doc.nodes.remove(scanIdx);
            }
            if (AppConfig.hotItemCount > 0) {
                doc.nodes.remove(scanIdx);
                for (int shiftIdx = scanIdx; shiftIdx < doc.nodes.size(); shiftIdx++) {
                    shiftItem((LayoutNode)doc.nodes
                                   .get(shiftIdx), -hotOffset);
                }
                // The document height shrinks by the old offset too, so the height added at the
                // end is not counted twice.
                doc.height -= hotOffset;
            }
            break;
        }
        int count = doc.nodes.size();
        for (int idx = 0; idx < count; idx++) {
            LayoutNode item;
            // The anchor is a tag-30 node cast to InputElement whose name is "m", in any case.
            if ((item = (LayoutNode)doc.nodes.get(idx)).tag == 30
                    && "m".equalsIgnoreCase(((InputElement)item).name)) {
                hotIndex = idx;
                // The anchor is copied into newItems before the row, so the row follows it in the
                // new order.
                newItems.insert(idx + insertCount++, item);
                // spacing[2] is 0 or 1, so <<3 adds 0 or 8. For example, an anchor at y 100 with
                // height 20 and the flag set gives rowY 128.
                int rowY = item.y + item.height + (spacing[2] << 3);
                LayoutNode hotLink;
                // hotOffset is the background height plus spacing[2]*4. For example, spacing[1] 12
                // and flag 1 give a height of 24 + 8 = 32 and an offset of 36.
                hotOffset = (hotLink = createHotLink("HOT",
                                                     doc, "", "", 0, rowY,
                                                     AppConfig.pageWidth,
                                                     (spacing[1] << 1) + (spacing[2] << 3))).height
                                    + (spacing[2] << 2);
                hotLink.tag = 28673;
                newItems.insert(idx + insertCount++,
                                   hotLink);
                Image image;
                AttributeTable hotAttr;
                // The lead item is the qb_hot.png image when it loads, and otherwise a text link
                // "HOT". Either way it points to element 1, and spacing[0] advances by its width
                // plus the 8-px gap.
                if ((image = AppConfig.loadImage("qb_hot.png", 0, 0, 0, 0,
                                                 false)) != null) {
                    String link = new StringBuffer().append(vector.elementAt(1))
                                                  .append("")
                                                  .toString();
                    int left = spacing[0];
                    int top = rowY + (spacing[2] << 1);
                    int width = image.getWidth();
                    int height = image.getHeight();
                    String src = "qb_hot.png";
                    Hashtable hashtable = new Hashtable();
                    hashtable.put("148", src);
                    hashtable.put("110", link);
                    hashtable.put("12", "2");
                    AttributeTable imageLink = new AttributeTable(doc,
                                                                   AttributeTable
                                                                               .encode(hashtable));
                    imageLink.tag = 36;
                    imageLink.focusable = false;
                    imageLink.x = left;
                    imageLink.y = top;
                    imageLink.height = height;
                    imageLink.width = width;
                    hotAttr = imageLink;
                    spacing[0] += image.getWidth()
                                          + extra[2];
                } else {
                    hotAttr = createHotLink("HOT",
                                                    doc, "HOT",
                                                    new StringBuffer().append(vector.elementAt(1))
                                                           .append("")
                                                           .toString(),
                                                    spacing[0], rowY + (spacing[2] << 1),
                                                    Fonts.defaultFont.stringWidth("HOT"),
                                                    spacing[1]);
                    spacing[0] += Fonts.defaultFont.stringWidth("HOT")
                                          + extra[2];
                }
                newItems.insert(idx + insertCount++, hotAttr);
                hotItems.addElement(hotAttr);
                // A stored cursor more than two past the end is reset to the first pair at index
                // 2.
                if (AppConfig.hotCursor > vector.size() + 2) {
                    AppConfig.hotCursor = 2;
                }
                int cursor = AppConfig.hotCursor;
                // the hot items when the cursor last went back to the first pair
                int wrapped = -1;
                // Pairs are read as text at cursor and href at cursor + 1. Empty texts are skipped
                // but still advance both cursors by 2; a whole round that placed nothing ends the row.
                while (cursor < vector.size() + 2) {
                    if (AppConfig.hotCursor == vector.size()) {
                        if (hotItems.size() == wrapped) {
                            break;
                        }
                        wrapped = hotItems.size();
                        AppConfig.hotCursor = 2;
                        cursor = 2;
                    }
                    String text;
                    if (!(text = (String)vector.elementAt(cursor)).equals("")) {
                        int stringWidth;
                        // An item fits when its width is at most pageWidth - 6 and at most the
                        // room left on the row. For example, pageWidth 176, x 40, gaps 16, texts
                        // 60 and margin 5 leave 55, so a 50-px text fits.
                        if ((stringWidth = Fonts.defaultFont.stringWidth(text)) <= AppConfig.pageWidth - 6
                                    && AppConfig.pageWidth - extra[0] - extra[1]
                                              - spacing[0] - extra[3] >= stringWidth) {
                            LayoutNode link2 = createHotLink("HOT",
                                                             doc,
                                                             new StringBuffer().append(vector.elementAt(cursor))
                                                                     .append("")
                                                                     .toString(),
                                                             new StringBuffer().append(vector.elementAt(cursor + 1))
                                                                     .append("")
                                                                     .toString(),
                                                             spacing[0] + extra[0] + extra[1], rowY
                                                                     + (spacing[2] << 1),
                                                             stringWidth, spacing[1]);
                            // The next item starts 8 px after this one's right edge.
                            extra[0] += extra[2];
                            extra[1] += stringWidth;
                            lastItem = link2;
                            newItems.insert(idx + insertCount++,
                                               link2);
                            hotItems.addElement(link2);
                        } else if (AppConfig.pageWidth - extra[0] - extra[1]
                                       - extra[3] - spacing[0] <= 0) {
                            if (++hotCount >= 2) {
                                break;
                            }
                            // A text too wide even for a fresh line is skipped, though the cursors
                            // still advance.
                            if (stringWidth <= AppConfig.pageWidth
                                                - spacing[0] - 6) {
                                // The new line starts at the left again and is one line height
                                // plus the flag lower.
                                extra[0] = 0;
                                extra[1] = 0;
                                rowY += spacing[1] + spacing[2];
                                LayoutNode link3 = createHotLink("HOT",
                                                                 doc,
                                                                 new StringBuffer().append(vector.elementAt(cursor))
                                                                         .append("")
                                                                         .toString(),
                                                                 new StringBuffer().append(vector.elementAt(cursor + 1))
                                                                         .append("")
                                                                         .toString(),
                                                                 spacing[0] + extra[0] + extra[1], rowY
                                                                         + (spacing[2] << 1),
                                                                 stringWidth, spacing[1]);
                                extra[0] += extra[2];
                                extra[1] += stringWidth;
                                lastItem = link3;
                                newItems.insert(idx + insertCount++,
                                                   link3);
                                hotItems.addElement(link3);
                            }
                        } else {
                            // The text only partly fits. splitText fills the room left less 5 px,
                            // the head stays on this line, and the tail goes to the next line.
                            try {
                                String[] parts;
                                String head = (parts = splitText(text,
                                                AppConfig.pageWidth - extra[0]
                                                        - extra[1]
                                                        - extra[3]
                                                        - spacing[0]
                                                        - 5,
                                                Fonts.defaultFont,
                                                AppConfig.charWidth()))[0];
                                String tail = parts[1];
                                if (Fonts.defaultFont.stringWidth(tail) > AppConfig.pageWidth
                                                    - spacing[0] - 6) {
                                    // The tail is cut at the first prefix wider than the room less
                                    // the width of "... ", and "..." is appended.
                                    for (int cut = 0; cut < tail.length(); cut++) {
                                        String prefix = tail.substring(0, cut);
                                        if (Fonts.defaultFont.stringWidth(prefix) > AppConfig.pageWidth
                                                    - spacing[0]
                                                    - 6
                                                    - Fonts.defaultFont.stringWidth("... ")) {
                                            tail = new StringBuffer().append(prefix)
                                                            .append("...")
                                                            .toString();
                                            break;
                                        }
                                    }
                                }
                                if (++hotCount >= 2) {
                                    break;
                                }
                                LayoutNode link4;
                                // With a non-empty head, a container link spanning both lines
                                // holds the head part and the tail part as children. Its y is
                                // taken before rowY moves down.
                                if (!head.equals("")) {
                                    link4 = createHotLink("HOT",
                                                          doc,
                                                          new StringBuffer().append(vector.elementAt(cursor))
                                                                 .append("")
                                                                 .toString(),
                                                          new StringBuffer().append(vector.elementAt(cursor + 1))
                                                                 .append("")
                                                                 .toString(),
                                                          spacing[0], rowY
                                                                 + spacing[2]
                                                                 * 3,
                                                          AppConfig.pageWidth - spacing[0]
                                                                  - extra[3],
                                                          (spacing[1] << 1)
                                                                  + spacing[2]);
                                    AttributeTable part1 = createHotLink("HOT",
                                                                         doc, head,
                                                                         new StringBuffer().append(vector.elementAt(cursor + 1))
                                                                                 .append("")
                                                                                 .toString(),
                                                                         spacing[0] + extra[0]
                                                                                 + extra[1], rowY
                                                                                 + (spacing[2] << 1),
                                                                         Fonts.defaultFont.stringWidth(head),
                                                                         spacing[1]);
                                    LayoutNode[] children = new LayoutNode[2];
                                    children[0] = part1;
                                    rowY += spacing[1] + spacing[2];
                                    children[1] = createHotLink("HOT",
                                                                doc,
                                                                tail,
                                                                new StringBuffer().append(vector.elementAt(cursor + 1))
                                                                       .append("")
                                                                       .toString(),
                                                                spacing[0], rowY
                                                                       + (spacing[2] << 1),
                                                                Fonts.defaultFont.stringWidth(tail),
                                                                spacing[1]);
                                    link4.children = children;
                                } else {
                                    // With an empty head, the whole tail goes alone to the next
                                    // line.
                                    rowY += spacing[1] + spacing[2];
                                    link4 = createHotLink("HOT",
                                                          doc,
                                                          new StringBuffer().append(tail)
                                                                 .append("")
                                                                 .toString(),
                                                          new StringBuffer().append(vector.elementAt(cursor + 1))
                                                                 .append("")
                                                                 .toString(),
                                                          spacing[0], rowY
                                                                 + (spacing[2] << 1),
                                                          Fonts.defaultFont.stringWidth(tail),
                                                          spacing[1]);
                                }
                                // The line continues after the tail, so the gap count restarts at
                                // one gap and the text width at the tail's width.
                                extra[0] = extra[2];
                                extra[1] = Fonts.defaultFont.stringWidth(tail);
                                lastItem = link4;
                                newItems.insert(idx + insertCount++,
                                               link4);
                                hotItems.addElement(link4);
                            } catch (Exception e1) {
                            }
                        }
                    }
                    // Both cursors move to the next text/href pair, including when the text was
                    // empty or skipped.
                    cursor += 2;
                    AppConfig.hotCursor += 2;
                }
            }
            // Nodes after the hot row move down by hotOffset. The anchor input itself was already
            // inserted above (counted in insertCount), so it is skipped here to avoid adding it twice.
            if (hotIndex >= 0 && idx > hotIndex) {
                shiftItem(item, hotOffset);
                lastItem = item;
                newItems.insert(idx + insertCount - 1, item);
            } else if (idx != hotIndex) {
                lastItem = item;
                newItems.insert(idx + insertCount, item);
            }
        }
        doc.height += hotOffset;
        // For example, an offset of 36 in both the previous and the current pass gives a
        // heightDelta of 0.
        heightDelta = hotOffset - savedOffset;
        // The rebuilt list replaces the document's nodes, and layout reads positions from it from
        // then on.
        doc.nodes = newItems;
        return hotItems;
    }

    /**
     * Moves a node and all of its descendants vertically. Null nodes are ignored.
     */
    static void shiftItem(LayoutNode item, int offset) {
        if (item == null) {
            return;
        }
        item.y += offset;
        if (item.children != null) {
            for (int i = 0; i < item.children.length; i++) {
                shiftItem(item.children[i], offset);
            }
        }
    }

    /**
     * Builds a non-focusable underlined tag-49 link with the given text, href and box. message is
     * what a later layoutHotItems pass uses to find and remove the row.
     */
    private static AttributeTable createHotLink(String message, Document doc, String text, String href, int x, int y, int w, int h) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("155", text);
        hashtable.put("110", href);
        hashtable.put("12", "2");
        hashtable.put("151", "underline");
        AttributeTable link = new AttributeTable(doc,
                                                     AttributeTable
                                                                 .encode(hashtable));
        link.message = message;
        link.tag = 49;
        link.focusable = false;
        link.x = x;
        link.y = y;
        link.height = h;
        link.width = w;
        return link;
    }

    /**
     * Splits text into a head that fits maxWidth and a trimmed tail. If the estimated character
     * count already covers the text, the tail is null. On any exception the result is null.
     */
    public static String[] splitText(String text, int maxWidth, Font font, byte divisor) {
        String[] parts = new String[2];
        try {
            int guess;
            // The first guess of how many characters fit is maxWidth / divisor - 1, never below 0.
            // For example, maxWidth 60 and divisor 6 give 9.
            if ((guess = maxWidth / divisor - 1) < 0) {
                guess = 0;
            }
            int length = text.length();
            if (guess >= length) {
                parts[0] = text;
                parts[1] = null;
                return parts;
            }
            char[] chars = text.toCharArray();
            int width = font.charsWidth(chars, 0, guess);
            int end = guess;
            // From the guess, end grows one character at a time while the measured prefix still
            // fits. It stops at the first prefix wider than maxWidth or at the text's end.
            for (; width <= maxWidth && ++end < length; width = font.charsWidth(chars, 0, end)) {
            }
            // All but the last character fit: the break is looked for from the last one.
            if (end == length && font.charsWidth(chars, 0, chars.length) > maxWidth) {
                end--;
            }
            // back up to the previous space so words are not cut
            if (font.charsWidth(chars, 0, chars.length) > maxWidth && chars[end] != ' ') {
                for (; end != 0 && chars[end] != ' '; end--) {
                }
            }
            parts[0] = text.substring(0, end);
            if (end <= 0) {
                parts[0] = "";
            }
            // The tail starts at end, so a space found by the backup begins the tail and is
            // trimmed away.
            parts[1] = text.substring(end);
            parts[1] = parts[1].trim();
            return parts;
        } catch (Exception e1) {
            return null;
        }
    }
}

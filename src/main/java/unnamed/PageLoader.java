/*
 * Takes complete or partial HTTP replies and brings each one into the cached page entry it belongs
 * to, reporting progress, errors and follow-up work through the event sender. handleResponse first
 * routes streamed replies into the resource pool or page index, sends type 101 to the offline
 * counters, and otherwise looks up the page entry by URL and the pooled resource by requested URL.
 * Page content (55) is fed to a parser shared across calls under a lock, and parseCards turns
 * timer and card nodes into links. Images (52), downloads (54) and stream parts (56, 57) each have
 * their own branch. Once a page stalls, loadEmbeddedLinks and parseHeaders schedule or fetch
 * follow-up loads, and closePage ends the entry when the reply is complete or has failed.
 * dispatchEvent and dispatchError map transport events and errors onto the same entries, while
 * resetExpiry and getExpireTime manage one deadline per instance.
 */
package unnamed;

import java.util.Vector;

/**
 * 页面加载管理器
 */
public final class PageLoader {
    /** 超时时间 */
    private static long timeoutMillis = (Config.pageTimeout * 5) / 4;
    /** 任务池 */
    private CacheManager taskPool;
    /** 核心缓存引擎 */
    private CacheManager engine;
    /** 资源存储 */
    private ResourceStore resources;
    /** 页面存储 */
    private ResourceStore pageResources;
    /** 资源加载器 */
    private PageLoader2 loader;
    /** 定时任务调度器 */
    private TaskScheduler scheduler;
    /** 事件调度器 */
    private EventSender eventSender;
    /** 解析锁 */
    private final Object lock = new Object();
    /** 页面解析器 */
    private Bytes parser;

    /** 超时时间戳 */
    private long expireTime;

    /** 单例实例 */
    private static PageLoader instance;

    /**
     * 构造函数
     */
    protected PageLoader() {
        // The construction order matters: the stores, scheduler and event sender are read from the
        // CacheManager instance's fields, so that instance and its entryStore must already exist
        // before the first getInstance call here.
        this.engine = CacheManager.getInstance();
        this.resources = this.engine.entryStore.resources;
        this.pageResources = this.engine.entryStore.pageResources;
        this.scheduler = this.engine.scheduler;
        this.eventSender = this.engine.eventSender;
        // The pool calls (findPageByUrl, findResource, detachResource, closePage, pageIndex) go
        // through this field, while removeLoader and the stores go through engine, even though
        // both fields come from the same getInstance call.
        this.taskPool = CacheManager.getInstance();
        this.loader = PageLoader2.getInstance();
        // The first deadline is now plus timeoutMillis, which is five quarters of
        // Config.pageTimeout; for example, a pageTimeout of 40000 gives a deadline 50000 ms ahead.
        this.expireTime = System.currentTimeMillis() + timeoutMillis;
    }

    /**
     * 获取单例
     *
     * @return PageLoader
     */
    protected static PageLoader getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object; the check and the assignment are not guarded by a lock.
        if (instance == null) {
            instance = new PageLoader();
        }
        return instance;
    }

    /**
     * 刷新超时
     */
    public final void resetExpiry() {
        // Moves the deadline that getExpireTime reports to now plus timeoutMillis, measured from
        // this call and not added to the old deadline.
        this.expireTime = System.currentTimeMillis() + timeoutMillis;
    }

    /**
     * 维持任务
     */
    public final void touch() {
        // Has the same effect as resetExpiry; callers use it to keep a page load alive.
        resetExpiry();
    }

    /**
     * 处理响应
     *
     * @param request 响应请求
     * @param streaming 流模式
     * @param success 成功
     */
    public final void handleResponse(HttpRequest request, boolean streaming, boolean success) {
        // complete decides whether the cleanup blocks close the page entry, and it is set by the
        // download branch, by closed or stalled pages and by the exception path for type 55;
        // requestId and task are declared here so every handler below can still see them.
        boolean complete = false;
        String requestId = null;
        CacheEntry task = null;

        // A null request ends the call at once, with no event sent and no page touched.
        if (request == null) {
            try {
                if (request != null) {
                    eventSender.send(5009, null, request.getUrl(), "", 5);
                }
                return;
            } catch (Exception e2) {
                return;
            }
        }

        // The inner handlers take an Exception, an OutOfMemoryError or any other Throwable from
        // the main body. The outer handler covers whatever escapes them: it repeats the cleanup
        // and then rethrows.
        try {
            try {
                requestId = request.getId();
                // A streamed reply never reaches the page-entry logic. It is only registered, its
                // loader is removed and 5009 is sent, so its body is not parsed here.
                if (request.isStreamed()) {
                    // A streamed page reply is stored in the pool under its own URL and announced
                    // with 801, carrying its reply URL as the next page's URL together with its
                    // Referer.
                    if (request.getType() == 55) {
                        this.taskPool.putResource(request.getUrl(), request);
                        String referer = request.getHeader("Referer");
                        sendNextPageEvent(request.getId(), request.getUrl(), request.getReplyUrl(), referer);
                    } else if (request.getType() == 52) {
                        if (requestId != null) {
                            // The indexLock monitor makes the containsKey, get and put one step,
                            // so two images with the same id cannot each start a fresh Vector and
                            // lose one another; images for one id are appended in the order they
                            // arrive.
                            synchronized (this.taskPool.indexLock) {
                                Vector group = this.taskPool.pageIndex.containsKey(requestId) ? (Vector) this.taskPool.pageIndex.get(requestId) : new Vector();
                                group.addElement(request);
                                this.taskPool.pageIndex.put(requestId, group);
                            }
                        }
                    }
                    // Removing the loader by URL happens for both streamed types and for any other
                    // streamed type as well, before the 5009 event is sent.
                    this.engine.removeLoader(request.getUrl());
                    try {
                        if (request != null) {
                            eventSender.send(5009, requestId, request.getUrl(), "", 5);
                        }
                    } catch (Exception e2) {
                    }
                    return;
                }
                // Type 101 carries protocol counters instead of page content, so no page entry is
                // looked up for it.
                if (request.getType() == 101) {
                    handleOffline(request);
                    try {
                        if (request != null) {
                            eventSender.send(5009, requestId, request.getUrl(), "", 5);
                        }
                    } catch (Exception e2) {
                    }
                    return;
                }
                // A reply whose page is no longer in the pool only has its loader removed and 5009
                // sent; nothing is stored for it.
                task = this.taskPool.findPageByUrl(request.getUrl());
                if (task == null) {
                    this.engine.removeLoader(request.getUrl());
                    try {
                        if (task != null && task.isStalled()) {
                            sendUrlEvent(task);
                        }
                        if (request != null) {
                            eventSender.send(5009, requestId, request.getUrl(), "", 5);
                        }
                    } catch (Exception e2) {
                    }
                    return;
                }
                HttpRequest resourceReference;
                // The final part of a successful reply removes the resource from the pool. Earlier
                // parts and failures leave it registered, so later parts or an error still find it.
                // An image (52) carries its page's resource key and leaves it registered.
                if (success && request.isFinal() && request.getType() != 52) {
                    resourceReference = this.taskPool.detachResource(request.getRequestedUrl());
                } else {
                    resourceReference = this.taskPool.findResource(request.getRequestedUrl());
                }
                // A page, stream or download reply whose resource is gone (for example, because
                // dispatchError has already detached it) is dropped without touching the page.
                // Other types, such as images, go on even without a resource.
                if (resourceReference == null && (request.getType() == 55 || request.getType() == 56 || request.getType() == 57)) {
                    try {
                        if (task != null && task.isStalled()) {
                            sendUrlEvent(task);
                        }
                        if (request != null) {
                            eventSender.send(5009, requestId, request.getUrl(), "", 5);
                        }
                    } catch (Exception e2) {
                    }
                    return;
                }
                // The reply's sequence number is copied onto the page before any branch, including
                // for replies that later turn out to be ignored because the page is closed.
                task.sequence = request.sequence;

                if (request.getType() == 55) {
                    // Content that arrives for a closed page is discarded. The page still goes
                    // through the stalled and close handling after the type branches.
                    if (!task.closed) {
                        task.setName(request.getName());
                        task.status = request.status;
                        int contentLength = 0;
                        byte[] content;
                        // The decoded body is preferred over the raw body. When both are null,
                        // contentLength stays 0, which skips both the failure-path parse and
                        // storeResource.
                        if (request.getBodyBytes() != null) {
                            content = request.getBodyBytes();
                        } else {
                            content = request.getRawBody();
                        }
                        if (content != null) {
                            contentLength = content.length;
                        }
                        // applyContent sets hasContent only on success. A failed part can still
                        // find hasContent true if an earlier successful part set it.
                        applyContent(task, content, streaming, success);
                        if (task.hasContent) {
                            task.markContentReady();
                            if (!task.fromCache) {
                                Vector sizeInfo = new Vector(1);
                                // The size is sent in whole kilobytes through integer division, so
                                // a reply with a content length of 5000 reports "4". Pages loaded
                                // from cache skip this report.
                                sizeInfo.addElement(String.valueOf(request.getContentLength() / 1024L));
                                this.eventSender.send(512, request.getId(), request.getUrl(), sizeInfo, 5);
                            }
                        }
                        if (task != null && !task.closed) {
                            // After a successful part the page is parsed if nodes exist. A page
                            // from cache is marked stalled first, so it completes in this same
                            // call without waiting for more parts.
                            if (success) {
                                this.eventSender.send(514, task.appId, task.sessionId, null, 5);
                                // A successful load whose last part leaves no parsed nodes is
                                // shown as error page 5008 instead of being parsed; earlier parts
                                // may hold no whole node yet.
                                if (task.document != null && task.document.nodes != null && task.document.nodes.size() > 0) {
                                    if (task.fromCache) {
                                        task.setStalled(true);
                                        parseCards(task);
                                    } else {
                                        parseCards(task);
                                    }
                                } else if (request.isFinal()) {
                                    showErrorPage(task, 5008);
                                }
                            } else if (contentLength > 0) {
                                // A failed part that still carried bytes is parsed, so whatever
                                // nodes arrived before the failure are used.
                                parseCards(task);
                            }
                        }
                        // The 515 report only goes out for a successful network part that is not
                        // the last one, and only when reporting is on.
                        if (AppConfig.reportEnabled && !task.fromCache && success && !request.isFinal()) {
                            this.eventSender.send(515, task.appId, task.sessionId, null, 5);
                        }
                        // Only network replies with bytes are written, because storeResource
                        // itself skips pages from cache.
                        if (contentLength > 0) {
                            storeResource(task, request);
                        }
                    }
                } else if (request.getType() == 52) {
                    // The image is filed under a key built from the page's app id and page URL
                    // with no body, which groups every image of a page under that page's key.
                    String resourceKey = CacheEntry.buildKey(task.appId, task.pageUrl, null);
                    String resourceName = request.getName();
                    byte[] resourceData = request.getRawBody();
                    short checksum = 0;
                    // The optional checksum header must parse as a short. A non-numeric value
                    // throws here, and the Exception handler then neither shows an error page (the
                    // type is not 55) nor closes the page, though it still sends 5009.
                    String checksumHeader = request.getHeader("wImgCacheFNV");
                    if (checksumHeader != null && checksumHeader.length() > 0) {
                        checksum = Short.parseShort(checksumHeader);
                    }
                    // The last argument is true only when the page's app id is the string "1".
                    this.resources.store(resourceKey, resourceName, checksum, resourceData, task.appId.equals("1"));
                    // eventCount counts the images stored for this page, and both statistic slots
                    // carry that same count; for example, the third image sends "3" and "3".
                    task.eventCount++;
                    if (AppConfig.reportEnabled) {
                        Vector stat = new Vector(2);
                        stat.addElement(String.valueOf(task.eventCount));
                        stat.addElement(String.valueOf(task.eventCount));
                        this.eventSender.send(516, task.appId, task.sessionId, stat, 5);
                    }
                    // The 101 event is sent for every image regardless of the report flag, with
                    // the image name and the running count.
                    Vector stats = new Vector(3);
                    stats.addElement(request.getName());
                    stats.addElement(String.valueOf(task.eventCount));
                    stats.addElement(String.valueOf(task.eventCount));
                    this.eventSender.send(101, task.appId, task.sessionId, stats, 5);
                    // An image leaves the page open for the rest of the reply.
                    return;
                } else if (request.getType() == 54) {
                    // A download finishes the page load at once. The page is stalled and marked
                    // complete, the file details go out as 1004, and the page is closed in the
                    // block below.
                    complete = true;
                    task.setStalled(true);
                    String name = request.getName();
                    // The file name is derived from the reply name together with the
                    // Content-Disposition header. The raw FileSIZE header is passed on as text
                    // without being parsed.
                    String fileName = StringUtils.extractFileName(name, request.getHeader("Content-Disposition"));
                    String fileSize = request.getHeader("FileSIZE");
                    String referer = request.getHeader("Referer");
                    sendLoadInfo(requestId, request.getUrl(), name, fileName, fileSize, referer);
                    // Closing passes the page's own closed flag, so closePage learns whether the
                    // page was already closed by the user side.
                    try {
                        if (task != null) {
                            if (task.isStalled()) {
                                sendUrlEvent(task);
                            }
                            if (task.closed) {
                                this.taskPool.closePage(task, true);
                            } else {
                                this.taskPool.closePage(task, false);
                            }
                        }
                        if (request != null) {
                            eventSender.send(5009, requestId, request.getUrl(), "", 5);
                        }
                    } catch (Exception e2) {
                    }
                    return;
                } else if (request.getType() == 56) {
                    // Stream parts are forwarded as they arrive and never close the page or send
                    // 5009 here; only 518 is sent once the part has stalled the page.
                    notifyStreamBegin(task, request, success);
                    try {
                        if (task != null && task.isStalled()) {
                            sendUrlEvent(task);
                        }
                    } catch (Exception e2) {
                    }
                    return;
                } else if (request.getType() == 57) {
                    // Same handling as the branch above, using the other notify method and its
                    // event codes.
                    notifyStreamStart(task, request, success);
                    try {
                        if (task != null && task.isStalled()) {
                            sendUrlEvent(task);
                        }
                    } catch (Exception e2) {
                    }
                    return;
                }
                // Only type 55 and types not handled above reach this point, and a page already
                // closed is treated as complete so that it is released.
                if (task.closed) {
                    complete = true;
                }
                // The final successful part is what marks a network page as stalled, which makes
                // it complete in the check that follows.
                if (request.isFinal() && success) {
                    task.setStalled(true);
                    if (AppConfig.reportEnabled) {
                        Vector stats2 = new Vector(2);
                        stats2.addElement(String.valueOf(task.eventCount));
                        stats2.addElement(String.valueOf(task.eventCount));
                        this.eventSender.send(517, task.appId, task.sessionId, stats2, 5);
                    }
                }
                // A stalled page that is still open gets its follow-up work done exactly once
                // here, because complete then leads to closePage in the block below.
                if (task.isStalled()) {
                    complete = true;
                    if (!task.closed) {
                        // The prefetch URL found by the parser is requested once, and then cleared
                        // so that a later stalled pass cannot request it again; pages from cache
                        // skip the prefetch.
                        if (!(task.pendingUrl == null || task.fromCache)) {
                            this.loader.prefetch(task.appId, task.sessionId, task.pendingUrl, task.baseUrl);
                            task.pendingUrl = null;
                        }
                        // 1005, with the title and page URL, reports that the page is finished. It
                        // is held back when loadEmbeddedLinks has started an immediate follow-up
                        // load.
                        if (!loadEmbeddedLinks(task)) {
                            Vector pageInfo = new Vector(2);
                            pageInfo.addElement(task.title);
                            pageInfo.addElement(task.pageUrl);
                            this.eventSender.send(1005, requestId, request.getUrl(), pageInfo, 5);
                        }
                    }
                }
                // This is the normal cleanup: 518 goes out for a stalled page, and the page is
                // closed only when complete was set along the way.
                try {
                    if (task != null) {
                        if (task.isStalled()) {
                            sendUrlEvent(task);
                        }
                        if (complete) {
                            if (task.closed) {
                                this.taskPool.closePage(task, true);
                            } else {
                                this.taskPool.closePage(task, false);
                            }
                        }
                    }
                } catch (Exception e2) {
                }
            } catch (Exception e6) {
                // An exception while handling a page reply replaces the page with error page 5009
                // and forces it closed. For other types the page stays open unless it was already
                // complete.
                if (request != null && request.getType() == 55) {
                    complete = true;
                    showErrorPage(task, 5009);
                }
                try {
                    if (task != null) {
                        if (task.isStalled()) {
                            sendUrlEvent(task);
                        }
                        if (complete) {
                            if (task.closed) {
                                this.taskPool.closePage(task, true);
                            } else {
                                this.taskPool.closePage(task, false);
                            }
                        }
                    }
                    if (request != null) {
                        eventSender.send(5009, requestId, request.getUrl(), "", 5);
                    }
                } catch (Exception e2) {
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory sets flag 2 on the entry store and closes the page whether
                // or not it was complete.
                complete = true;
                CacheManager.getInstance().getEntryStore().setFlag(2, true);
                try {
                    if (task != null) {
                        if (task.isStalled()) {
                            sendUrlEvent(task);
                        }
                        if (task.closed) {
                            this.taskPool.closePage(task, true);
                        } else {
                            this.taskPool.closePage(task, false);
                        }
                    }
                    if (request != null) {
                        eventSender.send(5009, requestId, request.getUrl(), "", 5);
                    }
                } catch (Exception e2) {
                }
            } catch (Throwable th) {
                // Any other Throwable from the main body also closes the page whether or not it
                // was complete, and the error is not rethrown.
                try {
                    if (task != null) {
                        if (task.isStalled()) {
                            sendUrlEvent(task);
                        }
                        if (task.closed) {
                            this.taskPool.closePage(task, true);
                        } else {
                            this.taskPool.closePage(task, false);
                        }
                    }
                    if (request != null) {
                        eventSender.send(5009, requestId, request.getUrl(), "", 5);
                    }
                } catch (Exception e2) {
                }
            }
        } catch (Throwable th) {
            // This cleanup respects complete, like the normal path does, and then rethrows, so the
            // caller still sees the original error after 5009 has been sent.
            try {
                if (task != null) {
                    if (task.isStalled()) {
                        sendUrlEvent(task);
                    }
                    if (complete) {
                        if (task.closed) {
                            this.taskPool.closePage(task, true);
                        } else {
                            this.taskPool.closePage(task, false);
                        }
                    }
                }
                if (request != null) {
                    eventSender.send(5009, requestId, request.getUrl(), "", 5);
                }
            } catch (Exception e3) {
            }
            throw th;
        }
        try {
            // The 5 ms pause runs only when the body finishes without an early return or a
            // rethrow. An interrupt during the pause is swallowed.
            Thread.sleep(5L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * 通知流式开始
     */
    private void notifyStreamStart(CacheEntry task, HttpRequest request, boolean finished) {
        // A closed page gets no stream events. Otherwise the progress is sent in whole kilobytes;
        // for example, 3000 of 10240 bytes sends "10" and "2".
        if (!task.closed) {
            Vector params = new Vector(2);
            params.addElement(String.valueOf(request.totalBytes / 1024));
            params.addElement(String.valueOf(request.loadedBytes / 1024));
            eventSender.send(712, task.appId, task.sessionId, params, 5);
            // The finishing part stalls the page, so the caller's isStalled check then sends 518.
            if (finished) {
                task.setStalled(true);
                eventSender.send(713, task.appId, task.sessionId, params, 5);
            }
            // The chunk is handed on as a ContentEvent that carries the data, the finished flag
            // and the resource URL, as the only element of the content Vector.
            ContentEvent evt = new ContentEvent();
            evt.data = request.contentData;
            evt.finished = finished;
            evt.url = request.resourceUrl;
            Vector contents = new Vector(3);
            contents.addElement(evt);
            eventSender.send(105, task.appId, task.sessionId, contents, 5);
        }
    }

    /**
     * 通知流式开始
     */
    private void notifyStreamBegin(CacheEntry task, HttpRequest request, boolean finished) {
        // This is the same sequence as notifyStreamStart, but with event codes 602, 603 and 102.
        if (!task.closed) {
            Vector params = new Vector(2);
            params.addElement(String.valueOf(request.totalBytes / 1024));
            params.addElement(String.valueOf(request.loadedBytes / 1024));
            eventSender.send(602, task.appId, task.sessionId, params, 5);
            if (finished) {
                task.setStalled(true);
                eventSender.send(603, task.appId, task.sessionId, params, 5);
            }
            ContentEvent evt = new ContentEvent();
            evt.data = request.contentData;
            evt.finished = finished;
            evt.url = request.resourceUrl;
            Vector contents = new Vector(3);
            contents.addElement(evt);
            eventSender.send(102, task.appId, task.sessionId, contents, 5);
        }
    }
    /**
     * 分发事件
     *
     * @param eventCode 事件码
     * @param req 请求实例
     * @param data 事件数据
     */
    public final void dispatchEvent(int eventCode, HttpRequest req, Vector data) {
        // An event is forwarded only when the request's resource is still registered in the pool,
        // which findResource checks without removing it, and its page entry still exists.
        if (req == null) return;
        HttpRequest globalResource = this.taskPool.findResource(req.resourceUrl);
        if (globalResource == null) return;
        CacheEntry task = this.taskPool.findPageByUrl(req.pageUrl);
        if (task == null) return;
        int type = req.type;
        // 5000 and 5002 are forwarded only for page requests (55) and are renamed 511 and 512.
        // 5001 becomes 701 for any type, and 5003 is dropped. For example, 5002 on an image
        // request returns without an event, while any other code passes through unchanged.
        switch (eventCode) {
            case 5000:
                if (type != 55) return;
                eventCode = 511;
                break;
            case 5001:
                eventCode = 701;
                break;
            case 5002:
                if (type != 55) return;
                eventCode = 512;
                break;
            case 5003:
                return;
        }
        // A closed page receives no forwarded events.
        if (task.closed) return;
        this.eventSender.send(eventCode, req.sessionKey, req.pageUrl, data, 5);
    }

    /**
     * 分发事件错误
     *
     * @param errCode 错误码
     * @param req 请求实例
     * @param message 错误消息
     */
    public final void dispatchError(int errCode, HttpRequest req, String message) {
        if (req == null) return;
        // Detaching the resource means a second error for the same resource returns here, and a
        // later handleResponse for a page or stream reply finds no resource and is dropped.
        HttpRequest globalResource = this.taskPool.detachResource(req.resourceUrl);
        if (globalResource == null) return;
        CacheEntry task = this.taskPool.findPageByUrl(req.pageUrl);
        if (task == null) return;
        // Codes 6000 to 6005 all collapse to 5001 before they are used; for example, 6003 is shown
        // and sent as 5001. Other codes keep their value.
        switch (errCode) {
            case 6000:
            case 6001:
            case 6002:
            case 6003:
            case 6004:
            case 6005:
                errCode = 5001;
                break;
        }
        int type = req.type;
        switch (type) {
            case 55:
                int pageCode;
                // For a page request, a non-negative overrideCode replaces the mapped code on the
                // error page only. The event below still carries the mapped code.
                if (req.overrideCode >= 0) {
                    pageCode = req.overrideCode;
                } else {
                    pageCode = errCode;
                }
                showErrorPage(task, pageCode);
                break;
        }
        // The event's session key and page URL come from the request, not from the page entry.
        eventSender.send(errCode, req.sessionKey, req.pageUrl, message, 5);
        if (task.pending) {
            sendUrlEvent(task);
        }
        // A page or stream request always closes its page, with the closed flag set to true. Other
        // types close it only when the page is pending.
        if ((type == 55 || type == 56 || type == 57) || task.pending) {
            this.taskPool.closePage(task, true);
        }
    }

    /**
     * 存储资源
     *
     * @param task 任务
     * @param req 请求
     */
    protected final void storeResource(CacheEntry task, HttpRequest req) {
        // Pages loaded from cache are never written back. Network pages record their Referer, if
        // they need one, and their body.
        if (!task.fromCache) {
            if (task.needsReferer) {
                String referer = req.getHeader("Referer");
                this.engine.entryStore.setReferer(task.appId, referer);
            }
            byte[] resourceBody = null;
            // The response body becomes part of the key only when the request URL matches the
            // final URL ignoring case, that is, when the reply was not redirected.
            if (req.requestUrl.equalsIgnoreCase(req.finalUrl)) {
                resourceBody = req.responseBody;
            }
            String resourceKey = CacheEntry.buildKey(task.appId, req.requestUrl, resourceBody);
            byte[] bodyBytes = null;
            if (task.document != null) {
                bodyBytes = task.document.content;
            }
            // An existing entry under the same key is updated in place with the new status and
            // body. A new one is created with kind byte 1 and added, with the same app-id-"1" flag
            // that images use.
            ListData data = this.pageResources.load(resourceKey);
            if (data == null) {
                data = new ListData((byte) 1, task.appId, resourceKey, req.requestUrl, bodyBytes);
                data.kind = req.status;
                this.pageResources.putEntry(data, task.appId.equals("1"));
                return;
            }
            // The update path changes the fields on the loaded object without calling putEntry
            // again.
            data.kind = req.status;
            data.body = bodyBytes;
        }
    }

    /**
     * 应用内容
     *
     * @param task 任务
     * @param content 内容字节
     * @param streaming 流式
     * @param success 成功
     */
    private void applyContent(CacheEntry task, byte[] content, boolean streaming, boolean success) {
        // The lock guards the single parser field, which is shared by every page this loader
        // handles, so only one page feeds it at a time.
        synchronized (this.lock) {
            // A new parser starts for the first chunk, for every streamed response and for a
            // page with no document yet. Otherwise content is appended to the existing one.
            if (this.parser == null || streaming || task.document == null) {
                if (task.document == null) {
                    task.document = new Document();
                }
                this.parser = new Bytes(task, task.document, CacheManager.getInstance().enabled);
            }
            // The parser reads the document's content after setContent, not the argument itself,
            // so any conversion that setContent does applies to what is parsed.
            task.document.setContent(content);
            this.parser.append(task.document.content);
            if (success) {
                task.hasContent = true;
                // A prefetch URL found by the parser is resolved against the page URL and kept in
                // pendingUrl until handleResponse sees the page stall.
                if (this.parser.prefetchUrl != null) {
                    task.pendingUrl = ResourceStore.resolve(this.parser.prefetchUrl, task.pageUrl);
                }
            }
            if (success) {
                task.hasContent = true;
                // After success the parser is reset to offset 0 and no longer pending; the
                // next page gets a parser of its own.
                this.parser.pending = false;
                this.parser.offset = 0;
            }
        }
    }

    /**
     * 发送加载信息
     *
     * @param sessionId 会话ID
     * @param pageUrl 页面地址
     * @param name 名称
     * @param fileName 文件名
     * @param fileSize 文件大小
     * @param referer Referer
     */
    private void sendLoadInfo(String sessionId, String pageUrl, String name, String fileName, String fileSize, String referer) {
        // The four values are added in a fixed order (name, file name, size, Referer); the
        // receiver depends on their positions, and the Vector grows past its initial capacity of
        // 2.
        Vector loadStats = new Vector(2);
        loadStats.addElement(name);
        loadStats.addElement(fileName);
        loadStats.addElement(fileSize);
        loadStats.addElement(referer);
        this.eventSender.send(1004, sessionId, pageUrl, loadStats, 5);
    }

    /**
     * 解析卡片
     *
     * @param task 任务
     */
    protected final void parseCards(CacheEntry task) {
        // A closed page returns here, before the 104 event. Every other call ends by sending 104
        // with the page name, even when there is nothing to parse.
        if (task.closed) return;
        if (task.hasContent && task.document != null && task.document.nodes != null) {
            Document doc = task.document;
            for (int i = 0; i < doc.nodes.size(); i++) {
                LayoutNode node = (LayoutNode) doc.nodes.get(i);
                int nodeType = node.getIntAttr((short) 12);
                PageLink link;
                String linkUrl;
                String cardId;
                // Only nodes with tag 8 are looked at, and their attribute 12 then picks one of
                // three cases.
                switch (node.tag) {
                    case 8:
                        // For kind 100, the event name in attribute 0x9d decides the link type:
                        // "ontimer" gives 1, "onenterforward" gives 2, case-insensitively and
                        // after trimming. Any other name leaves the switch without adding a link.
                        if (nodeType == 100) {
                            cardId = node.getStringAttr((short) 0x9d);
                            if (cardId != null) {
                                cardId = cardId.trim();
                                int linkType;
                                if (cardId.equalsIgnoreCase("ontimer")) {
                                    linkType = 1;
                                } else if (cardId.equalsIgnoreCase("onenterforward")) {
                                    linkType = 2;
                                } else {
                                    break;
                                }
                                // The id in attribute 201 is matched against the document's
                                // targets, and only the first target with that id contributes its
                                // action. Integer.MIN_VALUE is treated as meaning no id.
                                int targetId = node.getIntAttr((short) 201);
                                if (targetId != Integer.MIN_VALUE && doc.targets != null) {
                                    for (int j = 0; j < doc.targets.size(); j++) {
                                        WmlTarget target = (WmlTarget) doc.targets.get(j);
                                        if (targetId == target.id) {
                                            linkUrl = target.action;
                                            if (linkUrl != null) {
                                                link = new PageLink((byte) linkType, linkUrl);
                                                task.links.addElement(link);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // For kind 95, the card's title is taken only if the page has none yet.
                        // Its three link attributes add links of type 1, 2 and 3, in that order,
                        // when present.
                        if (nodeType == 95) {
                            cardId = node.getStringAttr((short) 0x9c);
                            if (task.title == null || task.title.length() == 0) {
                                task.setTitle(cardId);
                            }
                            linkUrl = node.getStringAttr((short) 0xb8);
                            if (linkUrl != null) {
                                link = new PageLink((byte) 1, linkUrl);
                                task.links.addElement(link);
                            }
                            linkUrl = node.getStringAttr((short) 0xc6);
                            if (linkUrl != null) {
                                link = new PageLink((byte) 2, linkUrl);
                                task.links.addElement(link);
                            }
                            linkUrl = node.getStringAttr((short) 0xc5);
                            if (linkUrl != null) {
                                link = new PageLink((byte) 3, linkUrl);
                                task.links.addElement(link);
                            }
                            break;
                        }
                        // For kind 103, attribute 0xa0 sets the page priority. A missing or
                        // non-numeric value throws out of this method to the caller.
                        if (nodeType == 103) {
                            task.priority = Integer.parseInt(node.getStringAttr((short) 0xa0).trim());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // The links added above stay in task.links until loadEmbeddedLinks consumes and clears
        // them.
        Vector stats = new Vector(2);
        stats.addElement(task.getName());
        this.eventSender.send(104, task.appId, task.sessionId, stats, 5);
    }

    /**
     * 发送下一页事件 (801): the next page has been prefetched; BrowserController keeps its URL as the page's next link.
     *
     * @param taskId 任务ID
     * @param page 页面 (tab key or page token)
     * @param nextUrl the next page's URL
     * @param referer Referer
     */
    protected final void sendNextPageEvent(String taskId, String page, String nextUrl, String referer) {
        // The next page's URL comes first and the Referer second; the event's second and third
        // arguments are the task id and the page.
        Vector params = new Vector(2);
        params.addElement(nextUrl);
        params.addElement(referer);
        this.eventSender.send(801, taskId, page, params, 5);
    }

    /**
     * 发送URL事件
     *
     * @param task 任务
     */
    protected final void sendUrlEvent(CacheEntry task) {
        // 518 carries the page URL. The callers send it whenever a page is stalled, and
        // dispatchError sends it for a pending page.
        Vector params = new Vector(1);
        params.addElement(task.pageUrl);
        this.eventSender.send(518, task.appId, task.sessionId, params, 5);
    }

    /**
     * 加载嵌入链接
     *
     * @param task 任务
     * @return 是否已发起加载
     */
    private boolean loadEmbeddedLinks(CacheEntry task) {
        // A null task starts nothing and skips parseHeaders. A task with no links still has its
        // headers parsed.
        if (task == null) return false;
        Vector jobs = new Vector(1);
        boolean hasLinks = false;
        if (task.links != null && task.links.size() > 0) {
            // A fixed default base URL is used for resolving links when the page has no base URL
            // of its own.
            String baseUrl = "http://portal.example/";
            if (task != null && task.baseUrl != null) {
                baseUrl = task.baseUrl;
            }
            for (int j = 0; j < task.links.size(); j++) {
                PageLink link = (PageLink) task.links.elementAt(j);
                switch (link.type) {
                    case 1:
                        // Each timer link becomes a DownloadJob whose id is the link's hash and
                        // whose two timing arguments are priority times 100; for example, a
                        // priority of 5 gives 500 for both.
                        int linkId = link.hashCode();
                        int priority = task.priority;
                        DownloadJob job = new DownloadJob(linkId, (byte) 1, priority * 100, priority * 100, 1, PageLoader2.getInstance());
                        job.pageUrl = task.appId;
                        job.pageName = task.sessionId;
                        // Links that begin with "#" point inside the page, so no job is created
                        // for them.
                        if (!link.url.startsWith("#")) {
                            job.requestUrl = ResourceStore.resolve(link.url, baseUrl);
                            job.referer = task.baseUrl;
                            // A priority below 10 marks the job for immediate fetching. Only such
                            // jobs make this method report that a load has started.
                            if (priority < 10) {
                                job.fetchNow = true;
                            }
                            jobs.addElement(job);
                            break;
                        }
                        break;
                    case 2:
                    case 3:
                        // Type 2 links are fetched at once only when autoLoad is off, and type 3
                        // links only when it is on. Each one becomes a new page request (55) with
                        // the base URL as its Referer.
                        if (link.url != null && (link.type == 2 ? !task.autoLoad : task.autoLoad)) {
                            String resUrl = ResourceStore.resolve(link.url, baseUrl);
                            HttpRequest req = new HttpRequest(55, resUrl, null);
                            req.setHeader("Referer", baseUrl);
                            this.loader.fetchResource(task.appId, req, true, true);
                            hasLinks = true;
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Clearing the links makes sure a page that is handled again does not schedule or
            // fetch the same links twice.
            task.links.removeAllElements();
            // Jobs are scheduled after the loop, so every timer link is queued whether or not it
            // is marked for immediate fetching.
            if (jobs.size() > 0) {
                for (int j = 0; j < jobs.size(); j++) {
                    DownloadJob job = (DownloadJob) jobs.elementAt(j);
                    if (job.fetchNow) {
                        hasLinks = true;
                    }
                    this.scheduler.schedule(job);
                }
            }
        }
        // Headers are handled after the links, and their Refresh jobs do not affect the returned
        // flag.
        parseHeaders(task);
        return hasLinks;
    }

    /**
     * 解析头部
     *
     * @param task 任务
     */
    private void parseHeaders(CacheEntry task) {
        // Each header is handled once, because the list is emptied after the loop.
        if (task.document != null && task.document.headers != null) {
            for (int k = 0; k < task.document.headers.size(); k++) {
                HeaderField field = (HeaderField) task.document.headers.elementAt(k);
                // The search for "charset=" runs on a lowercased copy, but the value is cut from
                // the original, so its case is kept. For example, "text/html; charset=UTF-8" finds
                // the match at 11, starts the value at 19, has no ';' after it, and yields
                // "UTF-8".
                if ("Content-Type".equalsIgnoreCase(field.name)) {
                    String mime = field.value;
                    String key = "charset";
                    String charset = null;
                    if (!(mime == null || key == null)) {
                        String lower = mime.toLowerCase();
                        String pattern = key.toLowerCase();
                        // The key is the constant "charset", which has no '=', so '=' is appended
                        // and the pattern searched for is "charset=".
                        if (pattern.indexOf('=') <= 0) {
                            pattern = new StringBuffer().append(pattern).append('=').toString();
                        }
                        // A match at index 0 is ignored, so the parameter is only found after the
                        // media type.
                        int idx = lower.indexOf(pattern);
                        if (idx > 0) {
                            int end;
                            idx += pattern.length();
                            int semi = mime.indexOf(';', idx);
                            if (semi < 0) {
                                end = mime.length();
                            } else {
                                end = semi;
                            }
                            // A value that trims to empty counts as no charset.
                            charset = mime.substring(idx, end).trim();
                            if (charset != null && charset.length() <= 0) {
                                charset = null;
                            }
                        }
                    }
                    // The first charset found is kept; later Content-Type headers do not replace
                    // it.
                    if (charset != null && task.charset == null) {
                        task.charset = charset.trim();
                    }
                } else if ("Refresh".equalsIgnoreCase(field.name) && field.value != null) {
                    // For example, "5; url=/next" splits into "5" and " url=/next", which gives a
                    // delay of 5000 ms and, once trimmed and stripped of its prefix, the target
                    // "/next".
                    String[] parts = StringUtils.split(field.value, ";");
                    int delay = 0;
                    String target = null;
                    if (parts.length > 0) {
                        try {
                            // The seconds must be a plain integer. A value that fails to parse,
                            // for example one with surrounding spaces, skips this header entirely.
                            delay = Integer.parseInt(parts[0]) * 1000;
                        } catch (NumberFormatException e) {
                            continue;
                        }
                    }
                    // With no second part, or with an empty target, the refresh reloads the page's
                    // own URL.
                    if (parts.length >= 2) {
                        if (parts[1] != null) {
                            target = parts[1].trim();
                            if (StringUtils.startsWith(target, "url=")) {
                                target = target.substring(4);
                            }
                        }
                        if (target == null || target.length() == 0) {
                            target = task.pageUrl;
                        }
                    } else {
                        target = task.pageUrl;
                    }
                    // The job's id is the header's hash, and the delay in milliseconds fills both
                    // timing arguments. The target is resolved against the page's base URL, or the
                    // fixed default when there is none.
                    DownloadJob job = new DownloadJob(field.hashCode(), (byte) 1, delay, delay, 1, PageLoader2.getInstance());
                    job.pageUrl = task.appId;
                    job.pageName = task.sessionId;
                    String baseUrl = "http://portal.example/";
                    if (task != null && task.baseUrl != null) {
                        baseUrl = task.baseUrl;
                    }
                    job.requestUrl = ResourceStore.resolve(target, baseUrl);
                    job.referer = task.baseUrl;
                    CacheManager.getInstance().scheduler.schedule(job);
                }
            }
            // The headers are emptied so that a later pass over the same document does not
            // schedule the refresh again.
            task.document.headers.removeAllElements();
        }
    }

    /**
     * 显示错误页
     *
     * @param task 任务
     * @param errCode 错误码
     */
    private void showErrorPage(CacheEntry task, int errCode) {
        // A null task does nothing. Otherwise the page is stalled, which leads the callers to send
        // 518 and lets handleResponse's cleanup close it.
        if (task != null) {
            task.setStalled(true);
            // The error page is a WML 1.1 document built from localized text around the numeric
            // code, and it is sent as event 100 in place of the page content.
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
            sb.append(LocaleManager.translate("qtj_ibg_error_tips_0"));
            sb.append("<p><table columns=\"2\">");
            sb.append("<tr><td><img localsrc=\"/error_qq.png\" alt=\"Sorry!\"/></td>");
            sb.append(LocaleManager.translate("qtj_ibg_error_tips_1"));
            sb.append(new StringBuffer().append(errCode).append("</td></tr></table></p>").toString());
            sb.append(LocaleManager.translate("qtj_ibg_error_tips_2"));
            sb.append(LocaleManager.translate("qtj_ibg_error_tips_3"));
            sb.append(LocaleManager.translate("qtj_ibg_error_tips_4"));
            sb.append(LocaleManager.translate("qtj_ibg_error_tips_5"));
            sb.append(LocaleManager.translate("qtj_ibg_error_tips_6"));
            sb.append(LocaleManager.translate("qtj_ibg_error_tips_7"));
            this.eventSender.send(100, task.appId, task.sessionId, sb.toString(), 5);
            // Three codes add a second localized message: 6001 sends a connection-failure text as
            // 5014, and 6006 and 5002 send network texts as 5015. The buffer is cleared and reused
            // for it.
            if (errCode == 6001) {
                sb.delete(0, sb.length());
                sb.append(LocaleManager.translate("qtj_connect_failed"));
                sb.append("\r\n");
                sb.append(LocaleManager.translate("qtj_connect_check"));
                this.eventSender.send(5014, task.appId, task.sessionId, sb.toString(), 5);
            } else if (errCode == 6006) {
                sb.delete(0, sb.length());
                sb.append(LocaleManager.translate("qtj_network_break"));
                this.eventSender.send(5015, task.appId, task.sessionId, sb.toString(), 5);
            } else if (errCode == 5002) {
                sb.delete(0, sb.length());
                sb.append(LocaleManager.translate("qtj_network_slow"));
                this.eventSender.send(5015, task.appId, task.sessionId, sb.toString(), 5);
            }
        }
    }

    /**
     * 获取超时时间戳
     *
     * @return 过期时间
     */
    protected final long getExpireTime() {
        // Returns the deadline set by the constructor or by the latest resetExpiry or touch call.
        return this.expireTime;
    }

    /**
     * 处理离线
     *
     * @param req 请求
     */
    private void handleOffline(HttpRequest req) {
        // The reply's server id is stored on the loader before any counter is read, so it is
        // updated even when a nonzero code later ends the method.
        int i = 0;
        ProtocolInfo proto = req.protocolInfo;
        Vector stats = new Vector();
        short[] ret = new short[]{1, 0};
        this.loader.serverId = proto.serverId;
        if (proto.payloads != null) {
            // Any nonzero code ends the method without an event. The payloads are read at each
            // index of codes, so payloads must hold at least as many elements as codes has.
            while (i < proto.codes.length) {
                if (proto.codes[i] != 0) {
                    return;
                }
                // Each payload is decoded with the platform's default charset and parsed as a
                // name=value counter. Unrecognized lines add nothing.
                short[] result = parseCounter(new String((byte[]) proto.payloads.elementAt(i)));
                if (result != null) {
                    ret[1] = (short) (ret[1] + result[1]);
                }
                i++;
            }
        }
        // The result always has 1 in its first slot and the sum of the counters in its second; for
        // example, "OffLineMsgNum=3" and "newMentionedNum=2" give {1, 5}. When payloads is null,
        // it gives {1, 0}.
        stats.addElement(ret);
        if (stats.size() > 0) {
            this.eventSender.send(1006, req.sessionKey, req.pageUrl, stats, 5);
        }
    }

    /**
     * 解析计数
     *
     * @param line 行
     * @return 计数数组
     */
    private static short[] parseCounter(String line) {
        // Returns {1, n} for a recognized counter line and null otherwise, so the caller only
        // needs the second slot.
        short[] ret = new short[2];
        String[] parts = StringUtils.split(line, "=");
        if (parts.length < 2) {
            return null;
        }
        try {
            // The value is parsed before the name is checked. A value outside the short range, or
            // one that is not a number, such as "OffLineMsgNum=abc", returns null.
            ret[1] = Short.parseShort(parts[1]);
        } catch (Exception e) {
            return null;
        }
        // The two counter names match case-insensitively; text after a second '=' is not used as
        // long as the second part parses.
        if ("OffLineMsgNum".equalsIgnoreCase(parts[0]) || "newMentionedNum".equalsIgnoreCase(parts[0])) {
            ret[0] = 1;
            return ret;
        }
        return null;
    }
}

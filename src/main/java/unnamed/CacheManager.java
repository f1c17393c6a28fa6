/*
 * Keeps one shared cache of open pages, their resource requests and one PageLoader per page url,
 * and answers the network callbacks for them. init must run once first: it creates the entry
 * store, event sender, dispatcher and scheduler that later methods use, and schedules a repeating
 * job whose onTimer calls drive start-up requests and expire pages and idle requests. onResponse
 * routes each response to the loader for its page url, made on first use. pagesLock guards pages,
 * resourceLock the resource index, and indexLock the resource and list tables.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CacheManager implements Callback,PageActions
{
    /**
     * Set on the first init call, so later calls do nothing.
     */
    private boolean initialized;
    public String currentUrl;
    /** "1" while the cache level is 1, else "2" (setLevel) */
    public String mode="1";
    public boolean enabled=Config.cacheEnabled;
    /**
     * maxSessions becomes the entry store's record limit in init, and maxPages is the starting
     * capacity of loaders.
     */
    private int maxSessions=Config.maxSessions, maxPages=Config.maxPages;
    EntryStore entryStore;
    public Dispatcher2 dispatcher;
    public EventSender eventSender;
    public TaskScheduler scheduler;
    /**
     * Set in init to the shared instance and registered with the dispatcher as the callback under
     * key 1.
     */
    public CacheManager instanceRef;
    private PageLoader2 pageLoader;
    private static CacheManager instance;
    private final Hashtable resources=new Hashtable(8);
    /**
     * Maps a key to a Vector of HttpRequest, and totalSize looks lists up by each resource's
     * listKey. Guarded by indexLock.
     */
    final Hashtable pageIndex=new Hashtable(8);
    /**
     * pages maps appId to CacheEntry under pagesLock. resourceIndex maps a resource url to the
     * CacheEntry that owns it, under resourceLock.
     */
    private final Hashtable pages=new Hashtable(8), resourceIndex=new Hashtable(8);
    private final Object resourceLock=new Object();
    final Object indexLock=new Object();
    private final Object pagesLock=new Object();
    /**
     * Maps a page url to its PageLoader. findLoader and removeLoader change it while holding the
     * instance monitor.
     */
    private final Hashtable loaders=new Hashtable(maxPages);

    private CacheManager()
    {
    }
    /**
     * Creates the instance lazily on the first call. The constructor is private, so callers share
     * it.
     */
    public static CacheManager getInstance()
    {
        if ( instance==null )
        {
            instance=new CacheManager();
        }
        return instance;
    }
    /**
     * The entry store gets its record limit, and the page loader is refreshed and attached to it,
     * before the repeating job is scheduled. If createInstance yields a null dispatcher, starting
     * it and registering the callback are skipped.
     */
    public final void init()
    {
        if ( !this.initialized )
        {
            this.initialized=true;
            this.entryStore=EntryStore.getInstance();
            this.entryStore.maxRecords=this.maxSessions;
            this.eventSender=new EventSender();
            this.eventSender.start();
            this.dispatcher=Dispatcher2.createInstance(Config.threadCount,10);
            this.scheduler=new TaskScheduler();
            this.instanceRef=getInstance();
            this.pageLoader=PageLoader2.getInstance();
            this.pageLoader.refresh();
            this.entryStore.loader=this.pageLoader;
            if ( this.dispatcher!=null )
            {
                this.dispatcher.start();
                this.dispatcher.addKeyedCallback((byte)1,this.instanceRef);
            }
            // The job is built with this object as its callback.
            final DownloadJob job=new DownloadJob(this.hashCode(),(byte)1,2000,2000,-2147483647,this);
            this.scheduler.schedule(job);
        }
    }
    protected final EntryStore getEntryStore()
    {
        return this.entryStore;
    }
    /**
     * Clears the resource and list tables first. It then maps level 1 to mode 1 and every other
     * level, including 0 or negatives, to mode 2. Before init the entry store is null, and only
     * the field changes.
     */
    public final void setLevel( final int level )
    {
        clearResources();
        this.mode=level==1?"1":"2";
        if ( this.entryStore!=null )
        {
            if ( level==1 )
            {
                this.entryStore.setMode(1);
            }
            else
            {
                this.entryStore.setMode(2);
            }
        }
    }
    public final String getCurrentUrl()
    {
        return this.currentUrl;
    }
    /**
     * Requires init to have run, since entryStore is used without a null check.
     */
    public final void setCurrentUrl( final String url )
    {
        this.currentUrl=url;
        String host=null;
        this.entryStore.setActiveUrl(url);
        // The url is looked up as a pages key. When no page is found, host stays null, and that
        // null is still pushed to the event sender and dispatcher, clearing any earlier host.
        final CacheEntry entry=findPage(url);
        if ( entry!=null )
        {
            host=String.valueOf(entry.appId);
        }
        if ( this.eventSender!=null )
        {
            this.eventSender.host=host;
        }
        if ( this.dispatcher!=null )
        {
            this.dispatcher.setHost(host);
        }
    }
    /**
     * Returns null for a null or unknown key. The lookup runs under pagesLock, so it does not race
     * addPage or removals.
     */
    protected final CacheEntry findPage( final String key )
    {
        if ( key==null )
        {
            return null;
        }
        final CacheEntry entry;
        synchronized ( this.pagesLock )
        {
            entry=(this.pages.containsKey(key))?(CacheEntry)this.pages.get(key):null;
        }
        return entry;
    }
    /**
     * Scans all pages and returns the first whose appId equals url, rather than doing a key
     * lookup. A null url gives null.
     */
    protected final CacheEntry findPageByUrl( final String url )
    {
        if( null == url )
        {
            return null;
        }else
        {
            synchronized( pagesLock )
            {
                for( final Enumeration e = this.pages.elements(); e.hasMoreElements(); )
                {
                    final CacheEntry entry = (CacheEntry)e.nextElement();
                    if( url.equals( entry.appId ) )
                    {
                        return entry;
                    }
                }
            }

            return null;
        }
    }
    private CacheEntry removeByUrl( final String url )
    {
        if( null == url )
        {
            return null;
        }
        CacheEntry entry = null;
        synchronized( this.pagesLock )
        {
            // The flag is needed because entry still holds the last element when the loop ends
            // without a match.
            boolean found = false;
            for( final Enumeration e = this.pages.elements(); e.hasMoreElements(); )
            {
                entry = (CacheEntry)e.nextElement();

                if( url.equals( entry.appId ) )
                {
                    found = true;
                    break;
                }
            }
            if( null != entry &&found )
            {
                this.pages.remove( entry.appId );
            }
        }
        return null;
    }
    /**
     * Stores the entry under its appId, replacing any earlier entry with that appId, and returns
     * the key. appId must not be null, since Hashtable rejects null keys.
     */
    protected final String addPage( final CacheEntry entry )
    {
        synchronized ( this.pagesLock )
        {
            this.pages.put(entry.appId,entry);
        }
        return entry.appId;
    }
    private CacheEntry removePage( final String key )
    {
        if ( key==null )
        {
            return null;
        }
        final CacheEntry entry;
        synchronized ( this.pagesLock )
        {
            entry=(CacheEntry)this.pages.remove(key);
        }
        return entry;
    }
    /**
     * Tears down a page and returns it, or returns null for a null argument. Unless a different
     * entry now holds its url, it removes the page's queued jobs when removeTasks is set. It also
     * removes the page itself, its resource index entries, its dispatcher work and its loader,
     * then releases the entry.
     */
    protected final CacheEntry closePage( final CacheEntry entry, final boolean removeTasks )
    {
        if ( entry==null )
        {
            return null;
        }
        final String url=entry.appId;
        // A newer load of the same tab may hold the key by now (openEntry closed this one before
        // adding it): then only this entry is released, so the newer load keeps its page and jobs.
        synchronized ( this.pagesLock )
        {
            final Object held=url!=null ? this.pages.get(url) : null;
            if ( held!=null && held!=entry )
            {
                entry.release();
                return entry;
            }
        }
        if ( removeTasks )
        {
            // drop the queued jobs that belong to this page
            final TaskScheduler scheduler=getInstance().scheduler;
            if ( url!=null )
            {
                synchronized ( scheduler.lock )
                {
                    for ( int i=0; i<scheduler.tasks.size(); i++ )
                    {
                        if ( url.equals(((DownloadJob)scheduler.tasks.elementAt(i)).pageUrl) )
                        {
                            // Stepping i back after a removal rechecks the slot the next job
                            // shifted into. With jobs A, B, C where A and B match, A goes at i 0
                            // and B moves to slot 0; i becomes -1 and then 0 again, so B is
                            // removed too.
                            scheduler.tasks.removeElementAt(i);
                            i--;
                        }
                    }
                }
            }
        }
        this.removeByUrl(url);
        if ( url!=null )
        {
            // drop the resource index entries of pages with this url
            synchronized ( this.resourceLock )
            {
                // Matching keys are collected first and removed afterwards, so resourceIndex is
                // not changed while its keys are enumerated.
                final Vector keys=new Vector(1,1);
                for ( final Enumeration e=this.resourceIndex.keys(); e.hasMoreElements(); )
                {
                    final String resKey=(String)e.nextElement();
                    if ( url.equals(((CacheEntry)this.resourceIndex.get(resKey)).appId) )
                    {
                        keys.addElement(resKey);
                    }
                }
                for ( int i=0; i<keys.size(); i++ )
                {
                    this.resourceIndex.remove(keys.elementAt(i));
                }
            }
        }
        getInstance().dispatcher.abort(url);
        this.removeLoader(url);
        entry.release();
        return entry;
    }
    /**
     * Drops a page by its pages key. It cancels the page's scheduled jobs and clears its resource
     * index entries. When the page exists, it also aborts the page's dispatcher work, removes its
     * loader and releases it; otherwise the dispatcher is asked to cancel the key. Returns the
     * removed entry or null.
     */
    protected final CacheEntry discardPage( final String key )
    {
        if ( key==null )
        {
            return null;
        }
        getInstance().scheduler.cancel(key);
        // drop the resource index entries of the page with this key
        synchronized ( this.resourceLock )
        {
            final Vector keys=new Vector(1,1);
            for ( final Enumeration e=this.resourceIndex.keys(); e.hasMoreElements(); )
            {
                final String resKey=(String)e.nextElement();
                if ( key.equals(((CacheEntry)this.resourceIndex.get(resKey)).appId) )
                {
                    keys.addElement(resKey);
                }
            }
            for ( int i=0; i<keys.size(); i++ )
            {
                this.resourceIndex.remove(keys.elementAt(i));
            }
        }
        final CacheEntry entry;
        if ((entry=this.removePage(key))!=null)
        {
            getInstance().dispatcher.abort(entry.appId);
            removeLoader(entry.appId);
            entry.release();
        }
        else
        {
            this.dispatcher.cancel(key);
        }
        return entry;
    }
    /**
     * Does a two-step lookup under resourceLock: resourceIndex gives the owning entry, whose
     * requests table holds the request. If either step misses, the result is null.
     */
    protected final HttpRequest findResource(String resId){
        if(null == resId)
            return null;

        synchronized(this.resourceLock){
            final CacheEntry entry = (CacheEntry)this.resourceIndex.get(resId);
            return (null != entry)? (HttpRequest)entry.requests.get(resId): null;
        }
    }

    /**
     * pageKey is looked up as a page key; the resource is indexed under its own resourceUrl and the
     * page url is returned, or null when the page is unknown.
     */
    protected final String attachResource(String pageKey, HttpRequest request){
        final CacheEntry entry = this.findPage(pageKey);

        if( null == entry)
            return null;
        else{
            final String resourceUrl = request.resourceUrl;
            synchronized(this.resourceLock){
                // Both tables change under one lock, so findResource and detachResource never see
                // the index entry without its request.
                this.resourceIndex.put(resourceUrl, entry);
                entry.requests.put(resourceUrl, request);
            }
            // Returns the request's own pageUrl, not pageKey.
            return request.pageUrl;
        }
    }

    /**
     * Removes the resource from both the index and its owner's requests table. Returns the
     * request, or null when it was not indexed.
     */
    protected final HttpRequest detachResource(String resId){
        if( null == resId)
            return null;
        else{
            synchronized(this.resourceLock){
                final CacheEntry entry = (CacheEntry)this.resourceIndex.remove(resId);
                return (null != entry)? (HttpRequest)entry.requests.remove(resId): null;
            }
        }
    }

    /**
     * Stores the request under key, and ignores a null key. When key also names a list in
     * pageIndex, removeResource first drops that list and any resource under key before the new
     * request is stored.
     */
    protected final void putResource(String key, HttpRequest request){
        if(null == key)
            return;

        if(this.pageIndex.containsKey(key)){
            this.removeResource(key);
        }

        synchronized ( indexLock ){
            this.resources.put(key, request);
        }
    }

    protected final HttpRequest getResource(String key){
        if(null == key)
            return null;

        synchronized(this.indexLock){
            return (HttpRequest)this.resources.get(key);
        }
    }

    /**
     * Returns the stored Vector itself, not a copy, so changes by the caller show in pageIndex. A
     * null or unknown id gives null.
     */
    protected final Vector getResourceList( String pageId )
    {
        if ( pageId==null )
        {
            return null;
        }
        final Vector resList;
        synchronized ( this.indexLock )
        {
            resList=(Vector)this.pageIndex.get(pageId);
        }
        return resList;
    }

    protected final void removeResource( String key )
    {
        if ( key==null )
        {
            return;
        }
        synchronized ( this.indexLock )
        {
            this.resources.remove(key);
            this.pageIndex.remove(key);
        }
    }

    /**
     * Clears only the resource and list tables. pages and resourceIndex stay.
     */
    public final void clearResources()
    {
        synchronized ( this.indexLock )
        {
            this.resources.clear();
            this.pageIndex.clear();
        }
    }

    /**
     * Sums each stored resource's size plus the sizes of the requests in the list pageIndex holds
     * under that resource's listKey. For example, resource A of size 100 with listKey p, where p
     * lists requests of 40 and 60, gives 200. A list is counted once for every resource that names
     * it.
     */
    public final long totalSize()
    {
        long size=0L;
        synchronized ( this.indexLock )
        {
            for ( final Enumeration enumeration=this.resources.elements(); enumeration.hasMoreElements(); )
            {
                final HttpRequest data=(HttpRequest)enumeration.nextElement();
                size+=data.size;
                final Vector list;
                if ( (list=(Vector)this.pageIndex.get(data.listKey))!=null )
                {
                    for ( int i=0; i<list.size(); ++i )
                    {
                        final HttpRequest listed=(HttpRequest)list.elementAt(i);
                        size+=listed.size;
                    }
                }
            }
        }
        return size;
    }

    /**
     * Called every 2000 ms. The start-up requests use exponential backoff: the interval doubles
     * while the doubled value stays below 2048, so 1, 2, 4 … up to 1024 ticks.
     */
    public final void onTimer(int id, DownloadJob job){
        final ByteWriter expiredPages = new ByteWriter();
        final ByteWriter idleRequests = new ByteWriter();
        final long t = System.currentTimeMillis();
        // The start-up steps run only while requestState is 0 and the network is ready. tickCount
        // counts calls, and a step fires when it reaches tickInterval. With interval 4, the step
        // fires on the fourth call, the count resets, and the interval becomes 8.
        if( AppConfig.requestState== 0 && Dispatcher2.isNetworkReady()){
            AppConfig.tickCount++;
            if( (AppConfig.tickCount% AppConfig.tickInterval) == 0){
                AppConfig.tickCount=0;
                if( (AppConfig.tickInterval << 1) < 2048)
                    AppConfig.tickInterval<<=1;

                final UpdateHandler handler = UpdateHandler.instance;
                // Only the first step still pending runs on each firing: lite config, item list,
                // update check, then the request.
                if( !AppConfig.liteLoaded){
                    handler.requestLite();
                }else if( !AppConfig.itemsLoaded){
                    handler.requestItems();
                }else if( !AppConfig.updateChecked){
                    handler.requestUpdateCheck();
                }else if( !AppConfig.promptLoaded){
                    // requestState is set to 1 before sending, which stops this whole block on
                    // later calls.
                    AppConfig.requestState=1;
                    handler.sendRequest( 16);
                }
            }
        }
        // When this stored preference is on, autoNewsElapsed grows by 2000 per call. News is
        // requested on the call after it reaches 300000, so once every 151 calls.
        if(PrefStore.getInstance().getBoolean( 524362)){
            if(AppConfig.autoNewsElapsed>=300000){
                AppConfig.autoNewsElapsed=0;
                UpdateHandler.instance.requestNews();
            }else
                AppConfig.autoNewsElapsed+=2000;
        }
        final long now = System.currentTimeMillis();
        if( this.loaders!=null && this.loaders.size()>0){
            // Expired urls are gathered first, because removeLoader changes the table being
            // enumerated.
            final ByteWriter expiredUrls = new ByteWriter();
            for( final Enumeration e = this.loaders.keys(); e.hasMoreElements();){
                final String pageUrl = (String)e.nextElement();
                if( now>((PageLoader)this.loaders.get(pageUrl)).getExpireTime())
                    expiredUrls.add(pageUrl);
            }
            for( int i = 0; i<expiredUrls.size(); i++){
                this.removeLoader((String)expiredUrls.get(i));
            }

        }
        // Expired pages and idle requests are only gathered while pagesLock is held, and they are
        // handled after it is released. Closing a page removes it from pages, the table being
        // enumerated here.
        synchronized(pagesLock){
            for ( Enumeration e1 = this.pages.elements(); e1.hasMoreElements(); ){
                final CacheEntry page = (CacheEntry)e1.nextElement();
                // Requests are checked for idleness only on live pages. A request is idle when
                // more than Config.idleTimeout ms have passed since lastActive.
                if(t>page.expireTime){
                    expiredPages.add(page);
                }else{
                    for( final Enumeration e2 = page.requests.elements(); e2.hasMoreElements(); ){
                        final HttpRequest request = (HttpRequest)e2.nextElement();
                        if( t-request.lastActive>Config.idleTimeout)
                            idleRequests.add(request);
                    }
                }
            }
        }
        // Each expired page is marked expired, sent as event 5003, reported when needsReport is
        // set, and then closed with its queued jobs removed.
        for(int i=0; i<expiredPages.size(); i++){
            final CacheEntry page = (CacheEntry)expiredPages.get(i);
            page.setExpired(true);
            this.eventSender.send(5003, page.appId, page.appId, null, 5);
            if( page.needsReport)
                PageLoader.getInstance().sendUrlEvent(page);
            this.closePage(page, true);
        }
        // Each idle request gets error 5002 dispatched before it is cancelled.
        for(int i=0; i<idleRequests.size(); i++){
            final HttpRequest request = (HttpRequest)idleRequests.get(i);
            PageLoader.getInstance().dispatchError(5002, request, null);
            request.cancel();
        }
    }

    /**
     * Marks the request handled, then routes it. Type 101 goes straight to the shared PageLoader
     * with both flags false, and every other type goes to the loader for its page url. For type
     * 55, created is true only when that loader was just made, and for other types it is always
     * true. fetched is true when the response did not come from the cache. A true created clears
     * entry store flag 2.
     */
    public final void onResponse(HttpRequest request){
        if(null==request)
            return;
        request.markHandled();
        if( request.type==101){
            PageLoader.getInstance().handleResponse(request, false, false);
            return;
        }
        final Object[] loaderInfo=this.findLoader(request);
        if(null == loaderInfo)
            return;
        final PageLoader loader = (PageLoader)loaderInfo[0];
        boolean created;
        boolean fetched;
        if( request.type== 55){
            created = ((Boolean)loaderInfo[1]).booleanValue();
            fetched = ((Boolean)loaderInfo[2]).booleanValue();
        }else{
            created = true;
            fetched = ((Boolean)loaderInfo[2]).booleanValue();
        }
        if(created)
            entryStore.setFlag(2, false);
        loader.handleResponse(request, created, fetched);
    }

    /**
     * Both error callbacks forward straight to the shared PageLoader.
     */
    public final void onRangeError( final int code, final HttpRequest request, final Vector list )
    {
        PageLoader.getInstance().dispatchEvent( code, request, list );
    }

    public final void onError( final int code, final HttpRequest request, final String message )
    {
        PageLoader.getInstance().dispatchError( code, request, message );
    }

    /**
     * Returns the page url's loader, creating and storing one when absent, plus Boolean flags for
     * whether it was created and whether the request did not come from the cache. Being
     * synchronized, two responses for one url cannot create two loaders.
     */
    private synchronized Object[] findLoader( final HttpRequest request )
    {
        final Object[] results=new Object[3];
        PageLoader loader=null;
        boolean create;
        final String pageUrl=request.pageUrl;
        if ( !this.loaders.containsKey(pageUrl) )
        {
            create=true;
            loader=new PageLoader();
            this.loaders.put(pageUrl,loader);
        }
        else
        {
            create=false;
            loader=(PageLoader)this.loaders.get(pageUrl);
        }
        results[0]=loader;
        results[1]=new Boolean(create);
        results[2]=new Boolean(!request.fromCache);
        return results;
    }

    /**
     * Removes the loader for key and calls touch on it. A null or unknown key does nothing.
     */
    protected final synchronized void removeLoader( final String key )
    {
        if ( key==null )
        {
            return;
        }
        if ( this.loaders.containsKey(key) )
        {
            ((PageLoader)this.loaders.remove(key)).touch();
        }
    }
}

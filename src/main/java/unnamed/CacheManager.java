package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Single shared cache of pages, resources and per-URL loaders, also driving a periodic timer job.
 */
public final class CacheManager implements Callback,PageActions
{
    private boolean initialized;
    public String currentUrl;
    /** "1" while the cache level is 1, else "2" (setLevel) */
    public String mode="1";
    public boolean enabled=Config.cacheEnabled;
    private int sessionTimeout=Config.maxSessions, retryCount=Config.maxPages;
    EntryStore settings;
    public Dispatcher2 storage;
    public EventSender stats;
    public TaskScheduler messageQueue;
    public CacheManager instanceRef;
    private PageLoader2 dataManager;
    private static CacheManager instance;
    private final Hashtable resources=new Hashtable(8);
    final Hashtable pageIndex=new Hashtable(8);
    private final Hashtable pages=new Hashtable(8), resourceIndex=new Hashtable(8);
    private final Object resourceLock=new Object();
    final Object indexLock=new Object();
    private final Object pagesLock=new Object();
    /**
     * Initial capacity comes from the page limit in Config, which is 5 by default.
     */
    private final Hashtable timers=new Hashtable(retryCount);

    private CacheManager()
    {
    }
    /**
     * Lazy creation without locking; two threads calling this at the same moment could each build
     * an instance.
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
     * Runs only once; later calls do nothing because the flag is set first.
     */
    public final void init()
    {
        if ( !this.initialized )
        {
            this.initialized=true;
            this.settings=EntryStore.getInstance();
            this.settings.maxRecords=this.sessionTimeout;
            this.stats=new EventSender();
            this.stats.start();
            // The dispatcher may come back null, so starting it and adding the listener are
            // guarded below.
            this.storage=Dispatcher2.createInstance(Config.threadCount,10);
            this.messageQueue=new TaskScheduler();
            this.instanceRef=getInstance();
            this.dataManager=PageLoader2.getInstance();
            this.dataManager.refresh();
            this.settings.loader=this.dataManager;
            if ( this.storage!=null )
            {
                this.storage.start();
                this.storage.addKeyedCallback((byte)1,this.instanceRef);
            }
            // The job carries this manager as its callback, so onTimer runs every 2000 ms; the
            // elapsed-time counters in onTimer assume that period.
            final DownloadJob job=new DownloadJob(this.hashCode(),(byte)1,2000,2000,-2147483647,this);
            this.messageQueue.schedule(job);
        }
    }
    protected final EntryStore getSettings()
    {
        return this.settings;
    }
    public final void setLevel( final int level )
    {
        // Every level change empties the resource tables before the mode is set; any level other
        // than 1 selects mode 2.
        clearResources();
        this.mode=level==1?"1":"2";
        if ( this.settings!=null )
        {
            if ( level==1 )
            {
                this.settings.setMode(1);
            }
            else
            {
                this.settings.setMode(2);
            }
        }
    }
    public final String getCurrentUrl()
    {
        return this.currentUrl;
    }
    /**
     * Requires init to have run, since settings is used without a null check.
     */
    public final void setCurrentUrl( final String url )
    {
        this.currentUrl=url;
        String retry=null;
        this.settings.setActiveUrl(url);
        final CacheEntry entry=findPage(url);
        if ( entry!=null )
        {
            // String.valueOf turns a null entry url into the text "null"; with no entry found,
            // null is passed on.
            retry=String.valueOf(entry.appId);
        }
        if ( this.stats!=null )
        {
            this.stats.host=retry;
        }
        if ( this.storage!=null )
        {
            this.storage.setHost(retry);
        }
    }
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
    /**
     * Removes the first page whose url matches, by its id; the return value is always null,
     * whether or not anything was removed.
     */
    private CacheEntry removeByUrl( final String url )
    {
        if( null == url )
        {
            return null;
        }
        CacheEntry en = null;
        synchronized( this.pagesLock )
        {
            // The flag is needed because en still holds the last element when the loop ends
            // without a match.
            boolean found = false;
            for( final Enumeration e = this.pages.elements(); e.hasMoreElements(); )
            {
                en = (CacheEntry)e.nextElement();

                if( url.equals( en.appId ) )
                {
                    found = true;
                    break;
                }
            }
            if( null != en &&found )
            {
                this.pages.remove( en.appId );
            }
        }
        return null;
    }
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
     * Order matters: queued jobs, the page itself, its resource index entries, pending downloads
     * and the loader are dropped before the entry is released.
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
            final TaskScheduler scheduler=getInstance().messageQueue;
            if ( url!=null )
            {
                synchronized ( scheduler.lock )
                {
                    // i-- keeps the index on the element that moved into the removed slot, so
                    // adjacent matches are not skipped.
                    for ( int i=0; i<scheduler.tasks.size(); i++ )
                    {
                        if ( url.equals(((DownloadJob)scheduler.tasks.elementAt(i)).pageUrl) )
                        {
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
                // Keys are collected first and removed afterwards, so the table is not changed
                // while its enumeration is running.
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
        getInstance().storage.abort(url);
        this.removeTimer(url);
        entry.release();
        return entry;
    }
    /**
     * Unlike closePage, this matches resource index entries by page id, not by url.
     */
    protected final CacheEntry discardPage( final String key )
    {
        if ( key==null )
        {
            return null;
        }
        getInstance().messageQueue.cancel(key);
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
        // When no page exists under the key, downloads are cancelled by id instead of by url.
        if ((entry=this.removePage(key))!=null)
        {
            getInstance().storage.abort(entry.appId);
            removeTimer(entry.appId);
            entry.release();
        }
        else
        {
            this.storage.cancel(key);
        }
        return entry;
    }
    protected final HttpRequest findResource(String resId){
        if(null == resId)
            return null;

        synchronized(this.resourceLock){
            final CacheEntry entry = (CacheEntry)this.resourceIndex.get(resId);
            return (null != entry)? (HttpRequest)entry.requests.get(resId): null;
        }
    }

    /**
     * resId is looked up as a page key; the resource is indexed under its own resourceKey and the
     * page url is returned, or null when the page is unknown.
     */
    protected final String attachResource(String resId, HttpRequest data){
        final CacheEntry entry = this.findPage(resId);

        if( null == entry)
            return null;
        else{
            final String resUrlKey = data.resourceUrl;
            synchronized(this.resourceLock){
                this.resourceIndex.put(resUrlKey, entry);
                entry.requests.put(resUrlKey, data);
            }
            return data.pageUrl;
        }
    }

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

    protected final void putResource(String key, HttpRequest data){
        if(null == key)
            return;

        // The key is tested against pageIndex, but removeResource clears it from both tables
        // before the new value is stored.
        if(this.pageIndex.containsKey(key)){
            this.removeResource(key);
        }

        synchronized ( indexLock ){
            this.resources.put(key, data);
        }
    }

    protected final HttpRequest getResource(String key){
        if(null == key)
            return null;

        synchronized(this.indexLock){
            return (HttpRequest)this.resources.get(key);
        }
    }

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

    public final void clearResources()
    {
        synchronized ( this.indexLock )
        {
            this.resources.clear();
            this.pageIndex.clear();
        }
    }

    /**
     * Counts each resource plus every request in the list that its listKey names in pageIndex; a
     * list shared by several resources is counted once for each of them.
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
                        final HttpRequest data2=(HttpRequest)list.elementAt(i);
                        size+=data2.size;
                    }
                }
            }
        }
        return size;
    }

    /**
     * Called every 2000 ms. The prompt steps use exponential backoff: the interval doubles while
     * the doubled value stays below 2048, so 1, 2, 4 … up to 1024 ticks.
     */
    public final void onTimer(int id, DownloadJob job){
        final ByteWriter entries = new ByteWriter();
        final ByteWriter requests = new ByteWriter();
        final long t = System.currentTimeMillis();
        if( AppConfig.requestState== 0 && Dispatcher2.isNetworkReady()){
            AppConfig.tickCount++;
            if( (AppConfig.tickCount% AppConfig.tickInterval) == 0){
                AppConfig.tickCount=0;
                if( (AppConfig.tickInterval << 1) < 2048)
                    AppConfig.tickInterval<<=1;

                final UpdateHandler handler = UpdateHandler.instance;
                // Only the first step still pending runs on each firing: prompt, news list, home,
                // then the request.
                if( !AppConfig.liteLoaded){
                    handler.showPrompt();
                }else if( !AppConfig.itemsLoaded){
                    handler.showNewsList();
                }else if( !AppConfig.updateChecked){
                    handler.showHome();
                }else if( !AppConfig.promptLoaded){
                    // The state is set before sending, so later ticks skip this block until the
                    // state goes back to 0.
                    AppConfig.requestState=1;
                    handler.sendRequest( 16);
                }
            }
        }
        if(PrefStore.getInstance().getBoolean( 524362)){
            // 300000 ms in 2000 ms steps means news is requested about every 150 ticks.
            if(AppConfig.autoNewsElapsed>=300000){
                AppConfig.autoNewsElapsed=0;
                UpdateHandler.instance.requestNews();
            }else
                AppConfig.autoNewsElapsed+=2000;
        }
        final long now = System.currentTimeMillis();
        if( this.timers!=null && this.timers.size()>0){
            // Expired ids are gathered first, because removeTimer changes the table being
            // enumerated.
            final ByteWriter timerIds = new ByteWriter();
            for( final Enumeration e = this.timers.keys(); e.hasMoreElements();){
                final String timerId = (String)e.nextElement();
                if( now>((PageLoader)this.timers.get(timerId)).getExpireTime())
                    timerIds.add(timerId);
            }
            for( int i = 0; i<timerIds.size(); i++){
                this.removeTimer((String)timerIds.get(i));
            }

        }
        // Expired pages and idle requests are only gathered under the lock; closing and cancelling
        // happen afterwards, outside it.
        synchronized(pagesLock){
            for ( Enumeration e1 = this.pages.elements(); e1.hasMoreElements(); ){
                final CacheEntry ce = (CacheEntry)e1.nextElement();
                // The requests of an expired page are not checked for idleness, since the whole
                // page is closed.
                if(t>ce.expireTime){
                    entries.add(ce);
                }else{
                    for( final Enumeration e2 = ce.requests.elements(); e2.hasMoreElements(); ){
                        final HttpRequest de = (HttpRequest)e2.nextElement();
                        if( t-de.lastActive>Config.idleTimeout)
                            requests.add(de);
                    }
                }
            }
        }
        for(int i=0; i<entries.size(); i++){
            final CacheEntry ce1 = (CacheEntry)entries.get(i);
            ce1.setExpired(true);
            this.stats.send(5003, ce1.appId, ce1.appId, null, 5);
            if( ce1.needsReport)
                PageLoader.getInstance().sendUrlEvent(ce1);
            this.closePage(ce1, true);
        }
        for(int i=0; i<requests.size(); i++){
            final HttpRequest de1 = (HttpRequest)requests.get(i);
            PageLoader.getInstance().dispatchError(5002, de1, null);
            de1.cancel();
        }
    }

    public final void onResponse(HttpRequest ref){
        if(null==ref)
            return;
        ref.markHandled();
        // Type 101 goes straight to the shared loader and skips the per-URL loader lookup.
        if( ref.type==101){
            PageLoader.getInstance().handleResponse(ref, false, false);
            return;
        }
        final Object[] producerOptions=this.prepareResource(ref);
        if(null == producerOptions)
            return;
        final PageLoader pl = (PageLoader)producerOptions[0];
        boolean newFile;
        boolean fromCache;
        // Only type 55 takes the "newly created loader" flag; every other type is treated as new,
        // which also updates the status.
        if( ref.type== 55){
            newFile = ((Boolean)producerOptions[1]).booleanValue();
            fromCache = ((Boolean)producerOptions[2]).booleanValue();
        }else{
            newFile = true;
            fromCache = ((Boolean)producerOptions[2]).booleanValue();
        }
        if(newFile)
            settings.setFlag(2, false);
        pl.handleResponse(ref, newFile, fromCache);
    }

    public final void onRangeError( final int code, final HttpRequest ref, final Vector list )
    {
        PageLoader.getInstance().dispatchEvent( code, ref, list );
    }

    public final void onError( final int code, final HttpRequest ref, final String message )
    {
        PageLoader.getInstance().dispatchError( code, ref, message );
    }

    /**
     * Synchronized so that two requests for the same page url cannot each create a loader. Returns
     * loader, created flag, and not-from-cache flag.
     */
    private synchronized Object[] prepareResource( final HttpRequest ref )
    {
        final Object[] results=new Object[3];
        PageLoader pl=null;
        boolean create;
        final String timerId=ref.pageUrl;
        if ( !this.timers.containsKey(timerId) )
        {
            create=true;
            pl=new PageLoader();
            this.timers.put(timerId,pl);
        }
        else
        {
            create=false;
            pl=(PageLoader)this.timers.get(timerId);
        }
        results[0]=pl;
        results[1]=new Boolean(create);
        results[2]=new Boolean(!ref.fromCache);
        return results;
    }

    /**
     * The loader is touched as it leaves the table; an unknown key is ignored.
     */
    protected final synchronized void removeTimer( final String key )
    {
        if ( key==null )
        {
            return;
        }
        if ( this.timers.containsKey(key) )
        {
            ((PageLoader)this.timers.remove(key)).touch();
        }
    }
}

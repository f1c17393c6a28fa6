package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Manages browser sessions including session persistence, history, and cache.
 */
public final class SessionManager
{
	private static SessionManager INSTANCE = new SessionManager();
	
	private Renderable renderer;

	private Theme theme;

	private Vector sessions;

	private BrowserController currentSession;

	private Vector pendingNames;
	
	private SessionManager()
	{
		this.renderer = new PageRenderer();
		this.theme = new Theme();
		// The session list starts empty with no spare capacity; createSession appends to it and
		// removeSession takes from it.
		this.sessions = new Vector(0);
	}
	
	public static void flush()
	{
		CacheManager.getInstance().init();
	}

	public static void shutdown()
	{
		CacheManager manager = CacheManager.getInstance();
		// Each part of the cache manager may never have been started, so each one is stopped only
		// when it exists.
		if( manager.dispatcher != null )
		{
			manager.dispatcher.release( manager.instanceRef );
			manager.dispatcher.stop();
		}
		if( manager.scheduler != null )
		{
			TaskScheduler queue = manager.scheduler;
			// Clearing the queue and notifying under its lock wakes any thread waiting on it so
			// that it sees the empty queue before the timer is cancelled.
			synchronized( queue.lock )
			{
				queue.tasks.removeAllElements();
				queue.lock.notifyAll();
				queue.timer.cancel();
			}
		}
		if( manager.eventSender != null )
		{
			manager.eventSender.stop();
		}
	}
	
	public static SessionManager getInstance()
	{
		return INSTANCE;
	}
	
	static Renderable getRenderer()
	{
		return INSTANCE.renderer;
	}

	public static void setTheme(Theme theme)
	{
		INSTANCE.theme = theme;
		
		// A theme set before any session is current is stored but applied to nothing until a
		// session takes it up.
		if(INSTANCE.currentSession != null)
			INSTANCE.currentSession.applyTheme();
	}

	public static Theme getTheme()
	{
		return INSTANCE.theme;
	}

	public static BrowserController createSession(BrowserHost host, int width, int height, int bottomInset)
	{
		BrowserController session = new BrowserController(host);
		session.setSize(width, height, bottomInset);
		
		INSTANCE.sessions.addElement(session);

		return session;
	}

	static void setCurrentSession(BrowserController session)
	{
		INSTANCE.currentSession = session;
	}

	static BrowserController getCurrentSession()
	{
		return INSTANCE.currentSession;
	}

	public static void setEnabled(boolean enabled)
	{
		CacheManager.getInstance().enabled = enabled;
	}

	/**
	 * Records a URL key, ignoring null and duplicate keys.
	 * 
	 * @param urlKey
	 */
	final void addName(final String urlKey)
	{
		// The list is created lazily, so it stays null until the first key is recorded.
		if( pendingNames == null )
		{
			pendingNames = new Vector();
		}
		if( ( urlKey != null ) && !pendingNames.contains(urlKey) )
		{
			pendingNames.addElement(urlKey);
		}
	}

	/**
	 * Serializes cache entries to a byte array for persistence.
	 * @param isIncremental If true, serialize the recorded names; otherwise serialize the current session's seen URLs.
	 * @return Serialized cache data, or null on error.
	 */
	public final byte[] serialize( boolean isIncremental )
	{
		if( pendingNames == null )
		{
			pendingNames = new Vector(0);
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream oStream = new DataOutputStream(stream);
		try
		{
			Enumeration entries;
			if( isIncremental )
			{
				entries = pendingNames.elements();
				// The count written is the number of names, not the number of records, so a name
				// with no stored bytes makes the count larger than the records that follow.
				oStream.writeInt(pendingNames.size());
			}
			else
			{
				entries = currentSession.seenUrls.elements();
				oStream.writeInt(currentSession.seenUrls.size());
			}
			while( entries.hasMoreElements() )
			{
				String url = (String)entries.nextElement();
				byte[] data = PageLoader2.getInstance().getBytes( url );
				// URLs with no cached bytes are skipped without a record, and deserialize then
				// stops early at the end of the data.
				if( data != null )
				{
					oStream.writeUTF(url);
					oStream.writeInt(data.length);
					oStream.write(data);
				}
				stream.flush();
			}
			return stream.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			try { oStream.close(); } catch (Exception e) { /* ignore */ }
			try { stream.close(); } catch (Exception e) { /* ignore */ }
			// The seen list is cleared even in incremental mode or on failure, and this needs a
			// current session or it throws NullPointerException.
			currentSession.seenUrls.removeAllElements();
		}
	}

	/**
	 * Ends all active browser sessions.
	 * @param level 1 sets the cache manager to level 1, any other value to level 2.
	 */
	public static void endSessions(int level)
	{
		int size = INSTANCE.sessions.size();
		for(int i = 0; i < size; i++)
		{
			BrowserController session = (BrowserController)INSTANCE.sessions.elementAt(i);
			session.endSession();
		}

		// Every session is ended first, whatever the level, before the level is set.
		if( level == 1 )
		{
			CacheManager.getInstance().setLevel(1);
		}
		else
		{
			CacheManager.getInstance().setLevel(2);
		}
	}

	public static void cancelPending()
	{
		CacheManager manager = CacheManager.getInstance();
		if( ( manager.dispatcher != null ) && ( manager.dispatcher.pendingTask != null ) )
		{
			manager.dispatcher.pendingTask.cancel();
		}
	}

	public static long getEntrySize(String url)
	{
		return PageLoader2.getInstance().getLength(url);
	}
	
	public static byte[] getEntryData(String url)
	{
		return PageLoader2.getInstance().getBytes(url);
	}

	public static void removeSession(BrowserController session)
	{
		if(INSTANCE.sessions != null)
		{
			session.close();
			INSTANCE.sessions.removeElement(session);
		}
	}

	/** The cookie setting: requests carry and keep cookies only while it is on. */
	public static void setCookiesEnabled(boolean enabled)
	{
		AppConfig.cookiesEnabled = enabled;
	}

	/** The image store: decoded images are released from it by src. */
	public static ResourceStore getImageCache()
	{
		return CacheManager.getInstance().getEntryStore().resources;
	}

	public static void setStorageEnabled(boolean enabled)
	{
		INSTANCE.renderer.setEnabled(enabled);
	}

	public static int countEntries()
	{
		int count = 0;
		for(int i = 0; i < INSTANCE.sessions.size(); i++)
		{
			BrowserController session = (BrowserController) INSTANCE.sessions.elementAt(i);
			count += session.history.size();
		}
		// One entry per session is left out of the count, so two sessions with histories of 3 and
		// 1 give 4 - 2 = 2.
		return count - INSTANCE.sessions.size();
	}
	
	public static void deserialize(byte[] data)
	{
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream iStream = new DataInputStream(stream);
		try
		{
			int entries = iStream.readInt();
			for(int i = 0; i < entries; i++)
			{
				String url = iStream.readUTF();
				// a page cut short ends the read (EOFException) instead of being stored
				byte[] pageData = new byte[iStream.readInt()];
				iStream.readFully(pageData);
				PageLoader2.getInstance().storeBytes(null, url, pageData, false, false);
			}
		}
		catch(EOFException e)
		{
			// truncated data ends the read
		}
		catch(Exception e)
		{
			// other errors are ignored
		}
		finally
		{
			try { iStream.close(); } catch (Exception e) { /* ignore */ }
			try { stream.close(); } catch (Exception e) { /* ignore */ }
		}
	}
}

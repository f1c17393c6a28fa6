/*
 * Runs a pool of worker threads that serve HTTP requests from a shared priority queue, and opens
 * their connections either directly or through a gateway that receives the real host in an
 * X-Online-Host header. One instance is built by createInstance and must be started with start
 * before enqueue accepts requests. stop clears the queue and host counts, saves cookies and may
 * swap the connection mode. Connection mode, probe timestamps and the suspended and running flags
 * are static, and some are persisted through PrefStore. The static package-level methods at the
 * end hand private state and methods to other classes in the package.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Dispatcher2 {

	/**
	 * Holds requests by priority; abort removes a group from it and stop clears it.
	 */
	private final MessageQueue requestQueue;
	private final Worker[] workers;
	/**
	 * Workers below this index run at normal thread priority and the rest at minimum; with 3
	 * workers, worker 0 is normal and workers 1 and 2 are minimum.
	 */
	private int highPriorityCount;
	private String host;
	private final int workerCount;
	private boolean active;
	/**
	 * Mode 1 opens direct connections in openConnection; any other value goes through the gateway.
	 */
	private static int connectionMode = 1;
	private static int storedMode = 0;
	private static long modeFoundTime = 0L;
	private static long probeFailedTime = 1L;
	public CookieJar cookieJar;
	private final EventSender eventSender;
	private final RequestBuilder requestBuilder;
	private static Dispatcher2 instance;
	public int reportCode;
	private static boolean defaultEnabled = true;
	/**
	 * Maps a host key to its request count; the limit check looks only at how many distinct keys
	 * there are, not at the counts.
	 */
	private static Hashtable hostCounts = new Hashtable(6);
	private static boolean suspended = false;
	/**
	 * A value of -1 means no error is recorded, and stop only swaps modes when this is positive.
	 */
	private static long lastErrorTime = -1;
	/**
	 * Guards the check-and-set of running in startWorker so only one probe thread starts at a
	 * time.
	 */
	private static final Object lock = new Object();
	private static boolean running;
	/** The last connection probe started (startWorker). */
	public ConnectionTask pendingTask;

	private Dispatcher2(int workerCount, int unused) {
		requestQueue = new MessageQueue();
		highPriorityCount = 1;
		cookieJar = CookieJar.getInstance();
		this.workerCount = workerCount;
		// With one worker or none, no worker gets normal priority.
		if (highPriorityCount >= workerCount) {
			highPriorityCount = 0;
		}

		workers = new Worker[workerCount];
		int i;
		for (i = 0; i < highPriorityCount; i++) {
			workers[i] = new Worker(this);
			workers[i].setPriority(Thread.NORM_PRIORITY);
		}

		for (i = highPriorityCount; i < workerCount; i++) {
			workers[i] = new Worker(this);
			workers[i].setPriority(Thread.MIN_PRIORITY);
		}

		modeFoundTime = PrefStore.getConfigStore().getLong(262145);
		probeFailedTime = PrefStore.getConfigStore().getLong(262146);
		// A stored value of zero or less falls back to mode 1, but storedMode still keeps the
		// raw stored value.
		storedMode = PrefStore.getConfigStore().getInt(65539);
		if (storedMode <= 0) {
			connectionMode = 1;
		} else {
			connectionMode = storedMode;
		}

		eventSender = new EventSender();
		requestBuilder = new RequestBuilder();
	}

	/**
	 * Only the first call builds the instance; later calls return it unchanged whatever their
	 * arguments.
	 */
	public static Dispatcher2 createInstance(int workerCount, int unused) {
		if (instance == null) {
			instance = new Dispatcher2(workerCount, 10);
		}
		return instance;

	}

	/**
	 * Returns null until createInstance has run.
	 */
	public static Dispatcher2 getInstance() {
		return instance;
	}
	
	/**
	 * Checks if the active host limit is reached.
	 */
	private static boolean isHostLimitReached() {
		synchronized (hostCounts) {
			if (hostCounts.size() >= 5) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static boolean isRunning() {
		return running;
	}
	
	public static boolean isSuspended(){
		return suspended;
	}
	/**
     * Clears the suspended state.
     * @return always false
     * */
	public static boolean resume(boolean unused){		
		suspended = false;
		return false;
	}

	/**
	 * Returns null when Connector gives no connection, so callers must check before use.
	 */
	private HttpConnection openConnection(HttpRequest request, int mode, boolean timeouts, boolean addHeaders) throws IOException {
		HttpConnection connection = null;
		boolean direct = mode == 1;
		String url = ResourceStore.normalizeUrl(request.url, true);
		String hostPart = ResourceStore.hostPrefix(false, url);
		// Make the default port explicit when none is given
		if (hostPart.indexOf(':') < 0) {
			int hostLength = hostPart.length();
			if (hostLength < url.length() && url.charAt(hostLength) != ':') {
				String rest;
				if ((rest = url.substring(hostLength)).charAt(0) != '/') {
					url = (new StringBuffer()).append(hostPart).append(":80/").append(rest).toString();
				} else {
					url = (new StringBuffer()).append(hostPart).append(":80").append(rest).toString();
				}
			} else {
				// When the url is just the host part, the port is appended at the end.
				url = (new StringBuffer()).append(url).append(":80").toString();
			}
		}

		if (direct) {
			connection = (HttpConnection) Connector.open(NetworkHelper.buildUrl(url), Connector.READ_WRITE, timeouts);
		} else {
			// Go through the gateway and pass the real host in a header
			int prefixLength = "http://".length();
			int slash;
			String hostHeader;
			if ((slash = url.indexOf('/', prefixLength)) < 0) {
				hostHeader = url.substring(prefixLength);
				url = "";
			} else {
				hostHeader = url.substring(prefixLength, slash);
				url = url.substring(slash);
			}

			connection = (HttpConnection) Connector.open(NetworkHelper.buildUrl((new StringBuffer()).append("http://").append("10.0.0.172").append(":").append("80").append(url).toString()), Connector.READ_WRITE, timeouts);
			if (connection != null) {
				connection.setRequestProperty("X-Online-Host", hostHeader);
			}
		}

		if (connection == null) {
			return null;
		} else {
			connection.setRequestMethod(request.method);
			// The gzip header is set on the request itself, so it is copied by the loop below and
			// stays on the request.
			if (Config.compressEnabled) {
				request.setHeader("Accept-Encoding", "gzip");
			}

			Enumeration headerNames = request.headers.keys();

			while (headerNames.hasMoreElements()) {
				String name = (String) headerNames.nextElement();
				connection.setRequestProperty(name, request.getHeader(name));
			}

			// Q-AUTH needs both addHeaders and authRequired, and Q-REP is added only for type 100
			// requests.
			if (addHeaders && request.authRequired) {
				connection.setRequestProperty("Q-AUTH", AppConfig.authToken);
				if (request.type == 100) {
					connection.setRequestProperty("Q-REP", String.valueOf(reportCode));
				}
			}

			if (addHeaders) {
				connection.setRequestProperty("Q-UA", AppConfig.qua);
				connection.setRequestProperty("Q-GUID", AppConfig.guid);
				String userAgent;
				if ((userAgent = AppConfig.getUserAgent()) != null && userAgent.length() > 0) {
					connection.setRequestProperty("User-Agent", userAgent);
				}

				Hashtable cookies;
				Object cookie;
				// Cookie and QCookie entries from the jar for this URL are each sent only when
				// present.
				if ((cookie = (cookies = cookieJar.getCookies(request.url)).get("Cookie")) != null) {
					connection.setRequestProperty("Cookie", cookie.toString());
				}

				Object qCookie;
				if ((qCookie = cookies.get("QCookie")) != null) {
					connection.setRequestProperty("QCookie", qCookie.toString());
				}
			}

			NetworkHelper.prepare(connection);
			return connection;
		}
	}

	/**
	 * Toggles 1 and 2; any other value comes back unchanged, so 3 stays 3.
	 */
	public static int swapMode(int mode) {
		if (mode == 1) {
			mode = 2;
		} else if (mode == 2) {
			mode = 1;
		}

		return mode;
	}

	/**
	 * Probes a fixed URL with timeouts on and without app headers. Any exception, including the
	 * one from calling getResponseCode when openConnection returned null, counts as unreachable.
	 * Errors on close are ignored.
	 */
	private boolean testConnection(int mode) {
		boolean reachable = true;
		HttpConnection connection = null;

		try {
			connection = this.openConnection(new HttpRequest(51, "http://m.portal.example", null), mode, true,
					false);
			connection.getResponseCode();
		} catch (Exception e) {
			reachable = false;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
					;
				}
			}

		}

		return reachable;
	}

	/**
	 * Does nothing while a probe is running or dispatch is suspended; running stays true until
	 * resetRunning clears it.
	 */
	public final void startWorker(boolean force){
		synchronized (lock) {
			if (running || suspended) return;
			running = true;
			// Run the connection task in another thread
			new Thread(pendingTask = new ConnectionTask(this,new Boolean(force))).start();
		}
	}

	/**
	 * Returns null for a null request, while inactive, or if queueing it throws. Otherwise it returns
	 * request.response as read right after enqueueing.
	 */
	public final Object enqueue(HttpRequest request) {
		if (request == null) {
			return null;
		} else {
			try {
				if (!this.active) {
					return null;
				} else {
					this.requestQueue.enqueue(request, request.priority);
					return request.response;
				}
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Throws if already active; otherwise starts every worker and then the event sender.
	 */
	public final void start() {
		if (this.active) {
			throw new IllegalStateException("HttpCommunicator already in using or disposed!");
		} else {
			this.active = true;
			for (int i = 0; i < this.workerCount; ++i) {
				this.workers[i].start();
			}

			this.eventSender.start();
		}
	}

	public final void stop() {
		this.active = false;
		this.requestQueue.clear();
		if (hostCounts != null) {
			hostCounts.clear();
		}

		if (this.cookieJar != null) {
			this.cookieJar.save();
		}

		if (this.eventSender != null) {
			this.eventSender.stop();
		}

		// With an error recorded at time t and stop called at t + 100000 ms, mode 1 becomes 2 and
		// is persisted; a suspended dispatcher never swaps.
		if(!suspended){
			// Switch the connection mode when the last error is at least 90 seconds old
			if ( (lastErrorTime > 0) && ((System.currentTimeMillis() - lastErrorTime) >= 90000L)) {
				connectionMode = swapMode(connectionMode);
				this.setConnectionMode(connectionMode);
			}
		}
	}

	public static int getConnectionMode() {
		return connectionMode;
	}

	/**
	 * The stored value is read back by the constructor on the next creation.
	 */
	private synchronized void setConnectionMode(int mode) {
		connectionMode = mode;
		PrefStore.getConfigStore().putInt(65539, connectionMode);
	}

	/**
	 * Flags only workers whose cacheKey matches and drops the key from the RequestBuilder's cache.
	 * Queued requests stay in the queue.
	 */
	public final void cancel(String key) {
		if (key == null) {
			return;
		}

		for (int i = 0; i < this.workerCount; ++i) {
			Worker worker = this.workers[i];
			if (key.equals(worker.cacheKey)) {
				worker.cancelled = true;
			}
		}

		if (this.requestBuilder != null) {
			if ( (this.requestBuilder.cache != null) && (key != null)) {
				this.requestBuilder.cache.remove(key);
			}
		}
	}

	public final void abort(String groupId) {
		if (groupId == null) {
			return;
		}

		// Queued requests of the group are dropped first, then any worker already running one is
		// flagged.
		this.requestQueue.removeGroup(groupId);

		for (int i = 0; i < this.workerCount; ++i) {
			Worker worker = this.workers[i];
			if (groupId.equals(worker.groupId)) {
				worker.cancelled = true;
			}
		}

	}

	/** True when the dispatcher runs and no connection probe is under way or holding it back. */
	public static boolean isNetworkReady() {
		return instance != null && instance.active && !suspended && !running;
	}

	/** Takes the listener off the event sender. */
	public final void release(PageActions callback) {
		if (this.eventSender != null) {
			this.eventSender.removeListener(callback);
		}
	}

	public static long getModeFoundTime() {
		return modeFoundTime;
	}

	public static long getProbeFailedTime() {
		return probeFailedTime;
	}

	/**
	 * Registers a callback under the given key.
	 */
	public final void addKeyedCallback(byte key, PageActions callback) {
		if (this.eventSender != null) {
			// The byte is registered as its decimal string, so key 5 becomes "5".
			this.eventSender.register(String.valueOf(key), callback);
		}

	}

	public final void addCallback(PageActions callback) {
		if (this.eventSender != null) {
			this.eventSender.register(callback);
		}

	}

	/**
	 * Keeps the event sender's host in step with this dispatcher's host.
	 */
	public final void setHost(String host) {
		if (this.eventSender != null) {
			this.eventSender.host = host;
		}

		this.host = host;
	}

	static boolean runConnectionTest(Dispatcher2 dispatcher, int mode) {
		return dispatcher.testConnection(mode);
	}

	/**
	 * While true, startWorker does nothing, stop keeps the mode and isNetworkReady reports false.
	 */
	static boolean setSuspended(boolean value) {
		suspended = value;
		return value;
	}

	static void applyConnectionMode(Dispatcher2 dispatcher, int mode) {
		dispatcher.setConnectionMode(mode);
	}

	static Object getLock() {
		return lock;
	}

	/**
	 * Clearing running lets startWorker launch another probe.
	 */
	static boolean resetRunning(boolean unused) {
		running = false;
		return false;
	}

	static boolean isActive(Dispatcher2 dispatcher) {
		return dispatcher.active;
	}

	static String getHost(Dispatcher2 dispatcher) {
		return dispatcher.host;
	}

	static MessageQueue getRequestQueue(Dispatcher2 dispatcher) {
		return dispatcher.requestQueue;
	}

	static long setLastErrorTime(long time) {
		lastErrorTime = time;
		return time;
	}

	static long getLastErrorTime() {
		return lastErrorTime;
	}

	static RequestBuilder getRequestBuilder(Dispatcher2 dispatcher) {
		return dispatcher.requestBuilder;
	}

	static boolean isDefaultEnabled() {
		return defaultEnabled;
	}

	static HttpConnection connect(Dispatcher2 dispatcher, HttpRequest request, int mode, boolean timeouts, boolean addHeaders) throws IOException {
		return dispatcher.openConnection(request, mode, timeouts, addHeaders);
	}

	static long currentProbeFailedTime() {
		return probeFailedTime;
	}

	/**
	 * Persisted so the constructor restores it on the next creation.
	 */
	static void setProbeFailedTime(long value) {
		probeFailedTime = value;
		PrefStore.getConfigStore().putLong(262146, probeFailedTime);
	}

	static int getStoredMode() {
		return storedMode;
	}

	/**
	 * Unlike setConnectionMode, this does not write to PrefStore.
	 */
	static int setStoredMode(int value) {
		storedMode = value;
		return value;
	}

	// Counts requests per host; reset clears all counts
	static void recordHost(Dispatcher2 dispatcher, String url, boolean reset) {
		synchronized (hostCounts) {
			if (reset) {
				hostCounts.clear();
				return;
			}
			// Three calls whose URLs map to the same key leave a count of 3 for it.
			String hostKey = ResourceStore.hostKey(url);
			if (hostCounts.containsKey(hostKey)) {
				Integer count = (Integer) hostCounts.get(hostKey);
				hostCounts.put(hostKey, new Integer(count.intValue() + 1));
			} else {
				hostCounts.put(hostKey, new Integer(1));
			}
			return;
		}
	}

	/**
	 * The dispatcher argument is not used; the limit is global across all hosts.
	 */
	static boolean hostLimitReached(Dispatcher2 dispatcher) {
		return isHostLimitReached();
	}

	static long currentModeFoundTime() {
		return modeFoundTime;
	}

	/**
	 * Persisted so the constructor restores it on the next creation.
	 */
	static void setModeFoundTime(long value) {
		modeFoundTime = value;
		PrefStore.getConfigStore().putLong(262145, value);
	}

	static EventSender getEventSender(Dispatcher2 dispatcher) {
		return dispatcher.eventSender;
	}
}

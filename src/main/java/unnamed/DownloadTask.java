package unnamed;

public class DownloadTask
{
	/** The open file stream of the transfer. */
	public java.io.DataOutputStream output;

	/** True when the request was cancelled or the task paused, so reading stops. */
	public final boolean isCancelled(HttpRequest request)
	{
		// A paused task (state 2) stops reading even when request is null.
		return (request != null && request.cancelled) || state == 2;
	}

	/** Sends a progress event (5001 [KB read, KB total]) for the request to its listener on bus A. */
	public final void fireEvent(int code, HttpRequest request, java.util.Vector info)
	{
		Dispatcher2 dispatcher = Dispatcher2.getInstance();
		if (dispatcher != null)
		{
			// Without a dispatcher the event is dropped and nothing is queued.
			Dispatcher2.getEventSender(dispatcher).post(Worker.listenerKey(request), code, request, info);
		}
	}

	/** Closes the file and forgets the retries, for a task that leaves the transfer table. */
	public final void reset()
	{
		close();
		retries = 0;
	}

	// One download-manager task. Stored in config key 65558 (see DownloadManagerPage.saveTasks):
	// fileName, fileUrl, downloaded, totalSize, state, mode, localPath. The file is written
	// through `output`, opened by openStream.

	/** -2/-1 group header rows, 0 waiting, 1 downloading, 2 paused, 3 complete, 4 error. */
	public int state;
	/** Number of tasks under a header row. */
	public int count;
	public int downloaded;
	public int totalSize;
	/** 0 = plain HTTP transfer whose size comes from Content-Length/Content-Range. */
	public int mode;
	public int retries;
	public String fileName;
	public String fileUrl;
	/** Folder URL ending in '/', e.g. "file:///c/". */
	public String localPath;
	public String referer;
	public String requestUrl;
	/** Name as drawn in the list, shortened to fit; "" until first drawn. */
	public String displayName = "";
	/** Whether Range requests are sent; cleared when the server refuses a range (6009). */
	public boolean resumable = true;
	/** Save screen that made the task. */
	public DownloadSaveScreen listener;
	private javax.microedition.io.file.FileConnection file;

	/** True when a known size has been fully received. */
	public final boolean isDone()
	{
		// An unknown size (0 or less) never counts as done, however much was read.
		return totalSize > 0 && downloaded >= totalSize;
	}

	public final void setListener(DownloadSaveScreen listener)
	{
		this.listener = listener;
	}

	/** Opens the task's own file, localPath + fileName. */
	public final void openStream()
	{
		openStream(null);
	}

	/**
	 * Opens the file for writing at offset downloaded, creating it if missing; a file shorter than
	 * downloaded resumes from its end. On failure output stays null.
	 *
	 * @param url file URL, or null for localPath + fileName
	 */
	public final void openStream(String url)
	{
		// Closing first means a second open drops the earlier file and stream before taking new
		// ones.
		close();
		try {
			if (url == null) {
				url = FileManager.resolvePath(fileName, localPath);
			}
			file = (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open(url, javax.microedition.io.Connector.READ_WRITE);
			if (!file.exists()) {
				file.create();
			}
			long size = file.fileSize();
			// A file shorter than downloaded lowers it: 4000 bytes on disk while downloaded says
			// 6000 sets downloaded to 4000, so writing goes on at the file's end and leaves no
			// gap.
			if (size < downloaded) {
				downloaded = (int) size;
			}
			output = new java.io.DataOutputStream(file.openOutputStream(downloaded));
		} catch (Exception e) {
			// Any failure, from the open, the create or the stream, leaves both output and file
			// null.
			close();
		}
	}

	/** Closes the output stream and the file; never throws. */
	public final void close()
	{
		try {
			if (output != null) {
				output.close();
			}
		} catch (Exception e) {
			// the file is closed below anyway
		}
		output = null;
		try {
			if (file != null) {
				file.close();
			}
		} catch (Exception e) {
			// nothing more to release
		}
		file = null;
	}

	/** Reads len bytes at pos as UTF-8. */
	public static String readString(int pos, int len, byte[] buf)
	{
		return StringUtils.bytesToString(buf, pos, len);
	}

	/** Writes a 4-byte length and the UTF-8 bytes; null is written as length 0. */
	public static void writeString(String s, ByteWriter out)
	{
		byte[] b = StringUtils.toUtf8Bytes(s);
		// The length counts UTF-8 bytes, not characters: "é" writes a length of 2.
		writeInt(b.length, out);
		out.write(b, 0, b.length);
	}

	/** Writes a 4-byte big-endian int. */
	public static void writeInt(int value, ByteWriter out)
	{
		out.write(StringUtils.intToBytes(value), 0, 4);
	}
}

package unnamed;

/**
 * Receives progress updates.
 */
public interface ProgressListener
{
	/**
	 * Called to report progress of an operation.
	 * 
	 * @param bytesRead Amount processed so far
	 * @param totalBytes Total amount to be processed
	 */
	void onProgress(int bytesRead, int totalBytes);
}

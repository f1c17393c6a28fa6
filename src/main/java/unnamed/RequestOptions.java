package unnamed;

/**
 * Per-request options for RequestBuilder.fillRequest.
 */
public final class RequestOptions
{
	/** Charset of the page, sent to the proxy; empty or null means "utf-8". */
	public String charset;
}

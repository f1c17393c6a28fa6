/*
 * Builds a multipart form-data body from MIDP system properties, the screen size, the total heap
 * and the program's ids, returned as UTF-8 bytes. Each part is a boundary line, a
 * Content-Disposition header, a blank line and then the value. The body ends with the boundary
 * followed by two dashes.
 */
package unnamed;

/**
 * The device description a page asks for with action code 2 (BrowserController.buildRequest),
 * posted as multipart form data: one part per property, then the closing boundary.
 */
public final class DeviceInfo
{
	/**
	 * The request's Content-Type must name this same boundary, or the server cannot split the body
	 * into its parts.
	 */
	static final String BOUNDARY = "----DeviceInfo";

	private DeviceInfo()
	{
	}

	public static byte[] collect()
	{
		StringBuffer body = new StringBuffer();
		part(body, "platform", System.getProperty("microedition.platform"));
		part(body, "locale", System.getProperty("microedition.locale"));
		part(body, "configuration", System.getProperty("microedition.configuration"));
		part(body, "profiles", System.getProperty("microedition.profiles"));
		part(body, "width", String.valueOf(AppConfig.screenWidth));
		part(body, "height", String.valueOf(AppConfig.screenHeight));
		part(body, "memory", String.valueOf(Runtime.getRuntime().totalMemory()));
		part(body, "filesystem", AppConfig.supportsFileSystem() ? "1" : "0");
		part(body, "guid", AppConfig.guid);
		part(body, "qua", AppConfig.qua);
		body.append("--").append(BOUNDARY).append("--\r\n");
		return StringUtils.toUtf8Bytes(body.toString());
	}

	private static void part( StringBuffer body, String name, String value )
	{
		body.append("--").append(BOUNDARY).append("\r\n");
		body.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n");
		// A property that is null is sent as an empty value, not as the text "null".
		body.append(value == null ? "" : value).append("\r\n");
	}
}

package unnamed;

/**
 * Display preferences that are not part of AppConfig.
 * keyTipMode: "1" shows an empty key tip instead of the action text (BrowserPainter.notifyAction).
 */
public final class UserPrefs {
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final UserPrefs INSTANCE = new UserPrefs();

	public String keyTipMode = "0";

	private UserPrefs() {
	}

	public static UserPrefs getInstance() {
		return INSTANCE;
	}
}

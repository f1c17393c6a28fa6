/*
 * Chooses, applies and stores the interface language. applyDefaultLocale first reads the tag saved
 * under the "db9_ib" preference entry. If nothing is stored, it looks at the device's
 * microedition.locale property. The result is mapped to code 1 ("en") or 11 ("id"), and
 * applyLanguage loads the strings for it and announces the change through AppConfig.sendEvent.
 * setLanguage does the same and also saves the choice, and translate looks up texts in the loaded
 * set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LocaleManager {
	/**
	 * Filled by the constructor; applyLanguage dereferences it and is reached only through
	 * instance methods, after getInstance has built the instance.
	 */
	private static Strings              strings       = null;
	private static LocaleManager              instance      = null;
	
	public static boolean                     applied       = false;
	/**
	 * -1 until a language is applied, then 1 or 11 as chosen by applyDefaultLocale.
	 */
	public static short                       language      = -1;

	private LocaleManager() {
		if (strings == null) {
			strings = Strings.getInstance();
		}
	}

	public static LocaleManager getInstance() {
		if (instance == null) {
			instance = new LocaleManager();
		}
		return instance;
	}

	public final void applyDefaultLocale() {
		int lang = -1;

		String l = readSavedLanguage();
		if (l == null) {
			lang = -1;
		} else if (l.equals("id")) {
			lang = 11;
		} else if (l.equals("en")) {
			lang = 1;
		} else {
			lang = 1; // default to English for unknown languages
		}
			
		// nothing stored yet, fall back to the device locale
		if (lang == -1) {
			l = System.getProperty("microedition.locale");
			lang = -1;
			if (l == null || l.length() == 0) {
				lang = 1; // defaulting to English
			} else if (l.indexOf("en") != -1) {
				lang = 1;
			} else if (l.indexOf("id") != -1) {
				lang = 11;
			} else {
				lang = 1;
			}
		}
		applyLanguage((short) lang);
	}
	
	/**
	 * Returns the tag saveLanguage wrote with writeUTF, or null when no entry exists or it cannot
	 * be read.
	 */
	private static String readSavedLanguage()
	{
		// read in the current stored language
		byte[] data = PrefStore.read("db9_ib", 1);
		DataInputStream   dis   = null;
		ByteArrayInputStream bis   = null;
		String tag = null;
		try {
			if (data != null) {
				bis   = new ByteArrayInputStream(data);
				dis   = new DataInputStream(bis);
				tag = dis.readUTF();
			}
		} catch (IOException e) {
			// unreadable entry, no language stored
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					// thrown by close()
				}
			}
			
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					// thrown by close()
				}
			}
		}
		return tag;
	}
	
	private static boolean applyLanguage(short lang) {
		strings.load(lang);
		LocaleManager.language = lang;
		
		AppConfig.sendEvent("4", new String[] {""}, new String[] {AppConfig.getIdentifier()}, true);
		return true;
	}
	
	public final void setLanguage(short lang) {
		if (!applyLanguage(lang)) {
			return;
		}

		LocaleManager.language = lang;
		// Saved under the key readSavedLanguage reads, so applyDefaultLocale picks this language
		// again later.
		saveLanguage(lang);
	}
	
	public static void saveLanguage(int lang)
	{
		String langStr;
		switch (lang) {
		case 1:
			langStr = "en";
			break;
		case 11:
			langStr = "id";
			break;
		// Any code other than 11 is stored as "en" and so reads back as 1.
		default:
			langStr = "en"; // default to English
			break;
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeUTF(langStr);
			PrefStore.write(bos.toByteArray(), "db9_ib", 1);
		} catch (IOException e) {
			// language is not stored
		} finally {
			try {
				dos.close();
			} catch (IOException e) {
				// thrown by close()
			}
			try {
				bos.close();
			} catch (IOException e) {
				// thrown by close()
			}
		}
	}

	public static String translate(String key) {
		return Strings.get(key);
	}
}

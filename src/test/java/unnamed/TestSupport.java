package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Shared test set-up: a headless MicroEmulator device (so Font, Image and Graphics work, set up
 * the way org.microemu.app.Headless does) whose record stores live in memory. Call
 * {@link #ensure()} before using either; {@link #clearStores()} empties the stores and PrefStore's
 * cache between tests.
 */
public final class TestSupport
{
	private static Common emulator;
	private static MemoryRecordStoreManager stores;

	private TestSupport()
	{
	}

	/** Sets up the device and the memory record stores once per JVM. */
	public static synchronized void ensure()
	{
		if (emulator != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return TestSupport.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context);
		List args = new ArrayList();
		args.add("--rms");
		args.add("memory");
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		stores = new MemoryRecordStoreManager();
		stores.init(common);
		common.setRecordStoreManager(stores);
		org.microemu.MIDletBridge.setMicroEmulator(common);
		emulator = common;
	}

	/** Deletes every record store and drops what PrefStore holds in memory. */
	public static synchronized void clearStores()
	{
		ensure();
		PrefStore.reset();
		stores.deleteStores();
	}
}

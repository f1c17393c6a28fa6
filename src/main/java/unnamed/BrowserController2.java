/*
 * Runs the browser's life cycle and its menu screens. startBrowser sizes limits to the available
 * memory, shows the intro page and waits on sessionLock until wakeSession is called, then builds
 * the tab container with a start page in tab 0. It applies the stored zoom, restores saved tabs
 * from numbered session records, and loads the home page into tab 0. saveState writes those
 * records back in the same order before the stores are committed. The forms, lists and alerts
 * built here route their commands to commandAction, which reads state left by the method that
 * showed them, such as pendingUrl, searchField, callBox and skinList. The static part numbers the
 * dialog ids and keeps event counters and recent history in the stats store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 浏览器控制器
 * 负责标签页的打开、保存与恢复，搜索/短信/拨号/皮肤/清除数据等对话框，
 * 页面缩放，设置与统计数据的持久化，以及应用的启动与退出。
 */
public final class BrowserController2 implements CommandListener, ItemCommandListener
{
	/** 更新检查处理器 */
	public UpdateHandler updateHandler;
	/**
	 * Every command field is built here from the current translations and built again by
	 * initCommands. commandAction tells them apart by the instance each field holds, so a screen
	 * built before a call to initCommands carries instances that no longer match any branch.
	 */
	private Command backCommand = new Command(LocaleManager.translate("qtj_game_back"), 2, 1);
	/**
	 * Handled by both commandAction overloads: for an Item it pastes only into a TextField, and
	 * for a Displayable only into a TextBox.
	 */
	Command pasteTextCommand = new Command(LocaleManager.translate("qtj_mi_paste"), 1, 3);
	private Command agreementCommand = new Command(LocaleManager.translate("qtj_about_view_agreement"), 1, 1);
	private Command callCommand = new Command(LocaleManager.translate("qtj_make_call"), 4, 1);
	private Command sendSmsCommand = new Command(LocaleManager.translate("qtj_send_message"), 4, 1);
	/**
	 * Added only to messageField, and its handler pastes into messageField whichever TextField
	 * raised it.
	 */
	private Command pasteItemCommand = new Command(LocaleManager.translate("qtj_mi_paste"), 1, 3);
	private Command okDeleteCommand = new Command(LocaleManager.translate("qtj_game_ok"), 4, 1);
	private Command detailsCommand = new Command(LocaleManager.translate("qtj_more_details"), 1, 1);
	/**
	 * commandAction acts on notifyOkCommand only while this holds 2004, the value showNotify sets;
	 * nothing here resets it.
	 */
	private int pendingDialogId = 0;
	private Command notifyOkCommand = new Command(LocaleManager.translate("qtj_game_ok"), 1, 1);
	private Command cancelCommand = new Command(LocaleManager.translate("qtj_game_cancel"), 3, 1);
	/**
	 * The link handed to platformRequest when the notify form is confirmed.
	 */
	private String pendingUrl = "";

	/**
	 * Created in startBrowser with Config.threadCount threads; its worker is started only after
	 * the intro wait ends.
	 */
	public Dispatcher2 dispatcher;

	/**
	 * The display host given to the constructor; every screen in this class is shown and dismissed
	 * through it.
	 */
	public DisplayHost canvas;

	/** 标签页容器 */
	public AppCanvas pageStack;

	/**
	 * Created lazily by showDownload and reused afterwards, so its thread is started only once.
	 */
	private DownloadManagerPage downloadPage;

	/**
	 * Rebuilt by each showSearchForm call, which copies the previous text into the new field; the
	 * search, copy, clear and paste commands read whichever field is current.
	 */
	private TextField searchField;
	/**
	 * Index shared by the engine names in showSearchForm and the engine URLs in openSearch; loaded
	 * from config key 524318 and written back by saveSearchEngine.
	 */
	private int searchEngineIndex = 0;
	private Command backSearchCommand = new Command(LocaleManager.translate("qtj_game_back"), 2, 1);
	private Command searchCommand = new Command(LocaleManager.translate("qtj_mi_search"), 1, 1);
	private Command clearInputCommand = new Command(LocaleManager.translate("qtj_browser_clear_input"), 1, 2);
	private Command copySearchCommand = new Command(LocaleManager.translate("qtj_mi_copy"), 1, 3);
	private Command pasteSearchCommand = new Command(LocaleManager.translate("qtj_mi_paste"), 1, 4);

	/**
	 * Exclusive choice (type 1), so getSelectedIndex returns the single chosen engine.
	 */
	private ChoiceGroup searchOptions;
	/**
	 * Carried by the form from showCallWarning: OK opens updateHandler.downloadUrl in the platform
	 * browser and exits, while the cancel command exits only for a forced update.
	 */
	private Command okUpdateCommand = new Command(LocaleManager.translate("qtj_game_ok"), 4, 1);
	private Command cancelUpdateCommand = new Command(LocaleManager.translate("qtj_game_cancel"), 3, 1);

	/** 退出时是否保存已打开的标签页 */
	public static boolean sessionSaved;

	// ── 皮肤管理 ──────────────────────────────────────────────
	private List skinList;
	/**
	 * Also set as the list's select command, so picking an item applies that skin directly.
	 */
	private Command useSkinCommand = new Command(LocaleManager.translate("qtj_mi_use"), 1, 0);
	private Command saveTrackingCommand = new Command(LocaleManager.translate("qtj_save"), 4, 0);
	/**
	 * Does not delete at once; it shows an alert whose okDeleteCommand carries out the deletion.
	 */
	private Command deleteSkinCommand = new Command(LocaleManager.translate("qtj_mi_del"), 1, 0);

	// ── 首次启动引导页等待锁 ────────────────────────────────────────────
	private final Object sessionLock;
	/**
	 * Guarded by sessionLock. Only wakeSession sets it and nothing clears it, so a wake that
	 * arrives before startBrowser starts waiting is not lost.
	 */
	private boolean sessionWoken;

	/** 可选的页面缩放级别 */
	public final byte[] zoomLevels;
	/** 是否使用自动缩放 */
	public boolean autoZoom;
	public int zoomStep;
	/**
	 * When true, saveState writes the tabs even if sessionSaved is false.
	 */
	public boolean forceSave;

	// ── 对话框编号，依次分配，顺序不可调整 ──────────────────────────────────────
	public static final int idAlertFile;
	public static final int idAlertInfo;
	public static final int idAlertError;
	public static final int idAlertWarn;
	public static final int idAlertNotice;
	public static final int idAlertPrompt;
	public static final int idAlertConfirm;
	public static final int idAlertFull;
	public static final int idAlertCall;
	public static final int idAlertSms;
	public static final int idAlertSave;
	public static final int idAlertLoad;
	public static final int idAlertClear;
	public static final int idAlertExit;
	public static final int idFlagHistory;
	public static final int idDownloadDialog;
	public static final int idFlagCookie;
	public static final int idFlagClipboard;
	public static final int idFlagForm;
	public static final int idMaxUrlDialog;
	public static final int idFlagBookmark;
	public static final int idFlagInput;
	public static final int idWarnLimit;
	public static final int idWarnCookie;
	public static final int skinExistsAlert;
	public static final int skinFullAlert;

	/**
	 * Built by showCallBox; callCommand reads the number from it after the box is dismissed.
	 */
	private TextBox callBox;
	/**
	 * SMS body field from showSmsForm; pasteItemCommand and sendSmsCommand read it.
	 */
	private TextField messageField;
	TextField phoneField;

	/** 启动流程完成标记 */
	public static boolean finished;

	public static int historyCount;
	/**
	 * The instanceKey of the controller openUrlPage last loaded into; openUrlText returns it.
	 */
	private String lastUrl;
	/**
	 * Event name to Integer count. Every change is persisted at once by saveCounters, which writes
	 * the whole table.
	 */
	private static Hashtable eventCounters;
	/**
	 * Oldest entry first: saveHistory reads it from the end, and loadHistory inserts older entries
	 * at the front.
	 */
	public static Vector historyStack;

	/**
	 * Ids are taken from MessageDialog.nextId in the order of these statements, so moving or
	 * inserting a call changes every id after it. The three bare calls use up an id without
	 * keeping it, so the ids that follow them keep their values.
	 */
	static
	{
		idAlertFile = MessageDialog.nextId();
		idAlertInfo = MessageDialog.nextId();
		MessageDialog.nextId();
		idAlertError = MessageDialog.nextId();
		idAlertWarn = MessageDialog.nextId();
		idAlertNotice = MessageDialog.nextId();
		idAlertPrompt = MessageDialog.nextId();
		idAlertConfirm = MessageDialog.nextId();
		idAlertFull = MessageDialog.nextId();
		idAlertCall = MessageDialog.nextId();
		MessageDialog.nextId();
		idAlertSms = MessageDialog.nextId();
		idAlertSave = MessageDialog.nextId();
		idAlertLoad = MessageDialog.nextId();
		MessageDialog.nextId();
		idAlertClear = MessageDialog.nextId();
		idAlertExit = MessageDialog.nextId();
		idFlagHistory = MessageDialog.nextId();
		idDownloadDialog = MessageDialog.nextId();
		// Saving tabs on exit is on by default; startBrowser replaces it with the flag stored in
		// session record 1.
		sessionSaved = true;
		idFlagCookie = MessageDialog.nextId();
		idFlagClipboard = MessageDialog.nextId();
		idFlagForm = MessageDialog.nextId();
		idMaxUrlDialog = MessageDialog.nextId();
		idFlagBookmark = MessageDialog.nextId();
		idFlagInput = MessageDialog.nextId();
		finished = false;
		historyCount = -1;
		eventCounters = new Hashtable();
		historyStack = new Vector();
		idWarnLimit = MessageDialog.nextId();
		idWarnCookie = MessageDialog.nextId();
		skinExistsAlert = MessageDialog.nextId();
		skinFullAlert = MessageDialog.nextId();
	}


	// ========== 构造与菜单命令 ==========

	/**
	 * 构造函数
	 * @param canvas 浏览器画布
	 */
	public BrowserController2(DisplayHost canvas)
	{
		// Only fields are set here. pageStack, dispatcher and updateHandler stay null until
		// startBrowser runs, so methods that use them depend on it having run first.
		downloadPage = null;
		sessionLock = new Object();
		// Ascending levels: the last one, 10, also serves auto zoom, and cycleZoom walks down the
		// array from there.
		zoomLevels = new byte[]
		{
			2, 4, 8, 10
		};
		autoZoom = false;
		zoomStep = 0;
		forceSave = false;
		lastUrl = null;

		this.canvas = canvas;
	}

	/**
	 * 按当前语言重新创建所有菜单命令
	 */
	public final void initCommands()
	{
		backCommand = new Command(LocaleManager.translate("qtj_game_back"), 2, 1);
		pasteTextCommand = new Command(LocaleManager.translate("qtj_mi_paste"), 1, 3);
		agreementCommand = new Command(LocaleManager.translate("qtj_about_view_agreement"), 1, 1);
		callCommand = new Command(LocaleManager.translate("qtj_make_call"), 4, 1);
		sendSmsCommand = new Command(LocaleManager.translate("qtj_send_message"), 4, 1);
		pasteItemCommand = new Command(LocaleManager.translate("qtj_mi_paste"), 1, 3);
		okDeleteCommand = new Command(LocaleManager.translate("qtj_game_ok"), 4, 1);
		detailsCommand = new Command(LocaleManager.translate("qtj_more_details"), 1, 1);
		notifyOkCommand = new Command(LocaleManager.translate("qtj_game_ok"), 1, 1);
		cancelCommand = new Command(LocaleManager.translate("qtj_game_cancel"), 3, 1);
		backSearchCommand = new Command(LocaleManager.translate("qtj_game_back"), 2, 1);
		searchCommand = new Command(LocaleManager.translate("qtj_mi_search"), 1, 1);
		clearInputCommand = new Command(LocaleManager.translate("qtj_browser_clear_input"), 1, 2);
		copySearchCommand = new Command(LocaleManager.translate("qtj_mi_copy"), 1, 3);
		pasteSearchCommand = new Command(LocaleManager.translate("qtj_mi_paste"), 1, 4);
		okUpdateCommand = new Command(LocaleManager.translate("qtj_game_ok"), 4, 1);
		cancelUpdateCommand = new Command(LocaleManager.translate("qtj_game_cancel"), 3, 1);
		useSkinCommand = new Command(LocaleManager.translate("qtj_mi_use"), 1, 0);
		saveTrackingCommand = new Command(LocaleManager.translate("qtj_save"), 4, 0);
		deleteSkinCommand = new Command(LocaleManager.translate("qtj_mi_del"), 1, 0);
		// The download page was titled once at creation, so its title is translated again here to
		// follow a language change.
		if (downloadPage != null)
			downloadPage.setTitle(LocaleManager.translate("qtj_download_manage"));
	}

	/**
	 * Layout: an int length and the page state from serializeState(false), or -1 for null, then an
	 * int length and the page data, or -1, and finally an int length and the session bytes. For
	 * example, a 3-byte state, null data and 5 session bytes give 4+3+4+4+5 = 20 bytes.
	 */
	public final byte[] serializePage(int index)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(out);
		try {
			// Outside the inner try: if the tab cannot be fetched, the outer catch ends the method
			// and it returns an empty array.
			Page page = pageStack.getPage(index);
			try {
				byte[] dom = page.controller.serializeState(false);
				if (dom != null) {
					dout.writeInt(dom.length);
					dout.write(dom);
				} else {
					dout.writeInt(-1);
				}
				byte[] binary = page.controller.getPageData();
				if (binary != null) {
					dout.writeInt(binary.length);
					dout.write(binary);
				} else {
					dout.writeInt(-1);
				}
			} catch (Exception ignored) {}
			// Written even when the inner block failed part way, so the session block can follow
			// an incomplete page part.
			byte[] bytes = SessionManager.getInstance().serialize(false);
			dout.writeInt(bytes.length);
			dout.write(bytes);
			dout.flush();
		} catch (Exception e) { e.printStackTrace(); }
		return out.toByteArray();
	}

	// ========== 启动 ==========

	/**
	 * 浏览器启动流程
	 */
	public final void startBrowser()
	{
		try {
			// 显示启动画面
			canvas.prepare();
			// StartupTask mode 0 is shown first, and refresh paints it before the slower
			// initialization below.
			StartupTask taskStart = new StartupTask(this, 0);
			canvas.show(taskStart, false);
			canvas.refresh();
			AppConfig.init();

			// 按可用内存调整渲染方式与最大标签页数
			long totalMemKb = Runtime.getRuntime().totalMemory() / 1024L;
			// Without the large-memory setting, 900 KB or less switches to plain rendering, a
			// 1024-byte read buffer and a single worker thread. For example, 800 KB gets plain
			// rendering and, below, a limit of 4 tabs.
			if(!AppConfig.largeMemory && totalMemKb <= 900L)
			{
				BrowserPainter.richRendering = false;
				Config.readBufferSize = 1024;
				Config.threadCount = 1;
			} else
			{
				BrowserPainter.richRendering = true;
			}

			// Tab limit by memory: 21 with the large-memory setting, otherwise 16 from 2048 KB, 11
			// from 1536, 7 from 1024, 4 from 700, and 3 below. The limit counts the start page in
			// tab 0, so 1500 KB allows the start page and six more tabs.
			if(AppConfig.largeMemory)
			{
				Config.maxPages = 21;
			} else
			if(totalMemKb >= 2048L)
			{
				Config.maxPages = 16;
			} else
			if(totalMemKb >= 1536L)
			{
				Config.maxPages = 11;
			} else
			if(totalMemKb >= 1024L)
			{
				Config.maxPages = 7;
			} else
			if(totalMemKb >= 700L)
			{
				Config.maxPages = 4;
			} else
			{
				Config.maxPages = 3;
			}
			AppConfig.screenWidth = canvas.getScreenRect().width;
			AppConfig.screenHeight = canvas.getScreenRect().height;
			// Platform types 1, 2 and 3 shift the font size by -1, +1 and 0; any other type leaves
			// it untouched.
			switch(AppConfig.platformType())
			{
			default:
				break;

			case 1:
				Fonts.adjustFontSize(-1);
				break;

			case 2:
				Fonts.adjustFontSize(1);
				break;

			case 3:
				Fonts.adjustFontSize(0);
				break;
			}
			// 两个软键都被识别为确认键时，改用 -6/-7 作为左右软键键值
			if(canvas.getGameAction(-6) == Canvas.FIRE && canvas.getGameAction(-7) == Canvas.FIRE) {
				DisplayHost.leftSoftKey = -6;
				DisplayHost.rightSoftKey = -7;
			}
			// The dispatcher is created here, but its worker starts only after the intro wait
			// below.
			dispatcher = Dispatcher2.createInstance(Config.threadCount, 10);

			// The layout width depends on the default font height, so it must follow the font
			// adjustment above.
			AppConfig.setLayoutWidth(AppConfig.calcLayoutWidth(canvas.getScreenRect().width, canvas.getScreenRect().height, Fonts.defaultFont.getHeight()));

			// 首次启动时显示引导页，并等待 wakeSession() 唤醒
			if(PrefStore.getConfigStore().getInt(65539) == 0)
			{
				StartupTask taskIntro = new StartupTask(this, 2);
				canvas.show(taskIntro, false);
				// The while loop guards against wakeups before sessionWoken is set; an
				// InterruptedException ends the wait silently and startup goes on.
				synchronized(sessionLock)
				{
					try {
						while(!sessionWoken)
							sessionLock.wait();
					} catch(InterruptedException ignored) {}
				}
			}
			// once the intro has stored its answer (config 65539, which the mode shares): finds the
			// connection mode, direct or gateway, unless one was found within a day
			dispatcher.startWorker(false);
			SessionManager.flush();
			HostCache.load();
			// Any failure here leaves pageStack possibly half set up; the code after this block
			// still uses pageStack and updateHandler.
			try {
				// Must run before the container is built, since it sets AppConfig.fullScreen,
				// which chooses the mode below. Its return value is not used.
				loadSettings();
				searchEngineIndex = PrefStore.getConfigStore().getInt(524318);
				// 创建标签页容器并打开起始页
				pageStack = new AppCanvas(canvas);
				if(AppConfig.fullScreen)
				{
					pageStack.fullScreen = true;
					pageStack.mode = 1;
				} else
				{
					pageStack.mode = 2;
				}
				// Both back references are set so that the container and the page controllers can
				// reach this controller.
				pageStack.app = this;
				BrowserController.app = this;
				// An existing UpdateHandler is reused, so it keeps the canvas, dispatcher and
				// controller it was created with.
				if(UpdateHandler.instance == null)
					UpdateHandler.instance = new UpdateHandler(canvas, dispatcher, this);
				updateHandler = UpdateHandler.instance;
				// Calls pageStack.layout, so it can only run after the container exists.
				initSettings();

				// The start page is always tab 0: saveState skips index 0, and loadSession and
				// applyHomeContent target it.
				Page newTab = new Page(LocaleManager.translate("qtj_browser_start_page"), this);
				pageStack.addPage(newTab);
				newTab.controller.setStartPage(true);
				pageStack.restored = false;
				pageStack.selectPage(0);
			} catch(Exception ignored) {}

			// Reads the skin that applySkin stores under the same key.
			Fonts.setSkin(PrefStore.getConfigStore().getInt(65538));
			AppConfig.zoomLevel = (byte)PrefStore.getConfigStore().getInt(65541);
			// setZoomMode stores -1 for auto zoom; -1 and 1 both restore auto zoom at the largest
			// level. Stored -1 gives level 10 with autoZoom true, and stored 4 gives level 4.
			if(AppConfig.zoomLevel == -1 || AppConfig.zoomLevel == 1)
			{
				AppConfig.zoomLevel = zoomLevels[zoomLevels.length - 1];
				autoZoom = true;
			}
			// A stored 0 is also mapped to level 10, but with auto zoom left off.
			if(AppConfig.zoomLevel == 0)
			{
				AppConfig.zoomLevel = 10;
			}
			applyZoom(AppConfig.zoomLevel);

			// 恢复上次保存的标签页：1 为保存标记，2 为页数，3 为当前页下标，
			// 之后每页依次为页面状态与页面数据，最后是会话数据
			try {
				// Records are read in the order saveState writes them, beginning at record 1.
				int keyIdx = 1;
				byte[] flagData = PrefStore.getSessionStore().readRecord(keyIdx++);
				if(flagData != null && flagData.length > 0)
				{
					// The stored flag replaces the default true set in the static initializer.
					sessionSaved = flagData[0] == 1;
					byte[] countData = PrefStore.getSessionStore().readRecord(keyIdx++);
					byte[] indexData = PrefStore.getSessionStore().readRecord(keyIdx++);
					if(countData != null || indexData != null)
					{
						byte count = countData[0];
						byte activeIndex = indexData[0];
						for(int ti = 0; ti < count; ti++)
						{
							try {
								byte[] stateData = PrefStore.getSessionStore().readRecord(keyIdx++);
								byte[] pageData = PrefStore.getSessionStore().readRecord(keyIdx++);
								// A page is rebuilt only when its data record holds data; keyIdx has
								// already moved past both records, so a missing pair does not
								// shift the records that follow.
								if(pageData != null && pageData.length > 0)
								{
									Page tab = new Page(LocaleManager.translate("qtj_browser_about_blank"), this);
									pageStack.addPage(tab);
									tab.controller.restoreSession(pageData, stateData);
								}
							} catch(Exception ignored) {}
						}

						// keyIdx now points just past the last tab pair. For example, two saved
						// tabs occupy records 4 to 7, so the session record is 8.
						byte[] sessionData = PrefStore.getSessionStore().readRecord(keyIdx);
						if(sessionData != null)
							SessionManager.deserialize(sessionData);
						// Index 0 is the start page, which is already selected; any other index
						// selects the restored tab and disables the session theme.
						if(activeIndex != 0)
						{
							pageStack.selectPage(activeIndex);
							pageStack.restored = true;
							SessionManager.getTheme().setEnabled(false);
							if(1 != pageStack.mode)
								pageStack.mode = 3;
						}
					}
				}
			}
			catch(Exception ignored)
			{
			}
			finally
			{
				// Released whether or not the restore succeeded.
				PrefStore.getSessionStore().release();
			}
			// The home page is loaded into tab 0 after the restore, and runs even when nothing was
			// restored.
			loadSession(null);
			updateHandler.requestLite();
			// Set only when startup runs to the end; any exception caught by the outer handler
			// leaves it false.
			finished = true;
			return;
		} catch(Exception ignored) {
			return;
		}
	}

	/**
	 * Releases startBrowser from its wait on the intro page, also when it runs before the wait.
	 */
	public final void wakeSession()
	{
		synchronized(sessionLock)
		{
			sessionWoken = true;
			sessionLock.notifyAll();
		}
	}

	// ========== 退出时保存 ==========

	/**
	 * 保存标签页、会话与统计数据
	 */
	public final void saveState()
	{
		// Failures during shutdown are ignored, so the tabs are still saved.
		try {
			SessionManager.shutdown();
		} catch(Exception ignored)
		{
		}
		// Downloads and the canvas are stopped before any records are written.
		DownloadManagerPage.stopAll();
		if(canvas != null)
			canvas.stop();
		try {
			PrefStore store = PrefStore.getSessionStore();
			int keyIdx = 1;
			// The flag record is written on every exit, even when no tabs follow.
			store.writeRecord(keyIdx++, new byte[] {
				(byte)(sessionSaved ? 1 : 0)
			});
			if(forceSave || sessionSaved)
			{
				int count = pageStack.getPageCount();
				int activeIndex = pageStack.getCurrentIndex();
				// Tab 0, the start page, is never saved, so at most count - 1 tabs are.
				int savedCount = count - 1;
				if(count > 1)
				{
					// The download manager page is removed below, so when it is the current page
					// the saved selection falls back to tab 0.
					if(pageStack.getCurrentPage() instanceof DownloadManagerPage)
						activeIndex = 0;
					// 移除下载管理页以及没有内容的标签页
					for(int ti = 1; ti < count; ti++)
					{
						Page tab = pageStack.getPage(ti);
						if((tab instanceof DownloadManagerPage) || tab.controller == null || tab.controller.page == null || tab.controller.page.model == null)
						{
							pageStack.removePage(ti);
							if(activeIndex > ti)
								activeIndex--;
							count--;
							savedCount--;
							ti--;
						}
					}
				}

				// With no tab beyond the start page, only the flag record is written.
				if(savedCount > 0)
				{
					store.writeRecord(keyIdx++, new byte[] {
						(byte)savedCount
					});
					store.writeRecord(keyIdx++, new byte[] {
						(byte)activeIndex
					});
					// Each page writes its state, then its data, an empty record standing for a null
					// one, so the reader's two records per page stay aligned.
					for(int ti = 1; ti < count; ti++)
					{
						if(!(pageStack.getPage(ti) instanceof Page))
							continue;
						try
						{
							Page tab = pageStack.getPage(ti);
							byte[] state = tab.controller.serializeState(true);
							store.writeRecord(keyIdx++, state != null ? state : new byte[0]);
							byte[] pageData = tab.controller.getPageData();
							store.writeRecord(keyIdx++, pageData != null ? pageData : new byte[0]);
						}
						catch(Exception ignored) { }
					}

					// The session record follows the last tab pair, the record startBrowser reads
					// after its loop.
					store.writeRecord(keyIdx, SessionManager.getInstance().serialize(true));
				}
			}
		}
		catch(Exception e) { e.printStackTrace(); }
		catch(Error err) { err.printStackTrace(); }
		// From here on every step runs whether or not the tabs were saved.
		SessionManager.endSessions(2);
		BackgroundService.getInstance().stop();
		PrefStore.getConfigStore().commit();
		PrefStore.getBookmarkStore().commit();
		PrefStore.getHistoryStore().commit();
		PrefStore.getFormStore().commit();
		PrefStore.getCacheStore().commit();
		PrefStore.getSessionStore().closeRecords();
		// The three home-page flags are recorded as counters of 1 or 0 only when config key 524361
		// is not 1; each setEventCount rewrites the whole counter record.
		if(1 != PrefStore.getConfigStore().getInt(524361))
		{
			if(AppConfig.homepageDone1)
			{
				setEventCount("homepage_done1", 1);
			} else
			{
				setEventCount("homepage_done1", 0);
			}
			if(AppConfig.homepageDone2)
			{
				setEventCount("homepage_done2", 1);
			} else
			{
				setEventCount("homepage_done2", 0);
			}
			if(AppConfig.homepageDone3)
			{
				setEventCount("homepage_done3", 1);
			} else
			{
				setEventCount("homepage_done3", 0);
			}
		}
		// The connect counter is set to 0 when connected and 1 otherwise, the reverse of the
		// home-page flags above.
		if(AppConfig.facebookConnected)
		{
			setEventCount("Facebook_connect", 0);
		} else
		{
			setEventCount("Facebook_connect", 1);
		}
	}

	public final void showSearchForm()
	{
		String engineGroup;
		// Language 11 uses engine group 12 and every other language group 11. openSearch makes the
		// same choice, so the names here and its URLs line up by index.
		switch(LocaleManager.language)
		{
		case 11:
			engineGroup = "12";
			break;

		default:
			engineGroup = "11";
			break;
		}
		String[] engineNames = AppConfig.getSearchEngineNames(engineGroup);
		searchOptions = new ChoiceGroup("", 1, engineNames, null);
		// A stored index outside this group's list leaves the choice group's default selection in
		// place.
		if(searchEngineIndex < engineNames.length)
			searchOptions.setSelectedIndex(searchEngineIndex, true);
		// The text of the previous field is carried into the new one, which keeps the same
		// 30-character limit.
		String prefill = "";
		if(searchField != null)
			prefill = searchField.getString();
		Form form = new Form(LocaleManager.translate("qtj_mi_search"));
		searchField = new TextField(LocaleManager.translate("qtj_browser_input_keyword"), prefill, 30, 0);
		form.append(searchField);
		form.append(searchOptions);
		form.addCommand(backSearchCommand);
		form.addCommand(searchCommand);
		form.addCommand(copySearchCommand);
		// Paste is offered only when the clipboard already holds something; the copy command adds
		// it later.
		if(Clipboard.getInstance().hasContent())
			form.addCommand(pasteSearchCommand);
		form.addCommand(clearInputCommand);
		form.setCommandListener(this);
		canvas.show(form, true);
	}

	// ========== 页面打开 ==========

	/**
	 * 弹出外部跳转询问
	 */
	public final void showNotify(String url)
	{
		String title = LocaleManager.translate("qtj_browser_notify");
		String question = LocaleManager.translate("qtj_browser_press_a_link_ask");
		Form form = new Form(title);
		form.addCommand(notifyOkCommand);
		form.addCommand(cancelCommand);
		form.append(question);
		form.setCommandListener(this);
		// Set before the form can be answered; commandAction reads pendingDialogId and pendingUrl
		// only after the user presses OK.
		pendingDialogId = 2004;
		canvas.show(form, true);
		pendingUrl = url;
	}

	/**
	 * Always opens with inNewTab false, so the new tab is selected. Returns its controller's
	 * instanceKey, or null when the tab limit was reached.
	 */
	public final String openUrlText(String url, boolean inNewTab)
	{
		if(openUrlPage(url, false))
			return lastUrl;
		return null;
	}

	/**
	 * 新建标签页并加载 URL，标签页数达到上限时提示并返回 false
	 */
	public final boolean openUrlPage(String url, boolean inNewTab)
	{
		int pageCount = pageStack.getPageCount();
		boolean isAllowed;
		// Counts every tab, including the start page and any download manager page. With maxPages
		// 4 and four tabs open, a dialog is shown and false is returned.
		if(pageCount >= Config.maxPages)
		{
			pageStack.dialog = new MessageDialog(canvas, LocaleManager.translate("qtj_browser_open_max_url"), 3, idMaxUrlDialog, true);
			isAllowed = false;
		} else
		{
			Page blankTab = new Page(LocaleManager.translate("qtj_browser_about_blank"), this);
			// Inserted right after the active tab, not at the end: with tab 1 active, the new tab
			// becomes tab 2.
			int insertIndex = pageStack.activeIndex + 1;
			pageStack.insertPage(blankTab, insertIndex);
			if(!inNewTab)
			{
				pageStack.selectPage(insertIndex);
				pageStack.getCurrentPage().controller.activated = true;
				if(1 != pageStack.mode)
					pageStack.setMode(3);
			}
			isAllowed = true;
		}
		if(!isAllowed)
			return false;
		Page target = pageStack.getCurrentPage();
		// With inNewTab the selection did not move, so activeIndex + 1 still points at the tab
		// just inserted.
		if(inNewTab)
			target = pageStack.getPage(pageStack.activeIndex + 1);
		String fullUrl = UrlUtils.ensureScheme(url, "http://");
		target.controller.openUrl(fullUrl);
		lastUrl = target.controller.instanceKey;
		return true;
	}

	// ========== 菜单命令处理 ==========

	public final void commandAction(Command command, Item item)
	{
		if(command.equals(pasteTextCommand))
		{
			if(item instanceof TextField)
				Clipboard.getInstance().pasteInto(item, this);
		} else
		if(command.equals(pasteItemCommand))
		{
			if(item instanceof TextField)
				Clipboard.getInstance().pasteInto(messageField, this);
		}
	}

	public final void commandAction(Command command, Displayable d)
	{
		// Shared by the notify form, the call box and the SMS form. It also clears any dialog on
		// the tab container before returning to the main view.
		if(command.equals(cancelCommand))
		{
			canvas.goBack();
			pageStack.dialog = null;
			canvas.showMain();
		} else
		if(command.equals(notifyOkCommand))
		{
			switch(pendingDialogId)
			{
			default:
				break;

			case 2004:
				try
				{
					// platformRequest returns true when the MIDlet must exit before the request
					// can be served; the app exits only when platform type 1 is also true. If
					// ConnectionNotFoundException is thrown, the form stays open.
					if(canvas.getMidlet().platformRequest(pendingUrl) && AppConfig.platformType() == 1)
						exitApp();
					canvas.goBack();
					canvas.showMain();
				}
				catch(ConnectionNotFoundException ignored) { }
				break;
			}
		} else
		if(command.equals(pasteTextCommand))
		{
			if(d instanceof TextBox)
				Clipboard.getInstance().pasteInto(d, this);
		} else
		if(command.equals(backSearchCommand))
		{
			// The engine choice is saved even when the form is left without searching.
			saveSearchEngine(searchOptions.getSelectedIndex());
			canvas.goBack();
		} else
		if(command.equals(searchCommand))
		{
			if(searchField != null)
			{
				String data = searchField.getString();
				// Empty input shows an alert and leaves the form open.
				if(data == null || data.length() <= 0)
				{
					Alert alert = new Alert(LocaleManager.translate("qtj_mi_error"), LocaleManager.translate("qtj_browser_null_input"), null, AlertType.INFO);
					canvas.showAlert(alert);
				} else
				{
					// Saving first updates searchEngineIndex, so openSearch below already uses the
					// newly chosen engine.
					saveSearchEngine(searchOptions.getSelectedIndex());
					canvas.goBack();
					openSearch(data);
				}
			}
		} else
		if(command.equals(clearInputCommand))
		{
			if(searchField != null)
				searchField.setString("");
		} else
		if(command.equals(copySearchCommand))
		{
			if(searchField != null)
			{
				String data = searchField.getString();
				if(data != null && data.length() > 0)
					Clipboard.getInstance().copy(data);
				// Paste is offered once something may have been copied; adding a command that the
				// screen already has has no effect in MIDP.
				d.addCommand(pasteSearchCommand);
			}
		} else
		if(command.equals(pasteSearchCommand))
		{
			if(searchField != null)
				Clipboard.getInstance().pasteInto(searchField, this);
		} else
		if(command.equals(backCommand))
			canvas.goBack();
		else
		if(command.equals(agreementCommand))
		{
			openUrlPage(AppConfig.getAgreementUrl(), false);
			canvas.goBack();
		} else
		if(command == cancelUpdateCommand)
		{
			// Cancel on a forced update ends the program instead of returning.
			if(updateHandler.forced)
			{
				exitApp();
			} else
			{
				canvas.goBack();
			}
		} else
		if(command == okUpdateCommand)
		{
			// With no download URL, OK only goes back. Otherwise a missing scheme is prefixed, and
			// the URL is normalized, encoded, requested and the app exits. A
			// ConnectionNotFoundException skips the exit.
			if(updateHandler.downloadUrl == null)
			{
				canvas.goBack();
			} else
			try
			{
				String url = updateHandler.downloadUrl;
				if(url.indexOf("://") < 0)
					url = "http://" + url;
				String normalized = UrlUtils.normalize(url, true);
				canvas.getMidlet().platformRequest(UrlCodec.encode(normalized));
				exitApp();
			}
			catch(ConnectionNotFoundException ignored) { }
		} else
		if(command.equals(useSkinCommand))
		{
			// applySkin stores the choice only when it differs from the current skin.
			applySkin(skinList.getSelectedIndex());
			canvas.goBack();
			BrowserPainter.notifyAction((byte)18, 1);
		} else
		if(command.equals(callCommand))
		{
			try
			{
				canvas.goBack();
				String text = callBox.getString();
				// An empty number shows a tip for 2000 ms; otherwise the number is requested as a
				// tel: URI.
				if(text == null || text.length() <= 0)
				{
					BrowserPainter.showTip(LocaleManager.translate("qtj_number_call_failed"), 2000L);
				} else
				{
					text = new StringBuffer().append("tel:").append(text).toString();
					canvas.getMidlet().platformRequest(text);
				}
			}
			catch(ConnectionNotFoundException ignored) { }
		} else
		if(command.equals(sendSmsCommand))
		{
			// Both fields are read on this thread, and only the sending runs on the new thread.
			canvas.goBack();
			sendSmsAsync(phoneField.getString(), messageField.getString(), this);
		} else
		if(command.equals(saveTrackingCommand))
		{
			PageLoader2 loader = PageLoader2.getInstance();
			// No screen carries this command. It reads from a null TextField, so it would throw
			// NullPointerException before startTracking and goBack.
			if(((TextField) null).getString() != null)
			{
				try
				{
					short minutes = Short.parseShort(((TextField) null).getString());
					Vector types = new Vector(2);
					if(minutes <= 0)
						minutes = 5;
					if(((ChoiceGroup) null).isSelected(0))
						types.addElement(new Integer(101));
					if(((ChoiceGroup) null).isSelected(1))
						types.addElement(new Integer(102));
					loader.startTracking(types, minutes);
				}
				catch(Exception ignored) { }
			}
			canvas.goBack();
		} else
		if(command.equals(deleteSkinCommand))
		{
			int i = skinList.getSelectedIndex();
			// Entries 0 and 1 are the two built-in skins that refreshSkinList always adds first,
			// so they cannot be deleted.
			if(i < 2)
			{
				canvas.showAlert(new Alert(LocaleManager.translate("qtj_mi_alert_title"), LocaleManager.translate("qtj_delete_default_skin_alert"), null, AlertType.INFO));
			} else
			{
				// The warning text differs when the selected skin is the one in use.
				String text = i != Fonts.getSkin() ? LocaleManager.translate("qtj_delete_skin_alert") : LocaleManager.translate("qtj_delete_skin_inuse_alert");
				Alert alert = new Alert(LocaleManager.translate("qtj_mi_alert_title"), text, null, AlertType.ERROR);
				alert.addCommand(okDeleteCommand);
				alert.addCommand(backCommand);
				alert.setCommandListener(this);
				canvas.showAlert(alert);
			}
		} else
		if(command.equals(okDeleteCommand))
		{
			// The list is rebuilt only when the deletion succeeded.
			if(Fonts.deleteSkin(skinList.getSelectedIndex()))
				refreshSkinList();
			canvas.goBack();
		} else
		if(command.equals(detailsCommand))
		{
			openDefaultSettings();
			canvas.goBack();
		}
	}

	/**
	 * Writes config key 524318 only when the choice changed.
	 */
	private void saveSearchEngine(int i)
	{
		if(searchEngineIndex != i)
		{
			searchEngineIndex = i;
			PrefStore.getConfigStore().putInt(524318, searchEngineIndex);
		}
	}

	public final void exitApp()
	{
		// State is saved first because notifyDestroyed does not call destroyApp in MIDP.
		saveState();
		canvas.getMidlet().notifyDestroyed();
	}

	/**
	 * Pushes the current AppConfig values into the session theme and manager, then lays out the
	 * tabs again, so pageStack must already exist.
	 */
	public final void initSettings()
	{
		Theme theme = SessionManager.getTheme();
		theme.setSize(AppConfig.textSize);
		SessionManager.setCookiesEnabled(AppConfig.cookiesEnabled);
		SessionManager.setEnabled(AppConfig.cacheEnabled);
		BrowserPainter.applySkinStyle(Fonts.getSkinStyle());
		pageStack.layout();
		canvas.showMain();
	}

	public final void showAbout()
	{
		Form form = new Form(LocaleManager.translate("qtj_mi_about_us"));
		form.append((new StringBuffer()).append("One Browser (Java) 3.1 Build0002").append(LocaleManager.translate("qtj_mi_about_content")).toString());
		form.addCommand(backCommand);
		form.addCommand(agreementCommand);
		form.setCommandListener(this);
		canvas.show(form, true);
	}

	public final void showCallWarning()
	{
		Form form = new Form(LocaleManager.translate("qtj_mi_alert_title"));
		form.addCommand(okUpdateCommand);
		form.addCommand(cancelUpdateCommand);
		form.append(LocaleManager.translate("qtj_warn_call_sys_browser"));
		form.setCommandListener(this);
		canvas.show(form, false);
	}

	/**
	 * 在第一个标签页打开主页，data 为空时使用默认主页
	 */
	public final void loadSession(byte[] data)
	{
		// A null or empty argument loads the default home page. The table holds an empty block
		// under key 0. For language 1 or 11 the stored home data from record 65566 or 65567 is
		// read into it, and the table readInto returns is stored; other languages read nothing.
		// Server-pushed home data is stored next, and the page bytes go to tab 0 last.
		BrowserController controller = pageStack.getPage(0).controller;
		if(data == null || data.length <= 0)
			data = AppConfig.getDefaultHomePage();
		Hashtable tab = new Hashtable();
		byte[] emptyBlock = new byte[0];
		tab.put(new Integer(0), emptyBlock);
		byte[] homeData = null;
		if(LocaleManager.language == 1)
			homeData = PrefStore.getHomeStore().getBytes(65566);
		else
		if(LocaleManager.language == 11)
			homeData = PrefStore.getHomeStore().getBytes(65567);
		if(homeData != null)
		{
			PacketBuffer buffer = new PacketBuffer(homeData, 0);
			try
			{
				sendPendingPages(buffer.readInto(tab, 0, false));
			}
			catch(IOException ignored) { }
		}
		if(AppConfig.homePageData.size() > 0)
			sendPendingPages(AppConfig.homePageData);
		controller.sendBytes(data);
	}

	/**
	 * 打开下载管理页，并可加入一个新的下载任务
	 */
	public final void showDownload(int source, DownloadTask task)
	{
		int pageCount = pageStack.getPageCount();
		// 从后往前查找已打开的下载管理页
		int found = -1;
		// The search goes backward and stops before index 0, so the start page is never taken for
		// a download page.
		for(int idx = pageStack.getPageCount() - 1; idx > 0; idx--)
		{
			if(pageStack.getPage(idx) instanceof DownloadManagerPage)
			{
				found = idx;
				break;
			}
		}

		// Sources 1 and 6 each count their own event; other sources count nothing.
		if(source == 1)
			countEvent("javamenudm");
		else
		if(source == 6)
			countEvent("pagedm");
		if(found >= 0)
		{
			Page page = pageStack.getPage(found);
			if(task != null)
			{
				// When the task list is full, canAddTask decides whether the task is still added;
				// a task handled in this branch leaves the current tab unchanged.
				if(DownloadManagerPage.isTaskListFull())
				{
					if(DownloadManagerPage.canAddTask())
					{
						downloadPage.addTask(task);
						return;
					}
					pageStack.dialog = new MessageDialog(canvas, LocaleManager.translate("otj_download_manager_download_max_download_warn"), 2, idDownloadDialog, true);
					return;
				}
				((DownloadManagerPage)page).addTask(task);
			}
			pageStack.selectPage(found);
			return;
		}
		// A single download page is reused, so removing it from the tabs and opening it again does
		// not start a second thread.
		if(downloadPage == null)
		{
			downloadPage = new DownloadManagerPage(this, LocaleManager.translate("qtj_download_manage"), pageStack);
			(new Thread(downloadPage)).start();
		}
		// pageCount was read before the insertion, so the page is appended as the last tab and
		// selected.
		pageStack.insertPage(downloadPage, pageCount);
		pageStack.selectPage(pageCount);
		if(task != null)
		{
			if(!DownloadManagerPage.isTaskListFull())
			{
				downloadPage.addTask(task);
				return;
			}
			if(DownloadManagerPage.canAddTask())
			{
				downloadPage.addTask(task);
				return;
			}
			pageStack.dialog = new MessageDialog(canvas, LocaleManager.translate("otj_download_manager_download_max_download_warn"), 2, idDownloadDialog, true);
		} else
		if(1 != pageStack.mode)
			pageStack.setMode(3);
	}

	public final void showMessage(String msg, int type, int id)
	{
		pageStack.dialog = new MessageDialog(canvas, msg, type, id, true);
	}

	// ========== 皮肤 ==========

	public final void showSkinList()
	{
		// Type 3 is an implicit list, so selecting an entry fires the select command set below.
		skinList = new List(LocaleManager.translate("qtj_manage_skin"), 3);
		refreshSkinList();
		skinList.setSelectedIndex(Fonts.getSkin(), true);
		skinList.addCommand(useSkinCommand);
		skinList.addCommand(deleteSkinCommand);
		skinList.addCommand(backCommand);
		skinList.setCommandListener(this);
		skinList.setSelectCommand(useSkinCommand);
		canvas.show(skinList, true);
	}

	/**
	 * Stored under config key 65538, which startBrowser reads back, and only when the index
	 * changed.
	 */
	private synchronized void applySkin(int i)
	{
		int old = Fonts.getSkin();
		Fonts.setSkin(i);
		if(old != i)
			PrefStore.getConfigStore().putInt(65538, i);
	}

	public final void openSettings()
	{
		openDefaultSettings();
	}

	// ========== 其他对话框 ==========

	public final void showHistoryPage()
	{
		StartupTask task = new StartupTask(this, 1);
		canvas.show(task, true);
	}

	public final void showBookmarks()
	{
		ClearDataDialog dialog = new ClearDataDialog(this);
		dialog.build();
		dialog.app.canvas.show(dialog.screen, true);
	}

	public final void importFile(int idx)
	{
		ImportDialog dialog = new ImportDialog(this, 1, (byte)1, null);
		dialog.show();
	}

	public final void openPageText(String url, String text)
	{
		ItemDialog dialog = new ItemDialog(this, (byte)0);
		dialog.open(url, text);
	}

	public final void showClearData()
	{
		// The seven options form a multiple-choice group (type 2) in a fixed order.
		ClearDataDialog dialog = new ClearDataDialog(this);
		if(dialog.form == null)
		{
			dialog.form = new Form(LocaleManager.translate("qtj_browser_clear_data"));
			dialog.options = new ChoiceGroup("", 2);
			dialog.options.append(LocaleManager.translate("qtj_browser_history"), null);
			dialog.options.append(LocaleManager.translate("qtj_clear_data_cache"), null);
			dialog.options.append(LocaleManager.translate("qtj_clipboard"), null);
			dialog.options.append(LocaleManager.translate("qtj_clear_data_cookies"), null);
			dialog.options.append(LocaleManager.translate("input_history"), null);
			dialog.options.append(LocaleManager.translate("qtj_browser_bookmark"), null);
			dialog.options.append(LocaleManager.translate("qtj_formfill"), null);
			dialog.form.append(dialog.options);
			dialog.form.addCommand(dialog.okCommand);
			dialog.form.addCommand(dialog.cancelCommand);
			dialog.form.setCommandListener(dialog);
		}
		if(dialog.options != null)
		{
			// 默认只勾选前三项
			for(int i = 0; i < 3; i++)
				dialog.options.setSelectedIndex(i, true);
			// Every option after the third is cleared, whatever the dialog held before.
			for(int i = 3; i < dialog.options.size(); i++)
				dialog.options.setSelectedIndex(i, false);
		}
		dialog.app.canvas.show(dialog.form, false);
	}

	public final void showDownloads(int idx)
	{
		showDownload(1, null);
	}

	public final void showBookmarkForm()
	{
		ItemDialog dialog = new ItemDialog(this, (byte)0);
		dialog.show();
	}

	public final void showResetSettings()
	{
		ResetDialog dialog = new ResetDialog(this);
		dialog.show();
	}

	public final void browseFile(InputListener listener)
	{
		if(AppConfig.supportsFileSystem())
		{
			DirectoryBrowser browser = new DirectoryBrowser(canvas);
			browser.startCopy(listener, LocaleManager.translate("qtj_mi_browse"));
		} else
		{
			// Uses idAlertFile, which onDialogResult also treats as a delete answer when the
			// current tab is the download manager.
			pageStack.dialog = new MessageDialog(canvas, LocaleManager.translate("qtj_filesystem_not_support_tips"), 1, idAlertFile, true);
		}
	}

	public final void showHelp()
	{
		ResetDialog.showDefault();
	}

	/**
	 * type is not used, and content goes straight to openUrl. The tab is appended at the end with
	 * no check against Config.maxPages, unlike openUrlPage.
	 */
	public final void openPageWithText(int type, String title, String content)
	{
		Page page = new Page(title, this);
		pageStack.addPage(page);
		page.controller.openUrl(content);
		canvas.showMain();
	}

	public final void showCallPage()
	{
		ItemDialog dialog = new ItemDialog(this, (byte)1);
		dialog.show();
	}

	public final void sendSmsPage(String title, String url, String body)
	{
		ItemDialog dialog = new ItemDialog(this, (byte)1);
		dialog.open(title, url, body);
	}

	public final boolean openInCurrentPage(String target, String title)
	{
		Page tab = pageStack.getCurrentPage();
		BrowserController controller = tab.controller;
		return controller.openLink(target, title);
	}

	/**
	 * 用当前选中的搜索引擎搜索关键字
	 */
	public final boolean openSearch(String query)
	{
		String engineGroup;
		switch(LocaleManager.language)
		{
		case 11:
			engineGroup = "12";
			break;

		default:
			engineGroup = "11";
			break;
		}
		// The escaped query is appended to the chosen engine's URL. The entry goes into the input
		// history before opening and is removed again if the tab limit refuses it.
		String escaped = UrlUtils.escape(query, true);
		String[] engineUrls = AppConfig.getSearchEngineUrls(engineGroup);
		String url = new StringBuffer().append(engineUrls[searchEngineIndex]).append(escaped).toString();
		CookieJar.addEntry(CookieJar.inputHistory, (byte)7, url);
		boolean flag = openUrlPage(url, false);
		if(!flag)
			CookieJar.removeEntry(url);
		return flag;
	}

	public final void showCallBox(String phone)
	{
		// A null number becomes empty; the box takes up to 32 characters with the phone-number
		// constraint (3).
		if(phone == null)
			phone = "";
		callBox = new TextBox(LocaleManager.translate("qtj_make_call"), phone, 32, 3);
		callBox.addCommand(callCommand);
		callBox.addCommand(cancelCommand);
		callBox.setCommandListener(this);
		canvas.show(callBox, true);
	}

	public final void showSmsForm(String target)
	{
		Form form = new Form(LocaleManager.translate("qtj_send_message"));
		if(target == null)
			target = "";
		// The maximum size is the prefill length plus 512, so the prefill always fits: a
		// 20-character target allows 532 characters.
		messageField = new TextField(LocaleManager.translate("qtj_message_content"), target, target.length() + 512, 0);
		phoneField = new TextField(LocaleManager.translate("qtj_phonenumber"), "", 32, 3);
		// Decided when the form is built; a later copy does not add the paste command to this
		// field.
		if(Clipboard.getInstance().hasContent())
		{
			messageField.addCommand(pasteItemCommand);
			messageField.setItemCommandListener(this);
		}
		form.append(phoneField);
		form.append(messageField);
		form.append(LocaleManager.translate("qtj_sending_sms_announcement"));
		form.addCommand(sendSmsCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		canvas.show(form, true);
	}

	/**
	 * The send runs on its own thread, so the UI is not blocked while it runs.
	 */
	public final void sendSmsAsync(String phone, String body, BrowserController2 handler)
	{
		(new Thread(new SmsSender(this, phone, body, handler))).start();
	}

	// ========== 缩放 ==========

	/**
	 * 切换到下一个缩放级别，最大级别与自动缩放之间来回切换
	 */
	public final void cycleZoom()
	{
		int current;
		// Finds the position of the current level in zoomLevels. From auto at 10, successive calls
		// give fixed 10, then 8, 4, 2, and then auto at 10 again.
		for(current = 0; current < zoomLevels.length && zoomLevels[current] != AppConfig.zoomLevel; current++) {}

		int nextStep = -1;
		if(current > 0 && current < zoomLevels.length - 1)
			nextStep = current - 1;
		else
		if(current == 0 && !autoZoom)
		{
			autoZoom = true;
			nextStep = zoomLevels.length - 1;
		} else
		if(current == zoomLevels.length - 1 && autoZoom)
		{
			autoZoom = false;
			nextStep = current;
		} else
		if(current == zoomLevels.length - 1 && !autoZoom)
			nextStep = current - 1;
		setZoomMode(zoomLevels[nextStep]);
	}

	public final void setZoomMode(byte level)
	{
		AppConfig.zoomLevel = level;
		// Auto zoom is stored as -1 rather than as a level, which startBrowser turns back into
		// auto at level 10.
		PrefStore.getConfigStore().putInt(65541, autoZoom ? -1 : (int)AppConfig.zoomLevel);
		// Auto zoom also switches to skin 1 at the largest level, and a fixed level to skin 0,
		// replacing the skin the user had chosen.
		if(autoZoom)
		{
			applySkin(1);
			applyZoom(zoomLevels[zoomLevels.length - 1]);
		} else
		{
			applySkin(0);
			applyZoom(level);
		}
		BrowserController controller = pageStack.getCurrentPage().controller;
		// The download manager tab has no controller to lay out again.
		if(controller != null)
			controller.relayout();
		canvas.repaint();
	}

	private static void applyZoom(byte level)
	{
		// The font zoom and the session theme size are always set to the same level.
		Fonts.setZoom(level);
		Theme theme = SessionManager.getTheme();
		theme.setSize(level);
	}

	// ========== 设置读写 ==========

	private static boolean loadSettings()
	{
		// Fields must be read in exactly the order saveSettings writes them. The boolean discarded
		// after cookiesEnabled is the smoothScroll value. If a read fails, the fields already read
		// keep their new values and the rest stay as they were. Returns the leading boolean, or
		// false when nothing is stored.
		byte[] data = PrefStore.getConfigStore().getBytes(65537);
		boolean saved = false;
		if(data != null && data.length > 0)
		{
			DataInputStream in = CookieJar.openStream(data);
			try
			{
				saved = in.readBoolean();
				int mode = in.readInt();
				// A display mode above 2 falls back to 0.
				AppConfig.displayMode = mode > 2 ? ((byte)0) : (byte)mode;
				AppConfig.retryCount = in.readByte();
				AppConfig.fullScreen = in.readBoolean();
				AppConfig.cookiesEnabled = in.readBoolean();
				in.readBoolean();
				AppConfig.loadImages = in.readBoolean();
				AppConfig.showStatusBar = in.readBoolean();
				AppConfig.preloadPages = in.readBoolean();
				AppConfig.textSize = in.readShort();
				AppConfig.entryLimit = in.readShort();
				AppConfig.setAutoFit(in.readBoolean());
				AppConfig.cacheEnabled = in.readBoolean();
				AppConfig.showTips = in.readBoolean();
				AppConfig.keyboardHints = in.readBoolean();
				AppConfig.debugMode = in.readBoolean();
				AppConfig.hostLimit = in.readShort();
			}
			catch(Exception ignored)
			{
			}
			finally
			{
				if(in != null)
					try
					{
						in.close();
					}
					catch(Exception ignored) { }
			}
		}
		return saved;
	}

	/**
	 * smoothScroll and the auto-fit setting are not reset; saveSettings writes them with their
	 * current values.
	 */
	public final void resetSettings()
	{
		AppConfig.displayMode = 0;
		AppConfig.retryCount = Config.maxRetries;
		AppConfig.cookiesEnabled = true;
		AppConfig.preloadPages = true;
		AppConfig.showStatusBar = true;
		AppConfig.textSize = 4;
		AppConfig.loadImages = true;
		AppConfig.fullScreen = false;
		AppConfig.entryLimit = (short)Config.maxEntries;
		AppConfig.hostLimit = Config.maxHosts;
		AppConfig.cacheEnabled = true;
		AppConfig.showTips = true;
		AppConfig.keyboardHints = true;
		AppConfig.debugMode = false;
		saveSettings();
	}

	public static void saveSettings()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			// The record is 23 bytes: nine booleans before textSize, one int and one byte, three
			// shorts, and five booleans after entryLimit.
			out.writeBoolean(true);
			out.writeInt(AppConfig.displayMode);
			out.writeByte(AppConfig.retryCount);
			out.writeBoolean(AppConfig.fullScreen);
			out.writeBoolean(AppConfig.cookiesEnabled);
			out.writeBoolean(BrowserPainter.smoothScroll);
			out.writeBoolean(AppConfig.loadImages);
			out.writeBoolean(AppConfig.showStatusBar);
			out.writeBoolean(AppConfig.preloadPages);
			out.writeShort(AppConfig.textSize);
			out.writeShort(AppConfig.entryLimit);
			out.writeBoolean(AppConfig.isAutoFit());
			out.writeBoolean(AppConfig.cacheEnabled);
			out.writeBoolean(AppConfig.showTips);
			out.writeBoolean(AppConfig.keyboardHints);
			out.writeBoolean(AppConfig.debugMode);
			out.writeShort(AppConfig.hostLimit);
			bytes.flush();
			PrefStore.getConfigStore().putBytes(65537, bytes.toByteArray());
		}
		catch(Exception ignored)
		{
		}
		finally
		{
			try
			{
				out.close();
			}
			catch(Exception ignored) { }
			try
			{
				bytes.close();
			}
			catch(Exception ignored) { }
		}
	}

	/**
	 * The two built-in skins come first, then each non-null custom name in order. The entry in use
	 * gets a suffix and is selected.
	 */
	private void refreshSkinList()
	{
		if(skinList == null)
			skinList = new List("", 3);
		skinList.deleteAll();
		skinList.append(LocaleManager.translate("qtj_skin_standard"), null);
		skinList.append(LocaleManager.translate("qtj_skin_night"), null);
		int inUse = Fonts.getSkin();
		Object[] names = Fonts.getCustomSkinNames();
		if(names != null)
		{
			for(int i = 0; i < names.length; i++)
				if(names[i] != null)
					skinList.append((String)names[i], null);

		}
		skinList.set(inUse, (new StringBuffer()).append(skinList.getString(inUse)).append(LocaleManager.translate("qtj_in_use")).toString(), null);
		skinList.setSelectedIndex(inUse, true);
	}

	private void openDefaultSettings()
	{
		openUrlPage(AppConfig.getDetailsUrl(), false);
	}

	// ========== 统计与历史 ==========

	public static void countEvent(String name)
	{
		// Empty or null names are ignored. A count goes up by one, so "pagedm" at 2 becomes 3,
		// except "changeLang", which is always set to 1.
		if(name != null && name.length() != 0)
		{
			Integer counter = (Integer)eventCounters.get(name);
			int count = 0;
			if(counter != null)
				count = counter.intValue();
			count++;
			if(name.equals("changeLang"))
				count = 1;
			eventCounters.put(name, new Integer(count));
			saveCounters();
		}
	}

	public static void setEventCount(String name, int count)
	{
		if(name != null && name.length() != 0)
		{
			eventCounters.put(name, new Integer(count));
			saveCounters();
		}
	}

	/**
	 * 读取已保存的计数，格式为 key=value&key=value
	 */
	public static String readCounters()
	{
		// Reads an int count, then UTF key and int value pairs, joined as key=value with '&'. For
		// example, {a:2, b:1} may give "a=2&b=1", in Hashtable order. Because result is assigned
		// only after the loop, data that fails part way returns "".
		byte[] data = PrefStore.getStatsStore().getBytes(65556);
		if(data == null)
			return "";
		String result = "";
		StringBuffer sb = new StringBuffer();
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bytes);
		try
		{
			int count = in.readInt();
			for(int i = 0; i < count; i++)
			{
				String key = in.readUTF();
				int val = in.readInt();
				sb.append(key).append('=').append(val).append('&');
			}

			result = sb.toString();
			// Drops the trailing '&'; with no counters the result stays "".
			if(result != null && result.length() > 1)
				result = result.substring(0, result.length() - 1);
		}
		catch(Exception ignored) { }
		return result;
	}

	public static synchronized void saveCounters()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int size = eventCounters.size();
		try
		{
			out.writeInt(size);
			String key;
			// The for-update clause writes each value right after its key is written in the body,
			// so the record holds count, key, value, key, value and so on.
			for(Enumeration keys = eventCounters.keys(); keys.hasMoreElements(); out.writeInt(((Integer)eventCounters.get(key)).intValue()))
			{
				key = (String)keys.nextElement();
				out.writeUTF(key);
			}

			out.flush();
		}
		catch(IOException ignored) { }
		PrefStore.getStatsStore().putBytes(65556, bytes.toByteArray());
	}

	/**
	 * 保存最近的 5 条历史，最新的在前
	 */
	public static synchronized void saveHistory()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// At most five entries are kept, newest first: a stack [a..g] writes g, f, e, d, c.
		int size = historyStack.size() > 5 ? 5 : historyStack.size();
		try
		{
			out.writeInt(size);
			for(int i = 0; i < 5 && i < historyStack.size(); i++)
			{
				String entry = (String)historyStack.elementAt(historyStack.size() - i - 1);
				out.writeUTF(entry);
			}

			out.flush();
		}
		catch(IOException ignored) { }
		PrefStore.getStatsStore().putBytes(65560, bytes.toByteArray());
	}

	/**
	 * 读取已保存的历史并加入 historyStack，返回以 '[' 分隔的字符串
	 */
	public static String loadHistory()
	{
		byte[] data = PrefStore.getStatsStore().getBytes(65560);
		if(data == null)
			return "";
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bytes);
		int count = 0;
		try
		{
			count = in.readInt();
			for(int i = 0; i < count; i++)
			{
				String entry = in.readUTF();
				// saved newest first: each older one goes in front, so the newest stays last
				historyStack.insertElementAt(entry, 0);
			}

		}
		catch(Exception ignored) { }
		// For stored g, f, e the inserts give [e, f, g, ...] and the result is "g[f[e".
		StringBuffer sb = new StringBuffer();
		// The loaded entries are the first count of historyStack; they are given newest first, as
		// saved.
		for(int i = 0; i < count; i++)
			sb.append(historyStack.elementAt(count - 1 - i)).append("[");

		String result = sb.toString();
		if(result != null && result.length() > 1)
			result = result.substring(0, result.length() - 1);
		return result;
	}

	public static void sendPendingPages(Hashtable tab)
	{
		// Each entry is stored through PageLoader2.storeBytes under the key's string form.
		for(Enumeration keys = tab.keys(); keys.hasMoreElements();)
		{
			Object obj = keys.nextElement();
			byte[] data = (byte[])tab.get(obj);
			PageLoader2 loader = PageLoader2.getInstance();
			loader.storeBytes("tencent://homepage/", obj.toString(), data, false, true);
		}

	}

	public final void applyHomeContent()
	{
		// Replaces tab 0's home data with AppConfig.homeContent.
		BrowserController controller = pageStack.getPage(0).controller;
		controller.applyHomeData(AppConfig.homeContent);
	}

	/** Home page data pushed by the server (id to page bytes): kept and stored for the home page. */
	public static void applySettings(Hashtable map)
	{
		for(Enumeration keys = map.keys(); keys.hasMoreElements();)
		{
			Object key = keys.nextElement();
			AppConfig.homePageData.put(key, map.get(key));
		}
		sendPendingPages(map);
	}

	/** Device data pushed by the server: becomes the home content of tab 0. */
	public final void applyExtraData(byte[] data)
	{
		AppConfig.homeContent = data;
		// Before startup has built tab 0, the data is only kept in AppConfig.
		if(pageStack != null && pageStack.getPageCount() > 0)
			applyHomeContent();
	}

	/** A new item list arrived: the home page in tab 0 is opened again with it. */
	public final void refreshItems()
	{
		if(pageStack != null && pageStack.getPageCount() > 0)
			loadSession(null);
	}

	/** Stores a bookmark at index (0 = first) of the bookmark list. */
	public final void addBookmark(int index, String title, String url)
	{
		Vector bookmarks = ClearDataDialog.loadBookmarks();
		// An index out of range appends instead: with 3 bookmarks, index 7 becomes 3. A null title
		// falls back to the url.
		if(index < 0 || index > bookmarks.size())
			index = bookmarks.size();
		bookmarks.insertElementAt(new String[] { title != null ? title : url, url }, index);
		ClearDataDialog.saveBookmarks(bookmarks);
	}

	/**
	 * The answer to a MessageDialog shown on the tab container. Download manager dialogs: delete
	 * (idAlertFile) and download again (idAlertFull) act on OK. Update offers: OK goes on to the
	 * system-browser warning, whose OK downloads; Cancel leaves (the forced one ends the program).
	 * The other ids only inform.
	 */
	public final void onDialogResult(int id, boolean ok)
	{
		// The download manager answers are acted on only when that page is the current tab.
		Page page = pageStack != null ? pageStack.getCurrentPage() : null;
		if(page instanceof DownloadManagerPage)
		{
			DownloadManagerPage manager = (DownloadManagerPage)page;
			if(ok && id == idAlertFile)
				manager.stopTask(true);
			else if(ok && id == idAlertFull)
				manager.retryTask();
		}
		// Cancel reuses commandAction with the canvas as the displayable, so it behaves like the
		// cancel command of the update form.
		if(id == idWarnCookie || id == idFlagClipboard)
		{
			// OK first warns that the system browser will fetch the update; its OK downloads.
			if(ok)
				showCallWarning();
			else
				commandAction(cancelUpdateCommand, canvas);
		}
	}

}

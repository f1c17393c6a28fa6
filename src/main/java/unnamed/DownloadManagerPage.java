/*
 * Keeps a persistent list of at most 50 download tasks, shows it in a ListView and runs downloads
 * one at a time through Dispatcher2 HTTP requests. Tasks live in the static Vector tasks, which
 * ensureLoaded fills lazily from PrefStore key 65558 and saveTasks writes back. startNextDownload
 * promotes a waiting task to running, builds a GET (ranged when resumable) and enqueues it.
 * onResponse appends each body to the task's output stream, detects completion or failure and asks
 * for the next range, while onError and onRangeError retry or restart. Menu codes, keys and LCDUI
 * commands (rename, details, copy URL) all act on the task selected in taskList.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 下载管理页面控制器
 *
 */
public final class DownloadManagerPage extends Page implements PageActions, Runnable,CommandListener {

	/** 当前选中的任务 */
	public DownloadTask currentTask;

	/**
	 * Owning controller, used to open finished files and as the target when pasting into the
	 * rename box.
	 */
	private final BrowserController2 app;

	/** 当前正在进行的请求 */
	private HttpRequest request=null;

	/** 当前正在下载的任务 */
	private DownloadTask downloadingTask=null;

	/** 任务列表组件 */
	private static ListView taskList=null;

	/**
	 * Shared by all pages; each new request takes the next value as its requestId, and onResponse
	 * drops any response whose id differs from the current request's id.
	 */
	private static int requestSeq=0;

	/** 所属画布 */
	private AppCanvas pageStack;

	/** 复制下载链接命令 */
	private final Command cmdCopyUrl =new Command(LocaleManager.translate("otj_copy_url"), Command.SCREEN,1);
	/** 粘贴 */
	private final Command cmdPaste=new Command(LocaleManager.translate("qtj_mi_paste"), Command.SCREEN,1);
	/** 确定命令 */
	private final Command cmdOk=new Command(LocaleManager.translate("qtj_game_ok"),Command.SCREEN,1);
	/** 后退命令 */
	private final Command cmdBack=new Command(LocaleManager.translate("qtj_game_back"),Command.BACK,1);

	/**
	 * Newest task sits at index 0 because addTask inserts at the front; null until ensureLoaded
	 * runs.
	 */
	public static Vector tasks=null;//下载任务列表

	/** 最近创建的下载管理页，供 stopAll 使用 */
	private static DownloadManagerPage active;

	/**
	 * Created only by menu code 188 and read back by commandAction when cmdOk or cmdPaste fires.
	 */
	private TextBox newName;
	/** 图标 */
	public static Image[] icons;
	/**
	 * 构造方法
	 * @param app 所属应用
	 */
	public DownloadManagerPage(BrowserController2 app, String title,AppCanvas pageStack) {
		super(title,app);


		this.app = app;

		this.pageStack = pageStack;
		//控制器视口的矩形范围
		viewport = new Rect(pageStack.pageArea);
		// Reads stored tasks and icons only the first time; later pages reuse the static vector.
		ensureLoaded();
		// stopAll reaches the most recently constructed page through this field.
		active = this;

	}


	/** 前台是否空闲 */
	public final boolean isIdle() {
		// markBusy is what sets the busy flag tested here.
		if(((AppCanvas)super.appCanvas).busy==false)
			return true;

		return false;
	}

	/** 绘制页面视图 */
	public final void paint(Graphics g) {
		//背景
		g.setColor(Fonts.colors[0]);
		// The whole viewport is filled with background colour 0 before the items are drawn over
		// it.
		g.fillRect(0, 0, viewport.width, viewport.height);

		//绘制列表项
		taskList.paintItems(g);
	}

	/**
	 * 页面事件响应调用接口
	 * @param action 页面调用事件
	 */
	public final void runAction(int action) {
		// Actions use the same path as menu codes, with subcommand -1.
		handleCommand(action,-1);
	}

	/**
	 * 重新设置控制器大小
	 * @param px 控制器的X,Y,Width,Height
	 */
	public final void layout(int px, int py, int pw, int ph) {
		//重新设置视口的矩形范围
		viewport.set(px, py, pw, ph);

		// Relies on enter having created taskList; the list is given the new rectangle and then
		// re-themed.
		taskList.setViewport(viewport);
		taskList.onThemeChange();
	}

	/**
	 * 命令消息
	 * @param command 消息码
	 * @param subcommand 子消息码
	 */
	public final void handleCommand(int command, int subcommand){
		// Codes 171 to 192 and 212 end here with a return; any other code, and a CMD_MENU that
		// opens no menu, falls through to the superclass.
		switch(command)	{

			case AppCanvas.CMD_MENU:
				// A menu opens only when none is showing, the canvas is idle, a real task (state
				// not -1 or -2) is selected and the list has items.
				if(super.appCanvas.menu==null
						&& !((AppCanvas)super.appCanvas).busy
						&& currentState()!=-2
						&& currentState()!=-1
						&& taskList.getItemCount()>0){
					currentTask=(DownloadTask)taskList.getSelected();

					Menu taskMenu = new Menu(screen);
					super.appCanvas.menu = taskMenu;

					int index=taskList.getSelectedIndex();
					// flag starts at 8 and is lowered to 2 or 0 by the state checks below; it goes
					// to MenuItem as each item's last argument.
					int flag=8;
					int currentState;
					// State 3 (complete) gets Open; states other than 0 and 1 get Continue;
					// waiting or downloading tasks get Pause, which uses the same code 171 as
					// Open.
					if((currentState=currentState())==3){
						DownloadTask d=(DownloadTask)taskList.getSelected();
						if(StringUtils.getFileType(d.fileName)==-1){
							// A completed file whose type StringUtils cannot recognise gets flag 2
							// on its Open item.
							flag=2;
						}
						taskMenu.add(new MenuItem(LocaleManager.translate("qtj_mi_open"), 171, this, flag)); //打开
					}
					else if(currentState!=1
							&& currentState!=0){
						// Paused (2) or failed (4) tasks give Continue flag 0; any other state
						// keeps 8.
						if(currentState==2||currentState==4){
							flag=0;
						}
						taskMenu.add(new MenuItem(LocaleManager.translate("otj_download_manager_download_continue"), 181, this, flag)); //继续
					}	else {
						taskMenu.add(new MenuItem(LocaleManager.translate("qtj_download_pause"), 171, this, 0)); //暂停
					}
					// Delete gets flag 0 for any non-negative state; otherwise it keeps whatever
					// flag the branch above left.
					if(currentState>=0){
						flag=0;
					}
					taskMenu.add(new MenuItem(LocaleManager.translate("qtj_mi_del"), 172, this, flag)); //删除
					// Redownload gets flag 0 only for complete or failed tasks, 2 otherwise;
					// Rename likewise gets 0 only when complete.
					int againFlag=2;
					if(currentState==3||currentState==4){
						againFlag=0;
					}
					taskMenu.add(new MenuItem(LocaleManager.translate("otj_download_manager_again"), 173, this, againFlag)); //重新下载
					taskMenu.add(new MenuItem(LocaleManager.translate("otj_download_manager_des"), 174, this, 0)); //详细信息
					taskMenu.add(new MenuItem(LocaleManager.translate("otj_download_manager_task_rename"), 188, this, currentState==3?0:2)); //重命名

					// 显示出该菜单
					if (taskMenu.getCount() > 0) {
						taskMenu.pack();
						// Right-aligns the menu 20 pixels from the screen edge and places it at
						// the selected row below the header.
						int x = screen.getWidth() - taskMenu.getWidth() - 20;
						// Example: header height 20, row height 30, selected index 5, top index 2
						// gives y = 20 + 3*30 = 110.
						int y = BrowserPainter.itemHeight+(index-taskList.getTopIndex())*taskList.itemHeight;
						if(index==0){
							y+=taskList.itemHeight/2;
						}
						// Pulls the menu up so its bottom stays above the bottom bar.
						if (y + taskMenu.getHeight() > screen.getClip().height-BrowserPainter.barHeight) {
							y = screen.getClip().height-BrowserPainter.barHeight - taskMenu.getHeight();
						}
						taskMenu.setPosition(x, y);
						screen.repaint();
					}
					// Returning here keeps the superclass from handling the menu key a second
					// time.
					return;
				}
				break;
			case 171:
				BrowserController2.countEvent("DM_open");
				// activateSelected handles the selected row for both Open and Pause, which share
				// this code.
				taskList.activateSelected();
				return;
			case 172:
				// Only asks for confirmation; currentTask is recorded first because stopTask and
				// retryTask act on currentTask rather than on the selection.
				if(currentState()!=-2
						&&currentState()!=-1){
					currentTask=(DownloadTask)taskList.getSelected();

					BaseScreen curPage;
					if((curPage = screen.getCurrentPage()) instanceof Controller)
						((Controller)curPage).dialog = new MessageDialog(screen,LocaleManager.translate("otj_download_manager_delete_info"),6, BrowserController2.idAlertFile,true,LocaleManager.translate("otj_download_manager_task_delete_tip"));
				}
				return;
			case 173:
			{
				// Records the task for retryTask, then opens the redownload confirmation dialog on
				// the current page.
				currentTask=(DownloadTask)taskList.getSelected();
				BaseScreen curPage;
				if((curPage = screen.getCurrentPage()) instanceof Controller)
					((Controller)curPage).dialog = new MessageDialog(screen,LocaleManager.translate("otj_download_manager_download_again"),1, BrowserController2.idAlertFull,true);
				return;
			}
			case 174:
			{
				//显示任务详细信息
				DownloadTask t=(DownloadTask)taskList.getSelected();
				Form form = new Form(LocaleManager.translate("otj_download_manager_des"));
				String name = LocaleManager.translate("qtj_download_filename") + t.fileName;
				String url = LocaleManager.translate("qtj_download_file_url") + ":" + t.fileUrl;
				String local = LocaleManager.translate("qtj_download_local_url") + ":" + t.localPath;
				String state = LocaleManager.translate("qtj_download_file_state_continue");
				// Every state other than 3 is shown with the "continue" text.
				if(t.state==3){
					state = LocaleManager.translate("qtj_download_file_state_complete");
				}
				String stateLine = LocaleManager.translate("qtj_download_file_state") + ":" + state;
				String total = LocaleManager.translate("qtj_download_total_size") + ":" + t.totalSize + " B";
				// Downloaded size is clamped to totalSize: totalSize 1000 with downloaded 1200
				// shows 1000.
				String downloaded = LocaleManager.translate("qtj_download_downloaded_size") + ":"
						+ (t.totalSize < t.downloaded ? t.totalSize : t.downloaded) + " B";
				String support = LocaleManager.translate("qtj_download_supprort_last_download")
						+ LocaleManager.translate("qtj_download_supprort_server_support");
				form.append(name);
				form.append(url);
				form.append(local);
				form.append(stateLine);
				form.append(total);
				form.append(downloaded);
				form.append(support);
				form.addCommand(cmdBack);
				form.addCommand(cmdCopyUrl);
				// Back and Copy URL on this form are handled in commandAction.
				form.setCommandListener(this);
				screen.show(form);
				return;
			}
			case 181:
				// Continue puts the selected task back to waiting and lets the queue pick it up.
				restartCurrent();
				return;
			// Codes 183 to 186 are consumed with no action so they never reach the superclass.
			case 183:
				return;
			case 184:
				return;
			case 185:
				return;
			case 186:
				return;
			case 188:
			{
				DownloadTask selected=(DownloadTask)taskList.getSelected();
				// Text box capacity is 100 plus the current name length, so a 12-character name
				// allows 112 characters.
				int limit=100;
				if(selected.fileName != null) {
					limit=limit+selected.fileName.length();
				}

				newName=new TextBox(LocaleManager.translate("otj_download_manager_task_rename"), selected.fileName, limit, TextField.ANY);
				newName.addCommand(cmdOk);
				newName.addCommand(cmdBack);
				newName.addCommand(cmdPaste);
				newName.setCommandListener(this);
				screen.show(newName);
				return;
			}
			case 192:
				//打开已完成的文件
				DownloadTask done=(DownloadTask)taskList.getSelected();
				// Only a completed task is opened, at the path FileManager.resolvePath builds from
				// name and folder.
				if(done != null && done.state==3)
					app.showNotify(FileManager.resolvePath(done.fileName, done.localPath));
				return;
			case 191:

				screen.goBack();
				return;
			case 212:
				// Moving up from the first item wraps to the last.
				if(taskList.getSelectedIndex()==0){
					taskList.selectLast();
					return;
				}
				taskList.selectPrevious();
				return;

		}

		// Unhandled codes, and a menu request that was refused, go to the superclass.
		super.handleCommand(command, subcommand);
	}

	/**
	 * 页面进入调用
	 * @param msg 消息
	 */
	public final void enter(WindowMessage msg){
		//加载任务列表
		ensureLoaded();

		// Each entry builds a fresh ListView; paint, layout and the menu all work on this static
		// instance.
		taskList=new ListView(this);
		// The list starts at x 0 but keeps the viewport's y offset.
		Rect rc = new Rect(0, viewport.y, viewport.width, viewport.height);
		taskList.setViewport(rc);

		//注册协议事件
		Dispatcher2.getInstance().addKeyedCallback((byte) 3, this);
		super.enter(msg);
		SessionManager.getTheme().setEnabled(false);


		super.menuBar.setActive(true);
	}

	/**
	 * 事件处理
	 * @param msg 消息
	 */
	public final boolean handleEvent(WindowMessage msg){

		// Pointer y is made relative to the viewport before the list sees it.
		int y=msg.lParam-viewport.y;
		// Event types from 260 up are treated as pointer events and always reported handled, even
		// outside the list.
		if((msg.getEType() >= 260 )){
			// The raw y is compared with content height plus one header row; only hits inside that
			// span reach the list, with the translated y.
			if(msg.lParam<taskList.contentHeight+BrowserPainter.itemHeight){
				msg.lParam=y;
				taskList.onPointerEvent(msg);

			}

			return true;
		}

		// Keys are tried first; the superclass sees the event only when handleKey returns false.
		boolean handled=handleKey(msg) || super.handleEvent(msg);
		// After each non-pointer event a completed selection shows its local folder as a tip.
		currentTask = (DownloadTask)taskList.getSelected();
		if(currentTask != null && currentTask.state==3)
		{
			String tip = 	currentTask.localPath.substring("file:///".length());
			tip = LocaleManager.translate("qtj_download_local_url")+":"+"\n"+tip;
			pageStack.showTip(tip, true);
		}
		return handled;

	}

	/**
	 * 按键及命令处理
	 * @param msg 消息
	 * @return 是否已处理
	 */
	private boolean handleKey(WindowMessage msg){
		// Only event type 257 is handled here; every other type returns false.
		if(msg.getEType() == 257){
			//对command的处理
			if (screen.isClearKey(msg.wParam)){
				if(!((AppCanvas)super.appCanvas).busy
						&& taskList.getItemCount()>0){
					handleCommand(172,-1);
					return true;
				}
				if(((AppCanvas)super.appCanvas).busy){
					super.appCanvas.handleCommand(AppCanvas.CMD_CLOSE_TAB,-1);
					return true;
				}
			}
			//对软键的键码进行处理
			int keyCode=Fonts.mapKey(msg.wParam);
			if(keyCode==-1)
				keyCode=Fonts.mapKey(msg.lParam);

			switch(keyCode){
				// Codes 2 and 10 are swallowed.
				case 2:
				case 10:
					return true;
				// At the top of the list, or when it is empty, these keys select row 0, mark the
				// canvas busy and refresh focus; otherwise control falls through into the cases
				// below.
				case 20:
				case 23:
				case 25:
					if(taskList.getItemCount()==0
							||(taskList.getSelectedIndex()<=0)
					){
						taskList.setSelected(0);
						markBusy(true);


						onFocus();

						return true;
					}
				// Same test with an exact index 0; when it fails, control continues into 19 and
				// 21.
				case 22:
					//是否在列表顶部或列表为空
					if(taskList.getItemCount()==0
							||(taskList.getSelectedIndex()==0)){
						taskList.setSelected(0);
						markBusy(true);


						onFocus();

						return true;
					}
				// While busy these keys are left to the canvas by returning false; when idle they
				// fall into default.
				case 19:
				case 21:
					if(((AppCanvas)super.appCanvas).busy){
						return false;

					}
				default:
					// Re-maps from wParam alone, with no lParam fallback.
					keyCode=Fonts.mapKey(msg.wParam);
					if(keyCode==AppCanvas.CMD_MENU){
						//菜单处理
						if(super.appCanvas.menu==null
								&&isIdle()){
							handleCommand(AppCanvas.CMD_MENU, -1);
							return true;
						}
						return false;
					}

					//List的方向键处理
					return taskList.onKey(msg);
			}
		}
		return false;
	}

	/**
	 * 当前页面为活动页面时刷新焦点
	 */
	public final void onFocus() {
		// Focus is refreshed only when this page is the canvas's current page.
		if (((AppCanvas)super.appCanvas).getCurrentPage() == this) {

			super.onFocus();
		}
	}

	/**
	 * Adds a task at the front, drops the oldest when 50 are held, saves, refreshes the list and
	 * tries to start it.
	 */
	public final void addTask(DownloadTask newTask) {
		// At 50 tasks the last (oldest) element is removed first, so the size stays at 50.
		if (tasks.size() == 50) {
			tasks.removeElementAt(tasks.size() - 1);
		}

		tasks.insertElementAt(newTask, 0);

		// Saved before the list view is rebuilt, so storage holds the new task even when no list
		// exists.
		saveTasks();

		ListView.topExpanded=true;
		if (taskList != null) {
			taskList.rebuildItems(tasks);
			taskList.setSelected(0);
		}
		// Starts the new task only if nothing else is in state 1.
		startNextDownload();
	}

	/** 任务列表是否已满 */
	public static boolean isTaskListFull() {
		ensureLoaded();
		if (tasks.size() >= 50)
			return true;
		else
			return false;
	}

	/** 下载 */
	private void startDownload(DownloadTask task){
		// Finished tasks are left alone; unlike startNextDownload, no Content-Length header is
		// set, no stream is opened and small resumable files get no range.
		if (!task.isDone()) {
			HttpRequest req = new HttpRequest(56, task.fileUrl, null);
			//分段请求
			String range="";
			// Files over 307200 bytes of a resumable task are fetched in ranges of that size.
			// Example: downloaded 0, totalSize 1000000 sends "bytes=0-307200"; near the end the
			// upper bound is clamped to totalSize-1.
			if(task.resumable && task.totalSize>307200){
				if(task.downloaded+307200<task.totalSize){
					range="bytes="+task.downloaded+"-"+(task.downloaded+307200);
				}
				else{
					range="bytes="+task.downloaded+"-"+(task.totalSize-1);

				}
				req.setHeader("range", range);
			}
			// The URL passed to the constructor is fileUrl, while target is set to requestUrl.
			req.target = task.requestUrl;
			req.persistent = true;
			req.method = "GET";
			// A fresh id makes onResponse ignore late responses to earlier requests.
			requestSeq++;
			req.requestId = requestSeq+"";

			req.setHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
			if(task.referer != null && !task.referer.trim().equals("")) {
				req.setHeader("Referer", task.referer);
			}
			//设置当前请求
			request = req;
			downloadingTask = task;

			Dispatcher2.getInstance().enqueue(req);
		}
	}

	/**
	 * 线程方法
	 */
	public void run() {
		// Loops forever; an interrupt is only printed and the loop goes on.
		while(true){
			startNextDownload();
			try{
				Thread.sleep(2000L);
			}
			catch(InterruptedException e2){
				e2.printStackTrace();
			}
		}
	}

	/** 启动下一个下载任务 */
	public final void startNextDownload() {
		//查找一个正在下载的任务
		DownloadTask downloading = findTaskByState(1);
		// A new task starts only when no task is in state 1, so at most one runs at a time through
		// this path.
		if (downloading == null) {
			//查找一个等待中的任务
			DownloadTask waiting = findTaskByState(0);
			//有等待的任务
			if (waiting != null) {
				// Marked running before the request is built, so the next poll does not start a
				// second task.
				waiting.state = 1;

				// When switching to a different task, the previous task's stream is closed.
				if(downloadingTask != waiting && downloadingTask != null){
					downloadingTask.close();
				}
				HttpRequest req = new HttpRequest(56, waiting.fileUrl, null);
				// Large resumable files use the 307200-byte chunks; small resumable files with
				// progress ask for the rest: downloaded 5000 gives "bytes=5000-".
				if(waiting.resumable) {
					if(waiting.totalSize>307200) {
						String range = null;
						if(waiting.downloaded+307200 < waiting.totalSize) {
							range = "bytes="+waiting.downloaded+"-"+(waiting.downloaded+307200);
						}
						else{
							range = "bytes="+waiting.downloaded+"-"+(waiting.totalSize-1);
						}
						req.setHeader("range", range);
					}
					else if(waiting.downloaded>0) {
						String range = "bytes="+waiting.downloaded+"-";
						req.setHeader("range", range);
					}
				}
				req.target = waiting.requestUrl;
				req.persistent = true;
				req.method = "GET";
				requestSeq++;
				req.requestId = requestSeq+"";
				req.setHeader("Content-Length", "0");
				req.setHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
				if(waiting.referer != null && !waiting.referer.trim().equals("")) {
					req.setHeader("Referer", waiting.referer);
				}
				//设置当前请求
				request = req;
				downloadingTask = waiting;
				// The stream is opened before the request is queued so onResponse finds an output
				// to write to; mode 0 uses the one-argument form with null.
				if(waiting.mode==0)
					waiting.openStream(null);
				else{
					waiting.openStream();
				}
				Dispatcher2.getInstance().enqueue(req);
			}
		}
		// Tasks are saved even when nothing was started.
		saveTasks();
	}

	private static DownloadTask findTaskByState(int state) {
		// Scans from the end, so the oldest matching task wins; rows in state -1 or -2 are
		// skipped, and null means no match.
		for (int i = tasks.size() - 1; i >= 0; i--) {//由后向前检查
			DownloadTask task = (DownloadTask) tasks.elementAt(i);

			if (task.state == -1 || task.state == -2)
				continue;

			if (task.state == state)
				return task;
		}

		return null;
	}

	/** 停止一个下载任务 */
	public final void stopTask(boolean del) {
		// With del true the task is stopped, closed and its file deleted; with false it is only
		// removed from the list.
		if (del){
			//如果正在下载，则取消下载句柄
			if (currentTask.state == 1){
				currentTask.state = 2;
				cancelRequest();
			}

			//关闭文件写入流
			if(currentTask.state!=3){
				currentTask.close();
			}
			//删除 正在下载的任务文件
			FileManager.deleteFile(currentTask.fileName,currentTask.localPath);
		}

		// Checked before removal so a removed last row leaves the new last row selected.
		boolean isLast=taskList.isLastSelected();
		//从队列中删除
		taskList.removeSelected();
		saveTasks();
		if(isLast){
			taskList.setSelected(taskList.getItemCount()-1);
		}
		//如果当前没有正在下载的任务
		if(findTaskByState(1)==null)
			startNextDownload();

		// Type 2 keeps the current selection index in the rebuilt list.
		rebuildList(2,taskList.getSelectedIndex());
		onFocus();
	}

	/**
	 * 标记为忙（参数未使用）
	 * @param tag 未使用
	 */
	private void markBusy(boolean tag){
		((AppCanvas)super.appCanvas).busy=true;

		((AppCanvas)super.appCanvas).setState(3);


	}

	/**
	 * 获取当前选择任务的状态
	 * @return
	 * 未选择－1
	 * 等待0
	 * 正在下载1
	 * 暂停2
	 * 完成3
	 */
	public static int currentState(){
		// Returns -1 when nothing is selected, otherwise the selected task's state code.
		if(taskList.getSelected()==null)
			return -1;
		return ((DownloadTask)taskList.getSelected()).state;
	}
	/** 重试当前下载任务 */
	public final void retryTask() {
		DownloadTask task = currentTask;
		// Completed or failed tasks lose their file and progress; a paused task keeps downloaded
		// so it resumes from there.
		if(task.state==3||task.state==4) {
			FileManager.deleteFile(task.fileName,task.localPath);	//删除文件
			task.downloaded = 0;
		}
		task.state = 0;
		startNextDownload();
		// The rebuilt list selects the first row.
		rebuildList(1,0);
	}
	/**
	 * 退出时停止下载：取消请求，关闭文件，保存任务（下载中的任务保存为暂停）
	 */
	public static void stopAll() {
		// Works through the last constructed page; saveTasks then stores running and waiting tasks
		// as paused.
		if (active != null) {
			active.cancelRequest();
			if (active.downloadingTask != null)
				active.downloadingTask.close();
		}
		saveTasks();
	}

	/**
	 * 取消请求
	 */
	public final void cancelRequest() {
		// Only the request this page started most recently is cancelled.
		if (request != null)
			request.cancel();
	}

	/** 释放所有资源 */
	public final void release(){
		// Clears the icon array shared by all pages; activate loads it again.
		if(DownloadManagerPage.icons != null) {
			for(int i=0; i<DownloadManagerPage.icons.length; i++) {
				DownloadManagerPage.icons[i] = null;
			}
			DownloadManagerPage.icons = null;
		}
		pageStack.releaseResources();
	}

	/**
	 * 页面激活事件
	 */
	public final void activate() {
		loadIcons();
		SessionManager.getTheme().setEnabled(false);

	}
	/**
	 * 重新开始当前下载任务
	 *
	 */
	public final void restartCurrent() {
		DownloadTask t = (DownloadTask)taskList.getSelected();
		// Sets the task to waiting; it starts at once only if no other task is running.
		if (t != null) {
			t.state = 0;//等待
			startNextDownload();
		}
	}

	/** 是否能够继续添加下载任务 */
	public static boolean canAddTask() {
		ensureLoaded();
		boolean yes = true;
		// When full, refuses only if the oldest task, which addTask would drop, is still waiting,
		// running or paused.
		if (tasks.size() >= 50) {
			DownloadTask lastTask = (DownloadTask)tasks.lastElement();

			if (lastTask.state == 2 || lastTask.state == 1
					|| lastTask.state == 0)
				yes = false;
		}

		return yes;
	}

	public final void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
		// Rename: an unchanged trimmed name just closes the text box.
		if(c.equals(cmdOk)){
			DownloadTask selected = (DownloadTask)taskList.getSelected();
			String input=newName.getString();
			if(input.trim().equals(selected.fileName)){
				screen.goBack();
				return;
			}

			//如果输入的名字无效，则提示命名错误
			boolean ok=FileManager.isValidFileName(input.trim());
			if(!ok){
				// A non-empty invalid name and an empty name get different error messages.
				if(!input.trim().equals("")){
					super.appCanvas.dialog = new MessageDialog(screen,LocaleManager.translate("otj_download_filename_error"),1, BrowserController2.idWarnLimit,true);
				}
				else{
					super.appCanvas.dialog = new MessageDialog(screen,LocaleManager.translate("otj_download_filename_invaild"),1,BrowserController2.idWarnLimit,true);
				}
				screen.goBack();
				return;
			}
			// The file on disk is renamed first; the task record changes only if that succeeds.
			ok=FileManager.renameFile(selected.fileName,selected.localPath, newName.getString().trim());
			if(ok){
				for(int i=0;i<tasks.size();i++){
					DownloadTask t=(DownloadTask)tasks.elementAt(i);
					// The selected task itself is renamed, not another one with the same name.
					if(t == selected){
						t.fileName=newName.getString().trim();
						// displayName is cleared after the rename.
						t.displayName="";
						tasks.setElementAt(t, i);
						break;
					}
				}
				saveTasks();
				ListView.bottomExpanded=true;
				// A new list is built so the renamed entry is drawn, placed one header row down.
				taskList=new ListView(this);
				Rect rc = new Rect(0, BrowserPainter.itemHeight, viewport.width, viewport.height);
				taskList.setViewport(rc);
				taskList.requestRepaint();
			}
			else{
				super.appCanvas.dialog = new MessageDialog(screen,LocaleManager.translate("otj_download_rename_error"),1, BrowserController2.idWarnLimit,true);
			}
			screen.goBack();return;
		}
		if(c.equals(cmdBack)){
			screen.goBack();return;
		}
		if(c.equals(cmdCopyUrl)){
			// Copies the selected task's URL, shows a notice and closes the details form.
			DownloadTask t=(DownloadTask)taskList.getSelected();
			//复制任务的url
			Clipboard.getInstance().copy(t.fileUrl);
			//提示
			super.showMessage(LocaleManager.translate("qtj_copy_success"),false);
			screen.goBack();
			return;
		}
		if(c.equals(cmdPaste)){
			// Paste runs only when the clipboard has content and leaves the text box open.
			if(Clipboard.getInstance().hasContent())
				Clipboard.getInstance().pasteInto(newName,app);
		}
	}

	/** 获取下载任务列表 */
	public static ListView getTaskList() {
		return taskList;
	}

	/**
	 * 重新载入任务列表
	 * 重新设置选择
	 * 重绘
	 *
	 */
	private void rebuildList(int type,int index){
		// Replaces the static list; types 0 and 1 both select row 0, type 2 selects index.
		taskList=new ListView(this);
		Rect rc = new Rect(0, BrowserPainter.itemHeight, viewport.width, viewport.height);
		taskList.setViewport(rc);

		int selected=0;
		if(type==0)
			selected=0;
		else if(type==1)
			selected=0;
		else if(type==2)
		{
			selected=index;
		}
		//重新设置当前选中
		taskList.setSelected(selected);
		taskList.requestRepaint();
	}
	/**
	 * 网络响应
	 */
	public final void onResponse(HttpRequest req) {
		try
		{
			// prepare runs before body is read.
			req.prepare();
			byte[] body = req.body;//响应消息体

			//没有响应数据
			if(body == null || body.length == 0) {
				if(req.cancelled) return;
				if(downloadingTask.state==3 || downloadingTask.state==2 || downloadingTask.state==4) {
					return;
				}
				if(req.isFinal() && req.requestId.equals(request.requestId)){
					startDownload(downloadingTask);
				}
				return;
			}
			//如果当前的请求为空，则不再处理响应
			if(request == null || !request.requestId.equals(req.requestId)){
				return;
			}
			if(downloadingTask == null) {
				return;
			}

			// Content-Length fills totalSize only while it is still 0; a parse failure leaves it
			// unchanged.
			if(downloadingTask.totalSize == 0) {	//第一次获取文件大小
				String length = request.getHeader("Content-Length");
				try {
					downloadingTask.totalSize = Integer.parseInt(length);
				} catch(Exception e){}
			}

			String length = request.getHeader("Content-Length");
			String range = req.getHeader("Content-Range");
			// For mode 0 the total after "/" in Content-Range wins: "bytes 0-307200/1000000" gives
			// 1000000.
			if(length!=null && !length.trim().equals("") && downloadingTask.mode==0) {
				//总大小
				if(range != null) {
					int index = range.indexOf("/");
					if(index > 0) {
						length = range.substring(index + 1);
					}
				}
				try {
					downloadingTask.totalSize = Integer.parseInt(length);
				} catch(Exception e) {}
			}
			//写数据
			if(body.length> 0 && downloadingTask.state == 1) {
				try {
					if(downloadingTask.output == null) {
						throw new IOException("output == null,can't write");
					}
					downloadingTask.output.write(body, 0, body.length);
					downloadingTask.downloaded += body.length;
				} catch(Exception e) {
					downloadingTask.state = 4;
				}
				onFocus();
			}

			//是否已经下载完成
			if(downloadingTask.isDone()) {
				downloadingTask.close();
				downloadingTask.state = 3;

				BrowserController2.countEvent("download_success");

				rebuildList(0,0);

			}

			//判断异常
			if(downloadingTask.state ==4) {
				downloadingTask.close();
				request.cancel();
				startNextDownload();
			}

			//不可恢复
			if(!req.cancelled && req.isFinal() && downloadingTask.totalSize == 0) {
				downloadingTask.close();
				//设置下载实际大小
				downloadingTask.totalSize = downloadingTask.downloaded;
				//设置任务完成
				downloadingTask.state = 3;

				BrowserController2.countEvent("download_success");
				startNextDownload();
				rebuildList(0,0);
			}

			//继续下载
			if(!req.cancelled && req.isFinal() && downloadingTask.state != 3 && downloadingTask.state != 2
					&& downloadingTask.state !=4) {
				startDownload(downloadingTask);
			}
		} catch(Exception e){
			// A response that cannot be handled fails the task, so the queue moves on.
			if(downloadingTask != null && downloadingTask.state == 1) {
				downloadingTask.state = 4;
				downloadingTask.close();
				startNextDownload();
			}
		}
	}
	/**
	 * 错误处理
	 */
	public final void onError(int errcode, HttpRequest req, String details) {
		// Retries while retries is below 3, giving three retries; then "fileName=url" is added to
		// the history, saved, and the task fails.
		if(!downloadingTask.isDone()) {
			if(downloadingTask.retries < 3) {
				downloadingTask.retries++;
				startDownload(downloadingTask);
			} else {

				BrowserController2.historyStack.addElement(downloadingTask.fileName + "=" + req.url);
				BrowserController2.saveHistory();

				downloadingTask.state = 4;
				downloadingTask.close();
				startNextDownload();
				onFocus();
			}
		}
	}
	/**
	 * range错误
	 */
	public final void onRangeError(int errCode, HttpRequest req, Vector v) {
		// Only code 6009 is handled: resuming is turned off, progress reset and the stream
		// reopened for a full download.
		if(errCode == 6009) {
			//不可恢复断点续传
			downloadingTask.resumable = false;
			//整个文件重新写入
			downloadingTask.downloaded = 0;
			downloadingTask.openStream();
			HttpRequest newReq = new HttpRequest(56, downloadingTask.fileUrl, null);
			// The old request's headers are reused without the range header.
			Hashtable h=req.headers;
			h.remove("range");
			if(h == null) {
				newReq.headers.clear();
			} else {
				newReq.headers = h;
			}

			newReq.target = downloadingTask.requestUrl;
			newReq.persistent = true;
			newReq.method ="GET";
			requestSeq++;
			newReq.requestId = requestSeq+"";
			newReq.setHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
			// The new request becomes current, so responses to the old one are dropped.
			request = newReq;
			Dispatcher2.getInstance().enqueue(newReq);
		}
	}

	/**
	 * 从存储的数据中读取任务
	 *
	 */
	private static void loadTasks(byte[] buff) {
		// Layout: an int count, then per record an int length and a payload of fileName, fileUrl,
		// downloaded, totalSize, state, mode and localPath; each string is a length int followed
		// by its bytes.
		int offset = 0;
		int size = StringUtils.readInt(buff, 0);
		offset += 4;
		for (int i = 0; i < size; i++) {
			DownloadTask task = new DownloadTask();
			int listLen=StringUtils.readInt(buff, offset);
			offset+=4;
			int pos = offset;
			int len = StringUtils.readInt(buff, pos);
			pos += 4;
			task.fileName = DownloadTask.readString(pos, len, buff);
			pos += len;

			len = StringUtils.readInt(buff, pos);
			pos += 4;
			task.fileUrl = DownloadTask.readString(pos, len, buff);
			pos += len;

			task.downloaded = StringUtils
					.readInt(buff, pos);
			pos += 4;

			task.totalSize = StringUtils.readInt(buff, pos);

			pos += 4;
			task.state = StringUtils.readInt(buff, pos);

			pos += 4;
			task.mode = StringUtils.readInt(buff, pos);

			pos += 4;
			len = StringUtils.readInt(buff, pos);
			pos += 4;
			task.localPath = DownloadTask.readString(pos, len, buff);
			//跳过整条记录
			offset+=listLen;
			tasks.addElement(task);

		}
	}

	/**
	 * 保存下载任务
	 */
	public static void saveTasks() {
		try {
			if (tasks == null) return;

			// The record count is written before the records.
			ByteWriter bw = new ByteWriter((byte) 1);
			// The count written here is the number of records, header rows (-1, -2) not counted;
			// loadTasks trusts it.
			int count = 0;
			for (int i = 0; i < tasks.size(); i++) {
				int st = ((DownloadTask) tasks.elementAt(i)).state;
				if (st != -1 && st != -2)
					count++;
			}
			bw.write(StringUtils.intToBytes(count), 0, 4);
			for (int i = 0; i < tasks.size(); i++) {
				DownloadTask task = (DownloadTask) tasks.elementAt(i);
				if (task.state == -1 || task.state == -2)
					continue;

				ByteWriter infoWriter = new ByteWriter((byte) 1);
				DownloadTask.writeString(task.fileName,infoWriter);

				DownloadTask.writeString(task.fileUrl,infoWriter);
				DownloadTask.writeInt(task.downloaded,infoWriter);
				DownloadTask.writeInt(task.totalSize,infoWriter);

				//下载中或等待中的任务保存为暂停
				if (task.state != 1 && task.state != 0)
					DownloadTask.writeInt(task.state,infoWriter);
				else
					DownloadTask.writeInt(2,infoWriter);
				DownloadTask.writeInt(task.mode,infoWriter);
				DownloadTask.writeString(task.localPath,infoWriter);
				byte[] infobuff = infoWriter.toBytes();

				// Each record is prefixed with its byte length, which loadTasks uses to step over
				// it.
				bw.write(StringUtils.intToBytes(infobuff.length), 0, 4);
				bw.write(infobuff, 0, infobuff.length);
			}

			byte[] buff = bw.toBytes();
			// Same key that ensureLoaded reads from.
			PrefStore.getInstance().putBytes(65558, buff);
		}
		catch(Exception e){}
	}

	/** 是否已经有该任务了 */
	public static boolean containsUrl(String url) {
		ensureLoaded();

		// Exact match against fileUrl over every entry, header rows included.
		for (int i = 0; i < tasks.size(); i++) {

			DownloadTask task = (DownloadTask)tasks.elementAt(i);

			if (url.equals(task.fileUrl)) {
				return true;

			}

		}

		return false;
	}

	private static void loadIcons() {
		Image image = null;
		try {
			// The fallback image is read on every call, even when the icons already exist.
			image = Image.createImage("/image.png");
		} catch(Exception e){}
		if(icons == null) {
			// Screen type 1 selects image type 1; every other type uses 0.
			int type=AppConfig.getScreenType()==1?1:0;
			icons = new Image[5];
			for(int i=0; i<icons.length; i++)
			{
				try {
					// Five 16 by 16 icons are taken from one file by index; a null result is
					// replaced by the fallback image.
					icons [i] = AppConfig.loadImage("qb_download.png", i,type, 16,16,true);
					//加载失败时使用默认图片
					if(icons[i] == null && image != null) {
						icons[i] = image;
					}
				}
				catch(Exception e){e.printStackTrace();}
			}
		}
	}

	private static void ensureLoaded() {
		// Runs once, while tasks is null; afterwards tasks is non-null even when nothing was
		// stored, and icons are loaded only on that first pass.
		if (tasks == null) {
			tasks = new Vector();
			byte[] buff = PrefStore.getInstance().getBytes(65558);
			if (buff != null) {
				loadTasks(buff);
			}

			loadIcons();

		}
	}
}

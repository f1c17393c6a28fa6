/*
 * Lets the user pick a file name and a target folder for a resource or a web page, then either
 * writes the bytes straight to a file (page saves) or hands a DownloadTask to the controller. The
 * constructor builds a map from translated folder labels to device paths, restores the last folder
 * from preferences and static fields, resolves a default name, and calls layoutRects, whose
 * rectangles paint and the touch hit tests share. Key and touch input move focus over five
 * controls (name, folder, open/install, save, settings link) and run doAction, which edits the
 * name in a TextBox, opens the folder picker, opens the file or saves. Write and download failures
 * reach showError as codes in BrowserController2.historyCount and become a MessageDialog. While a
 * dialog is set it takes all input, and its answer comes back through onDialogResult.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Canvas;

/**
 * 下载保存屏幕。
 * 继承自 {@link unnamed.BaseScreen}，实现 {@link unnamed.InputListener}
 * 和 {@link javax.microedition.lcdui.CommandListener}。
 * <p>
 * 本屏幕负责用户设置下载文件名和保存路径。
 * 页面保存模式（4）直接写出文件，其余模式创建 {@link unnamed.DownloadTask} 加入下载队列。
 *
 * @see unnamed.BaseScreen
 * @see unnamed.InputListener
 * @see unnamed.DownloadTask
 */
public final class DownloadSaveScreen extends BaseScreen
    implements InputListener, CommandListener {

  /** 上次保存页面的路径（静态共享） */
  private static String savePageDir = "";

  /** 上次保存资源的路径（静态共享） */
  private static String lastSaveDir = "";

  /** 当前聚焦的控件：0=文件名，1=路径，2=打开/安装，3=保存，4=设置链接 */
  private int focus = 0;

  /** 触屏按下时记录的聚焦控件，-1 表示无 */
  private int focusBeforeTouch;

  /** 屏幕标题文本 */
  private String title = "";

  /** 工作模式：2=文件，3=完整图片，4=保存页面 */
  public byte mode = 1;

  /** 下载文件名 */
  public String fileName;

  /** 文件是否可直接打开或安装 */
  private boolean isMedia = false;

  /** 资源 URL */
  private String sourceUrl;

  /** 文件大小 */
  public long size;

  /** 是否处于忙碌状态 */
  private boolean busy = false;

  /** 当前保存目录（路径或目录名称，静态共享） */
  private static String currentDir;

  /** 是否正在选择目录 */
  public boolean pickingDir = false;

  /** 目录名称到目录路径的映射 */
  private Hashtable pathLabels = new Hashtable();

  /** 目录候选列表 */
  private String[] pathList = null;

  /** 目录选择列表的矩形区域 */
  private Rect pickerRect;

  /** 列表行高（像素） */
  private static int rowHeight;

  /** 列表每行步进高度（像素） */
  private static int rowStep = (rowHeight = Fonts.getFont().getHeight()) + 4;

  /** 目录候选列表的选中索引 */
  private int pathIndex = 0;

  /** 返回命令 */
  private static Command backCommand = new Command(LocaleManager.translate("qtj_game_back"), Command.BACK, 2);

  /** 确认命令 */
  private static Command okCommand = new Command(LocaleManager.translate("qtj_game_ok"), Command.OK, 1);

  /** 文件名字段矩形区域 */
  private Rect fileNameRect = new Rect();

  /** 路径字段矩形区域 */
  private Rect dirRect = new Rect();

  /** 打开/安装按钮矩形区域 */
  private Rect actionRect = new Rect();

  /** 保存按钮矩形区域 */
  private Rect saveRect = new Rect();

  /** 设置链接矩形区域 */
  private Rect highlightRect;

  /** 当前显示的对话框 */
  public MessageDialog dialog;

  /** 触屏拖拽状态标志 */
  private boolean dragging;

  /** 拖拽起点 Y 坐标 */
  private int dragStartY;

  /** 文件名标签的 Y 坐标 */
  private int filenameLabelY;

  /** 路径标签的 Y 坐标 */
  private int pathLabelY;

  /** 提示文本起始 Y 坐标 */
  private int contentTopY;

  /** 滚动的文本行数 */
  private int scrollOffset;

  /** 可见行数 */
  private int visibleLines;

  /** 总行数 */
  private int totalLines;

  /** 提示文本的折行结果 */
  private Vector lines;

  /** 浏览器控制器 */
  private BrowserController2 app;

  /** 数据缓冲（未使用） */
  private byte[] pendingData;

  /** 请求头 */
  public Hashtable requestHeaders;

  /** 保存页面的数据 ID */
  public int dataId;

  /** 链接文本所在的行号 */
  private int hereLine;

  /** 链接文本 */
  private String hereText;

  /** 提示文本 */
  private String phoneLimitText;

  /** 文本行高 */
  private int lineHeight;

  /** 编辑文件名时暂存的扩展名部分 */
  private final StringBuffer nameBuffer;

  /** 设置页面 URL */
  public static String settingsUrl = null;

  /** 是否打开过设置页面 */
  public boolean settingsOpened;

  /** 文件类型 */
  private int fileType;

  /**
   * 构造下载保存屏幕。
   *
   * @param mode        工作模式
   * @param listener    监听器（未使用）
   * @param name        初始文件名
   * @param sourceUrl   资源 URL，用于提取默认文件名和读取数据
   * @param controller  浏览器控制器
   */
  public DownloadSaveScreen(byte mode, ProgressListener listener,
      String name, String sourceUrl, BrowserController2 controller) {
    // The fields are filled first. Then initPaths sets a default folder, and the saved preference
    // and the static per-mode folder may replace it. The name is resolved next, and layoutRects
    // runs last because it depends on bounds and isMedia.
    highlightRect = new Rect();
    dragging = false;
    filenameLabelY = 0;
    pathLabelY = 0;
    contentTopY = 0;
    pendingData = null;
    dataId = -1;
    hereLine = 0;
    hereText = LocaleManager.translate("qtj_here");
    phoneLimitText = LocaleManager.translate("qtj_phone_limit");
    // lineHeight comes from the scaled configured font, while layoutRects measures rows with
    // Fonts.getFont(); paint and scrolling space the hint lines by lineHeight + 3.
    lineHeight = AppConfig.getScaledFont(AppConfig.fontId).getHeight();
    // nameBuffer holds the extension split off while the name TextBox is open; commandAction
    // empties it after either command.
    this.nameBuffer = new StringBuffer();
    this.settingsOpened = false;
    fileType = -1;
    this.mode = mode;
    app = controller;
    this.sourceUrl = sourceUrl;
    // initPaths overwrites the static currentDir with the device default and builds pathLabels and
    // pathList before the saved folder below is applied.
    initPaths();

    // 读取上次保存的路径
    char[] savedDir;
    // A saved folder from the preference store wins over the default chosen in initPaths, but only
    // when it has at least one character.
    if ((savedDir = PrefStore.getInstance().getChars(524316)) != null &&
        savedDir.length > 0) {
      try {
        currentDir = new String(savedDir);
      } catch (Exception ex) {}
    }

    // Both null checks leave currentDir a non-null string, which paint and the pathLabels lookups
    // rely on.
    if (currentDir == null) {
      currentDir = StringUtils.getDefaultDirectory();
    }

    if (currentDir == null) {
      currentDir = "";
    }

    // Page saves (mode 4) prefer the folder last used for pages and fall back to the one last used
    // for other saves; an empty static value means none was recorded.
    String dirPath = null;
    if (mode == 4 && !DownloadSaveScreen.savePageDir.equals("")) {
      dirPath = DownloadSaveScreen.savePageDir;
    } else if (!DownloadSaveScreen.lastSaveDir.equals("")) {
      dirPath = DownloadSaveScreen.lastSaveDir;
    }

    if (dirPath != null && !dirPath.equals("")) {
      // The remembered value is a full path, so it is matched back to a folder label, ignoring
      // case; only a match changes currentDir, and when several labels share the path the last one
      // enumerated wins.
      Enumeration enumeration = this.pathLabels.keys();
      while (enumeration.hasMoreElements()) {
        String dirName = (String) enumeration.nextElement();
        if (((String) this.pathLabels.get(dirName)).equalsIgnoreCase(dirPath)) {
          currentDir = dirName;
        }
      }
    }

    // The URL's file name, passed through sanitizeName, is the fallback name or, for page saves,
    // its suffix; resolveFileName also sets isMedia and fileType, which are used below.
    resolveFileName(name, StringUtils.sanitizeName(ResourceStore.getFileName(sourceUrl, true)));
    this.title = LocaleManager.translate("qtj_save");

    // Modes 2 and 3 append a kind to the save title, mode 4 replaces it with the page-save title
    // behind a leading space, and any other mode keeps the plain title.
    if (mode == 2) {
      this.title = this.title + " " + LocaleManager.translate("qtj_ibg_file");
    } else if (mode == 3) {
      this.title = this.title + " " + LocaleManager.translate("qtj_ibg_full_image");
    } else if (mode == 4) {
      this.title = " " + LocaleManager.translate("qtj_save_page");
    }

    // The screen covers the whole canvas: its height is the canvas height, so the bounds.y
    // computed below is zero.
    this.bounds = new Rect(super.canvas.getBounds());
    this.bounds.height = super.canvas.getHeight();
    // Example: a 320 px canvas with 30 px bar and item heights and a 16 px font gives (320 − 30 −
    // 30) / 19 = 13 visible lines.
    this.visibleLines = ((this.bounds.height - BrowserPainter.barHeight) -
      BrowserPainter.itemHeight) / (AppConfig.getScaledFont(AppConfig.fontId).
      getHeight() + 3);

    // Initial focus is the open/install button for files that can be opened, otherwise the save
    // button; the key handlers skip focus 2 when there is no such button.
    if (this.isMedia) {
      this.focus = 2;
    } else {
      this.focus = 3;
    }

    this.bounds.x = 0;
    this.bounds.y = super.canvas.getHeight() - this.bounds.height;
    // layoutRects must run after isMedia is known, because only then does the open/install button
    // get a size.
    this.layoutRects();
  }

  /**
   * 构建路径候选列表
   */
  private void initPaths() {
    // currentDir is static and shared by all instances, so every new screen resets whatever a
    // previous screen left there.
    currentDir = StringUtils.getDefaultDirectory();

    String path;
    // found keeps the first matching label when the default directory equals more than one
    // property path.
    boolean found = false;

    // A directory is offered only when its system property is set and not blank.
    if ((path = System.getProperty("fileconn.dir.music")) != null &&
        !path.trim().equals("")) {
      // Each entry maps a translated label, which the user sees, to the device folder path used
      // when writing.
      this.pathLabels.put(LocaleManager.translate("qtj_download_music"), new String(path));

      // When the default directory is exactly this folder, currentDir shows its label instead of
      // the raw path; later lookups in pathLabels turn the label back into the path.
      if (currentDir.equals(path)) {
        currentDir = LocaleManager.translate("qtj_download_music");
        found = true;
      }
    }

    if ((path = System.getProperty("fileconn.dir.photos")) != null &&
        !path.trim().equals("")) {
      this.pathLabels.put(LocaleManager.translate("qtj_download_photos"), new String(path));

      if (!found && currentDir.equals(path)) {
        currentDir = LocaleManager.translate("qtj_download_photos");
        found = true;
      }
    }

    if ((path = System.getProperty("fileconn.dir.videos")) != null &&
        !path.trim().equals("")) {
      this.pathLabels.put(LocaleManager.translate("qtj_download_videos"), new String(path));

      if (!found && currentDir.equals(path)) {
        currentDir = LocaleManager.translate("qtj_download_videos");
        found = true;
      }
    }

    if ((path = System.getProperty("fileconn.dir.tones")) != null &&
        !path.trim().equals("")) {
      this.pathLabels.put(LocaleManager.translate("qtj_download_tones"), new String(path));

      if (!found && currentDir.equals(path)) {
        currentDir = LocaleManager.translate("qtj_download_tones");
      }
    }

    if (currentDir == null) {
      currentDir = "";
    }

    // The "other" entry maps to its own label; choosing it opens the directory browser instead of
    // setting a folder.
    this.pathLabels.put(LocaleManager.translate("qtj_other"), LocaleManager.translate("qtj_other"));
    // The array has two slots more than pathLabels has entries and receives at most that many
    // names, so at least two trailing slots stay null; the key handlers treat the first null as
    // the end of the list.
    this.pathList = new String[this.pathLabels.size() + 2];
    int index = 0;

    // A memory-card label, if present, is listed first, and the loop below skips it and the phone
    // label so neither appears twice.
    if (this.pathLabels.containsKey(LocaleManager.translate("qtj_memorycard_path"))) {
      this.pathList[index++] = LocaleManager.translate("qtj_memorycard_path");
    }

    // The remaining labels follow in Hashtable enumeration order, which is not sorted, and "other"
    // always fills the last used slot.
    Enumeration keys = this.pathLabels.keys();
    while (keys.hasMoreElements()) {
      String key;

      if ((key = (String) keys.nextElement()).equals(LocaleManager.translate("qtj_other")) ||
          key.equals(LocaleManager.translate("qtj_phone_path")) ||
          key.equals(LocaleManager.translate("qtj_memorycard_path"))) {
        continue;
      }

      this.pathList[index++] = key;
    }

    this.pathList[index] = LocaleManager.translate("qtj_other");
  }

  /**
   * Lays out the controls from top to bottom in content coordinates, wraps the hint text and
   * places the settings link; paint and the touch tests read these rectangles, so it runs again
   * after the folder changes.
   */
  private void layoutRects() {
    Font font = Fonts.getFont();

    // Example with bounds.y 0, itemHeight 30 and a 16 px font (rows of 19 px): the name label sits
    // at 32, the name field at 51, the path label at 70, the folder field at 89, and 89 + 3 + 28 =
    // 120 puts the open/install button at 123.
    int layoutY = bounds.y + 2 + BrowserPainter.itemHeight;
    filenameLabelY = layoutY;
    layoutY += (font.getHeight() + 3);
    fileNameRect.x = 3;
    fileNameRect.width = bounds.width - 9;
    fileNameRect.y = layoutY;
    fileNameRect.height = (font.getHeight() + 3);

    layoutY += (font.getHeight() + 3);
    pathLabelY = layoutY;
    layoutY += (font.getHeight() + 3);
    dirRect.x = 3;
    dirRect.width = bounds.width - 9;
    dirRect.y = layoutY;
    dirRect.height = (font.getHeight() + 3);

    layoutY += 3;
    layoutY += (font.getHeight() + 12);
    // On a 240 px wide screen both buttons start at x 48 and are 144 px wide, which is three
    // fifths of the width, centred.
    actionRect.x = bounds.width / 5;
    actionRect.y = layoutY + 3;

    // 按钮文字的查询结果未使用；只有可打开的文件才有操作按钮尺寸
    if (!isMedia) {
      LocaleManager.translate("qtj_save");
    } else {
      LocaleManager.translate("qtj_save");
      actionRect.width = bounds.width / 5 * 3;
      actionRect.height = (int) (font.getHeight() * 1.5D);
    }

    // Without the open/install button its height stays zero and only 3 px are added, so the save
    // button moves up; in the example it lands at 126 instead of 159.
    layoutY += (actionRect.height == 0 ? 3 : actionRect.height + 12);
    saveRect.x = bounds.width / 5;
    saveRect.y = layoutY + 3;
    saveRect.width = bounds.width / 5 * 3;
    saveRect.height = (int) (font.getHeight() * 1.5D);

    // The hint starts 9 px below the save button's top edge plus its height: 156 + 30 + 3 = 189
    // with the open button in the example, and 156 without it.
    contentTopY = layoutY + (saveRect.height + 6) + 3;

    // wrapLines yields one char array per line, wrapped to the width less a 3 px margin on each
    // side.
    this.lines = StringUtils.wrapLines(phoneLimitText, font, bounds.width - 6, -1);

    hereLine = 0;
    // Finds the first wrapped line that contains the link text; line 0 is used when none does.
    for (int i = 0; i < lines.size(); ++i) {
      if (String.valueOf((char[]) lines.
                                 elementAt(i)).
          indexOf(hereText) >= 0) {
        hereLine = i;
        break;
      }
    }

    // The link's y is the top of its wrapped line, using the same lineHeight + 3 spacing that
    // paint uses for the hint.
    highlightRect.y = contentTopY + hereLine * (lineHeight + 3);

    // The x offset is measured from the start of the wrapped line that holds the link (0 when no
    // line holds it whole).
    String hereLineText = String.valueOf((char[]) lines.elementAt(hereLine));
    int at = Math.max(0, hereLineText.indexOf(hereText));
    highlightRect.x = Fonts.getFont().stringWidth(hereLineText.substring(0, at)) + 3;

    highlightRect.width = Fonts.getFont().stringWidth(hereText);
    highlightRect.height = lineHeight;
    // totalLines counts the control area in font heights plus the hint lines, e.g. 189 / 16 = 11
    // plus lines.size(); keys and drags limit scrolling with it.
    this.totalLines = contentTopY / font.getHeight() + this.lines.size();
  }

  /**
   * Draws the title, then shifts the content up by scrollOffset whole lines inside a clip between
   * the title and the bottom bar, skipping elements outside the visible band. It then restores the
   * clip and draws the scroll thumb, any dialog and the soft-key bar. The folder picker is drawn
   * last, on top of everything.
   */
  protected final void paint(Graphics g) {
    g.setColor(SessionManager.getTheme().getFillColor());
    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    Font f = Fonts.getFont();
    g.setFont(Fonts.getFont());
    BrowserPainter.drawListItem(title, bounds.x,
                                bounds.y, bounds.width,
                                BrowserPainter.alignCenter, g);

    // scrollY turns scrolled lines into pixels, e.g. 2 lines at lineHeight 16 give 38 px; viewTop
    // and viewBottom describe the visible band in the same unscrolled coordinates as the
    // rectangles.
    int scrollY = scrollOffset * (lineHeight + 3);
    Rect clip = StringUtils.getClip(g);
    g.clipRect(bounds.x,
               bounds.y + BrowserPainter.itemHeight,
               bounds.width,
               bounds.height - BrowserPainter.itemHeight -
               BrowserPainter.barHeight);
    g.translate(0, -scrollY);

    int viewTop = scrollY + bounds.y;
    int viewBottom = scrollY + bounds.y + bounds.height -
        BrowserPainter.barHeight;

    // An element is drawn only if it overlaps the band: its bottom lies below viewTop and its top
    // above viewBottom.
    if ((filenameLabelY + lineHeight > viewTop) &&
        (filenameLabelY < viewBottom)) {
      g.setColor(Fonts.colors[1]);
      g.drawString(LocaleManager.translate("qtj_download_filename"), 3,
                   filenameLabelY, Graphics.LEFT | Graphics.TOP);
    }

    if ((fileNameRect.y + fileNameRect.height > viewTop) &&
        (fileNameRect.y < viewBottom)) {
      BrowserPainter.drawTextField(fileName,
                                   null, f, 3,
                                   fileNameRect.y,
                                   fileNameRect.width,
                                   fileNameRect.height, 0,
                                   false, true, true, false, g);
      if (focus == 0) {
        BrowserPainter.drawBevel(3, fileNameRect.y,
                                 fileNameRect.width,
                                 fileNameRect.height,
                                 g);
      }
    }

    if ((pathLabelY + lineHeight > viewTop) &&
        (pathLabelY < viewBottom)) {
      g.setColor(Fonts.colors[1]);
      g.drawString(LocaleManager.translate("qtj_download_path"), 3,
                   pathLabelY, Graphics.LEFT | Graphics.TOP);
    }

    if ((dirRect.y + dirRect.height > viewTop) &&
        (dirRect.y < viewBottom)) {
      String dir = currentDir;

      if (currentDir.startsWith("file://")) {
        dir = currentDir.substring(7);
      }

      BrowserPainter.drawTextField(dir,
                                   null, f, 3,
                                   dirRect.y,
                                   dirRect.width,
                                   dirRect.height,
                                   0, false,
                                   true, true, false, g);

      if (focus == 1) {
        BrowserPainter.
            drawBevel(3, dirRect.y, dirRect.width,
                      fileNameRect.height, g);
      }
    }

    // The drop-down arrow is drawn outside the visibility test, 18 px in from the right edge of
    // the folder field, in the current colour.
    int arrowX = dirRect.x + dirRect.width - 18;
    int arrowY = dirRect.y + 9;
    g.fillTriangle(arrowX, arrowY, arrowX + 8, arrowY, arrowX + 4, arrowY + 4);

    // The test spans from the top of the open/install button to the bottom of the save button.
    if ((saveRect.y + saveRect.height > viewTop) &&
        (actionRect.y < viewBottom)) {
      String label;

      // Both buttons are drawn while either is visible; the clip hides the part that is not.
      if (mode != 4) {
        if (isMedia) {
          label = LocaleManager.translate(fileType == 17 ? "qtj_mi_install" : "qtj_mi_open");
          drawButton(focus == 2, actionRect, label, 97471, g);
        }

        label = LocaleManager.translate("qtj_save");
      } else {
        label = LocaleManager.translate("qtj_save");
      }

      drawButton(focus == 3, saveRect, label, 97471, g);
    }

    // The focused link gets a filled band, and the link text is drawn again over it further down.
    if (focus == 4) {
      SessionManager.getTheme().setEnabled(true);
      g.setColor(SessionManager.getTheme().pickIconColor(true, false, true, true));
      g.fillRect(highlightRect.x,
                 highlightRect.y + 1,
                 highlightRect.width,
                 highlightRect.height - 3);
    }

    g.setColor(Fonts.colors[1]);

    char[] chars;
    int lineY;
    for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
      chars = (char[]) this.lines.elementAt(lineIndex);
      if ((lineY = contentTopY + lineIndex * (lineHeight + 3)) + lineHeight >
          viewTop && lineY < viewBottom) {
        g.drawChars(chars, 0,
                    chars.length, 3,
                    lineY, Graphics.LEFT | Graphics.TOP);
      }
    }

    g.setColor(Fonts.colors[87]);

    // The link text is redrawn in the link colour at its measured x over the plain hint line, then
    // underlined 3 px above the bottom of its rectangle.
    g.drawString(hereText, highlightRect.x,
                 contentTopY + hereLine * (lineHeight + 3),
                 Graphics.LEFT | Graphics.TOP);
    g.drawLine(highlightRect.x,
               highlightRect.y + highlightRect.height - 3,
               highlightRect.x + highlightRect.width - 1,
               highlightRect.y + highlightRect.height - 3);

    g.setColor(Fonts.colors[1]);

    // While the picker is open the soft keys read choose and cancel; otherwise only back is shown.
    String okLabel = this.pickingDir ?
        LocaleManager.translate("qtj_mi_choose") : "";

    String cancelLabel = this.pickingDir ?
        LocaleManager.translate("qtj_game_cancel") :
        LocaleManager.translate("qtj_game_back");
    // The translation and the clip are undone before the scroll thumb and the bars, which use
    // screen coordinates.
    g.translate(0, scrollY);
    StringUtils.setClip(clip, g);

    BrowserPainter.drawVScrollThumb(scrollY,
                                    this.totalLines *
                                    (lineHeight + 3), this.bounds.width,
                                    this.bounds.y +
                                    BrowserPainter.itemHeight,
                                    this.bounds.height -
                                    BrowserPainter.itemHeight -
                                    BrowserPainter.barHeight, g);

    // An open dialog replaces the soft-key labels: a confirm dialog offers details and others OK,
    // a prompt or confirm dialog adds cancel, and any other dialog leaves cancel empty.
    if (this.dialog != null) {
      dialog.setActive(false);
      this.dialog.paint(super.canvas.getBounds().height -
                         BrowserPainter.barHeight, g);

      if (this.dialog.getId() == BrowserController2.idAlertConfirm) {
        okLabel = LocaleManager.translate("qtj_download_details");
      } else {
        okLabel = LocaleManager.translate("qtj_game_ok");
      }

      if (this.dialog.getId() == BrowserController2.idAlertPrompt ||
          this.dialog.getId() == BrowserController2.idAlertConfirm) {
        cancelLabel = LocaleManager.translate("qtj_game_cancel");
      } else {
        cancelLabel = "";
      }
    }

    BrowserPainter.drawTitleBar(this.bounds, okLabel, cancelLabel,
                                g);

    if (this.pickingDir) {
      g.setColor(Fonts.colors[0]);
      // pickerRect is rebuilt on every paint just below the folder field, one rowStep per label,
      // so the touch code tests against the last painted frame; it stays null until the picker has
      // been painted once.
      this.pickerRect = new Rect(this.dirRect.x,
                                 this.dirRect.y +
                                 this.dirRect.height +
                                 2, this.dirRect.width,
                                 this.pathLabels.size() *
                                 (rowHeight + 4));

      g.fillRect(pickerRect.x, pickerRect.y,
                 this.pickerRect.width,
                 this.pickerRect.height);
      int pickY = this.pickerRect.y;
      g.setColor(Fonts.colors[1]);
      if (this.pathLabels.size() > 0) {
        BrowserPainter.drawMenu(this.pathList,
                                Fonts.getFont(),
                                this.pathIndex,
                                this.dirRect.x, pickY,
                                this.dirRect.width,
                                g);
      }
    }
  }

  /**
   * 绘制按钮
   * @param selected 是否选中
   * @param bounds 按钮区域
   * @param label 按钮文字
   * @param themeId 颜色编号（未使用）
   * @param g 画笔
   */
  private static void drawButton(boolean selected, Rect bounds, String label,
                                 int themeId, Graphics g) {
    // Fills the face with the theme colour inside two frames, adds a bevel when selected and draws
    // the label centred; the font and colour are restored at the end so the caller's state is
    // kept.
    int oldColor = g.getColor();

    g.setColor(StringUtils.getThemeColor(97471, AppConfig.themeId));
    g.fillRect(bounds.x + 1, bounds.y + 1, bounds.width - 2,
               bounds.height - 2);
    BrowserPainter.drawFrame(bounds.x + 2, bounds.y + 2,
                             bounds.width - 5, bounds.height - 5,
                             Fonts.colors[58], g);
    BrowserPainter.drawFrame(bounds.x + 1, bounds.y + 1,
                             bounds.width - 3, bounds.height - 3,
                             Fonts.colors[57], g);

    if (selected) {
      BrowserPainter.drawBevel(bounds.x, bounds.y, bounds.width,
                               bounds.height, g);
    }

    Font curFont = g.getFont();
    g.setColor(0xffffff);

    // 文字过宽时依次尝试较小的字体，仍放不下则截断
    if (curFont.stringWidth(label) > bounds.width) {
      if (AppConfig.getFallbackFont(1).stringWidth(label) <= bounds.width) {
        g.setFont(AppConfig.getFallbackFont(1));
      } else if (AppConfig.getFallbackFont(0).stringWidth(label) <= bounds.width) {
        g.setFont(AppConfig.getFallbackFont(0));
      } else {
        label = StringUtils.truncateText(label, bounds.width,
                                         curFont,
                                         AppConfig.getEllipsis());
      }
    }

    // Vertical centring uses the font actually set; a 24 px button with a 16 px font puts the text
    // 4 px down.
    g.drawString(label, bounds.x + bounds.width / 2,
                 bounds.y +
                 (bounds.height - g.getFont().getHeight()) / 2,
                 Graphics.HCENTER | Graphics.TOP);
    g.setFont(curFont);
    g.setColor(oldColor);
  }

  /**
   * Dispatches key events and the three touch phases, and returns true for every event.
   */
  public final boolean handleInput(WindowMessage event) {
    // While a dialog is open it receives every event, and this screen does not react.
    if (this.dialog != null) {
      this.dialog.handleInput(event);
      return true;
    }

    switch (event.getEType()) {
      // 按键
      case 257: {
        int keyCode = event.wParam;
        int gameAction = super.canvas.getGameAction(keyCode);

        // A key the canvas reports as fire calls finish before the game-action checks below run.
        if (super.canvas.isFireKey(keyCode)) {
          this.finish();
        }

        if (super.canvas.isBackKey(keyCode)) {
          super.canvas.popScreen();
        } else if (gameAction == Canvas.FIRE) {
          // In the picker, FIRE opens the directory browser for "other" or takes the highlighted
          // label as the folder, and then closes the picker.
          if (this.pickingDir) {
            if (this.pathList[this.pathIndex].equalsIgnoreCase(LocaleManager.translate("qtj_other"))) {
              new DirectoryBrowser(super.canvas).
                  startOpen(this,
                       LocaleManager.translate("otj_directory_browsing"));
            } else {
              currentDir = this.pathList[this.pathIndex];
            }

            this.pickingDir = false;
            refresh();
          } else {
            this.doAction(this.focus);
          }
        } else if (gameAction != Canvas.DOWN && gameAction != Canvas.RIGHT) {
          if (gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
            if (this.pickingDir) {
              // Moving up past the first entry wraps to the end of the array and walks back over
              // the null slots to the last real entry.
              --this.pathIndex;

              if (this.pathIndex < 0) {
                this.pathIndex = this.pathList.length - 1;

                while (this.pathList[this.pathIndex] == null) {
                  --this.pathIndex;
                }
              }
            } else if (this.scrollOffset > 0) {
              // Up first undoes scrolling; focus moves only once the view is at the top.
              this.scrollOffset--;
            } else {
              // Focus cycles backwards over the five controls, and adding 5 keeps the value
              // non-negative: 0 becomes 4, and without the open button 3 goes to 2 and then to 1.
              this.focus = (this.focus + 5 - 1) % 5;

              if (!this.isMedia && this.focus == 2) {
                --this.focus;
              }
            }

            super.canvas.repaintArea(this.bounds.x, this.bounds.y,
                                     this.bounds.width, this.bounds.height);
          }
        } else {
          // Down or right in the picker steps forward and wraps to 0 at the first null slot.
          if (this.pickingDir) {
            ++this.pathIndex;

            if (this.pathList[this.pathIndex] == null) {
              this.pathIndex = 0;
            }
          } else if (this.focus == 4) {
            // From the link, further presses scroll one line at a time until the bottom, then
            // focus returns to the file name with scrolling reset.
            if (this.scrollOffset < this.totalLines - visibleLines) {
              this.scrollOffset++;
            } else {
              this.focus = 0;
              this.scrollOffset = 0;
            }
          } else {
            // Skips the absent open/install button, so focus goes from 1 straight to 3.
            if (!this.isMedia && this.focus == 1) {
              ++this.focus;
            }

            ++this.focus;
          }

          super.canvas.repaintScreen();
        }
        break;
      }
      // 触屏按下、拖拽、抬起
      case 260:
      case 261:
      case 262: {
        // Adding the scrolled pixels turns the touch y into content coordinates, so it can be
        // tested against the layout rectangles; x needs no change.
        int touchY = event.lParam +
            this.scrollOffset *
            (AppConfig.getScaledFont(AppConfig.fontId).getHeight() + 3);

        if (260 == event.getEType()) {
          // The press selects the control under the finger, and focusBeforeTouch then holds that
          // control, or -1 when nothing was hit; the release runs doAction with it.
          this.focusBeforeTouch = this.focus;

          if (fileNameRect.contains(event.wParam, touchY)) {
            this.focus = 0;
          } else if (dirRect.contains(event.wParam, touchY)) {
            // Tapping the folder field toggles the picker. The buttons react only while the picker
            // is closed, and the link also when it lies outside the picker rectangle.
            if (this.pickingDir) {
              this.pickingDir = false;
            } else {
              this.focus = 1;
              this.pickingDir = true;
            }
          } else if (actionRect.contains(event.wParam, touchY) &&
                     !this.pickingDir) {
            this.focus = 2;
            this.pickingDir = false;
          } else if (saveRect.contains(event.wParam, touchY) &&
                     !this.pickingDir) {
            this.focus = 3;
            this.pickingDir = false;
          } else if (this.highlightRect.contains(event.wParam, touchY) &&
                     (!this.pickingDir ||
                      !this.highlightRect.intersects(this.pickerRect))) {
            this.focus = 4;
            this.pickingDir = false;
          } else {
            this.focusBeforeTouch = -1;
          }

          if (this.focusBeforeTouch != -1) {
            this.focusBeforeTouch = this.focus;
          }

          this.dragStartY = event.lParam;

          if (this.pickingDir) {
            if (this.pickerRect != null &&
                event.lParam > this.pickerRect.y &&
                event.lParam < this.pickerRect.y + this.pickerRect.height &&
                event.wParam < this.pickerRect.x + this.pickerRect.width) {
              BrowserController2.countEvent("path");
              // The picker row comes from the raw y divided by rowStep; 45 px below the picker top
              // with 20 px rows selects index 2.
              this.pathIndex = (event.lParam - this.pickerRect.y) /
                  rowStep;
            }

            refresh();
          }

          super.canvas.repaintArea(this.bounds.x,
                                   this.bounds.y,
                                   this.bounds.width,
                                   this.bounds.height);
          break;
        }

        if (261 == event.getEType()) {
          int step = AppConfig.getScaledFont(AppConfig.fontId).getHeight() + 3;

          // A drag counts only after the finger has moved at least one text line. The view then
          // scrolls by whole lines the other way, and the start point moves to the current y,
          // dropping any remainder.
          if (Math.abs(event.lParam - this.dragStartY) >= step) {
            this.dragging = true;

            if (this.totalLines > this.visibleLines) {
              // Example with 19 px lines: dragging up from y 200 to 150 gives (200 − 150) / 19 = 2
              // lines; the offset is then clamped between 0 and totalLines − visibleLines.
              int rows = (this.dragStartY - event.lParam) / step;

              this.scrollOffset += rows;

              if (this.scrollOffset + this.visibleLines
                  > this.totalLines) {
                this.scrollOffset = (this.totalLines -
                                     this.visibleLines);
              }

              if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
              }

              this.dragStartY = event.lParam;
              super.canvas.repaintArea(this.bounds.x,
                                       this.bounds.y,
                                       this.bounds.width,
                                       this.bounds.height);
            }
          }
          break;
        }

        if (262 == event.getEType()) {
          // A release that ended a drag runs no action. Otherwise a release inside the picker
          // applies the row chosen at press, and the control recorded at press is acted on; with
          // -1 doAction only records the folder.
          if (!this.dragging) {
            if (this.pickingDir) {
              if (this.pickerRect != null &&
                  event.lParam > this.pickerRect.y &&
                  event.lParam < this.pickerRect.y + this.pickerRect.height &&
                  event.wParam < this.pickerRect.x + this.pickerRect.width) {
                this.openSelectedPath();
              }

              this.pickingDir = false;
              refresh();
            }

            this.doAction(this.focusBeforeTouch);
          }

          // Touch state is reset after every release, so the next press starts clean.
          this.focusBeforeTouch = -1;
          this.dragging = false;
        }
        break;
      }
      default:
        break;
    }

    return true;
  }

  /**
   * Applies the highlighted picker entry: "other" (ignoring case) opens the directory browser and
   * leaves currentDir unchanged, and any other entry becomes currentDir as a label.
   */
  public final void openSelectedPath() {
    if (this.pathList[this.pathIndex].equalsIgnoreCase(LocaleManager.translate("qtj_other"))) {
      new DirectoryBrowser(super.canvas).startOpen(this,
          LocaleManager.translate("otj_directory_browsing"));
      return;
    }
    currentDir = this.pathList[this.pathIndex];
  }

  /**
   * Runs the action of a control by its focus number. After any action, unknown numbers included,
   * non-page modes remember the current folder, as a path, in lastSaveDir.
   */
  private void doAction(int action) {
    switch (action) {
      case 0: {
        // 把扩展名移入缓冲，只编辑主文件名
        while ((!this.fileName.endsWith(".")) &&
               (!this.fileName.trim().equals(""))) {
          this.nameBuffer.insert(0,
                  this.fileName.substring(this.fileName.length() - 1));
          this.fileName = this.fileName.substring(0, this.fileName.length() - 1);
        }

        // Example: for "song.mp3" the loop moves "mp3" into the buffer and leaves "song."; this
        // branch drops the dot, leaving "song" to edit and ".mp3" in the buffer.
        if (!this.fileName.trim().equals("")) {
          this.fileName = this.fileName.substring(0, this.fileName.length() - 1);
          this.nameBuffer.insert(0, ".");
        } else {
          // A name without a dot is moved back whole, so "readme" stays fully editable and the
          // buffer is emptied.
          this.fileName = this.nameBuffer.toString();
          this.nameBuffer.delete(0, this.nameBuffer.length());
        }

        String label = LocaleManager.translate("qtj_download_filename");
        // The text box allows 100 characters more than the current name.
        int maxSize = 100;
        if (this.fileName != null) {
          maxSize = 100 + this.fileName.length();
        }

        // Its commands come back to commandAction, which rejoins the stored extension.
        Displayable textBox = new TextBox(label, this.fileName, maxSize, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        super.canvas.showScreen(textBox, true);
        break;
      }
      // Opens the folder picker, the same as tapping the folder field.
      case 1:
        this.pickingDir = true;
        refresh();
        break;
      // Open/install passes the source URL to the controller's showNotify and finishes without
      // saving.
      case 2:
        BrowserController2.countEvent("openclick");
        this.app.showNotify(this.sourceUrl);
        this.finish();
        break;
      case 3: {
        boolean valid;
        if (!(valid = FileManager.isValidFileName(this.fileName))) {
          String[] parts;
          // dotOnly is 1 when the first part from splitFileName starts with a dot and is the whole
          // name. Empty, blank or such names get the "invalid" message, and other rejected names
          // get the "error" message.
          int dotOnly = (parts = FileManager.splitFileName(this.fileName))[0].
              startsWith(".") &&
              parts[0].equalsIgnoreCase(this.fileName) ? 1 : 0;

          if ((this.fileName != null) &&
              (!this.fileName.trim().equals("")) &&
              (dotOnly == 0)) {
            this.dialog = new MessageDialog(super.canvas,
                LocaleManager.translate("otj_download_filename_error"),
                1, BrowserController2.idAlertInfo, true);
          } else {
            this.dialog = new MessageDialog(super.canvas,
                LocaleManager.translate("otj_download_filename_invaild"),
                1, BrowserController2.idAlertInfo, true);
          }

          BrowserController2.countEvent("filename_error");
        }

        if (valid) {
          BrowserController2.countEvent("saveclick");

          // Page saves are written at once; 0 means success, and any other result shows the error
          // recorded in historyCount.
          if (this.mode == 4) {
            if (this.writeFile() == 0) {
              this.busy = false;
              BrowserController2.countEvent("download_success");
              super.canvas.goBack();
              this.app.pageStack.showMessage(LocaleManager.translate("qtj_save_page_success"), false);
              break;
            }
            this.showError(BrowserController2.historyCount);
            break;
          }

          // A URL already in the download manager asks first, and confirming the prompt starts the
          // download through onDialogResult.
          if (DownloadManagerPage.containsUrl(this.sourceUrl)) {
            this.dialog = new MessageDialog(super.canvas,
                LocaleManager.translate("otj_download_override_info"),
                1, BrowserController2.idAlertPrompt, true);
            break;
          }

          this.startDownload();
        }
        break;
      }
      case 4:
        // The returned settings URL is kept in the static settingsUrl; a non-null result marks the
        // page as opened, so finish refreshes the page stack later.
        if ((DownloadSaveScreen.settingsUrl = this.app.openUrlText(LocaleManager.translate("qtj_general_setting_url"), false)) != null) {
          this.settingsOpened = true;
        }

        this.busy = false;
        super.canvas.repaint();
        break;
      default:
        break;
    }

    // 记住最近使用的保存路径
    if (this.mode != 4) {
      // currentDir may be a label or a raw path, and a label is turned into its path before it is
      // remembered.
      if (this.pathLabels.get(currentDir) != null) {
        DownloadSaveScreen.lastSaveDir = (String) this.pathLabels.get(currentDir);
        return;
      }
      DownloadSaveScreen.lastSaveDir = currentDir;
    }
  }

  /**
   * Clears busy and repaints; once the settings page has been opened it also refreshes the page
   * stack, unless focus is on save.
   */
  public final void finish()
  {
    this.busy = false;

    if ((this.settingsOpened) && (this.focus != 3)) {
      this.app.pageStack.refresh();
    }

    super.canvas.repaintArea(this.bounds.x, this.bounds.y, this.bounds.
                             width, this.bounds.height);
  }

  public final boolean isBusy() { return this.busy; }

  public final void setBusy(boolean busy)
  {
    this.busy = busy;
  }

  /**
   * Completes the name edit begun in doAction: OK joins the typed text with the stored extension,
   * and back restores the previous base name with it, so "song" and ".mp3" give "song.mp3" again.
   */
  public final void commandAction(Command c, Displayable d)
  {
    if (c.equals(okCommand)) {
      String text = ((TextBox) d).getString();
      this.fileName = this.nameBuffer.insert(0, text).toString();
    } else if (c.equals(backCommand)) {
      this.fileName = this.nameBuffer.insert(0, this.fileName).toString();
    }

    // Emptying the buffer keeps a stale extension out of the next edit, and the text box is then
    // removed.
    this.nameBuffer.delete(0, this.nameBuffer.length());
    super.canvas.popScreen();
  }

  /**
   * 确定文件名并判断文件能否直接打开
   * @param name 给定的文件名
   * @param urlName 由 URL 提取的文件名
   */
  private void resolveFileName(String name, String urlName)
  {
    // Page saves join the given name and the URL name with an underscore, so "page" and "index"
    // give "page_index"; isMedia stays false for them.
    if (this.mode == 4) {
      String filename;
      if ((urlName != null) && (urlName.length() > 0)) {
        filename = name + "_" + urlName;
      } else {
        filename = name;
      }
      this.fileName = filename;
      return;
    }

    // A non-empty given name wins over the URL name.
    if ((name != null) && (name.length() > 0)) {
      this.fileName = name;
    } else {
      this.fileName = urlName;
    }

    this.isMedia = false;
    this.fileType = StringUtils.getFileType(this.fileName);
    // The extension is everything after the last dot, or the whole name when there is no dot.
    String extension = this.fileName.substring(this.fileName.lastIndexOf('.') + 1);

    // The name counts as openable when its extension is in any extension table (ignoring case) or
    // its fileType is one of the codes listed below.
    for (int i = 0; i < StringUtils.getTables().length && !this.isMedia; i++) {
      ExtensionTable table = StringUtils.getTables()[i];

      for (int j = 0; j < table.size(); j++) {
        if (extension.equalsIgnoreCase(table.get(j))) {
          this.isMedia = true;
          break;
        }
      }
    }

    if (this.fileType != 17 && this.fileType != 19 && this.fileType != 9 &&
        this.fileType != 12 && this.fileType != 13) {
      if (this.fileType == 1 || this.fileType == 2 ||
          this.fileType == 3 || this.fileType == 5) {
        this.isMedia = true;
      }
      return;
    }
    this.isMedia = true;
  }

  /**
   * Asks FileManager for a unique name in the chosen folder, passing the expected size; a label is
   * mapped to its path first.
   */
  public final void buildFileName(long fileSize) {
    if (pathLabels.get(currentDir) != null) {
      fileName = FileManager.makeUniqueNameWithSize(fileName, (String) pathLabels.get(currentDir), fileSize);
      return;
    }
    fileName = FileManager.makeUniqueNameWithSize(fileName, currentDir, fileSize);
  }

  /**
   * Builds the bytes for the mode, makes the name unique and writes the file at dir + fileName,
   * replacing an existing one. Returns 0 on success, 3, 4 or 6 for reported errors, and -1 when
   * there are no bytes; the folder is recorded afterwards except after the early return of 3.
   */
  private int writeFile() {
    String dir;
    if ((dir = (String) this.pathLabels.get(currentDir)) == null) {
      dir = currentDir;
    }

    // Mode 5 takes the configuration bytes, mode 6 has none, mode 4 uses the serialized page and
    // any other mode the data stored for the source URL.
    byte[] data;
    if (this.mode == 5) {
      data = AppConfig.getFileBytes();
    } else if (6 == this.mode) {
      data = null;
    } else if (4 == this.mode) {
      byte[] pageData = this.app.serializePage(this.dataId);

      // 文件头：4 字节标识 + 4 字节数据长度
      byte[] headerBytes = new byte[4];
      headerBytes[0] = 1;
      headerBytes[1] = 47;
      headerBytes[2] = 10;
      headerBytes[3] = -4;

      // The layout is 4 fixed bytes, the page length in big-endian order, then the page; 300 bytes
      // give length bytes 0, 0, 1, 44 and a 308-byte file.
      int pageDataLength = pageData.length;
      data = new byte[pageDataLength + 8];

      byte[] dataLengthBytes = new byte[4];
      dataLengthBytes[0] = ((byte) (pageDataLength >> 24));
      dataLengthBytes[1] = ((byte) (pageDataLength >> 16 & 0xFF));
      dataLengthBytes[2] = ((byte) (pageDataLength >> 8 & 0xFF));
      dataLengthBytes[3] = ((byte) pageDataLength);

      System.arraycopy(headerBytes, 0, data, 0, 4);
      System.arraycopy(dataLengthBytes, 0, data, 4, 4);
      System.arraycopy(pageData, 0, data, 8, pageData.length);
    } else {
      data = SessionManager.getEntryData(this.sourceUrl);
    }

    int result = -1;
    FileConnection connection = null;
    DataOutputStream out = null;
    // Nothing is written when the data is null or empty, and result stays -1.
    if ((data != null) && (data.length > 0))
      try
      {
        if (this.mode == 4 && !this.fileName.endsWith(".rob")) {
          // The suffix is appended before the unique-name step, so the name that is made unique
          // already includes ".rob"; a name that has it from a failed try keeps it once.
          this.fileName += ".rob";
        }

        if (this.pathLabels.get(currentDir) != null)
          this.fileName = FileManager.makeUniqueNameWithSize(this.fileName, (String) this.pathLabels.get(currentDir), data.length);
        else {
          this.fileName = FileManager.makeUniqueNameWithSize(this.fileName, currentDir, data.length);
        }
        // The listing above checked the free space (3: too little).
        if (BrowserController2.historyCount == 3) {
          return 3;
        }
        // The connection is opened for reading and writing; the full file URL is the directory
        // followed directly by the file name.
        connection = (FileConnection) Connector.open(dir + this.fileName, Connector.READ_WRITE);
        // The result code is advanced after each step (-5 to -9). An IOException or
        // SecurityException replaces it with 4 or 6, any other exception with 4, and 0 means the
        // whole write finished.
        result = -5;

        // An existing file of that name is deleted and created again, so no old bytes remain past
        // the new end.
        if (connection.exists()) {
          connection.delete();
        }
        result = -6;

        connection.create();
        result = -7;

        out = connection.openDataOutputStream();
        result = -8;

        out.write(data);
        result = -9;

        out.flush();
        out.close();
        connection.close();
        result = 0;
      } catch (IOException ioex) {
        BrowserController2.historyCount = 4;
        result = 4;
      } catch (SecurityException secex) {
        if (dir.equalsIgnoreCase("file:///C:/")) {
          BrowserController2.historyCount = 4;
          result = 4;
        } else {
          BrowserController2.historyCount = 6;
          result = 6;
        }
      } catch (Exception ex) {
        // Any other failure is reported like an I/O failure.
        BrowserController2.historyCount = 4;
        result = 4;
      } finally {
        // Stream and file are released however the write ended; a second close is ignored.
        try {
          if (out != null) out.close();
          if (connection != null) connection.close();
        } catch (Exception closeEx) {
        }
      }
    // The folder used is kept in a static field and in the preference store, separately for page
    // saves and other saves; the constructor reads back only the latter.
    if (this.mode == 4) {
      savePageDir = dir;
      PrefStore.getInstance().putChars(524310, savePageDir.toCharArray());
    } else {
      lastSaveDir = dir;
      PrefStore.getInstance().putChars(524316, lastSaveDir.toCharArray());
    }

    return result;
  }

  protected final void onResume() {
  }

  /** OK on the override question starts the download; OK ("details") on the permission message opens the settings page. */
  public final void onDialogResult(int id, boolean ok) {
    if (ok && id == BrowserController2.idAlertPrompt) {
      this.startDownload();
    } else if (ok && id == BrowserController2.idAlertConfirm) {
      this.doAction(4);
    }
  }

  /**
   * Turns the chosen name and folder into a path; only a new path (ignoring case) replaces
   * currentDir, is stored under the download preference key and triggers a new layout.
   */
  public final void onFileSelected(String fileName, String dirPath) {
    String newDir;

    if (!(newDir = FileManager.resolvePath(fileName, dirPath)).equalsIgnoreCase(currentDir)) {
      currentDir = newDir;
      PrefStore.getInstance().putChars(524316, currentDir.toCharArray());
      layoutRects();
    }
  }

  /**
   * Builds a DownloadTask from the URL, folder path, unique name, size and Referer, hands it to
   * the controller and leaves the screen. Returns false, with a dialog left up, when showError
   * reports an error.
   */
  public final boolean startDownload() {
    // A page save whose non-empty name lacks ".txt" (in any case) gets the suffix, so "page_index"
    // becomes "page_index.txt".
    if ((mode == 4) && (fileName != null) && (!fileName.equals("")) &&
        (!fileName.toLowerCase().endsWith(".txt"))) {
      fileName += ".txt";
    }

    // Makes the name unique in the folder and checks its free space for the size (historyCount).
    buildFileName(size);
    DownloadTask task = new DownloadTask();
    task.fileUrl = sourceUrl;
    // A folder label is mapped to its device path; a raw path from the directory browser is used
    // as it is.
    task.localPath = ((String) pathLabels.get(currentDir));

    if (task.localPath == null) {
      task.localPath = currentDir;
    }

    task.fileName = fileName;
    // The size is narrowed to an int for the task.
    task.totalSize = ((int) size);

    if (requestHeaders != null) {
      task.referer = ((String) requestHeaders.get("Referer"));
    }

    task.setListener(this);

    // An error code from buildFileName (3 no space, 4 no folder) stops the download and shows its dialog instead.
    if (showError(BrowserController2.historyCount)) {
      return false;
    }

    // The controller receives the task with code 6, and goBack runs only after the error check has
    // passed.
    app.showDownload(6, task);
    super.canvas.goBack();
    return true;
  }

  /**
   * Maps an error code to a dialog: 5 for an unsupported file, 3 for no space (page or download
   * text by mode), 6 for permission and 4 for a general error. Returns true when a dialog was set,
   * and false for any other code such as 0.
   */
  private boolean showError(int error) {
    if (error == 5) {
      this.dialog = new MessageDialog(super.canvas,
                                      LocaleManager.translate("otj_download_no_support_file"),
                                      1,
                                      BrowserController2.idAlertInfo, true);
      return true;
    }

    String info;
    if (error == 3) {
      if (this.mode == 4) {
        info = LocaleManager.translate("otj_save_page_no_space");
      } else {
        info = LocaleManager.translate("otj_download_manager_download_can_not_save");
      }

      this.dialog = new MessageDialog(super.canvas,
                                      info,
                                      1,
                                      BrowserController2.idAlertInfo, true);
      BrowserController2.countEvent("filepath_error");
      return true;
    }

    // The permission dialog uses the confirm id, so paint labels its OK "details", and accepting
    // it opens the settings page through onDialogResult.
    if (error == 6) {
      this.dialog = new MessageDialog(super.canvas,
                                      LocaleManager.translate("otj_download_manager_download_error_securityexception"),
                                      1,
                                      BrowserController2.idAlertConfirm, true);
      BrowserController2.countEvent("permission_error");
      return true;
    }

    if (error == 4) {
      this.dialog = new MessageDialog(super.canvas,
                                      LocaleManager.translate("otj_download_manager_download_error"),
                                      1,
                                      BrowserController2.idAlertInfo, true);
      BrowserController2.countEvent("filepath_error");
      return true;
    }

    return false;
  }
}

package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * List of the entries in currentDir, filled on a background thread and then shown. currentDir and
 * history are static, so the directory and its back-stack carry over to the next browser.
 */
public final class DirectoryBrowser extends Controller implements ProgressListener, Runnable
{
  private String title;
  private Rect listArea;
  /**
   * Four pixels of padding above the font height.
   */
  private int rowHeight = Fonts.getDefault().getHeight() + 4;
  private Vector items;
  private int firstRow;
  private int selected;
  private int pixelOffset;
  private int textOffset;
  private int mode = -1;
  private int visibleRows;
  private String prefix = "";
  private int option = 3;

  private Vector extensions;
  private InputListener handler;
  private static String currentDir = "";
  private boolean finished;
  private boolean[] checked;
  // Selections of the parent directories, restored when going back up
  private static ByteWriter history = new ByteWriter();

  private int dragStartY = -1;
  private int dragStartX = -1;
  private boolean dragged;
  private int lastSelected = 0;

  public DirectoryBrowser(DisplayHost paramDisplayHost)
  {
    super(paramDisplayHost);
    this.listArea = new Rect(this.bounds.x, this.bounds.y + BrowserPainter.itemHeight + 4, this.bounds.width - 5 - 1, this.bounds.height - BrowserPainter.itemHeight - BrowserPainter.barHeight - 8);
    
    // Rounds down, so a partly fitting row is not counted as visible.
    this.visibleRows = (this.listArea.height / this.rowHeight);

    this.items = new Vector();
    this.extensions = new Vector();

    this.pixelOffset = (this.bounds.height - BrowserPainter.barHeight - BrowserPainter.itemHeight);
    buildCommands();
  }

  public final void startCopy(InputListener paramInputListener, String paramString)
  {
    this.mode = 3;
    this.handler = paramInputListener;
    this.title = paramString;
    this.option = 1;
    this.finished = false;

    // Listing runs on its own thread; run() shows this controller once the list is loaded.
    new Thread(this).start();
  }

  public final void startOpen(InputListener paramInputListener, String paramString)
  {
    this.mode = 4;
    this.handler = paramInputListener;
    this.title = paramString;
    this.option = 1;
    this.finished = false;
    new Thread(this).start();
  }

  /** Empties the list and goes back; a screen the handler shows must come after this, or goBack removes it. */
  private void clearItems()
  {
    this.items.removeAllElements();
    this.extensions.removeAllElements();
    this.repainter.goBack();
  }

  /**
   * In mode 0 the name is first made unique within the target directory.
   */
  private void applyFile(String paramString1, String paramString2, int paramInt)
  {
    String str = paramString1;
    if (this.mode == 0)
    {
      str = FileManager.makeUniqueName(str, paramString2);
    }

    FileManager.createFile(str, paramString2, paramInt);
  }

  private void activateSelected()
  {
    // A trailing "/" or ".." marks a directory, which is entered rather than acted on.
    String str = (String)this.items.elementAt(this.selected);
    if ((str.endsWith("/")) || (str.equals("..")))
    {
      changeDirectory(str, true);
    }
    else
    {
      if (this.mode == 1)
      {
        applyFile(str, currentDir, this.option);
        clearItems();
      }
      else {
        if (this.mode == 5) {
          clearItems();
        }
        else if (this.mode == 3)
        {
          clearItems();
          this.handler.onFileSelected(str, currentDir);
        }
        else if (this.mode == 2)
        {
          if ((str.endsWith("/")) || (str.equals("..")))
          {
            changeDirectory(str, true);
          }
          else
          {
            // In mode 2, choosing a file toggles its mark for onOptionKey.
            this.checked[this.selected] = (!this.checked[this.selected]);
          }
        }
      }
    }
  }

  protected final void onPointerEvent(WindowMessage paramWindowMessage)
  {
    if (260 == paramWindowMessage.getEType())
    {
      buildCommands();
      if (paramWindowMessage.lParam > this.listArea.y) {
        // Row under the pointer. A press below the last item keeps the old selection.
        int i = (paramWindowMessage.lParam - this.listArea.y) / this.rowHeight;
        if ((i < this.visibleRows) && (this.firstRow + i < this.items.size()))
        {
          this.selected = (this.firstRow + i);
          this.dragStartY = paramWindowMessage.lParam;
          this.dragStartX = paramWindowMessage.wParam;
        }
        // A newly selected name starts scrolled to its first character.
        if (this.lastSelected != this.selected) {
          this.textOffset = 0;
          this.lastSelected = this.selected;
        }
      }
    }
    else if (261 == paramWindowMessage.getEType())
    {
      // A drag whose press picked no row counts from its first move.
      if (this.dragStartY == -1) {
        this.dragStartY = paramWindowMessage.lParam;
        this.dragStartX = paramWindowMessage.wParam;
      }
      // Horizontal drag scrolls the selected name, vertical drag scrolls the list
      if (Math.abs(paramWindowMessage.wParam - this.dragStartX) >= 10)
      {
        this.dragged = true;

        // Each left-drag event shows one more character, while the rest is wider than the text
        // column (listArea.width - 25).
        if (paramWindowMessage.wParam - this.dragStartX < 0)
        {
          String str1 = (String)this.items.elementAt(this.selected);
          String str = str1.substring(this.textOffset, str1.length());

          if (Fonts.getDefault().stringWidth(str) > this.listArea.width - 9 - 16)
            this.textOffset += 1;
        }
        else if ((paramWindowMessage.wParam - this.dragStartX > 0) && (this.textOffset > 0)) {
          this.textOffset -= 1;
        }
      }
      if (Math.abs(paramWindowMessage.lParam - this.dragStartY) >= this.rowHeight) {
        this.dragged = true;

        // The list scrolls only when it is longer than the screen.
        if (this.items.size() > this.visibleRows)
        {
          // Whole rows dragged, e.g. rowHeight 20 and a drag from 200 to 150 gives 2, moving the
          // view two rows down. The start point is then reset, so later events count from here.
          int j = (this.dragStartY - paramWindowMessage.lParam) / this.rowHeight;

          this.firstRow += j;

          // Keeps firstRow within 0 to size - visibleRows.
          if (this.firstRow + this.visibleRows > this.items.size()) {
            this.firstRow = (this.items.size() - this.visibleRows);
          }

          if (this.firstRow < 0) {
            this.firstRow = 0;
          }

          this.dragStartY = paramWindowMessage.lParam;
        }
      }
    }
    else if (262 == paramWindowMessage.getEType()) {
      if (!this.dragged) {
        // Activates only when the release falls on the selected row and no drag happened.
        if ((paramWindowMessage.lParam - this.listArea.y) / this.rowHeight == this.selected - this.firstRow) {
          activateSelected();
        }
      }
      this.dragStartY = -1;
      this.dragStartX = -1;
      this.dragged = false;
    }

    this.repainter.refresh();
  }

  /**
   * Returns false and leaves the list as it was when the directory cannot be listed. Below the
   * root, ".." is always item 0. Every mark is cleared, since checked is rebuilt to the new size.
   */
  private boolean loadDirectory()
  {
    Enumeration localEnumeration = FileManager.listFiles(currentDir, true);
    if (localEnumeration == null) {
      return false;
    }
    synchronized (this.items) {
      this.items.removeAllElements();
      if (!currentDir.equals("")) {
        this.items.addElement("..");
      }

      while (localEnumeration.hasMoreElements()) {
        String str = (String)localEnumeration.nextElement();
        if (matchesFilter(str)) {
          this.items.addElement(str);
        }
      }
    }

    this.checked = new boolean[this.items.size()];

    return true;
  }

  /**
   * Going up restores the selection saved on entry; going down saves the current one. Returns
   * false and restores currentDir when the new directory cannot be listed.
   */
  private boolean changeDirectory(String paramString, boolean paramBoolean) {
    if ((paramString.endsWith("/")) || (paramString.equals(".."))) {
      String str = currentDir;

      if (paramString.equals("..")) {
        if (history.size() <= 0)
          this.selected = 0;
        else {
          this.selected = ((Integer)history.get(history.size() - 1)).intValue();
          history.remove(history.size() - 1);
        }

        if (currentDir.length() > 0) {
          // The search starts before the trailing slash, so "a/b/" becomes "a/" and "a/" becomes
          // "".
          int i = currentDir.lastIndexOf(47, currentDir.length() - 2);
          if (i != -1)
            currentDir = currentDir.substring(0, i + 1);
          else
            currentDir = "";
        }
      }
      else {
        history.add(new Integer(this.selected));
        currentDir = currentDir + paramString;
        // Listed here so the selection can skip "..": index 1 is the first real entry.
        if (loadDirectory()) {
          if (this.items.size() > 1)
            this.selected = 1;
          else {
            this.selected = 0;
          }
        }

      }

      // The view starts at the top, or shows a restored selection below it on the bottom row.
      this.firstRow = Math.max(0, this.selected + 1 - this.visibleRows);
      // On this path currentDir is listed a second time, so the list and checked match it.
      if (loadDirectory()) return true;

      currentDir = str;
      // The selection saved on the way down is dropped, as that directory was not entered.
      if (!paramString.equals(".."))
        history.remove(history.size() - 1);
    }

    return false;
  }

  /**
   * Directories always pass, and in mode 4 only directories pass. Files match by lowercased
   * extension including the dot, so "Photo.JPG" matches ".jpg". An empty extension list accepts
   * every file.
   */
  private boolean matchesFilter(String paramString)
  {
    boolean bool = paramString.charAt(paramString.length() - 1) == '/';

    if ((this.mode == 4) && (!bool)) return false;

    if (bool) {
      return true;
    }
    if (this.extensions.isEmpty()) return true;

    try
    {
      int i = paramString.lastIndexOf('.');

      if ((i >= 0) && (this.extensions.indexOf(paramString.toLowerCase().substring(i)) >= 0))
      {
        return true;
      }

      return false;
    }
    catch (Exception localException) {
    }
    return false;
  }

  /**
   * The ids come from the commands in buildCommands: 105 for the left command, 0 for the right.
   */
  public final void onProgress(int paramInt1, int paramInt2)
  {
    switch (paramInt1) {
    case 0:
      clearItems();
      break;
    case 105:
      onOptionKey();
    }
  }

  public final void run()
  {
    // Falls back to the root when the remembered directory cannot be listed.
    if (!loadDirectory()) {
      currentDir = "";
      loadDirectory();
    }

    this.firstRow = 0;
    this.selected = 0;

    this.repainter.show(this, true);
  }

  protected final void paintItems(Graphics paramGraphics)
  {
    paramGraphics.setColor(Fonts.colors[0]);
    paramGraphics.fillRect(0, 0, this.bounds.width, this.bounds.height);

    BrowserPainter.drawListItem(this.title, 0, 0, this.bounds.width, BrowserPainter.alignCenter, paramGraphics);

    if (this.items.size() != 0) {
      Rect localRect = StringUtils.getClip(paramGraphics);

      Font f = Fonts.getDefault();
      int j = f.getHeight();

      // Narrower than the list, so names stop short of the right edge. The old clip is restored
      // after the loop.
      paramGraphics.setClip(this.listArea.x, this.bounds.y, this.listArea.width - 3, this.bounds.height);
      paramGraphics.setFont(f);

      for (int i = this.firstRow; (i < this.items.size()) && (i <= this.firstRow + this.visibleRows - 1); i++) {
        int k;
        if (i == this.selected) {
          BrowserPainter.fillBackground(this.listArea.x, this.listArea.y + (i - this.firstRow) * this.rowHeight + 1, this.listArea.width - 1, this.rowHeight, paramGraphics);

          paramGraphics.setColor(Fonts.colors[2]);
        } else {
          paramGraphics.setColor(Fonts.colors[1]);
        }

        String str = (String)this.items.elementAt(i);
        // These substitutions are for display only; items keeps the real names.
        if (str.equals(".."))
        {
          str = ".." + LocaleManager.translate("qtj_browser_backford").toLowerCase();
        }

        if (str.equalsIgnoreCase("C:/"))
        {
          str = LocaleManager.translate("qtj_phone_path");
        }

        if ((str.equalsIgnoreCase("E:/")) || (str.equalsIgnoreCase("M:/")))
        {
          str = LocaleManager.translate("qtj_memorycard_path");
        }

        str = StringUtils.truncate(str, this.listArea.width - 9 - 16 - 1, f, AppConfig.get((int) AppConfig.TRUNCATION_MARK));

        if (i == this.selected) {
          // The selected name is shifted by textOffset only while its truncated form still fills
          // the column.
          if (f.stringWidth(str) >= this.listArea.width - 9 - 16) {
            str = str.substring(this.textOffset, str.length());
          }
        }
        else {
          boolean bool = this.checked[i];
          paramGraphics.setColor(Fonts.colors[1]);
        }
        // Text starts 22 px into the row.
        k = this.listArea.x + 3 + 16 + 3;
        // Centres the text, e.g. a row of 20 with a font of 16 leaves 2 px above.
        int m = this.listArea.y + (i - this.firstRow) * this.rowHeight + (this.rowHeight - j) / 2;

        Fonts.drawString(str, k, m, 20, paramGraphics);
      }

      paramGraphics.setClip(localRect.x, localRect.y, localRect.width, localRect.height);

      BrowserPainter.drawVScrollThumb(this.firstRow * this.rowHeight, this.items.size() * this.rowHeight + this.pixelOffset % this.rowHeight, this.bounds.width, BrowserPainter.itemHeight, this.pixelOffset, paramGraphics);
    }
  }

  protected final void onHide() {
  }

  /**
   * The left label is "open" only in mode 5 on a file, and "choose" otherwise. selected must index
   * items when the list is non-empty.
   */
  protected final void buildCommands()
  {
    String str1;
    if ((this.items.size() != 0) && (this.mode == 5)) {
      str1 = (String)this.items.elementAt(this.selected);
      if ((str1.endsWith("/")) || (str1.equals("..")))
      {
        str1 = LocaleManager.translate("qtj_mi_choose");
      }
      else
        str1 = LocaleManager.translate("qtj_mi_open");
    }
    else
    {
      str1 = LocaleManager.translate("qtj_mi_choose");
    }
    this.leftCommand = new MenuItem(str1, 105, this, 0);
    String str2 = LocaleManager.translate("qtj_game_back");
    this.rightCommand = new MenuItem(str2, 0, this, 0);
  }

  /**
   * Only messages of type 257 are handled. Every move resets textOffset, so the new name starts at
   * its first character.
   */
  protected final void handleKeyEvent(WindowMessage paramWindowMessage)
  {
    if (paramWindowMessage.getEType() == 257) {
      buildCommands();
      int i = paramWindowMessage.wParam;
      if (this.repainter.isBackKey(i)) {
        this.textOffset = 0;
        changeDirectory("..", true);
      }
      else if (i == 51) {
        this.textOffset = 0;

        this.firstRow = 0;

        this.selected = 0;
      }
      else if (i == 54) {
        this.textOffset = 0;
        int k = this.items.size();

        if (k > 0) {
          this.selected = (k - 1);

          // Puts the last item on the bottom row, e.g. 30 items with 8 visible gives firstRow 22.
          if (k <= this.visibleRows)
            this.firstRow = 0;
          else
            this.firstRow = (this.selected + 1 - this.visibleRows);
        }
      }
      else if (i == 49) {
        this.textOffset = 0;

        // Moves up one page and pulls the view up only if the selection left it.
        this.selected -= this.visibleRows;
        if (this.selected < 0) this.selected = 0;
        if (this.firstRow > this.selected)
          this.firstRow = this.selected;
      }
      else if (i == 52) {
        this.textOffset = 0;
        int m = this.items.size();

        if (m > 0) {
          // Moves down one page, e.g. selected 5 with 8 visible goes to 13. The view never starts
          // past size - visibleRows.
          this.selected += this.visibleRows;
          if (this.selected > m - 1) this.selected = (m - 1);
          if (m <= this.visibleRows)
            this.firstRow = 0;
          else
            this.firstRow = Math.min(this.selected, m - this.visibleRows);
        }
      }
      else {
        switch (this.repainter.getGameAction(i))
        {
        case 8:
          this.textOffset = 0;
          activateSelected();
          break;
        case 6:
          this.textOffset = 0;
          int j = this.items.size();
          // Moving down past the last item wraps to the top.
          if (this.selected < j - 1) {
            this.selected += 1;
            if (this.selected > this.firstRow + this.visibleRows - 1)
              this.firstRow += 1;
          }
          else {
            this.selected = 0;
            this.firstRow = 0;
          }
          break;
        case 1:
          this.textOffset = 0;
          if (this.selected > 0) {
            this.selected -= 1;
            if (this.selected < this.firstRow)
              this.firstRow -= 1;
          }
          else {
            // Moving up past the first item wraps to the last, showing it on the bottom row.
            int k = this.items.size();
            if (k > 0) {
              this.selected = (k - 1);
              if (k <= this.visibleRows) this.firstRow = 0; else {
                this.firstRow = (this.selected + 1 - this.visibleRows);
              }
            }
          }
          break;
        case 2:
          String str = (String)this.items.elementAt(this.selected);
          str = str.substring(this.textOffset, str.length());

          // Action 2 shows later characters of the name, and action 5 earlier ones.
          if (Fonts.getDefault().stringWidth(str) > this.listArea.width - 9 - 16)
            this.textOffset += 1;
          break;
        case 5:
          if (this.textOffset > 0) this.textOffset -= 1;
          if (this.textOffset < 0) this.textOffset = 0;

          break;
        }
      }

      // Keeps pointer handling from resetting textOffset for a selection already made by key.
      this.lastSelected = this.selected;
      this.repainter.refresh();
    }
  }

  /**
   * Reads the selected entry before any branch, so items must not be empty.
   */
  protected final void onOptionKey()
  {
    String str = (String)this.items.elementAt(this.selected);
    // Mode 0 creates prefix in the current directory, but only below the root.
    if ((this.mode == 0) && (!currentDir.equals("")))
    {
      applyFile(this.prefix, currentDir, 3);

      clearItems();
      return;
    }if ((this.mode == 1) || (this.mode == 3) || (this.mode == 5))
    {
      if ((str.endsWith("/")) || (str.equals("..")))
      {
        changeDirectory(str, true);
        this.repainter.refresh();
        return;
      }
      if (this.mode == 3)
      {
        clearItems();
        this.handler.onFileSelected(str, currentDir);

        return;
      }
      if (this.mode == 5)
      {
        clearItems();
        return;
      }

      String str1 = str;
      str1 = str1.toLowerCase();
      boolean i;
      if ((str1.endsWith(".jpg")) || (str1.endsWith(".gif")) || (str1.endsWith(".bmp")))
        i = true;
      else
        i = false;

      // Images are left as they are
      if (i)
      {
        return;
      }

      applyFile(str, currentDir, this.option);

      clearItems();
    }
    else if (this.mode == 4)
    {
      // In mode 4 only directories are listed, so any entry other than ".." is handed to the
      // handler.
      if (str.equals(".."))
      {
        changeDirectory(str, true);
        this.repainter.refresh();
        return;
      }

      this.handler.onFileSelected(str, currentDir);

      clearItems();
    }
    else if (this.mode == 2)
    {
      // Applies option to every marked entry.
      for (int j = 0; j < this.items.size(); j++) {
        if (this.checked[j]) {
          str = (String)this.items.elementAt(j);
          applyFile(str, currentDir, this.option);
        }
      }

      clearItems();
    }
  }
}

/*
 * Shows a FileManager directory listing as a scrollable, selectable list driven by keys, pointer
 * drags and two soft commands. startCopy and startOpen set the mode and access mode and then load
 * the listing on a new thread through run, which shows the screen. currentDir and history are
 * static, so the directory and the saved parent selections carry over to later instances. Choosing
 * an entry changes directory, toggles a mark, calls FileManager.createFile through applyFile, or
 * passes the name and directory to handler. Several of these paths then empty the list and go back
 * through clearItems.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DirectoryBrowser extends Controller implements ProgressListener, Runnable
{
  private String title;
  private Rect listArea;
  /**
   * Font height plus 4 pixels of padding per row.
   */
  private int rowHeight = Fonts.getDefault().getHeight() + 4;
  private Vector items;
  /**
   * Index of the item drawn on the top row of the list.
   */
  private int firstRow;
  private int selected;
  private int visibleHeight;
  /**
   * Characters cut from the front of the selected name so that a long name can be scrolled
   * sideways; reset to 0 whenever the selection changes.
   */
  private int textOffset;
  /**
   * Stays -1 until a start method runs; it decides what activateSelected, onOptionKey and
   * matchesFilter do.
   */
  private int mode = -1;
  private int visibleRows;
  /**
   * Name that onOptionKey passes to applyFile in mode 0.
   */
  private String prefix = "";
  private int accessMode = Connector.READ_WRITE;

  /**
   * Compared against a file name's lowercased suffix from its last dot, such as ".txt"; when
   * empty, every file passes.
   */
  private Vector extensions;
  private InputListener handler;
  private static String currentDir = "";
  private boolean finished;
  /**
   * One mark per item, rebuilt by each loadDirectory and toggled in mode 2.
   */
  private boolean[] checked;
  // Selections of the parent directories, restored when going back up
  private static ByteWriter history = new ByteWriter();

  /**
   * -1 while no drag is being tracked.
   */
  private int dragStartY = -1;
  private int dragStartX = -1;
  /**
   * Set once a move passes a threshold, so that the following release activates nothing.
   */
  private boolean dragged;
  private int lastSelected = 0;

  public DirectoryBrowser(DisplayHost host)
  {
    super(host);
    // The list sits below a title row of itemHeight plus 4 pixels and above the bottom bar, with 6
    // pixels kept free on the right.
    this.listArea = new Rect(this.bounds.x, this.bounds.y + BrowserPainter.itemHeight + 4, this.bounds.width - 5 - 1, this.bounds.height - BrowserPainter.itemHeight - BrowserPainter.barHeight - 8);
    
    // Integer division drops a partial row. Example: a list 210 pixels high with 20-pixel rows
    // shows 10 rows.
    this.visibleRows = (this.listArea.height / this.rowHeight);

    this.items = new Vector();
    this.extensions = new Vector();

    this.visibleHeight = (this.bounds.height - BrowserPainter.barHeight - BrowserPainter.itemHeight);
    buildCommands();
  }

  /**
   * Mode 3 reports a chosen file to handler. Loading runs on its own thread, so the caller returns
   * before the list is shown.
   */
  public final void startCopy(InputListener listener, String title)
  {
    this.mode = 3;
    this.handler = listener;
    this.title = title;
    this.accessMode = Connector.READ;
    this.finished = false;

    new Thread(this).start();
  }

  /**
   * Mode 4 lists only directories, because matchesFilter rejects files in that mode.
   */
  public final void startOpen(InputListener listener, String title)
  {
    this.mode = 4;
    this.handler = listener;
    this.title = title;
    this.accessMode = Connector.READ;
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
   * In mode 0 the name is first made unique within dir; in every mode FileManager.createFile then
   * gets the name, dir and access mode.
   */
  private void applyFile(String name, String dir, int accessMode)
  {
    String fileName = name;
    if (this.mode == 0)
    {
      fileName = FileManager.makeUniqueName(fileName, dir);
    }

    FileManager.createFile(fileName, dir, accessMode);
  }

  /**
   * Called for fire and for a tap on the selected row. Directories and ".." change directory. For
   * a file, mode 1 applies it and closes, mode 5 just closes, mode 3 closes and then reports it to
   * handler, and mode 2 toggles its mark; modes 0 and 4 do nothing here.
   */
  private void activateSelected()
  {
    String name = (String)this.items.elementAt(this.selected);
    if ((name.endsWith("/")) || (name.equals("..")))
    {
      changeDirectory(name, true);
    }
    else
    {
      if (this.mode == 1)
      {
        applyFile(name, currentDir, this.accessMode);
        clearItems();
      }
      else {
        if (this.mode == 5) {
          clearItems();
        }
        else if (this.mode == 3)
        {
          clearItems();
          this.handler.onFileSelected(name, currentDir);
        }
        else if (this.mode == 2)
        {
          if ((name.endsWith("/")) || (name.equals("..")))
          {
            changeDirectory(name, true);
          }
          else
          {
            this.checked[this.selected] = (!this.checked[this.selected]);
          }
        }
      }
    }
  }

  /**
   * Event 260 selects the row under the pointer and records where the drag starts. Event 261
   * scrolls the selected name sideways after 10 pixels of horizontal movement, and scrolls the
   * list once the vertical movement reaches a row height. Event 262 activates the row if no drag
   * happened and the pointer is still over the selected row, then clears the drag state.
   */
  protected final void onPointerEvent(WindowMessage msg)
  {
    if (260 == msg.getEType())
    {
      buildCommands();
      if (msg.lParam > this.listArea.y) {
        // Example: listArea.y 30, rowHeight 20 and lParam 75 give row 2, so with firstRow 4 item 6
        // is selected.
        int row = (msg.lParam - this.listArea.y) / this.rowHeight;
        if ((row < this.visibleRows) && (this.firstRow + row < this.items.size()))
        {
          this.selected = (this.firstRow + row);
          this.dragStartY = msg.lParam;
          this.dragStartX = msg.wParam;
        }
        if (this.lastSelected != this.selected) {
          this.textOffset = 0;
          this.lastSelected = this.selected;
        }
      }
    }
    else if (261 == msg.getEType())
    {
      // A drag whose press picked no row counts from its first move.
      if (this.dragStartY == -1) {
        this.dragStartY = msg.lParam;
        this.dragStartX = msg.wParam;
      }
      // Horizontal drag scrolls the selected name, vertical drag scrolls the list
      if (Math.abs(msg.wParam - this.dragStartX) >= 10)
      {
        this.dragged = true;

        // Moving left reveals later characters, one per event, while the rest of the name is wider
        // than the text column, which is the width minus 25.
        if (msg.wParam - this.dragStartX < 0)
        {
          String name = (String)this.items.elementAt(this.selected);
          String rest = name.substring(this.textOffset, name.length());

          if (Fonts.getDefault().stringWidth(rest) > this.listArea.width - 9 - 16)
            this.textOffset += 1;
        }
        else if ((msg.wParam - this.dragStartX > 0) && (this.textOffset > 0)) {
          this.textOffset -= 1;
        }
      }
      if (Math.abs(msg.lParam - this.dragStartY) >= this.rowHeight) {
        this.dragged = true;

        if (this.items.size() > this.visibleRows)
        {
          // Dragging up raises firstRow. Example: a start of 200, now 150, with 20-pixel rows
          // gives 2 rows by integer division, and the start then moves to 150 so the next step
          // counts from there.
          int rows = (this.dragStartY - msg.lParam) / this.rowHeight;

          this.firstRow += rows;

          // The upper clamp runs first, so when there are few items the lower clamp to 0 wins.
          if (this.firstRow + this.visibleRows > this.items.size()) {
            this.firstRow = (this.items.size() - this.visibleRows);
          }

          if (this.firstRow < 0) {
            this.firstRow = 0;
          }

          this.dragStartY = msg.lParam;
        }
      }
    }
    else if (262 == msg.getEType()) {
      if (!this.dragged) {
        // Compares the row under the pointer with the selected item's row on screen.
        if ((msg.lParam - this.listArea.y) / this.rowHeight == this.selected - this.firstRow) {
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
   * Returns false and leaves items as they were when the listing is null. Otherwise it puts ".."
   * first unless currentDir is the empty root, then adds the entries that pass matchesFilter.
   */
  private boolean loadDirectory()
  {
    Enumeration entries = FileManager.listFiles(currentDir, true);
    if (entries == null) {
      return false;
    }
    synchronized (this.items) {
      this.items.removeAllElements();
      if (!currentDir.equals("")) {
        this.items.addElement("..");
      }

      while (entries.hasMoreElements()) {
        String name = (String)entries.nextElement();
        if (matchesFilter(name)) {
          this.items.addElement(name);
        }
      }
    }

    // Sized to the new item count, so any marks are lost whenever the listing reloads.
    this.checked = new boolean[this.items.size()];

    return true;
  }

  /**
   * Only names that end in '/' or equal ".." are handled; anything else returns false. Going up
   * restores the selection saved on entry, or 0 when history is empty, and trims the last path
   * segment. Going down saves the selection, appends the name, and selects the first entry after
   * "..". Returns whether the final reload succeeded, and restores currentDir when it did not.
   */
  private boolean changeDirectory(String name, boolean unused) {
    if ((name.endsWith("/")) || (name.equals(".."))) {
      String previousDir = currentDir;

      if (name.equals("..")) {
        if (history.size() <= 0)
          this.selected = 0;
        else {
          this.selected = ((Integer)history.get(history.size() - 1)).intValue();
          history.remove(history.size() - 1);
        }

        if (currentDir.length() > 0) {
          // Searching from length - 2 skips the trailing slash. Example: "E:/a/b/" finds the slash
          // before b and becomes "E:/a/", while "E:/" finds none and becomes the root "".
          int slash = currentDir.lastIndexOf('/', currentDir.length() - 2);
          if (slash != -1)
            currentDir = currentDir.substring(0, slash + 1);
          else
            currentDir = "";
        }
      }
      else {
        history.add(new Integer(this.selected));
        currentDir = currentDir + name;
        // Loads here to decide the selection, then loads again below.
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
      if (loadDirectory()) return true;

      currentDir = previousDir;
      // The selection saved on the way down is dropped, as that directory was not entered.
      if (!name.equals(".."))
        history.remove(history.size() - 1);
    }

    return false;
  }

  private boolean matchesFilter(String name)
  {
    boolean isDir = name.charAt(name.length() - 1) == '/';

    if ((this.mode == 4) && (!isDir)) return false;

    if (isDir) {
      return true;
    }
    if (this.extensions.isEmpty()) return true;

    try
    {
      int dot = name.lastIndexOf('.');

      if ((dot >= 0) && (this.extensions.indexOf(name.toLowerCase().substring(dot)) >= 0))
      {
        return true;
      }

      return false;
    }
    catch (Exception e) {
    }
    return false;
  }

  /**
   * The ids match those buildCommands gives the commands: 0 for the right one and 105 for the left
   * one.
   */
  public final void onProgress(int id, int detail)
  {
    switch (id) {
    case 0:
      clearItems();
      break;
    case 105:
      onOptionKey();
    }
  }

  /**
   * When currentDir cannot be listed it falls back to the root. The selection and scroll then
   * start at the top, whatever history holds, and the screen is shown through repainter.
   */
  public final void run()
  {
    if (!loadDirectory()) {
      currentDir = "";
      loadDirectory();
    }

    this.firstRow = 0;
    this.selected = 0;

    this.repainter.show(this, true);
  }

  /**
   * Clears the screen, draws the title, then draws each visible row, the selected one highlighted
   * in color 2 and the others in color 1. ".." gets a translated suffix, and the roots C:/, E:/
   * and M:/ are shown by translated labels.
   */
  protected final void paintItems(Graphics g)
  {
    g.setColor(Fonts.colors[0]);
    g.fillRect(0, 0, this.bounds.width, this.bounds.height);

    BrowserPainter.drawListItem(this.title, 0, 0, this.bounds.width, BrowserPainter.alignCenter, g);

    if (this.items.size() != 0) {
      Rect oldClip = StringUtils.getClip(g);

      Font f = Fonts.getDefault();
      int fontHeight = f.getHeight();

      g.setClip(this.listArea.x, this.bounds.y, this.listArea.width - 3, this.bounds.height);
      g.setFont(f);

      // Draws from firstRow to firstRow + visibleRows - 1, stopping at the last item.
      for (int i = this.firstRow; (i < this.items.size()) && (i <= this.firstRow + this.visibleRows - 1); i++) {
        int x;
        if (i == this.selected) {
          BrowserPainter.fillBackground(this.listArea.x, this.listArea.y + (i - this.firstRow) * this.rowHeight + 1, this.listArea.width - 1, this.rowHeight, g);

          g.setColor(Fonts.colors[2]);
        } else {
          g.setColor(Fonts.colors[1]);
        }

        String label = (String)this.items.elementAt(i);
        if (label.equals(".."))
        {
          label = ".." + LocaleManager.translate("qtj_browser_backford").toLowerCase();
        }

        if (label.equalsIgnoreCase("C:/"))
        {
          label = LocaleManager.translate("qtj_phone_path");
        }

        if ((label.equalsIgnoreCase("E:/")) || (label.equalsIgnoreCase("M:/")))
        {
          label = LocaleManager.translate("qtj_memorycard_path");
        }

        // Truncation comes first; the selected label is shifted by textOffset only when its
        // truncated form still fills the text column.
        label = StringUtils.truncate(label, this.listArea.width - 9 - 16 - 1, f, AppConfig.get(AppConfig.TRUNCATION_MARK));

        if (i == this.selected) {
          if (f.stringWidth(label) >= this.listArea.width - 9 - 16) {
            label = label.substring(this.textOffset, label.length());
          }
        }
        else {
          g.setColor(Fonts.colors[1]);
        }
        // Text starts after a 3-pixel margin, a 16-pixel gap and 3 more pixels.
        x = this.listArea.x + 3 + 16 + 3;
        // Centers the text in its row. Example: rowHeight 20 and font height 16 put the text 2
        // pixels below the row's top.
        int y = this.listArea.y + (i - this.firstRow) * this.rowHeight + (this.rowHeight - fontHeight) / 2;

        Fonts.drawString(label, x, y, 20, g);
      }

      g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);

      BrowserPainter.drawVScrollThumb(this.firstRow * this.rowHeight, this.items.size() * this.rowHeight + this.visibleHeight % this.rowHeight, this.bounds.width, BrowserPainter.itemHeight, this.visibleHeight, g);
    }
  }

  protected final void onHide() {
  }

  /**
   * In mode 5 with items, the left label reads choose for directories and ".." and open for files;
   * in every other case it reads choose. Both commands take this as listener, with id 105 on the
   * left and 0 on the right.
   */
  protected final void buildCommands()
  {
    String leftLabel;
    if ((this.items.size() != 0) && (this.mode == 5)) {
      leftLabel = (String)this.items.elementAt(this.selected);
      if ((leftLabel.endsWith("/")) || (leftLabel.equals("..")))
      {
        leftLabel = LocaleManager.translate("qtj_mi_choose");
      }
      else
        leftLabel = LocaleManager.translate("qtj_mi_open");
    }
    else
    {
      leftLabel = LocaleManager.translate("qtj_mi_choose");
    }
    this.leftCommand = new MenuItem(leftLabel, 105, this, 0);
    String rightLabel = LocaleManager.translate("qtj_game_back");
    this.rightCommand = new MenuItem(rightLabel, 0, this, 0);
  }

  /**
   * Acts only on event type 257. Back goes to the parent directory, keys 3 and 6 jump to the first
   * and last entry, and 1 and 4 move a page up or down. Fire activates, up and down move by one
   * and wrap at the ends, and left and right scroll the selected name. Each key then updates
   * lastSelected and repaints.
   */
  protected final void handleKeyEvent(WindowMessage msg)
  {
    if (msg.getEType() == 257) {
      buildCommands();
      int keyCode = msg.wParam;
      if (this.repainter.isBackKey(keyCode)) {
        this.textOffset = 0;
        changeDirectory("..", true);
      }
      else if (keyCode == Canvas.KEY_NUM3) {
        this.textOffset = 0;

        this.firstRow = 0;

        this.selected = 0;
      }
      else if (keyCode == Canvas.KEY_NUM6) {
        this.textOffset = 0;
        int count = this.items.size();

        if (count > 0) {
          this.selected = (count - 1);

          // Example: 25 items and 10 visible rows select item 24 with firstRow 15, which puts it
          // on the bottom row.
          if (count <= this.visibleRows)
            this.firstRow = 0;
          else
            this.firstRow = (this.selected + 1 - this.visibleRows);
        }
      }
      else if (keyCode == Canvas.KEY_NUM1) {
        this.textOffset = 0;

        this.selected -= this.visibleRows;
        if (this.selected < 0) this.selected = 0;
        // The view scrolls only when the new selection is above it, and then puts that selection
        // on the top row.
        if (this.firstRow > this.selected)
          this.firstRow = this.selected;
      }
      else if (keyCode == Canvas.KEY_NUM4) {
        this.textOffset = 0;
        int count = this.items.size();

        if (count > 0) {
          this.selected += this.visibleRows;
          if (this.selected > count - 1) this.selected = (count - 1);
          if (count <= this.visibleRows)
            this.firstRow = 0;
          else
            this.firstRow = Math.min(this.selected, count - this.visibleRows);
        }
      }
      else {
        switch (this.repainter.getGameAction(keyCode))
        {
        case Canvas.FIRE:
          this.textOffset = 0;
          activateSelected();
          break;
        case Canvas.DOWN:
          this.textOffset = 0;
          int count = this.items.size();
          if (this.selected < count - 1) {
            this.selected += 1;
            if (this.selected > this.firstRow + this.visibleRows - 1)
              this.firstRow += 1;
          }
          else {
            // Down from the last item wraps to the first and scrolls to the top.
            this.selected = 0;
            this.firstRow = 0;
          }
          break;
        case Canvas.UP:
          this.textOffset = 0;
          if (this.selected > 0) {
            this.selected -= 1;
            if (this.selected < this.firstRow)
              this.firstRow -= 1;
          }
          else {
            int size = this.items.size();
            if (size > 0) {
              // Up from the first item wraps to the last and puts it on the bottom row.
              this.selected = (size - 1);
              if (size <= this.visibleRows) this.firstRow = 0; else {
                this.firstRow = (this.selected + 1 - this.visibleRows);
              }
            }
          }
          break;
        case Canvas.LEFT:
          String name = (String)this.items.elementAt(this.selected);
          name = name.substring(this.textOffset, name.length());

          // LEFT shows later characters of the name, and RIGHT earlier ones.
          if (Fonts.getDefault().stringWidth(name) > this.listArea.width - 9 - 16)
            this.textOffset += 1;
          break;
        case Canvas.RIGHT:
          if (this.textOffset > 0) this.textOffset -= 1;
          if (this.textOffset < 0) this.textOffset = 0;

          break;
        }
      }

      this.lastSelected = this.selected;
      this.repainter.refresh();
    }
  }

  /**
   * Runs for the left command. Mode 0 applies prefix, but only away from the root. Modes 1, 3 and
   * 5 enter directories and ".."; for a file, mode 3 reports it, mode 5 closes, and mode 1 applies
   * it unless it ends in .jpg, .gif or .bmp. Mode 4 enters only "..", and otherwise reports the
   * selected entry and then closes. Mode 2 applies each marked entry.
   */
  protected final void onOptionKey()
  {
    // This needs a non-empty list, because the selected name is read before any mode is checked.
    String name = (String)this.items.elementAt(this.selected);
    // At the root, mode 0 matches no branch below, so nothing happens.
    if ((this.mode == 0) && (!currentDir.equals("")))
    {
      applyFile(this.prefix, currentDir, Connector.READ_WRITE);

      clearItems();
      return;
    }if ((this.mode == 1) || (this.mode == 3) || (this.mode == 5))
    {
      if ((name.endsWith("/")) || (name.equals("..")))
      {
        changeDirectory(name, true);
        this.repainter.refresh();
        return;
      }
      if (this.mode == 3)
      {
        clearItems();
        this.handler.onFileSelected(name, currentDir);

        return;
      }
      if (this.mode == 5)
      {
        clearItems();
        return;
      }

      String lower = name.toLowerCase();
      boolean isImage;
      if ((lower.endsWith(".jpg")) || (lower.endsWith(".gif")) || (lower.endsWith(".bmp")))
        isImage = true;
      else
        isImage = false;

      // Images are left as they are
      if (isImage)
      {
        return;
      }

      applyFile(name, currentDir, this.accessMode);

      clearItems();
    }
    else if (this.mode == 4)
    {
      if (name.equals(".."))
      {
        changeDirectory(name, true);
        this.repainter.refresh();
        return;
      }

      this.handler.onFileSelected(name, currentDir);

      clearItems();
    }
    else if (this.mode == 2)
    {
      // Opens every marked entry with accessMode.
      for (int j = 0; j < this.items.size(); j++) {
        // The indexes of checked line up with items, because loadDirectory rebuilds both together.
        if (this.checked[j]) {
          name = (String)this.items.elementAt(j);
          applyFile(name, currentDir, this.accessMode);
        }
      }

      clearItems();
    }
  }
}

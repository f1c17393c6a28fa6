/*
 * Holds one content entry's type, id, name, path and title, plus a child Vector that addItem
 * creates on first use with capacity and increment of one.
 */
package unnamed;

import java.util.Vector;

public final class ContentItem
{
  public byte type = 1;

  public int id;
  public String name;
  public String path;
  public String title;
  public Vector items;

  public ContentItem(byte type, int id, String name, String path, Vector items)
  {
    this.id = id;
    this.name = name;
    this.path = path;
    this.type = type;
    StringUtils.ensureInitialized();
    this.items = items;
  }
  
  public final void addItem(Object item)
  {
    if (this.items == null)
    {
      this.items = new Vector(1, 1);
    }
    this.items.addElement(item);
  }
}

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

  public ContentItem(byte paramByte, int paramInt, String paramString1, String paramString2, Vector paramVector)
  {
    this.id = paramInt;
    this.name = paramString1;
    this.path = paramString2;
    this.type = paramByte;
    StringUtils.ensureInitialized();
    this.items = paramVector;
  }
  
  /**
   * The list is created on first use, starting with room for one element and growing one at a
   * time.
   */
  public final void addItem(Object paramObject)
  {
    if (this.items == null)
    {
      this.items = new Vector(1, 1);
    }
    this.items.addElement(paramObject);
  }
}

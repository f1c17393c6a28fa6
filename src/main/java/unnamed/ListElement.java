package unnamed;

import java.util.Vector;

/**
 * A select list, drawn as a combo box that opens a popup.
 * Field names (BrowserController's; BrowserView and PageRenderer use the same):
 * items (ListItem and ListSeparator entries), selected (the chosen row), highlighted (the row
 * under the popup cursor; -1 none), initialSelected (selected when the page was loaded),
 * firstVisible (first row shown in the popup), visibleCount (rows shown), scrollPos (popup scroll
 * position; -1 until first scrolled), itemHeight (popup row height), popupBounds (where the popup
 * was drawn), multiple (multi-select with check marks), name (attr 127), form (the WmlTarget of
 * attr 201, or null).
 */
public class ListElement extends LayoutNode implements Bytes.Part {
	public Vector items = new Vector();
	public byte selected;
	public byte highlighted;
	public byte initialSelected;
	public int firstVisible;
	/**
	 * The popup shows five rows unless this is changed.
	 */
	public byte visibleCount = 5;
	public int scrollPos = -1;
	public int itemHeight;
	public Rect popupBounds;
	public boolean multiple;
	public String name;
	public WmlTarget form;

	public ListElement() {
		super(null);
	}

	/**
	 * Called by the parser once the node is read. The option children (tag 24) become ListItems;
	 * an option group (tag 25) becomes a ListSeparator followed by its options. The children are
	 * dropped afterwards, so the list's box is its own. The first option marked selected (83) is
	 * the selection, else the first row.
	 */
	public void parsed(Document doc, Object[] fields) {
		name = getStringAttr((short) 127);
		multiple = getBoolAttr((short) 159);
		LayoutNode[] options = children;
		// The options become items here; clearing children keeps them out of layout.
		children = null;
		// -1 means no option is marked yet; addOption sets it at the first marked one.
		selected = -1;
		for (int i = 0; options != null && i < options.length; i++) {
			if (options[i].tag == 25) {
				LayoutNode[] group = options[i].children;
				int count = group == null ? 0 : group.length;
				// Every child of a group is added as an option, so gap is the number of items that
				// follow.
				items.addElement(new ListSeparator(options[i].getStringAttr((short) 155), count));
				for (int j = 0; j < count; j++) {
					addOption(group[j]);
				}
			} else if (options[i].tag == 24) {
				addOption(options[i]);
			}
		}
		if (selected < 0) {
			selected = 0;
			// a group label is never the selection
			while (selected < items.size() - 1 && !(items.elementAt(selected) instanceof ListItem)) {
				selected++;
			}
		}
		initialSelected = selected;
		highlighted = selected;
		form = WmlTarget.find(doc, getIntAttr((short) 201));
		if (form != null) {
			form.fields.addElement(this);
		}
	}

	private void addOption(LayoutNode option) {
		ListItem item = new ListItem();
		item.text = option.getStringAttr((short) 155);
		item.value = option.getStringAttr((short) 160);
		if (item.value == null) {
			// Without attribute 160, the value is the shown text.
			item.value = item.text;
		}
		item.url = option.getStringAttr((short) 110);
		int event = option.getIntAttr((short) 200);
		// Integer.MIN_VALUE means the attribute is absent; it is stored as 0, no event.
		item.eventId = event == Integer.MIN_VALUE ? 0 : event;
		// The presence of attribute 83 marks the option, whatever its value.
		item.defaultSelected = option.getStringAttr((short) 83) != null;
		// In a multi-select list several items may be marked; only the first sets selected.
		item.selected = item.defaultSelected;
		if (item.defaultSelected && selected < 0) {
			selected = (byte) items.size();
		}
		items.addElement(item);
	}
}

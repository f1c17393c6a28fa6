package unnamed;

/**
 * An element of the current rendered page.
 *
 * Each PageItem describes an element with position, size,
 * kind, text, and optional URL.
 */
public final class PageItem {

    public int x, y;                 // Position relative to the full page layout
    public int width, height;        // Element size

    public String title;             // Display title or label
    public String url;               // Target URL (if applicable)
    public String text;              // Textual content of the element

    public byte kind;                // Numeric type code describing the element
    public long size;                // Stored length of the item's URL (SessionManager.getEntrySize)

        /**
         * Factory method that builds a PageItem from a rendered element.
         * Extracts geometry, title, text, and kind from the element
         * and adjusts coordinates by current scroll offsets.
         */
        static PageItem fromElement(BrowserView view, LayoutNode node) {
            // A null node yields an item with zero geometry, null strings and kind 0.
            PageItem item = new PageItem();
            if (node != null) {
                Rect r = node.getBounds();
                // Node coordinates are shifted by the view's scroll, e.g. node.y 20 with scrollY
                // 300 gives 320. Size comes from getBounds, not the node fields.
                item.x = node.x + view.scrollX; // Convert to global layout coords
                item.y = node.y + view.scrollY;
                item.width = r.width;
                item.height = r.height;

                // Attribute type code determines the kind
                int attrType = node.getIntAttr((short) 12);
                // Codes 2 and 93 give kind 1 and differ only in where the title comes from. Codes
                // 48 and 83 are classified by input type.
                switch (attrType) {
                    case 2:
                    case 93:
                        item.kind = 1;
                        if (attrType == 2) {
                            item.title = node.getStringAttr((short) 110);
                        } else {
                            // Look up the title of the target with the given id
                            int targetId = node.getIntAttr((short) 201);
                            // Integer.MIN_VALUE is treated as no id. The loop does not stop at a
                            // match, so with duplicate ids the last one wins.
                            if (targetId != Integer.MIN_VALUE && view.model.targets != null) {
                                int count = view.model.targets.size();
                                for (int i = 0; i < count; i++) {
                                    WmlTarget t = (WmlTarget) view.model.targets.elementAt(i);
                                    if (targetId == t.id) {
                                        item.title = t.title;
                                    }
                                }
                            }
                        }

                        // Combine text from children or self
                        StringBuffer sb = new StringBuffer();
                        // When children exist the node's own text is ignored, and a null child
                        // text appends "null".
                        if (node.children != null) {
                            for (int i = 0; i < node.children.length; i++) {
                                sb.append(node.children[i].getStringAttr((short) 155));
                            }
                        } else {
                            sb.append(node.getStringAttr((short) 155));
                        }
                        item.text = sb.toString();
                        break;

                    case 48:
                    case 83:
                        // A node that is not an InputElement, or has an input type not listed,
                        // leaves kind 0. Type 0 checks the format case-insensitively.
                        if (node instanceof InputElement) {
                            InputElement inp = (InputElement) node;
                            item.url = inp.form != null ? inp.form.action : null;
                            item.text = inp.value;
                            if (inp.inputType == 6) {
                                item.kind = 2;
                            } else if (inp.inputType == 0) {
                                if (inp.format != null && inp.format.toLowerCase().indexOf('n') >= 0) {
                                    item.kind = 6;
                                } else {
                                    item.kind = 4;
                                }
                            } else if (inp.inputType == 12) {
                                item.kind = 4;
                            } else if (inp.inputType == 1) {
                                item.kind = 5;
                            }
                        }
                        break;

                    default:
                        // Only tag 36 sets fields here; any other node keeps kind 0.
                        switch (node.tag) {
                            case 36:
                                item.title = node.getStringAttr((short) 110);
                                item.url = node.getStringAttr((short) 148);
                                PageLoader2.getInstance().getBytes(node.getStringAttr((short) 148));
                                item.kind = 2;

                                item.size = SessionManager.getEntrySize(item.url);
                                break;
                        }
                }
            }

            // Resolve title and URL against the current page
            if (item.title != null)
                item.title = ResourceStore.resolve(item.title, view.pageName);
            if (item.url != null)
                item.url = ResourceStore.resolve(item.url, view.pageName);

            return item;
        }
    }

package unnamed;

import java.util.Vector;

/**
 * ListData holds list items and their payloads.
 */

public final class ListData {

    /** Selected state flag. */
    public boolean selected;

    /** Label or key for this item. */
    public String key;
    /** Display title. */
    public String title;
    /** Associated url. */
    public String url;
    /** Optional body data. */
    public byte[] body;
    /** Item index. */
    public int index = -1;
    /** Timestamp. */
    public long timestamp;
    /** Item kind. */
    public byte kind = -1;
    /** Level. */
    public byte level = 1;
    /** Child items. */
    public Vector children = new Vector(1);
    /** Optional payload. */
    public byte[] payload;
    /** Flags. */
    public short flags;

    /**
     * Creates an empty list data item.
     *
     * @param kind not used.
     */
    public ListData(byte kind) {
    }

    /**
     * Creates a list data item with fields populated.
     *
     * @param kind the item kind.
     * @param key the item key.
     * @param title the display title.
     * @param url the associated url.
     * @param body optional body data.
     */
    public ListData(byte kind, String key, String title, String url, byte[] body) {
        // kind is not stored; the arrays are kept by reference, not copied.
        this.key = key;
        this.title = title;
        this.url = url;
        this.body = body;
    }

    /** Clears all stored values. */
    public final void reset() {
        // title becomes an empty string, not null, while url, body and payload become null; key,
        // index and flags are kept.
        this.title = "";
        if (this.children != null) {
            this.children.removeAllElements();
        }
        this.payload = null;
        this.url = null;
        this.body = null;
    }

    /** Clears payload and body buffers. */
    public final void clearPayload() {
        // Both buffers are dropped in one line, so the object keeps no byte data.
        this.body = this.payload = null;
    }

}

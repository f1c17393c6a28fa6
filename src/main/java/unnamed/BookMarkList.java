/*
 * Carries a Bookmark list that writeTo and readFrom move through a PacketBuffer under tag 0.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * 书签的vector
 *
 */
public final class BookMarkList extends StructBase {
    public Vector bookmarks = new Vector();

    public final String getTypeName() {
        return "MTT.BookMarkList";
    }

    public final void writeTo( final PacketBuffer buffer ) throws IOException {
        buffer.write( this.bookmarks, 0 );
    }

    public final void readFrom( final PacketBuffer buffer ) throws IOException {
        this.bookmarks=new Vector();

        // A sample Bookmark gives buffer.read the element type, and the vector it returns replaces
        // the field.
        this.bookmarks.addElement( new Bookmark() );
        this.bookmarks=buffer.read( this.bookmarks,0,false );
    }
}

/*
 * Matches a PairComparator entry against a two-string array of url and prefix, returning 0 on a
 * match and -1 otherwise, including for null input.
 */
package unnamed;

final class PairComparator implements EntryMatcher {

    public int state;
    public ByteWriter keys;

    PairComparator( PageLoader2 pageLoader2 )
    {
        keys = new ByteWriter((byte) 8, 6);
    }

    @Override
	public final int compare( Object a, Object b )
    {
        return -1;
    }

    @Override
	public final int matches( Object a, Object b )
    {
        if( (a == null) || (b == null) )
        {
            return -1;
        }
        PairComparator source = (PairComparator)a;
        final String[] pair = (String[])b;
        final String url = pair[0];
        final String prefix = pair[1];
        // Only an entry in state 2 can match, and only when its keys at positions 0 and 1 equal
        // url and prefix exactly.
        if( source.state == 2 )
        {
            String cachedKey = (String)source.keys.get( 0 );
            String cachedValue = (String)source.keys.get( 1 );
            if( url.equals( cachedKey ) && prefix.equals( cachedValue ) )
            {
                return 0;
            }
        }
        return -1;
    }
}

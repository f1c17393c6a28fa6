package unnamed;

/**
 * Represents a UI message event with event type and parameters.
 */
public final class WindowMessage
{	
	private int eType;
	
	public int wParam;
	
	public int lParam;
	
	public WindowMessage(int eType)
	{
		this.eType = eType;
	}

	public final int getEType() { return eType; }
	
	/**
	 * Changes the message type to eType.
	 */
	public final void resetType(int eType) { this.eType = eType; }
	
	/**
	 * Returns a string representation of this message.
	 * 
	 * @return Debug string
	 */
	public final String toString()
	{
		StringBuffer debugString = new StringBuffer();
		debugString.append( "{eType=" ).append( eType );
		debugString.append( ", wParam=" ).append( wParam );
		debugString.append( ", lParam=" ).append( lParam );
		debugString.append( '}' );
		return debugString.toString();
	}
}

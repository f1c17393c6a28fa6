package unnamed;

/**
 * One option of a select list (ListElement.items).
 * Fields: text (shown), value (submitted, see WmlTarget.getOptionValue), url (WML onpick),
 * selected (also used as the multi-select check mark), defaultSelected (selected in the page
 * source), eventId (script event sent when the option is picked; 0 = none).
 */
public final class ListItem {
	public String text;
	public String value;
	public String url;
	public boolean selected;
	public boolean defaultSelected;
	/**
	 * 0 when the option has no attribute 200.
	 */
	public int eventId;
}

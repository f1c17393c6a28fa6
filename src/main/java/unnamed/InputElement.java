package unnamed;

/**
 * A form control node: text, password, file, checkbox, radio, button, image, submit, reset,
 * hidden, the URL and search boxes, and textarea.
 * Field names (BrowserController's; BrowserView, PageRenderer and PageItem use the same):
 * inputType (0 text, 1 password, 2 file, 3 checkbox, 4 radio, 5 button, 6 image, 7 submit,
 * 8 reset, 9 hidden, 10 URL box, 11 search box, 12 textarea), name (attr 127), value (attr 160),
 * checked (attr 83), format (WML format, attr 158; an 'n' means inline numeric editing),
 * form (the WmlTarget of attr 201, or null), cursor (caret index while editing inline),
 * editing (inline numeric editing is active).
 */
public class InputElement extends LayoutNode implements Bytes.Part {
	/**
	 * 0 to 9 match the TYPES indexes; 12 is set only by the textarea test in parsed.
	 */
	public byte inputType;
	public String name;
	public String value;
	public boolean checked;
	public String format;
	public WmlTarget form;
	public int cursor;
	public boolean editing;

	/** Input types by the name in attribute 157, at the index of their inputType. */
	private static final String[] TYPES = { "text", "password", "file", "checkbox", "radio", "button", "image",
			"submit", "reset", "hidden" };

	/** The inputType of an HTML type name (ignoring case and spaces), or -1. */
	static int typeOf(String name) {
		// A null name gives -1. trim drops only leading and trailing spaces.
		for (int i = 0; name != null && i < TYPES.length; i++) {
			if (TYPES[i].equalsIgnoreCase(name.trim())) {
				return i;
			}
		}
		return -1;
	}

	public InputElement() {
		super(null);
	}

	/**
	 * Called by the parser once the node is read: the fields are taken from the attributes, and
	 * the node joins the form (WmlTarget) whose id is in attribute 201, if that form is known yet.
	 * A textarea (12 = 83) is type 12; an unknown type name counts as text.
	 */
	public void parsed(Document doc, Object[] fields) {
		// The textarea test comes first, so a textarea's attribute 157 is never read.
		if (getIntAttr((short) 12) == 83) {
			inputType = 12;
		} else {
			int type = typeOf(getStringAttr((short) 157));
			inputType = (byte) (type < 0 ? 0 : type);
		}
		name = getStringAttr((short) 127);
		setValue(getStringAttr((short) 160));
		String initial = getStringAttr((short) 83);
		// Only "true" or "checked", in any case, check the box; any other value leaves it
		// unchecked.
		checked = initial != null && (initial.equalsIgnoreCase("true") || initial.equalsIgnoreCase("checked"));
		format = getStringAttr((short) 158);
		// When the form is not known yet, find gives null and the field joins no form's fields.
		form = WmlTarget.find(doc, getIntAttr((short) 201));
		if (form != null) {
			form.fields.addElement(this);
		}
	}

	/**
	 * Hidden fields are never shown; other controls are focus items whatever their tag, but a button
	 * (tag 21) keeps LayoutNode's disabled test.
	 */
	public boolean isVisible() {
		return !hidden && inputType != 9 && (tag != 21 || super.isVisible());
	}

	/** Sets the value and puts the caret after it. */
	public void setValue(String value) {
		this.value = value;
		// A null value puts the caret at 0.
		this.cursor = value == null ? 0 : value.length();
	}

	/**
	 * Applies text typed by the user. It is refused (false) when it is longer than the maxlength
	 * (attr 123; absent or not positive means 1024) or when the format asks for digits only and the
	 * text has another character.
	 */
	public boolean setText(String text) {
		if (text == null) {
			return false;
		}
		int max = getIntAttr((short) 123);
		if (max == Integer.MIN_VALUE || max <= 0) {
			max = 1024;
		}
		// For example, with maxlength 5, "12345" is taken and "123456" refused.
		if (text.length() > max) {
			return false;
		}
		// An 'n' anywhere in the format, either case, as in "NNN" or "*n", asks for digits only.
		if (format != null && format.toLowerCase().indexOf('n') >= 0) {
			for (int i = 0; i < text.length(); i++) {
				if (!Character.isDigit(text.charAt(i))) {
					return false;
				}
			}
		}
		setValue(text);
		return true;
	}
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * A WML task (go, prev, refresh) or an HTML form, keyed by the target id that nodes carry in
 * attribute 201.
 * Field names: id (target id), kind (1 go, 2 prev, 3 refresh), method (0 POST, 1 GET),
 * sendReferer, action (target URL), title, enctype, boundary (multipart boundary, starting with
 * "--"), postFields (WML postfield nodes, attr 12 = 99), fields (the InputElements and
 * ListElements of the form).
 */
public final class WmlTarget implements Bytes.Part {
	/** A file larger than this is refused (result 2). */
	public static final int MAX_UPLOAD = 2 * 1024 * 1024;
	/** A file larger than this is sent with a notice (result 4). */
	public static final int LARGE_UPLOAD = 1024 * 1024;

	/**
	 * Before use, the parser fills these fields via parsed.
	 */
	public int id;
	public int kind;
	public int method;
	public boolean sendReferer;
	public String action;
	public String title;
	public String enctype;
	public String boundary;
	public Vector postFields = new Vector();
	public Vector fields = new Vector();

	/**
	 * Called by the parser with the TARGET item's fields {id, kind, method, opts, href, title,
	 * enctype}. Form controls and postfields (tag 8, 12 = 99) already read whose attribute 201 is
	 * this id join the target; controls read later join it themselves (see find).
	 */
	public void parsed(Document doc, Object[] f) {
		id = ((Integer) f[0]).intValue();
		kind = ((Integer) f[1]).intValue();
		method = ((Integer) f[2]).intValue();
		// Only bit 1 of opts is read, as sendReferer.
		sendReferer = (((Integer) f[3]).intValue() & 1) != 0;
		action = (String) f[4];
		title = (String) f[5];
		enctype = (String) f[6];
		for (int i = 0; i < doc.nodes.size(); i++) {
			LayoutNode node = (LayoutNode) doc.nodes.get(i);
			// A control already claimed by another target keeps that form, so the first target
			// parsed wins.
			if (node.getIntAttr((short) 201) != id) {
				continue;
			}
			if (node instanceof InputElement && ((InputElement) node).form == null) {
				((InputElement) node).form = this;
				fields.addElement(node);
			} else if (node instanceof ListElement && ((ListElement) node).form == null) {
				((ListElement) node).form = this;
				fields.addElement(node);
			} else if (node.tag == 8 && node.getIntAttr((short) 12) == 99) {
				postFields.addElement(node);
			}
		}
	}

	/** The target of the document with this id, or null (also for Integer.MIN_VALUE). */
	static WmlTarget find(Document doc, int id) {
		if (doc == null || id == Integer.MIN_VALUE) {
			return null;
		}
		for (int i = 0; i < doc.targets.size(); i++) {
			WmlTarget t = (WmlTarget) doc.targets.elementAt(i);
			// When ids repeat, the first target in doc.targets wins.
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	/** The submitted value of an option: its value, or its text when it has none. */
	public static String getOptionValue(ListItem item) {
		return item.value != null ? item.value : item.text;
	}

	/** Checks the given radio and clears the others of this form that share its name. */
	public void selectRadio(InputElement radio) {
		for (int i = 0; i < fields.size(); i++) {
			Object o = fields.elementAt(i);
			if (o instanceof InputElement) {
				InputElement other = (InputElement) o;
				// A radio with a null name matches no other, so only it changes. It is cleared
				// here too, then checked below.
				if (other.inputType == 4 && other.name != null && other.name.equalsIgnoreCase(radio.name)) {
					other.checked = false;
				}
			}
		}
		radio.checked = true;
	}

	/** Puts every field back to the value, check state or selection it had in the page source. */
	public void reset() {
		for (int i = 0; i < fields.size(); i++) {
			Object o = fields.elementAt(i);
			if (o instanceof InputElement) {
				InputElement input = (InputElement) o;
				// Checkboxes (3) and radios (4) are checked when attribute 83 is "true" or
				// "checked", in any case. Types 5 to 8 keep their value.
				if (input.inputType == 3 || input.inputType == 4) {
					String initial = input.getStringAttr((short) 83);
					input.checked = initial != null
							&& (initial.equalsIgnoreCase("true") || initial.equalsIgnoreCase("checked"));
				} else if (input.inputType != 5 && input.inputType != 6 && input.inputType != 7
						&& input.inputType != 8) {
					String initial = input.getStringAttr((short) 160);
					input.setValue(initial == null ? "" : initial);
				}
			} else if (o instanceof ListElement) {
				ListElement list = (ListElement) o;
				// The highlight follows the restored selection, and multi-select items go back to
				// their own defaults.
				list.selected = list.initialSelected;
				list.highlighted = list.selected;
				for (int j = 0; j < list.items.size(); j++) {
					Object item = list.items.elementAt(j);
					if (item instanceof ListItem) {
						((ListItem) item).selected = ((ListItem) item).defaultSelected;
					}
				}
			}
		}
	}

	/**
	 * The name/value pairs this form submits, in field order: text-like fields always, checked
	 * checkboxes and radios ("on" when they have no value), the selected options of lists, the
	 * submitting button only, then the postfields. Buttons that did not submit, image and reset
	 * buttons, and fields without a name are left out. Each entry is {name, value, source node}.
	 */
	private Vector collectPairs(InputElement submitter) {
		Vector pairs = new Vector();
		for (int i = 0; i < fields.size(); i++) {
			Object o = fields.elementAt(i);
			if (o instanceof InputElement) {
				InputElement input = (InputElement) o;
				// Types 6 and 8 are never sent, and neither is an unnamed field.
				if (input.name == null || input.inputType == 6 || input.inputType == 8) {
					continue;
				}
				String value = input.value == null ? "" : input.value;
				switch (input.inputType) {
				case 3:
				case 4:
					if (!input.checked) {
						continue;
					}
					if (input.value == null || input.value.length() == 0) {
						value = "on";
					}
					break;
				case 5:
				case 7:
					// Button types 5 and 7 are sent only when they are the submitter. A null
					// submitter sends no button.
					if (input != submitter) {
						continue;
					}
					break;
				default:
					break;
				}
				pairs.addElement(new Object[] { input.name, value, input });
			} else if (o instanceof ListElement) {
				ListElement list = (ListElement) o;
				if (list.name == null) {
					continue;
				}
				for (int j = 0; j < list.items.size(); j++) {
					Object item = list.items.elementAt(j);
					// The index j also counts entries that are not ListItems, so list.selected
					// indexes the raw items vector.
					if (item instanceof ListItem
							&& (list.multiple ? ((ListItem) item).selected : j == list.selected)) {
						pairs.addElement(new Object[] { list.name, getOptionValue((ListItem) item), list });
					}
				}
			}
		}
		for (int i = 0; i < postFields.size(); i++) {
			LayoutNode field = (LayoutNode) postFields.elementAt(i);
			String name = field.getStringAttr((short) 127);
			if (name != null) {
				String value = field.getStringAttr((short) 160);
				// A postfield without attribute 127 is skipped, and a missing value is sent as "".
				pairs.addElement(new Object[] { name, value == null ? "" : value, field });
			}
		}
		return pairs;
	}

	/**
	 * URL-encodes the submitted fields as "name=value&name=value", with the bytes of each name
	 * and value taken in the page charset (UTF-8 when it is null or unknown).
	 */
	public String encode(InputElement submitter, String charset) {
		// {"q","a b"} and {"x","é"} in UTF-8 give "q=a+b&x=%C3%A9". With no pairs the result is
		// "".
		Vector pairs = collectPairs(submitter);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pairs.size(); i++) {
			Object[] pair = (Object[]) pairs.elementAt(i);
			if (i > 0) {
				sb.append('&');
			}
			escape((String) pair[0], charset, sb);
			sb.append('=');
			escape((String) pair[1], charset, sb);
		}
		return sb.toString();
	}

	private static void escape(String s, String charset, StringBuffer sb) {
		byte[] bytes;
		try {
			// An unknown charset falls back to UTF-8, then to the platform default.
			bytes = s.getBytes(charset == null ? "UTF-8" : charset);
		} catch (UnsupportedEncodingException e) {
			try {
				bytes = s.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e2) {
				bytes = s.getBytes();
			}
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_'
					|| b == '.' || b == '*') {
				sb.append((char) b);
			} else if (b == ' ') {
				sb.append('+');
			} else {
				UrlUtils.appendHex(sb, b);
			}
		}
	}

	/**
	 * Writes the form as a multipart/form-data body into out and sets boundary. A file field
	 * (type 2) sends the file named by its value, a file URL. The request is not changed; the
	 * caller sets the method and headers.
	 *
	 * @return 1 written; 2 a file is larger than MAX_UPLOAD; 3 a file could not be read; 4 written,
	 *         but a file is larger than LARGE_UPLOAD; 5 any other error
	 */
	public int writeMultipart(HttpRequest request, ByteArrayOutputStream out, InputElement submitter) {
		int result = 1;
		try {
			// "--" plus the time in hex plus the id. Every part opens with this line, and the body
			// ends with it followed by "--".
			boundary = "--" + Long.toString(System.currentTimeMillis(), 16) + Integer.toString(id);
			Vector pairs = collectPairs(submitter);
			for (int i = 0; i < pairs.size(); i++) {
				Object[] pair = (Object[]) pairs.elementAt(i);
				String name = (String) pair[0];
				String value = (String) pair[1];
				// Only a type-2 InputElement is a file; postfields and lists are always text
				// parts.
				boolean file = pair[2] instanceof InputElement && ((InputElement) pair[2]).inputType == 2;
				out.write((boundary + "\r\n").getBytes());
				if (!file) {
					out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
					out.write(value.getBytes("UTF-8"));
				} else if (value.length() == 0) {
					out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"\"\r\n"
							+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				} else {
					int handle = FileManager.createFile(value, "", Connector.READ);
					if (handle < 0) {
						// On results 2 and 3 out keeps the parts written so far.
						return 3;
					}
					try {
						long size = FileManager.fileSize(handle);
						if (size < 0) {
							return 3;
						}
						// Size is checked before anything is read, so the (int) cast below stays
						// within MAX_UPLOAD.
						if (size > MAX_UPLOAD) {
							return 2;
						}
						if (size > LARGE_UPLOAD) {
							// Result 4 stands unless a later field ends the body with an error.
							result = 4;
						}
						String fileName = value.substring(value.lastIndexOf('/') + 1);
						out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
								+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
						DataInputStream in = FileManager.openInputStream(handle);
						if (in == null) {
							return 3;
						}
						try {
							byte[] data = new byte[(int) size];
							in.readFully(data);
							out.write(data);
						} catch (IOException e) {
							return 3;
						} finally {
							in.close();
						}
					} finally {
						FileManager.closeHandle(handle);
					}
				}
				out.write("\r\n".getBytes());
			}
			out.write((boundary + "--\r\n").getBytes());
		} catch (Exception e) {
			return 5;
		}
		return result;
	}
}

/*
 * Stands in for the layout engine of the browser's page proxy (server "10"): turns an HTML page into
 * the binary page format the client parses (as unnamed.Bytes documents it), with a plain line
 * layout for the client's screen width and font height. One font, lines wrapped by width; no CSS,
 * no script engine (an onclick only numbers its element for the script event, see StandInServer).
 * A WML deck gets its tasks, events, timer and the naming and $var flags. Attribute value widths
 * come from the client's own table (unnamed.Bytes.typeOf).
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import unnamed.Bytes;

/** One page laid out: the page bytes, its title and the images it shows (src to bytes). */
final class PageLayout {
	static final int MARGIN = 2, INDENT = 12;

	final int width, charWidth, lineHeight;
	final String baseUrl;
	final Function<String, byte[]> images;
	String title = "";
	final Map<String, byte[]> imageBytes = new LinkedHashMap<>();
	final List<byte[]> items = new ArrayList<>();

	// flow state
	private int x = MARGIN, lineTop = MARGIN, lineBottom = MARGIN, left = MARGIN, bottom = 0;
	private String href, anchor;
	/** The page's next link (link rel="next"), which the client prefetches and Forward follows (DOC attribute 110). */
	private String nextUrl;
	/** Open details elements: the row, its place in items, the node count after it. */
	private final java.util.ArrayDeque<Object[]> sections = new java.util.ArrayDeque<>();
	private int nodeCount;
	/** One-line links as text leaves (tag 49), as on the start page, whose hot row takes its line height from them. */
	boolean linkLeaves;
	private Node run;
	private int formId, formCount, listDepth;
	/** Numbers of the elements with an onclick (attribute 200) and of the form fields (199), for script events. */
	private int scriptCount, fieldCount;
	private Integer click;
	/** WML: a deck (DOC flags); the open anchor, do or onevent: its TARGET id, event type and TARGET item. */
	private boolean deck;
	private int task;
	private String taskEvent;
	private byte[] taskTarget;
	private final List<Integer> olCounters = new ArrayList<>();

	/** A node under construction: tag, box, attributes in insertion order, children. */
	static final class Node {
		final int tag;
		int x, y, w, h;
		final Map<Integer, Object> attrs = new LinkedHashMap<>();
		final List<Node> children = new ArrayList<>();
		Node(int tag, int x, int y, int w, int h) { this.tag = tag; this.x = x; this.y = y; this.w = w; this.h = h; }
		Node a(int id, Object v) { if (v != null) attrs.put(id, v); return this; }
	}

	PageLayout(String baseUrl, int width, int charWidth, int lineHeight, Function<String, byte[]> images) {
		this.baseUrl = baseUrl;
		this.width = width;
		this.charWidth = charWidth;
		this.lineHeight = lineHeight;
		this.images = images;
	}

	/** Lays out the HTML and returns the whole page stream: DOC, items, END. */
	byte[] render(byte[] html, String charset) {
		String text = new String(html, charset(html, charset));
		header("Content-Type", "text/html; charset=utf-8");
		parse(text);
		endRun();
		newLine();
		int height = Math.max(bottom, lineBottom) + MARGIN;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream doc = new ByteArrayOutputStream();
		doc.write(deck ? 3 : 0); // flags: a WML deck names its fields and substitutes $vars; HTML does neither
		writeNode(doc, new Node(0, 0, 0, width, height).a(8, 0xFFFFFF).a(110, nextUrl));
		item(out, Bytes.DOC, doc.toByteArray());
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		writeNode(t, new Node(8, 0, 0, 0, 0).a(12, 95).a(156, title));
		item(out, Bytes.NODE, t.toByteArray());
		for (byte[] b : items) out.write(b, 0, b.length);
		item(out, Bytes.END, new byte[0]);
		return out.toByteArray();
	}

	/** A page that says one thing (not found, sign-in failed). */
	static String message(String title, String text) {
		return "<html><head><title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3><p>" + esc(text) + "</p></body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Charset charset(byte[] html, String given) {
		String cs = given;
		if (cs == null) {
			Matcher m = Pattern.compile("charset=[\"']?([-\\w]+)", Pattern.CASE_INSENSITIVE)
					.matcher(new String(html, 0, Math.min(html.length, 2048), StandardCharsets.ISO_8859_1));
			if (m.find()) cs = m.group(1);
		}
		try { return cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs); } catch (Exception e) { return StandardCharsets.UTF_8; }
	}

	// ---- HTML reading ----

	private static final Pattern ATTR = Pattern.compile("([\\w:-]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");

	private void parse(String s) {
		int i = 0, n = s.length();
		while (i < n) {
			int lt = s.indexOf('<', i);
			if (lt < 0) lt = n;
			if (lt > i) text(decode(s.substring(i, lt)));
			if (lt >= n) break;
			if (s.startsWith("<!--", lt)) {
				int e = s.indexOf("-->", lt + 4);
				i = e < 0 ? n : e + 3;
				continue;
			}
			int gt = s.indexOf('>', lt);
			if (gt < 0) break;
			String body = s.substring(lt + 1, gt).trim();
			i = gt + 1;
			if (body.startsWith("!") || body.startsWith("?") || body.isEmpty()) continue;
			boolean close = body.startsWith("/");
			if (close) body = body.substring(1);
			int sp = 0;
			while (sp < body.length() && !Character.isWhitespace(body.charAt(sp)) && body.charAt(sp) != '/') sp++;
			String name = body.substring(0, sp).toLowerCase(Locale.ROOT);
			Map<String, String> at = attrs(body.substring(sp));
			if (!close && (name.equals("script") || name.equals("style") || name.equals("title")
					|| name.equals("textarea") || name.equals("select") || name.equals("summary"))) {
				int e = indexOfIgnoreCase(s, "</" + name, i);
				String inner = s.substring(i, e < 0 ? n : e);
				i = e < 0 ? n : Math.max(s.indexOf('>', e) + 1, e + 1);
				container(name, at, inner);
				continue;
			}
			if (close) end(name); else start(name, at);
		}
	}

	/** A tag's attributes by lower-case name, values unquoted and decoded. */
	private static Map<String, String> attrs(String s) {
		Map<String, String> at = new HashMap<>();
		Matcher m = ATTR.matcher(s);
		while (m.find()) {
			String v = m.group(2) == null ? "" : m.group(2);
			if (v.length() >= 2 && (v.charAt(0) == '"' || v.charAt(0) == '\'')) v = v.substring(1, v.length() - 1);
			at.put(m.group(1).toLowerCase(Locale.ROOT), decode(v));
		}
		return at;
	}

	private static int indexOfIgnoreCase(String s, String what, int from) {
		return s.toLowerCase(Locale.ROOT).indexOf(what, from);
	}

	static String decode(String s) {
		if (s.indexOf('&') < 0) return s;
		StringBuilder b = new StringBuilder();
		Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|\\w+);").matcher(s);
		int last = 0;
		while (m.find()) {
			b.append(s, last, m.start());
			String e = m.group(1);
			String r = m.group();
			try {
				if (e.startsWith("#x") || e.startsWith("#X")) r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
				else if (e.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
				else {
					switch (e) {
					case "amp": r = "&"; break;
					case "lt": r = "<"; break;
					case "gt": r = ">"; break;
					case "quot": r = "\""; break;
					case "apos": r = "'"; break;
					case "nbsp": r = "\u00a0"; break;
					case "copy": r = "\u00a9"; break;
					default:
					}
				}
			} catch (IllegalArgumentException bad) {
				// not a character: kept as written
			}
			b.append(r);
			last = m.end();
		}
		return b.append(s.substring(last)).toString();
	}

	private void start(String name, Map<String, String> at) {
		switch (name) {
		case "br": lineBreak(); break;
		case "p": case "div": case "table": case "tr": case "center": case "blockquote": case "dl": case "dt": case "dd":
		case "h1": case "h2": case "h3": case "h4": case "h5": case "h6": case "form":
			block();
			if (name.equals("form")) form(at);
			if (name.equals("blockquote") || name.equals("dd")) indent(INDENT);
			break;
		case "ul": case "ol":
			block();
			olCounters.add(name.equals("ol") ? 1 : 0);
			indent(INDENT);
			listDepth++;
			break;
		case "li": listItem(); break;
		case "td": case "th": endRun(); if (x > left) x += charWidth; break;
		case "hr":
			block();
			place(new Node(15, 0, lineHeight / 2, width - left - MARGIN, 1).a(12, 43).a(7, 0x999999), width - left - MARGIN, lineHeight);
			newLine();
			break;
		case "a":
			endRun();
			href = at.containsKey("href") ? resolve(at.get("href")) : null;
			if (href != null && at.get("href").startsWith("#")) href = at.get("href"); // same-page anchor
			anchor = at.containsKey("name") ? at.get("name") : at.get("id");
			click = onclick(at);
			break;
		case "img": image(at); break;
		case "input": input(at); break;
		case "meta":
			if ("refresh".equalsIgnoreCase(at.get("http-equiv")) && at.get("content") != null) {
				// as a WML card: ontimer goes to the url (or reloads), the timer counts tenths of a second
				String c = at.get("content");
				int u = c.toLowerCase(Locale.ROOT).indexOf("url=");
				node(new Node(8, 0, 0, 0, 0).a(12, 95).a(184, u < 0 ? baseUrl : resolve(c.substring(u + 4).trim())));
				node(new Node(8, 0, 0, 0, 0).a(12, 103).a(160, String.valueOf(num(c, 0) * 10)));
			}
			break;
		case "card":
			// a WML card: its title, and where it goes on its timer, when entered forward and when entered backward
			if (title.isEmpty() && at.get("title") != null) title = at.get("title");
			node(new Node(8, 0, 0, 0, 0).a(12, 95).a(184, resolveOrNull(at.get("ontimer")))
					.a(198, resolveOrNull(at.get("onenterforward"))).a(197, resolveOrNull(at.get("onenterbackward"))));
			break;
		case "wml": deck = true; break;
		case "anchor": case "do": case "onevent":
			// a WML task: the anchor's text or the do's label links to the TARGET written at its end
			endRun();
			task = ++formCount;
			taskEvent = name.equals("onevent") ? at.get("type") : null;
			if (name.equals("do")) text(at.getOrDefault("label", at.getOrDefault("type", "")));
			break;
		case "go": case "prev": case "refresh":
			if (task > 0) taskTarget = target(task, name.equals("go") ? 1 : name.equals("prev") ? 2 : 3,
					"post".equalsIgnoreCase(at.get("method")), "true".equalsIgnoreCase(at.get("sendreferer")), resolveOrNull(at.get("href")), "");
			break;
		case "postfield":
			// before its TARGET, which joins the postfields already read
			if (task > 0) node(new Node(8, 0, 0, 0, 0).a(12, 99).a(127, at.get("name")).a(160, at.getOrDefault("value", "")).a(201, task));
			break;
		case "timer":
			node(new Node(8, 0, 0, 0, 0).a(12, 103).a(160, at.getOrDefault("value", "0")));
			break;
		case "link":
			if ("next".equalsIgnoreCase(at.get("rel")) && at.get("href") != null) nextUrl = resolve(at.get("href"));
			break;
		case "details":
			block();
			sections.push(new Object[] { null, 0, 0, at.containsKey("open") });
			break;
		default:
		}
	}

	private void end(String name) {
		switch (name) {
		case "a": endRun(); href = null; click = null; break;
		case "anchor": case "do": case "onevent":
			endRun();
			if (taskTarget != null) items.add(taskTarget);
			if (taskEvent != null) node(new Node(8, 0, 0, 0, 0).a(12, 100).a(157, taskEvent).a(201, task));
			task = 0;
			taskEvent = null;
			taskTarget = null;
			break;
		case "ul": case "ol":
			block();
			if (!olCounters.isEmpty()) olCounters.remove(olCounters.size() - 1);
			indent(-INDENT);
			listDepth--;
			break;
		case "blockquote": case "dd": block(); indent(-INDENT); break;
		case "form": block(); formId = 0; break;
		case "details": {
			// the row (tag 50) counts the nodes that follow it in its section (204)
			block();
			Object[] sec = sections.isEmpty() ? null : sections.pop();
			if (sec != null && sec[0] != null) {
				Node row = ((Node) sec[0]).a(204, nodeCount - (Integer) sec[2]);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				writeNode(b, row);
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				item(o, Bytes.NODE, b.toByteArray());
				items.set((Integer) sec[1], o.toByteArray());
			}
			break;
		}
		case "p": case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
			block();
			lineTop += lineHeight / 3; // paragraph gap
			lineBottom = lineTop;
			break;
		case "div": case "table": case "tr": case "center": case "dl": case "dt": case "li":
			block();
			break;
		default:
		}
	}

	/** Elements whose inner text is taken whole: title, script/style (dropped), summary, and the form fields with content. */
	private void container(String name, Map<String, String> at, String inner) {
		switch (name) {
		case "title": title = decode(inner).replaceAll("\\s+", " ").trim(); break;
		case "textarea": {
			int rows = num(at.get("rows"), 3), cols = num(at.get("cols"), 20);
			int w = Math.min(cols * charWidth + 6, width - left - MARGIN);
			field(new Node(30, 0, 0, w, rows * lineHeight + 4).a(12, 83).a(157, "textarea").a(127, at.get("name"))
					.a(160, decode(inner)).a(138, rows), w, rows * lineHeight + 4);
			break;
		}
		case "select": select(at, inner); break;
		case "summary": {
			// a collapsible section's row: label 203, style 157 (0: arrow), open flag 202
			Object[] sec = sections.peek();
			if (sec == null || sec[0] != null) break;
			block();
			Node row = new Node(50, left, lineTop, width - left - MARGIN, lineHeight + 4)
					.a(203, decode(inner.replaceAll("<[^>]*>", "")).replaceAll("\\s+", " ").trim()).a(157, "0").a(202, (Boolean) sec[3] ? 1 : 0);
			sec[0] = row;
			sec[1] = items.size();
			node(row);
			sec[2] = nodeCount;
			lineBottom = lineTop + row.h;
			newLine();
			break;
		}
		default:
		}
	}

	// ---- flow ----

	private void text(String s) {
		s = s.replace('\u00a0', ' ');
		int i = 0;
		while (i < s.length()) {
			boolean space = Character.isWhitespace(s.charAt(i));
			int j = i;
			while (j < s.length() && Character.isWhitespace(s.charAt(j)) == space) j++;
			if (space) {
				if (x > left) x += charWidth;
			} else {
				word(s.substring(i, j));
			}
			i = j;
		}
	}

	private void word(String w) {
		int ww = textWidth(w);
		int avail = width - MARGIN;
		if (x + ww > avail && x > left) {
			newLine();
		}
		// a word longer than a whole line is cut where it stops fitting
		while (x + ww > avail && w.length() > 1) {
			int k = w.length() - 1;
			while (k > 1 && x + textWidth(w.substring(0, k)) > avail) k--;
			append(w.substring(0, k));
			newLine();
			w = w.substring(k);
			ww = textWidth(w);
		}
		append(w);
	}

	/** Adds text to the current run's last fragment, opening a run or a fragment as needed. */
	private void append(String w) {
		if (run == null) {
			run = new Node(3, x, lineTop, 0, lineHeight);
			if (href != null) run.a(12, 2).a(110, href).a(151, "underline");
			else if (task > 0) run.a(12, 93).a(201, task).a(151, "underline");
			run.a(200, click);
			run.a(114, anchor); // the name a "#name" link scrolls to
			anchor = null;
		}
		Node f = run.children.isEmpty() ? null : run.children.get(run.children.size() - 1);
		if (f == null || f.y != lineTop) {
			f = new Node(3, x, lineTop, 0, lineHeight).a(155, "");
			run.children.add(f);
		}
		String t = (String) f.attrs.get(155);
		if (!t.isEmpty() && x > f.x + f.w) t += " ";
		t += w;
		f.attrs.put(155, t);
		x += textWidth(w);
		f.w = x - f.x;
		lineBottom = Math.max(lineBottom, lineTop + lineHeight);
	}

	private void endRun() {
		if (run == null) return;
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = 0, y1 = 0;
		for (Node f : run.children) {
			x0 = Math.min(x0, f.x); y0 = Math.min(y0, f.y);
			x1 = Math.max(x1, f.x + f.w); y1 = Math.max(y1, f.y + f.h);
		}
		if (!run.children.isEmpty()) {
			run.x = x0; run.y = y0; run.w = x1 - x0; run.h = y1 - y0;
			if (linkLeaves && run.attrs.containsKey(110) && run.children.size() == 1) {
				Node leaf = new Node(49, run.x, run.y, run.w, run.h).a(155, run.children.get(0).attrs.get(155));
				leaf.attrs.putAll(run.attrs);
				run = leaf;
			}
			node(run);
		}
		run = null;
	}

	private void newLine() {
		if (lineBottom > lineTop) lineTop = lineBottom;
		else if (x > left) lineTop += lineHeight;
		lineBottom = lineTop;
		x = left;
		bottom = Math.max(bottom, lineTop);
	}

	/** A forced break (br): ends the line, or leaves an empty one. */
	private void lineBreak() {
		endRun();
		if (x == left && lineBottom == lineTop) lineBottom = lineTop + lineHeight;
		newLine();
	}

	private void block() {
		endRun();
		if (x > left || lineBottom > lineTop) newLine();
	}

	/** Moves the left edge; an empty line starts at the new edge. */
	private void indent(int d) {
		left = Math.max(MARGIN, left + d);
		if (lineBottom == lineTop) x = left;
	}

	/** Places an inline box of w x h at the cursor, wrapping first if it does not fit. */
	private void place(Node nd, int w, int h) {
		endRun();
		if (x + w > width - MARGIN && x > left) newLine();
		nd.x = x;
		nd.y += lineTop; // a node's own y is its offset within the line
		node(nd);
		x += w + charWidth / 2;
		lineBottom = Math.max(lineBottom, lineTop + h);
	}

	private void listItem() {
		block();
		int n = olCounters.isEmpty() ? 0 : olCounters.get(olCounters.size() - 1);
		int mx = Math.max(MARGIN, left - INDENT);
		if (n > 0) {
			olCounters.set(olCounters.size() - 1, n + 1);
			node(new Node(11, mx, lineTop, INDENT, lineHeight).a(12, 62).a(157, n + ".").a(7, 0x000000));
		} else {
			int sz = Math.max(4, lineHeight / 3);
			node(new Node(11, mx + 2, lineTop + (lineHeight - sz) / 2, sz, sz).a(12, 91).a(157, String.valueOf(Math.max(0, listDepth - 1) % 3)).a(7, 0x000000));
		}
		lineBottom = lineTop + lineHeight;
	}

	// ---- images and forms ----

	private void image(Map<String, String> at) {
		String src = at.get("src");
		if (src == null) return;
		src = resolve(src);
		int w = num(at.get("width"), -1), h = num(at.get("height"), -1);
		byte[] b = imageBytes.containsKey(src) ? imageBytes.get(src) : images.apply(src);
		if (b != null) {
			imageBytes.put(src, b);
			if (w < 0 || h < 0) {
				try {
					java.awt.image.BufferedImage im = ImageIO.read(new ByteArrayInputStream(b));
					if (im != null) {
						if (w < 0) w = im.getWidth();
						if (h < 0) h = im.getHeight();
					}
				} catch (Exception e) {
					// unreadable image: the box below is used
				}
			}
		}
		if (w < 0) w = 32;
		if (h < 0) h = 32;
		Node nd = new Node(36, 0, 0, w, h).a(148, src).a(72, at.getOrDefault("alt", "")).a(200, onclick(at));
		if (href != null) nd.a(12, 2).a(110, href);
		place(nd, Math.min(w, width - 2 * MARGIN), h);
	}

	private void form(Map<String, String> at) {
		formId = ++formCount;
		boolean post = "post".equalsIgnoreCase(at.get("method"));
		items.add(target(formId, 1, post, false, resolve(at.getOrDefault("action", "")),
				at.getOrDefault("enctype", post ? "application/x-www-form-urlencoded" : "")));
	}

	/** A TARGET item: kind 1 go (a form), 2 prev, 3 refresh; method 0 POST, 1 GET; opts bit 0 sends the referer. */
	private static byte[] target(int id, int kind, boolean post, boolean referer, String href, String enctype) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		writeLen(b, id);
		b.write(kind);
		b.write(post ? 0 : 1);
		b.write(referer ? 1 : 0);
		writeStr(b, href);
		writeStr(b, "");
		writeStr(b, enctype);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		item(o, Bytes.TARGET, b.toByteArray());
		return o.toByteArray();
	}

	/** The element's number for script events when it has an onclick, else null. */
	private Integer onclick(Map<String, String> at) {
		return at.containsKey("onclick") ? ++scriptCount : null;
	}

	private void input(Map<String, String> at) {
		String type = at.getOrDefault("type", "text").toLowerCase(Locale.ROOT);
		String name = at.get("name"), value = at.get("value");
		int box = lineHeight + 4;
		switch (type) {
		case "hidden":
			endRun();
			node(form(new Node(30, x, lineTop, 0, 0).a(12, 48).a(157, "hidden").a(127, name).a(160, value == null ? "" : value)));
			break;
		case "checkbox": case "radio": {
			int s = lineHeight - 2;
			field(new Node(15, 0, 1, s, s).a(12, 48).a(157, type).a(127, name).a(160, value == null ? "on" : value)
					.a(83, at.containsKey("checked") ? "checked" : null), s, lineHeight);
			break;
		}
		case "submit": case "reset": case "button":
			button(type, value != null ? value : type.equals("reset") ? "Reset" : type.equals("submit") ? "Submit" : "", at);
			break;
		default: {
			if (!type.equals("password") && !type.equals("file")) type = "text";
			int w = Math.min(num(at.get("size"), 18) * charWidth + 6, width - left - MARGIN);
			int max = num(at.get("maxlength"), -1);
			field(new Node(30, 0, 0, w, box).a(12, 48).a(157, type).a(127, name).a(160, value == null ? "" : value)
					.a(215, at.get("placeholder")).a(123, max > 0 ? max : null).a(158, at.get("format")) // format: WML input mask
					.a(216, at.containsKey("autofocus") ? 1 : null), w, box);
		}
		}
	}

	private void button(String type, String label, Map<String, String> at) {
		if (!type.equals("reset") && !type.equals("button")) type = "submit";
		int w = textWidth(label) + 12, h = lineHeight + 4;
		field(new Node(21, 0, 0, w, h).a(12, 48).a(157, type).a(160, label).a(127, at.get("name"))
				.a(102, at.containsKey("disabled") ? "disabled" : null).a(200, onclick(at)), w, h);
	}

	private static final Pattern OPTION = Pattern.compile("<(option|optgroup|/optgroup)\\b([^>]*)>([^<]*)", Pattern.CASE_INSENSITIVE);

	private void select(Map<String, String> at, String inner) {
		Node sel = new Node(22, 0, 0, 0, lineHeight + 4).a(127, at.get("name")).a(159, at.containsKey("multiple") ? 1 : null);
		Node group = null;
		int widest = 0;
		Matcher m = OPTION.matcher(inner);
		while (m.find()) {
			Map<String, String> oa = attrs(m.group(2));
			String kind = m.group(1).toLowerCase(Locale.ROOT);
			if (kind.equals("optgroup")) {
				group = new Node(25, 0, 0, 0, 0).a(155, oa.getOrDefault("label", ""));
				sel.children.add(group);
			} else if (kind.equals("/optgroup")) {
				group = null;
			} else {
				String text = decode(m.group(3)).replaceAll("\\s+", " ").trim();
				widest = Math.max(widest, textWidth(text));
				Node o = new Node(24, 0, 0, 0, 0).a(155, text).a(160, oa.getOrDefault("value", text))
						.a(83, oa.containsKey("selected") ? "selected" : null);
				(group != null ? group.children : sel.children).add(o);
			}
		}
		sel.w = Math.min(widest + 24, width - left - MARGIN);
		field(sel, sel.w, sel.h);
	}

	/** Form field: joined to the open form (201), then placed inline. */
	private void field(Node nd, int w, int h) {
		place(form(nd), w, h);
	}

	private Node form(Node nd) {
		if (formId > 0) nd.a(201, formId);
		return nd.a(199, ++fieldCount);
	}

	// ---- output ----

	private void node(Node nd) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		writeNode(b, nd);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		item(o, Bytes.NODE, b.toByteArray());
		items.add(o.toByteArray());
		nodeCount++;
		bottom = Math.max(bottom, nd.y + nd.h);
	}

	private void header(String name, String value) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		writeStr(b, name);
		writeStr(b, value);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		item(o, Bytes.HEADER, b.toByteArray());
		items.add(o.toByteArray());
	}

	/** NODEBODY := tag:ID x y w h (VINT) alen:LEN attrs n:LEN NODEBODY{n} */
	static void writeNode(ByteArrayOutputStream o, Node nd) {
		writeId(o, nd.tag);
		writeLen(o, Math.max(0, nd.x));
		writeLen(o, Math.max(0, nd.y));
		writeLen(o, Math.max(0, nd.w));
		writeLen(o, Math.max(0, nd.h));
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		for (Map.Entry<Integer, Object> e : nd.attrs.entrySet()) writeAttr(a, e.getKey(), e.getValue());
		writeLen(o, a.size());
		o.write(a.toByteArray(), 0, a.size());
		writeLen(o, nd.children.size());
		for (Node c : nd.children) writeNode(o, c);
	}

	/** One attribute entry: ID, then the value in the width the client's table gives the id. */
	static void writeAttr(ByteArrayOutputStream o, int id, Object v) {
		writeId(o, id);
		int i = v instanceof Integer ? (Integer) v : num(String.valueOf(v), 0);
		switch (Bytes.typeOf((short) id)) {
		case 0: writeStr(o, String.valueOf(v)); break;
		case 1: o.write(i); break;
		case 2: o.write(i >> 8); o.write(i); break;
		case 3: writeLen(o, i); break;
		case 4: writeInt(o, i); break;
		default:
		}
	}

	static void item(ByteArrayOutputStream o, int kind, byte[] body) {
		o.write(kind);
		writeLen(o, body.length);
		o.write(body, 0, body.length);
	}

	/** ID: one unsigned byte, or 0xFF + U16 for ids from 255 up. */
	static void writeId(ByteArrayOutputStream o, int id) {
		if (id < 255) {
			o.write(id);
		} else {
			o.write(0xFF);
			o.write(id >> 8);
			o.write(id);
		}
	}

	/** LEN (and VINT): one byte 0x00-0xFE, or 0xFF + I32. */
	static void writeLen(ByteArrayOutputStream o, int n) {
		if (n >= 0 && n < 0xFF) {
			o.write(n);
		} else {
			o.write(0xFF);
			writeInt(o, n);
		}
	}

	static void writeInt(ByteArrayOutputStream o, int n) {
		o.write(n >>> 24);
		o.write(n >>> 16);
		o.write(n >>> 8);
		o.write(n);
	}

	static void writeStr(ByteArrayOutputStream o, String s) {
		byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		writeLen(o, b.length);
		o.write(b, 0, b.length);
	}

	// ---- helpers ----

	int textWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) w += s.charAt(i) >= 0x2E80 ? 2 * charWidth : charWidth;
		return w;
	}

	String resolve(String url) {
		try {
			return URI.create(baseUrl).resolve(url.trim().replace(" ", "%20")).toString();
		} catch (Exception e) {
			return url;
		}
	}

	private String resolveOrNull(String url) {
		return url == null ? null : resolve(url);
	}

	private static int num(String s, int d) {
		try { return s == null ? d : Integer.parseInt(s.trim().replaceAll("[^0-9].*", "")); } catch (Exception e) { return d; }
	}
}

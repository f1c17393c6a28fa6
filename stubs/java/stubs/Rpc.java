/*
 * Stands in for the RPC server "9" of the browser's own service: the getLite reply for each policy
 * bit, GetFBNews and the offline-message poll, each computed from the request and the data folder
 * (stubs/data/): version.txt, urls.txt, items.txt, homepage.html, files/, news.txt, messages.txt.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import unnamed.AppConfig;
import unnamed.NewsRequest;
import unnamed.NewsResponse;
import unnamed.PacketBuffer;
import unnamed.PayloadCipher;
import unnamed.ProtocolInfo;
import unnamed.RequestBody;

final class Rpc {
	private Rpc() {
	}

	/** The getLite request inside cb. It is encrypted with the client's AppConfig.requestKey. */
	static RequestBody body(byte[] cb) throws IOException {
		RequestBody rb = new RequestBody();
		rb.readFrom(new PacketBuffer(new PayloadCipher().decrypt(cb, AppConfig.requestKey), 0));
		return rb;
	}

	/**
	 * LiteResponse (tags as LiteResponse.readFrom reads them) with the parts the policy asks for:
	 * 1 session (key, cookie, clock, servers "9"/"10" = this server, tokens, and once per client the
	 * IP list of data/ips.txt, so the policy-16 round runs), 2 update verdict from data/version.txt, 4 URL table,
	 * 8 page data, 32 statistics (logged), 64 item list, 128 extra files the client lacks.
	 */
	static StandInServer.Rec lite(StandInServer s, byte[] cb, String guid) throws IOException {
		RequestBody rb = body(cb);
		int policy = rb.policy;
		StandInServer.Rec r = new StandInServer.Rec("MTT.LiteRsp");
		if ((policy & 1) != 0) {
			r.put(31, s.randomBytes(16));
			r.put(32, ("sid=" + hex(s.randomBytes(6))).getBytes(StandardCharsets.UTF_8));
			r.put(33, (int) (System.currentTimeMillis() / 1000));
			r.put(34, vector(s.base9()));
			r.put(35, vector(s.base10()));
			r.put(36, s.randomBytes(8));
			r.put(37, s.randomBytes(8));
			r.put(38, s.randomBytes(8));
			Vector ips = new Vector();
			for (String ip : s.lines("ips.txt")) ips.addElement(java.net.InetAddress.getByName(ip).getAddress());
			if (!ips.isEmpty() && s.firstIpList(guid)) r.put(110, ips);
		}
		if ((policy & 2) != 0) {
			Map<String, String> v = s.settings("version.txt");
			String have = String.valueOf(rb.version);
			int flag = 0;
			if (compare(have, v.getOrDefault("minimum", "0")) < 0) flag = 2;
			else if (compare(have, v.getOrDefault("latest", "0")) < 0) flag = "true".equals(v.get("manualOnly")) ? 3 : 1;
			r.put(50, flag);
			if (flag != 0) {
				r.put(51, v.getOrDefault("url", ""));
				r.put(52, v.getOrDefault("message", ""));
			}
		}
		if ((policy & 4) != 0) {
			if (rb.displayWidth > 0) s.screenWidth = rb.displayWidth;
			if (rb.fontWidth > 0) s.charWidth = rb.fontWidth;
			Vector[] urls = pairs(s.lines("urls.txt"));
			r.put(87, urls[0]).put(88, urls[1]).put(92, 86400);
		}
		if ((policy & 8) != 0) {
			Path home = s.data().resolve("homepage.html");
			// the client parses page data as a laid-out page (PageLoader2.postData), so it is laid out here
			if (Files.isRegularFile(home)) {
				PageLayout layout = new PageLayout("browser://homepage/", s.screenWidth, s.charWidth, s.lineHeight, u -> null);
				layout.linkLeaves = true;
				r.put(95, layout.render(Files.readAllBytes(home), "utf-8"));
			}
			r.put(99, "text/html").put(100, "utf-8");
		}
		if ((policy & 32) != 0 && rb.query != null) System.out.println("stand-in: statistics " + rb.query + (rb.history != null ? " history " + rb.history : ""));
		if ((policy & 64) != 0) {
			List<String> lines = s.lines("items.txt");
			Vector[] items = pairs(lines);
			r.put(111, items[0]).put(112, items[1]).put(113, (int) (crc(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)) & 0x7FFFFFFF)).put(119, 86400);
		}
		r.put(117, new Hashtable());
		if ((policy & 128) != 0) {
			Vector names = new Vector(), versions = new Vector(), values = new Vector();
			Path dir = s.data().resolve("files");
			List<Path> files;
			try (Stream<Path> list = Files.isDirectory(dir) ? Files.list(dir) : Stream.empty()) {
				files = list.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			}
			for (Path f : files) {
				byte[] b = Files.readAllBytes(f);
				String name = f.getFileName().toString(), version = Long.toHexString(crc(b));
				int i = rb.fileNames != null ? rb.fileNames.indexOf(name) : -1;
				if (i >= 0 && rb.fileVersions != null && i < rb.fileVersions.size() && version.equals(String.valueOf(rb.fileVersions.elementAt(i)))) continue;
				names.addElement(name);
				versions.addElement(version);
				values.addElement(b);
			}
			if (!names.isEmpty()) r.put(130, names).put(131, versions).put(132, values);
		}
		return r;
	}

	/** GetFBNews: 401 without a token, else 200 with data/news.txt (lines starting "@" are friends' posts). */
	static NewsResponse news(StandInServer s, NewsRequest q) throws IOException {
		NewsResponse r = new NewsResponse();
		List<String> lines = s.lines("news.txt");
		if (q.token == null || q.token.trim().isEmpty()) {
			r.code = 401;
			r.content = "";
			r.newsStamp = "";
			r.friendStamp = "";
			return r;
		}
		r.code = 200;
		r.content = String.join("\n", lines);
		r.count = lines.size();
		r.newsStamp = Long.toHexString(crc(r.content.getBytes(StandardCharsets.UTF_8)));
		r.friendStamp = Long.toHexString(crc(lines.stream().filter(l -> l.startsWith("@")).collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8)));
		return r;
	}

	/** Offline-message counters (type 101) from data/messages.txt, one "Name=N" payload a line. */
	static ProtocolInfo messages(StandInServer s, ProtocolInfo poll) throws IOException {
		ProtocolInfo r = new ProtocolInfo();
		r.serverId = poll.serverId;
		r.payloads = new Vector();
		for (String line : s.lines("messages.txt")) r.payloads.addElement(line.getBytes(StandardCharsets.UTF_8));
		r.codes = new int[r.payloads.size()]; // one code a payload, 0 for each
		return r;
	}

	/** "text | link" lines as two columns: the texts and the links. */
	private static Vector[] pairs(List<String> lines) {
		Vector[] columns = {new Vector(), new Vector()};
		for (String l : lines) {
			int i = l.indexOf('|');
			if (i < 0) continue;
			columns[0].addElement(l.substring(0, i).trim());
			columns[1].addElement(l.substring(i + 1).trim());
		}
		return columns;
	}

	/** Compares dotted versions by number: "1.10" is after "1.9". */
	static int compare(String a, String b) {
		String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q) return p < q ? -1 : 1;
		}
		return 0;
	}

	private static Vector vector(Object one) {
		Vector v = new Vector();
		v.addElement(one);
		return v;
	}

	private static long crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return c.getValue();
	}

	private static String hex(byte[] b) {
		StringBuilder h = new StringBuilder();
		for (byte x : b) h.append(String.format("%02x", x));
		return h.toString();
	}
}

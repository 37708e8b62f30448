/*
 * Stand-in of the app-store server, for tests and the start: not part of the app.
 * It serves the app's binary TLV packets (see HttpUtils and the loaders in appmanager/remote) on
 * 127.0.0.1 with the JDK's HTTP server and computes every reply from the request and the catalog
 * in stubs/catalog.txt.
 */
package com.mellario.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class StoreServer implements HttpHandler {

	/** One catalog line "app|...". */
	public static final class App {
		public int id, versionCode, size, downloads, rating, shots;
		public String packageName, versionName, name, date, group, intro, icon, description, author;
	}

	/** One catalog line "tab|...": the frame the app turns into a tab. */
	public static final class Tab {
		public int id;
		public String label, kind;
	}

	public final List<App> apps = new ArrayList<App>();
	public final List<Tab> tabs = new ArrayList<Tab>();
	private final List<byte[]> reports = Collections.synchronizedList(new ArrayList<byte[]>());
	private final AtomicInteger sessions = new AtomicInteger();
	private HttpServer server;
	private ExecutorService pool;

	/** Reads stubs/catalog.txt (relative to the working directory) and listens on a free port. */
	public static StoreServer start() throws IOException {
		return start(new File("stubs/catalog.txt"), 0);
	}

	public static StoreServer start(File catalog, int port) throws IOException {
		StoreServer s = new StoreServer();
		for (String line : Files.readAllLines(catalog.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("tab")) {
				Tab t = new Tab();
				t.id = Integer.parseInt(f[1]);
				t.label = f[2];
				t.kind = f[3];
				s.tabs.add(t);
			} else if (f[0].equals("app")) {
				App a = new App();
				a.id = Integer.parseInt(f[1]);
				a.packageName = f[2];
				a.versionCode = Integer.parseInt(f[3]);
				a.versionName = f[4];
				a.name = f[5];
				a.size = Integer.parseInt(f[6]);
				a.downloads = Integer.parseInt(f[7]);
				a.date = f[8];
				a.group = f[9];
				a.intro = f[10];
				a.rating = Integer.parseInt(f[11]);
				a.icon = f[12];
				a.shots = Integer.parseInt(f[13]);
				a.description = f[14];
				a.author = f[15];
				s.apps.add(a);
			}
		}
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "store-stub");
				t.setDaemon(true);
				return t;
			}
		});
		s.server.setExecutor(s.pool);
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The raw bodies of every /dataCollect/mobile request, in arrival order. */
	public List<byte[]> reports() {
		synchronized (reports) {
			return new ArrayList<byte[]>(reports);
		}
	}

	/** Every field value of the reports that is a JSON object text ('{' .. '}'), in order. */
	public List<String> reportJson() {
		List<String> result = new ArrayList<String>();
		for (byte[] b : reports()) {
			for (int i = 4; i < b.length; i++) {
				int len = readInt(b, i - 4);
				if (b[i] == '{' && len > 1 && len <= b.length - i && b[i + len - 1] == '}') {
					result.add(new String(b, i, len, StandardCharsets.UTF_8));
					i += len - 1;
				}
			}
		}
		return result;
	}

	/** The recommended list: every catalog app in catalog order. */
	public List<App> recommended() {
		return apps;
	}

	/** The must-have list: the apps with a group, grouped in order of first appearance. */
	public List<App> mustHave() {
		Map<String, List<App>> groups = new LinkedHashMap<String, List<App>>();
		for (App a : apps) {
			if (a.group.length() > 0) {
				if (!groups.containsKey(a.group)) {
					groups.put(a.group, new ArrayList<App>());
				}
				groups.get(a.group).add(a);
			}
		}
		List<App> result = new ArrayList<App>();
		for (List<App> g : groups.values()) {
			result.addAll(g);
		}
		return result;
	}

	public App app(int id) {
		for (App a : apps) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	/** The APK bytes served for an app id and version code: made up from both, of the catalog size. */
	public byte[] apk(int id, int version) {
		App a = app(id);
		return a == null || a.versionCode != version ? null : apkRange(id, version, 0, a.size - 1);
	}

	private static byte[] apkRange(int id, int version, int start, int end) {
		byte[] b = new byte[Math.max(0, end - start + 1)];
		for (int i = 0; i < b.length; i++) {
			int p = start + i;
			b[i] = (byte) ((p * 131 + id * 7 + version * 13) ^ (p >> 9));
		}
		return b;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex);
			String base = "http://" + ex.getLocalAddress().getAddress().getHostAddress() + ":" + port();
			if (path.startsWith("/img/")) {
				image(ex, path);
			} else if (path.startsWith("/apk/")) {
				apkGet(ex, path);
			} else if (path.equals("/as/sessionId")) {
				reply(ex, 2000, new Tlv().s(100, "s" + sessions.incrementAndGet()));
			} else if (path.equals("/mobile/frame")) {
				frames(ex);
			} else if (path.equals("/mobile/applist")) {
				appList(ex, fields(body, 100, 1500, 1546), base);
			} else if (path.equals("/mobile/appDetail")) {
				detail(ex, fields(body, 100), base);
			} else if (path.equals("/search/app")) {
				search(ex, fields(body, 100, 80, 82, 3502), base);
			} else if (path.equals("/dataCollect/mobile")) {
				reports.add(body);
				reply(ex, 2000, new Tlv());
			} else if (path.equals("/local/checkApp")) {
				checkApp(ex, fields(body));
			} else if (path.equals("/app/apk")) {
				apkPost(ex, fields(body));
			} else {
				send(ex, 404, new byte[0]);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, new byte[0]);
		}
	}

	/** Frame records: the first tab holds the recommended list id, the second the must-have source id and count. */
	private void frames(HttpExchange ex) throws IOException {
		Tlv list = new Tlv();
		for (Tab t : tabs) {
			// appSource of the recommended frame reaches RecommendAdapter as its list offset: 0.
			int source = t.kind.equals("musthave") ? mustHave().size() : 0;
			list.t(600, new Tlv().i(1500, t.id).s(1504, t.label).s(1526, t.kind).i(1546, source));
		}
		reply(ex, 2000, new Tlv().t(1505, list));
	}

	/** With field 1546 the grouped must-have list (at most that many), else the window 1502..1503 of the recommended list. */
	private void appList(HttpExchange ex, Map<Integer, byte[]> req, String base) throws IOException {
		List<App> list;
		int listId = readInt(req.get(1500), 0);
		if (req.containsKey(1546)) {
			list = mustHave();
			list = list.subList(0, Math.max(0, Math.min(readInt(req.get(1546), 0), list.size())));
		} else {
			list = window(recommended(), req);
		}
		Tlv items = new Tlv();
		String group = "";
		for (App a : list) {
			Tlv t = new Tlv().i(2000, a.id).i(2001, a.versionCode).s(2002, a.versionName).s(2003, a.packageName)
					.s(2013, a.name).i(2004, a.size).i(2006, a.downloads).i(2007, 0).b(2008, a.rating)
					.i(2033, listId).l(2018, millis(a.date)).s(2513, base + "/img/icon/" + a.id + ".png")
					.s(1539, base + "/apk/" + a.id + "/" + a.versionCode).s(1545, a.intro);
			// The must-have tab starts a new group at each non-empty group name.
			if (req.containsKey(1546) && !a.group.equals(group)) {
				group = a.group;
				t.s(1524, group);
			}
			items.t(600, t);
		}
		reply(ex, 2000, new Tlv().t(1543, items));
	}

	private void detail(HttpExchange ex, Map<Integer, byte[]> req, String base) throws IOException {
		App a = app(readInt(req.get(2000), 0));
		if (a == null) {
			reply(ex, 4004, new Tlv());
			return;
		}
		Tlv shots = new Tlv();
		for (int n = 1; n <= a.shots; n++) {
			shots.s(2514, base + "/img/shot/" + a.id + "/" + n + ".png");
		}
		String icon = base + "/img/icon/" + a.id + ".png";
		reply(ex, 2000, new Tlv().i(2000, a.id).i(2001, a.versionCode).s(2002, a.versionName).s(2003, a.packageName)
				.i(2004, a.size).i(2006, a.downloads).i(2007, a.versionCode).b(2008, a.rating).s(2013, a.name)
				.i(2015, a.rating).s(2016, a.description).s(2017, a.author).l(2018, millis(a.date)).b(2019, 0)
				.s(2513, icon).s(1539, base + "/apk/" + a.id + "/" + a.versionCode).t(2505, shots));
	}

	/** Apps whose display name holds the keyword (any case), the match marked with braces; 5000 when none. */
	private void search(HttpExchange ex, Map<Integer, byte[]> req, String base) throws IOException {
		String key = new String(req.get(3502), StandardCharsets.UTF_8).toLowerCase();
		List<App> found = new ArrayList<App>();
		for (App a : apps) {
			if (a.name.toLowerCase().contains(key)) {
				found.add(a);
			}
		}
		if (found.isEmpty()) {
			reply(ex, 5000, new Tlv());
			return;
		}
		Tlv items = new Tlv();
		for (App a : window(found, req)) {
			int at = a.name.toLowerCase().indexOf(key);
			String marked = a.name.substring(0, at) + "{" + a.name.substring(at, at + key.length()) + "}"
					+ a.name.substring(at + key.length());
			// 22 untagged bytes: id, version, size, silent (0 = silent), downloads, end time, flag.
			Tlv t = new Tlv().raw(a.id).raw(a.versionCode).raw(a.size).rawByte(1).raw(a.downloads).raw(0).rawByte(a.rating);
			items.t(600, t.s(2002, a.versionName).s(1539, base + "/apk/" + a.id + "/" + a.versionCode)
					.s(2003, a.packageName).s(2013, marked).s(2513, base + "/img/icon/" + a.id + ".png").i(2033, 0));
		}
		reply(ex, 2000, new Tlv().t(3504, items));
	}

	/** Body [4200 [600 [2003 package][2001 versionCode]]]: answers 4201 only for a higher catalog version. */
	private void checkApp(HttpExchange ex, Map<Integer, byte[]> req) throws IOException {
		Map<Integer, byte[]> item = fields(fields(req.get(4200)).get(600));
		String pkg = new String(item.get(2003), StandardCharsets.UTF_8);
		int version = readInt(item.get(2001), 0);
		for (App a : apps) {
			if (a.packageName.equals(pkg) && a.versionCode > version) {
				Tlv t = new Tlv().i(2004, a.size).i(2000, a.id).s(2002, a.versionName).s(2003, a.packageName)
						.i(2001, a.versionCode);
				reply(ex, 2000, new Tlv().t(4201, new Tlv().t(600, t)));
				return;
			}
		}
		reply(ex, 4000, new Tlv());
	}

	/** [2000 id][2001 version][2009 start][2010 end]: the total at offset 20, the bytes from offset 32. */
	private void apkPost(HttpExchange ex, Map<Integer, byte[]> req) throws IOException {
		int id = readInt(req.get(2000), 0);
		int version = readInt(req.get(2001), 0);
		App a = app(id);
		if (a == null || a.versionCode != version) {
			byte[] msg = ("no apk " + id + "/" + version).getBytes(StandardCharsets.UTF_8);
			reply(ex, 4004, new Tlv().raw(msg.length).bytes(msg));
			return;
		}
		int end = Math.min(readInt(req.get(2010), 0), a.size - 1);
		byte[] data = apkRange(id, version, readInt(req.get(2009), 0), end);
		// Neither field id is read by the app.
		reply(ex, 2000, new Tlv().i(2004, a.size).bytesField(2005, data));
	}

	/** GET /apk/{id}/{version}[/...] with Range "bytes=s-e": 206, Content-Range "bytes s-e/total". */
	private void apkGet(HttpExchange ex, String path) throws IOException {
		String[] p = path.split("/");
		App a = app(Integer.parseInt(p[2]));
		if (a == null || a.versionCode != Integer.parseInt(p[3])) {
			send(ex, 404, new byte[0]);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(ex, 200, apk(a.id, a.versionCode));
			return;
		}
		String[] r = range.substring(range.indexOf('=') + 1).split("-");
		int start = Integer.parseInt(r[0].trim());
		int end = Math.min(Integer.parseInt(r[1].trim()), a.size - 1);
		putExactHeader(ex.getResponseHeaders(), "Content-Range", "bytes " + start + "-" + end + "/" + a.size);
		send(ex, 206, apkRange(a.id, a.versionCode, start, end));
	}

	/**
	 * The JDK server writes header names as "Content-range", but HttpUtils.getFileLength compares
	 * the name with "Content-Range" case-sensitively, so the name goes straight into the map.
	 */
	@SuppressWarnings("unchecked")
	private static void putExactHeader(Headers headers, String name, String value) throws IOException {
		try {
			Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
			long offset = unsafe.objectFieldOffset(Headers.class.getDeclaredField("map"));
			((Map<String, List<String>>) unsafe.getObject(headers, offset)).put(name, Arrays.asList(value));
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}

	/** /img/icon/{id}.png, /img/banner/{id}.png, /img/shot/{id}/{n}.png: a PNG in the app's colour. */
	private void image(HttpExchange ex, String path) throws IOException {
		String[] p = path.split("[/.]");
		App a = app(Integer.parseInt(p[3]));
		if (a == null) {
			send(ex, 404, new byte[0]);
			return;
		}
		int w = p[2].equals("icon") ? 48 : p[2].equals("banner") ? 240 : 160;
		int h = p[2].equals("icon") ? 48 : p[2].equals("banner") ? 80 : 240;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(Integer.parseInt(a.icon, 16)));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillRect(w / 4, h / 4, w / 2, p[2].equals("shot") ? h / 8 * Integer.parseInt(p[4]) : h / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		send(ex, 200, out.toByteArray());
	}

	/** A page of a list by the inclusive window [1502 start][1503 end]. */
	private static List<App> window(List<App> list, Map<Integer, byte[]> req) {
		int start = Math.min(readInt(req.get(1502), 0), list.size());
		int end = Math.min(readInt(req.get(1503), 0) + 1, list.size());
		return list.subList(start, Math.max(start, end));
	}

	private static long millis(String date) {
		return LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * Reads the fields [id][len][value] of a request body. Where lead ids are given, the app wrote a
	 * bare untagged int (USER_ID) right after the fields with those ids, and it is skipped there.
	 */
	static Map<Integer, byte[]> fields(byte[] b, int... lead) {
		Map<Integer, byte[]> m = new HashMap<Integer, byte[]>();
		boolean bare = lead.length > 0;
		int p = 0;
		while (p + 8 <= b.length) {
			int id = readInt(b, p);
			if (bare && !has(lead, id)) {
				bare = false;
				p += 4;
				continue;
			}
			int len = readInt(b, p + 4);
			m.put(id, Arrays.copyOfRange(b, p + 8, p + 8 + len));
			p += 8 + len;
		}
		return m;
	}

	private static boolean has(int[] ids, int id) {
		for (int i : ids) {
			if (i == id) {
				return true;
			}
		}
		return false;
	}

	static int readInt(byte[] b, int off) {
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
	}

	private static byte[] readAll(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = ex.getRequestBody().read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Envelope of every POST reply: [total length][0][status] and then the fields. */
	private static void reply(HttpExchange ex, int status, Tlv fields) throws IOException {
		byte[] f = fields.out.toByteArray();
		send(ex, 200, new Tlv().raw(12 + f.length).raw(0).raw(status).bytes(f).out.toByteArray());
	}

	/** Always with Content-Length: the app refuses replies without it. */
	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Writes big-endian fields [id:int][len:int][value]. */
	static final class Tlv {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private final DataOutputStream data = new DataOutputStream(out);

		Tlv raw(int v) throws IOException {
			data.writeInt(v);
			return this;
		}

		Tlv rawByte(int v) throws IOException {
			data.writeByte(v);
			return this;
		}

		Tlv bytes(byte[] v) throws IOException {
			data.write(v);
			return this;
		}

		Tlv bytesField(int id, byte[] v) throws IOException {
			return raw(id).raw(v.length).bytes(v);
		}

		Tlv i(int id, int v) throws IOException {
			return raw(id).raw(4).raw(v);
		}

		Tlv l(int id, long v) throws IOException {
			raw(id).raw(8);
			data.writeLong(v);
			return this;
		}

		Tlv b(int id, int v) throws IOException {
			return raw(id).raw(1).rawByte(v);
		}

		Tlv s(int id, String v) throws IOException {
			return bytesField(id, v.getBytes(StandardCharsets.UTF_8));
		}

		Tlv t(int id, Tlv v) throws IOException {
			return bytesField(id, v.out.toByteArray());
		}
	}
}

// Stand-in for the tracking web server that the app calls (http://tracksite.example and
// https://tracker.example), which can't be had here. It answers every address that the app
// calls, keeping accounts, captchas, devices and tracks in memory, on 127.0.0.1 ports 80 and 443.
// Start: java stubs/server/TrackServer.java [server key store, default target/tls/server.p12]
// It prints "ready" once it listens, and "captcha <id> <number>" for each captcha it issues.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackServer {

	static final double MIN_VERSION = 1.0;
	static final String THANKS = "Ivan Petrov, John Smith and everyone who sent us a track";
	static final String[] NEW_DEVICES = {"My phone", "My tablet", "My watch"};

	static class Point {
		double latitude, longitude;
		String date;
	}

	static class Track {
		int number;
		List<Point> points = new ArrayList<>();
	}

	static class Device {
		String name;
		int windowId = 0;
		Track lastTrack;
		Map<String, Track> sessions = new HashMap<>();
	}

	static class Account {
		String password;
		List<Device> devices = new ArrayList<>();
	}

	static final Map<String, Account> accounts = new HashMap<>();
	static final Map<String, String> captchas = new HashMap<>();
	static final Map<Integer, Track> tracks = new HashMap<>();
	static final Random random = new Random();
	static int nextWindowId = 1;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String keyStore = args.length > 0 ? args[0] : "target/tls/server.p12";
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		listen(new ServerSocket(80, 50, local));
		listen(tls.getServerSocketFactory().createServerSocket(443, 50, local));
		System.out.println("ready");
	}

	static void listen(ServerSocket server) {
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	static void serve(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String[] request = readLine(in).split(" ");
			int length = 0;
			boolean expectContinue = false;
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				String name = line.substring(0, line.indexOf(':')).trim().toLowerCase();
				String value = line.substring(line.indexOf(':') + 1).trim();
				if (name.equals("content-length")) length = Integer.parseInt(value);
				if (name.equals("expect") && value.equalsIgnoreCase("100-continue")) expectContinue = true;
			}
			if (expectContinue) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
			String path = request[1];
			Map<String, String> form = new HashMap<>();
			if (path.contains("?")) {
				parseForm(path.substring(path.indexOf('?') + 1), form);
				path = path.substring(0, path.indexOf('?'));
			}
			parseForm(new String(in.readNBytes(length), StandardCharsets.UTF_8), form);
			Reply reply;
			synchronized (TrackServer.class) {
				reply = route(path, form, socket.getLocalPort() == 443);
			}
			StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + "\r\n");
			if (reply.cookie != null) head.append("Set-Cookie: PHPSESSID=" + reply.cookie + "; path=/\r\n");
			head.append("Content-Type: " + reply.type + "\r\nContent-Length: " + reply.body.length
					+ "\r\nConnection: close\r\n\r\n");
			out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
			out.write(reply.body);
			out.flush();
		} catch (Exception e) {
			System.out.println("error " + e);
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) throw new IOException("connection closed");
			if (c != '\r') line.write(c);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	static void parseForm(String text, Map<String, String> form) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	static class Reply {
		String status = "200 OK";
		String type = "text/plain";
		String cookie;
		byte[] body;

		Reply(String text) {
			body = text.getBytes(StandardCharsets.UTF_8);
		}

		Reply(BufferedImage image) throws IOException {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			body = png.toByteArray();
			type = "image/png";
		}
	}

	static Reply route(String path, Map<String, String> form, boolean secure) throws IOException {
		if (secure) {
			if (path.equals("/mtracking.php")) return new Reply(upload(form));
		} else {
			switch (path) {
				case "/thanks.txt": return new Reply(THANKS);
				case "/captcha.php": return captcha();
				case "/save_userm.php": return new Reply(signUp(form));
				case "/menter.php": return new Reply(signIn(form));
				case "/mopen_device.php": return new Reply(openWindow(form));
				case "/mtrackingstr.php": return lastTrack(form);
				case "/map.php": return new Reply(map(tracks.get(Integer.valueOf(form.getOrDefault("track", "0")))));
			}
		}
		Reply reply = new Reply("Not found");
		reply.status = "404 Not Found";
		return reply;
	}

	static String line(Object... values) {
		StringBuilder text = new StringBuilder();
		for (Object value : values) text.append(value).append("\r\n");
		return text.toString();
	}

	static boolean empty(Map<String, String> form, String... names) {
		for (String name : names) {
			if (form.getOrDefault(name, "").trim().isEmpty()) return true;
		}
		return false;
	}

	static boolean oldVersion(String version) {
		try {
			return Double.parseDouble(version) < MIN_VERSION;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	// The status code for an account's login and password, or null when they hold
	static String check(Map<String, String> form) {
		if (empty(form, "login", "password")) return line(1);
		Account account = accounts.get(form.get("login"));
		if (account == null) return line(2);
		if (!account.password.equals(form.get("password"))) return line(3);
		return null;
	}

	static Device device(Map<String, String> form) {
		List<Device> devices = accounts.get(form.get("login")).devices;
		try {
			int num = Integer.parseInt(form.get("device_num"));
			return num >= 1 && num <= devices.size() ? devices.get(num - 1) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static String signedIn(Account account) {
		StringBuilder text = new StringBuilder(line(0, 0, account.devices.size()));
		for (int i = 0; i < account.devices.size(); i++) text.append(line(account.devices.get(i).name, i + 1));
		return text + line("show_ads=1");
	}

	static String signIn(Map<String, String> form) {
		if (empty(form, "version")) return line(1);
		if (oldVersion(form.get("version"))) return line(8);
		String error = check(form);
		return error != null ? error : signedIn(accounts.get(form.get("login")));
	}

	static String signUp(Map<String, String> form) {
		if (empty(form, "login", "password", "captchaHash", "captchatxt", "license", "version")) return line(1);
		if (oldVersion(form.get("version"))) return line(8);
		String number = captchas.remove(form.get("captchaHash"));
		if (number == null || !number.equals(form.get("captchatxt").trim())) return line(9);
		if (accounts.containsKey(form.get("login"))) return line(10);
		Account account = new Account();
		account.password = form.get("password");
		for (String name : NEW_DEVICES) {
			Device device = new Device();
			device.name = name;
			account.devices.add(device);
		}
		accounts.put(form.get("login"), account);
		return signedIn(account);
	}

	static String openWindow(Map<String, String> form) {
		String error = check(form);
		if (error != null) return error;
		Device device = device(form);
		if (device == null) return line(1);
		if (device.windowId == 0) device.windowId = nextWindowId++;
		return line(0, device.windowId);
	}

	static String upload(Map<String, String> form) {
		String error = check(form);
		if (error != null) return error;
		List<Point> points = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			String suffix = i == 0 ? "" : String.valueOf(i);
			if (empty(form, "latitude" + suffix, "longitude" + suffix, "user_date" + suffix)) return line(1);
			Point point = new Point();
			try {
				point.latitude = Double.parseDouble(form.get("latitude" + suffix));
				point.longitude = Double.parseDouble(form.get("longitude" + suffix));
			} catch (NumberFormatException e) {
				return line(1);
			}
			point.date = form.get("user_date" + suffix);
			points.add(point);
		}
		Device device = device(form);
		if (device == null || empty(form, "session_id", "version")) return line(1);
		if (oldVersion(form.get("version"))) return line(8);
		Track track = device.sessions.get(form.get("session_id"));
		if (track == null) {
			track = new Track();
			track.number = tracks.size() + 1;
			tracks.put(track.number, track);
			device.sessions.put(form.get("session_id"), track);
		}
		track.points.addAll(points);
		device.lastTrack = track;
		return line(0);
	}

	static Reply lastTrack(Map<String, String> form) {
		String error = check(form);
		if (error != null) return new Reply(error);
		Device device = device(form);
		if (device == null) return new Reply(line(1));
		Track track = device.lastTrack;
		Reply reply;
		if (track == null) {
			reply = new Reply(line(0, "", 0, "", "", "http://tracksite.example/map.php?track=0", device.windowId));
		} else {
			double metres = 0;
			for (int i = 1; i < track.points.size(); i++) metres += metres(track.points.get(i - 1), track.points.get(i));
			reply = new Reply(line(0, track.number, Math.round(metres), track.points.get(0).date,
					track.points.get(track.points.size() - 1).date,
					"http://tracksite.example/map.php?track=" + track.number, device.windowId));
		}
		reply.cookie = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		return reply;
	}

	static double metres(Point a, Point b) {
		double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1, dLon = Math.toRadians(b.longitude - a.longitude);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	// The track's points joined by a line, scaled to fill the picture; no track gives a blank one
	static BufferedImage map(Track track) {
		int size = 240, margin = 10;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, size, size);
		if (track != null) {
			double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
			for (Point p : track.points) {
				minLat = Math.min(minLat, p.latitude);
				maxLat = Math.max(maxLat, p.latitude);
				minLon = Math.min(minLon, p.longitude);
				maxLon = Math.max(maxLon, p.longitude);
			}
			double scale = (size - 2 * margin) / Math.max(Math.max(maxLat - minLat, maxLon - minLon), 1e-9);
			g.setColor(Color.BLUE);
			for (int i = 1; i < track.points.size(); i++) {
				Point a = track.points.get(i - 1), b = track.points.get(i);
				g.drawLine(margin + (int) ((a.longitude - minLon) * scale), size - margin - (int) ((a.latitude - minLat) * scale),
						margin + (int) ((b.longitude - minLon) * scale), size - margin - (int) ((b.latitude - minLat) * scale));
			}
		}
		g.dispose();
		return image;
	}

	// Segments a to g of each digit, drawn as bars: a top, b upper right, c lower right,
	// d bottom, e lower left, f upper left, g middle
	static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

	static Reply captcha() throws IOException {
		String number = String.valueOf(10000 + random.nextInt(90000));
		String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		captchas.put(id, number);
		System.out.println("captcha " + id + " " + number);
		BufferedImage image = new BufferedImage(30 * number.length() + 10, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		for (int i = 0; i < number.length(); i++) {
			int x = 10 + 30 * i, y = 10 + random.nextInt(6), w = 18, t = 4, bits = SEGMENTS[number.charAt(i) - '0'];
			int[][] bars = {{x, y, w, t}, {x + w - t, y, t, w}, {x + w - t, y + w, t, w}, {x, y + 2 * w - t, w, t},
					{x, y + w, t, w}, {x, y, t, w}, {x, y + w - t / 2, w, t}};
			for (int s = 0; s < 7; s++) {
				if ((bits & (1 << s)) != 0) g.fillRect(bars[s][0], bars[s][1], bars[s][2], bars[s][3]);
			}
		}
		g.dispose();
		Reply reply = new Reply(image);
		reply.cookie = id;
		return reply;
	}
}

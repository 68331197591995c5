/*
 * Stand-in for the server of service.example (u.aspx, l.aspx, b.aspx, h.aspx), on the JDK's
 * HttpServer with one store in memory for all phones. The app reaches it through the JVM's proxy
 * setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). Run: java example.service.ServiceServer PORT
 */
package example.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ServiceServer {
	private final HttpServer server;
	private final Map<String, Integer> users = new HashMap<>();
	private final Set<String> premium = new HashSet<>();
	/** country, then reported number, then reporting phone, then its [title, type]. */
	private final Map<String, Map<String, Map<String, String[]>>> reports = new HashMap<>();
	private final Map<String, Integer> versions = new HashMap<>();
	/** phone, then its blocked calls as "number;minutes". */
	private final Map<String, List<String>> history = new HashMap<>();

	public ServiceServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A test's own call: the phone is premium (true) or not (false) from its next sign-in on. */
	public synchronized void setPremium(String phone, boolean on) {
		if (on) premium.add(phone); else premium.remove(phone);
	}

	/** The numbers that this phone reports, with "title;type". */
	public synchronized Map<String, String> reportsOf(String phone) {
		Map<String, String> out = new TreeMap<>();
		for (Map<String, Map<String, String[]>> country : reports.values())
			for (Map.Entry<String, Map<String, String[]>> e : country.entrySet()) {
				String[] r = e.getValue().get(phone);
				if (r != null) out.put(e.getKey(), r[0] + ";" + r[1]);
			}
		return out;
	}

	public synchronized List<String> historyOf(String phone) {
		return new ArrayList<>(history.getOrDefault(phone, new ArrayList<>()));
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String body;
		int status = 200;
		synchronized (this) {
			switch (path) {
				case "/u.aspx": body = signIn(q); break;
				case "/l.aspx": body = list(q); break;
				case "/b.aspx": body = block(q); break;
				case "/h.aspx": body = hist(q); break;
				default: status = 404; body = "not found";
			}
		}
		byte[] out = (body + "\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String signIn(Map<String, String> q) {
		String phone = q.getOrDefault("p", "");
		Integer id = users.get(phone);
		if (id == null) {
			id = users.size() + 1;
			users.put(phone, id);
		}
		return id + ":" + (premium.contains(phone) ? 1 : 0);
	}

	private String list(Map<String, String> q) {
		String country = q.getOrDefault("c", "");
		Map<String, Map<String, String[]>> numbers = reports.getOrDefault(country, new TreeMap<>());
		StringBuilder sb = new StringBuilder();
		sb.append(versions.getOrDefault(country, 0)).append(':').append(numbers.size());
		for (Map.Entry<String, Map<String, String[]>> e : numbers.entrySet()) {
			String[] last = null;
			for (String[] r : e.getValue().values()) last = r;
			sb.append('\n').append(e.getKey()).append(';').append(last[0]).append(';').append(last[1])
					.append(';').append(e.getValue().size());
		}
		return sb.toString();
	}

	/** Reports (is_loc 1, type not 10) or withdraws the phone's report of each number. */
	private String block(Map<String, String> q) {
		String phone = q.getOrDefault("p", "");
		String country = q.getOrDefault("c", "");
		Map<String, Map<String, String[]>> numbers = reports.computeIfAbsent(country, k -> new TreeMap<>());
		int taken = 0;
		boolean changed = false;
		for (String item : q.getOrDefault("b", "").split("\\|")) {
			String[] f = item.split(";", -1);
			if (f.length != 4 || f[0].isEmpty()) continue;
			taken++;
			if (f[3].equals("1") && !f[2].equals("10")) {
				String[] old = numbers.computeIfAbsent(f[0], k -> new LinkedHashMap<>()).put(phone, new String[] { f[1], f[2] });
				changed |= old == null || !old[0].equals(f[1]) || !old[1].equals(f[2]);
			} else if (numbers.containsKey(f[0]) && numbers.get(f[0]).remove(phone) != null) {
				if (numbers.get(f[0]).isEmpty()) numbers.remove(f[0]);
				changed = true;
			}
		}
		if (changed) versions.merge(country, 1, Integer::sum);
		return String.valueOf(taken);
	}

	private String hist(Map<String, String> q) {
		List<String> list = history.computeIfAbsent(q.getOrDefault("p", ""), k -> new ArrayList<>());
		int taken = 0;
		for (String item : q.getOrDefault("b", "").split("\\|")) {
			String[] f = item.split(";", -1);
			if (f.length != 2 || f[0].isEmpty()) continue;
			list.add(item);
			taken++;
		}
		return String.valueOf(taken);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return q;
	}

	public static void main(String[] args) throws IOException {
		ServiceServer s = new ServiceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("service.example stand-in on 127.0.0.1:" + s.getPort());
	}
}

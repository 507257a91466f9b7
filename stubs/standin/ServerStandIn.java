/*
 * Stand-in for the vendor's web server and feedback address, which do not exist here: an HTTP
 * server on 127.0.0.1 that makes itself the JVM's HTTP proxy, so the app's own URLs reach it.
 * It answers the app-version query (cmd 602) and the firmware query (cmd 603), serves the
 * firmware file, and records feedback posts.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ServerStandIn implements HttpHandler {
	/** Released app versions, by package; none is recorded until a run adds one. */
	public final Map<String, String> appReleases = new HashMap<String, String>();
	public String firmwareVersion = "1.2";
	public String firmware;
	/** Each feedback post's form fields. */
	public final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	private final HttpServer server;

	public ServerStandIn() throws IOException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			text.append("meter firmware ").append(firmwareVersion).append(" block ").append(i).append('\n');
		}
		firmware = text.toString();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/** The sum of the firmware's chars, which the app checks the download against. */
	public int checksum() {
		int sum = 0;
		for (char c : firmware.toCharArray()) {
			sum += c;
		}
		return sum;
	}

	/** Compares dotted versions number by number: negative when a is older than b. */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String body;
		try {
			if (path.equals("/firmware.txt")) {
				body = firmware;
			} else if (path.equals("/suggestions/")) {
				InputStream in = exchange.getRequestBody();
				feedback.add(form(new String(in.readAllBytes(), "UTF-8")));
				body = "{\"code\":200}";
			} else if (path.equals("/services/ajax.html")) {
				JSONObject json = new JSONObject(query.get("json"));
				JSONObject reply = new JSONObject().put("code", 400);
				if ("602".equals(query.get("cmd")) && appReleases.containsKey(json.getString("package"))) {
					reply.put("code", 200).put("ver", appReleases.get(json.getString("package")));
				} else if ("603".equals(query.get("cmd")) && compare(json.getString("ver"), firmwareVersion) < 0) {
					reply.put("code", 200).put("ver", firmwareVersion).put("checksum", checksum())
							.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/firmware.txt");
				}
				body = reply.toString();
			} else {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(400, -1);
			return;
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		if (text != null) {
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return fields;
	}
}

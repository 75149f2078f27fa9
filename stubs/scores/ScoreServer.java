/*
 * Stand-in for the game's online score server, the http://scores.example/pangpang/ pages that
 * Statistics and Ranking call. The real server is not rebuilt: this one keeps the rows in memory
 * and answers insert.php and the four list pages in the form the app reads.
 *
 * Run: java stubs/scores/ScoreServer.java PORT   (serves on 127.0.0.1:PORT until stopped)
 * The app reaches it through the JVM proxy settings http.proxyHost=127.0.0.1, http.proxyPort=PORT.
 */
package scores;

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
import java.util.List;
import java.util.Map;

public class ScoreServer {
	private static final String BASE = "/pangpang/";
	private static final int LIST_ROWS = 100;
	// The four records, in the order the insert query and the list pages name them.
	private static final String[] RECORDS = { "mrc", "mcc", "mrs", "mcs" };

	// aid -> name, country, edition, then the four records.
	private final Map<String, String[]> rows = new HashMap<>();

	public static HttpServer start(int port) throws IOException {
		ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE, scores::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String page = exchange.getRequestURI().getPath().substring(BASE.length());
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String body = "e";
		int status = 400;
		try {
			if (page.equals("insert.php")) {
				String[] row = { field(query, "name"), field(query, "lo"), field(query, "pay"), "", "", "", "" };
				for (int cnt = 0; cnt < RECORDS.length; cnt++) {
					row[3 + cnt] = String.valueOf(Integer.parseInt(query.get(RECORDS[cnt])));
				}
				rows.put(query.get("aid"), row);
				body = "ok";
				status = 200;
			}
			for (int cnt = 0; cnt < RECORDS.length; cnt++) {
				if (page.equals("list_" + RECORDS[cnt] + ".php")) {
					body = list(3 + cnt, Integer.parseInt(query.get("sum")), query.get("aid"));
					status = 200;
				}
			}
		} catch (RuntimeException e) {
			// A missing or malformed value leaves the "e" answer.
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * 100 rows of name, country, edition and record, highest record first and at most sum of them
	 * filled, then the asking aid's record, name and position (0 without a row). Every field ends
	 * with a comma.
	 */
	private String list(int record, int sum, String aid) {
		List<String> order = new ArrayList<>(rows.keySet());
		order.sort((a, b) -> Integer.parseInt(rows.get(b)[record]) - Integer.parseInt(rows.get(a)[record]));
		StringBuilder out = new StringBuilder();
		for (int cnt = 0; cnt < LIST_ROWS; cnt++) {
			if (cnt < Math.min(sum, order.size())) {
				String[] row = rows.get(order.get(cnt));
				out.append(row[0]).append(',').append(row[1]).append(',').append(row[2]).append(',').append(row[record]).append(',');
			} else {
				out.append(",,,,");
			}
		}
		String[] own = rows.get(aid);
		if (own == null) {
			return out.append(",,0,").toString();
		}
		return out.append(own[record]).append(',').append(own[0]).append(',').append(order.indexOf(aid) + 1).append(',').toString();
	}

	// Text fields lose their commas, which end the fields of a list.
	private static String field(Map<String, String> query, String name) {
		return query.getOrDefault(name, "").replace(",", "");
	}

	private static Map<String, String> parse(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}
}

// Stand-in for the game's score server (a game's server is not rebuilt): it answers the requests
// that ServerSyncTask sends, keeping nicknames, passwords and scores in memory while it runs.
// Usage: java -cp target/classes ScoreServer PORT (it listens on this machine only).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer implements HttpHandler {

	public Map<String, String> passwords = new HashMap<String, String>();
	public Map<String, Integer> scores = new HashMap<String, Integer>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new ScoreServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		byte[] body = answer(query).getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public synchronized String answer(Map<String, String> query) {
		String type = query.get("type"), login = query.get("login"), pass = query.get("pass");
		boolean known = login != null && pass != null && pass.equals(passwords.get(login));
		if ("auth".equals(type)) return known ? "JBAUTH|0" : "JBAUTH|1";
		if ("reg".equals(type)) {
			if (login == null || pass == null || passwords.containsKey(login)) return "JBREG|1";
			passwords.put(login, pass);
			return "JBREG|0";
		}
		if ("rec".equals(type)) {
			if (!known) return "JBREC|1";
			scores.put(login, Integer.valueOf(query.get("score")));
			return "JBREC|0";
		}
		if ("stat".equals(type)) {
			List<String> names = new ArrayList<String>(scores.keySet());
			StringBuffer table = new StringBuffer();
			for (int place = 1; place <= Integer.parseInt(query.get("limit")) && !names.isEmpty(); place++) {
				String best = names.get(0);
				for (String name : names)
					if (scores.get(name) > scores.get(best)) best = name;
				names.remove(best);
				table.append(place).append(". ").append(best).append(' ').append(scores.get(best)).append("  ");
			}
			return table.toString().trim();
		}
		return "ERROR";
	}
}

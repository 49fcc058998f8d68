// Stand-in for the APM manager server, which can't be had here: it logs the agent in, hands out the
// commands typed on its standard input and prints the command results and log lists it gets.
// Not the real manager. Start: java -cp agent/target/apmagent-2.0.0.jar stubs/ManagerStub.java PORT USER PASSWORD
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import nl.solsatia.apmagent.json.JSONArray;
import nl.solsatia.apmagent.json.JSONObject;

public class ManagerStub implements HttpHandler {

	private static final Pattern SESSION = Pattern.compile("XASSESSIONID=([^;\\s]+)");

	private final String user;
	private final String password;
	private final PrintStream out;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	// Every command so far goes out as InitialCommands, those since the last poll as Commands
	private final JSONArray commands = new JSONArray();
	private JSONArray pending = new JSONArray();
	private int agents = 0;

	public ManagerStub(String user, String password, PrintStream out) {
		this.user = user;
		this.password = password;
		this.out = out;
	}

	public static void main(String[] args) throws IOException {
		ManagerStub stub = new ManagerStub(args[1], args[2], System.out);
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", stub);
		server.start();
		System.out.println("Manager stand-in on port " + args[0] + "; type commands, one JSON object a line");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			try {
				stub.queue(line);
			} catch (RuntimeException e) {
				System.out.println("not a command: " + e.getMessage());
			}
		}
	}

	public synchronized void queue(String line) {
		JSONObject command = new JSONObject(line);
		command.put("CommandID", commands.length() + 1);
		commands.put(command);
		pending.put(command);
		out.println("queued " + command);
	}

	public void forgetSessions() {
		sessions.clear();
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JSONObject request = new JSONObject(body(exchange));
		if (path.equals("/xas/")) {
			JSONObject params = request.getJSONObject("params");
			if (!user.equals(params.optString("username")) || !password.equals(params.optString("password"))) {
				out.println("login refused for " + params.optString("username"));
				answer(exchange, 401, new JSONObject().put("errorMessage", "Invalid credentials"));
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			out.println("login " + user);
			exchange.getResponseHeaders().add("Set-Cookie", "XASSESSIONID=" + session + "; Path=/");
			answer(exchange, 200, new JSONObject());
			return;
		}
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher session = SESSION.matcher(cookie == null ? "" : cookie);
		if (!session.find() || !sessions.contains(session.group(1))) {
			out.println("no session for " + path);
			answer(exchange, 200, new JSONObject().put("errorCode", "401").put("errorMessage", "Not logged in"));
			return;
		}
		if (path.equals("/rest/agentinit")) {
			String agentId = "agent-" + ++agents;
			out.println("init " + agentId + " Company=" + request.opt("Company") + " App=" + request.opt("AppName")
					+ " Environment=" + request.opt("Environment"));
			pending = new JSONArray();
			answer(exchange, 200, new JSONObject().put("AgentId", agentId).put("SessionId", session.group(1))
					.put("CommandPeriod", 1000).put("ConnectTimeout", 10000).put("SocketTimeout", 15000)
					.put("InitialCommands", commands));
		} else if (path.equals("/rest/agentgetcommands")) {
			JSONArray results = request.optJSONArray("Results");
			for (int i = 0; results != null && i < results.length(); i++) {
				JSONObject result = results.getJSONObject(i);
				out.println("result " + request.opt("AgentId") + " " + result.opt("CommandId") + " " + result.opt("CommandType")
						+ " " + result.opt("Status") + " " + result.opt("Message"));
			}
			answer(exchange, 200, new JSONObject().put("Commands", pending));
			pending = new JSONArray();
		} else if (path.equals("/rest/createloglist")) {
			boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
			out.println("loglist " + request.opt("AgentId") + (gzip ? " gzip" : ""));
			JSONArray messages = request.optJSONArray("Messages");
			for (int i = 0; messages != null && i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				out.println("message " + message.opt("Node") + " " + message.opt("Level") + " " + message.opt("Message"));
			}
			JSONArray nodes = request.optJSONArray("NewNodes");
			for (int i = 0; nodes != null && i < nodes.length(); i++) {
				JSONObject node = nodes.getJSONObject(i);
				out.println("node " + node.opt("Node") + " " + node.opt("Level"));
			}
			answer(exchange, 200, new JSONObject());
		} else {
			answer(exchange, 404, new JSONObject().put("errorCode", "404").put("errorMessage", "Unknown path " + path));
		}
	}

	private static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return bytes.toString(StandardCharsets.UTF_8.name());
	}

	private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}

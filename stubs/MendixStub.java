// Stand-in for the Mendix runtime, which can't be had here: its admin port opens "tcpjson" log
// subscribers, and each line typed on its standard input as NODE LEVEL message goes to them as one
// JSON log record. Not the runtime. It is also the JVM the agent can run inside with -javaagent.
// Start: java -cp agent/target/apmagent-2.0.0.jar stubs/MendixStub.java ADMINPORT ADMINPASSWORD
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.solsatia.apmagent.json.JSONObject;

public class MendixStub {

	private static final List<String> LEVELS = Arrays.asList("TRACE", "DEBUG", "INFO", "WARNING", "ERROR", "CRITICAL");

	private final String password;
	private final PrintStream out;
	// Each subscriber's connection and its autosubscribe level
	private final Map<Writer, Integer> subscribers = new ConcurrentHashMap<>();

	public MendixStub(int adminPort, String password, PrintStream out) throws IOException {
		this.password = password;
		this.out = out;
		HttpServer server = HttpServer.create(new InetSocketAddress(adminPort), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		MendixStub stub = new MendixStub(Integer.parseInt(args[0]), args[1], System.out);
		System.out.println("Runtime stand-in, admin port " + args[0] + "; type log lines as NODE LEVEL message");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] parts = line.trim().split("\\s+", 3);
			if (parts.length == 3 && LEVELS.contains(parts[1])) {
				stub.log(parts[0], parts[1], parts[2]);
			} else {
				System.out.println("not a log line: NODE LEVEL message, LEVEL one of " + LEVELS);
			}
		}
	}

	public void log(String node, String level, String message) {
		String record = new JSONObject().put("Message", message).put("Node", node).put("Level", level)
				.put("Timestampmillis", System.currentTimeMillis()) + "\n";
		for (Map.Entry<Writer, Integer> subscriber : subscribers.entrySet()) {
			if (LEVELS.indexOf(level) >= subscriber.getValue()) {
				try {
					subscriber.getKey().write(record);
					subscriber.getKey().flush();
				} catch (IOException e) {
					out.println("subscriber gone: " + e.getMessage());
					subscribers.remove(subscriber.getKey());
				}
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String auth = exchange.getRequestHeaders().getFirst("X-M2EE-Authentication");
		JSONObject response = new JSONObject().put("result", 0);
		if (auth == null || !password.equals(new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8))) {
			response.put("result", 1).put("message", "Wrong admin password");
		} else if (!"create_log_subscriber".equals(request.optString("action"))) {
			response.put("result", 2).put("message", "Unknown action " + request.optString("action"));
		} else {
			JSONObject params = request.getJSONObject("params");
			try {
				Socket socket = new Socket(params.getString("host"), params.getInt("port"));
				Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				subscribers.put(writer, Math.max(0, LEVELS.indexOf(params.optString("autosubscribe"))));
			} catch (IOException e) {
				response.put("result", 3).put("message", "Cannot connect to " + params.opt("host") + ":" + params.opt("port") + ": " + e);
			}
		}
		out.println("admin " + request.optString("action") + " " + response);
		byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}

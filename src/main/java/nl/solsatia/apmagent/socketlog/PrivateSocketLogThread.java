package nl.solsatia.apmagent.socketlog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import nl.solsatia.apmagent.json.JSONException;
import nl.solsatia.apmagent.json.JSONObject;
import nl.solsatia.apmagent.logtool.LogTool;
import nl.solsatia.apmagent.shared.Level;
import nl.solsatia.apmagent.shared.Logger;
import nl.solsatia.apmagent.shared.SharedFunctions;

/**
 * Listens on the agent log port for the "tcpjson" log subscriber that the admin port thread asks
 * for. Each line is one JSON record, handed to LogTool. One connection is read at a time.
 */
public final class PrivateSocketLogThread implements Runnable {

	private final static Logger logger = new Logger(PrivateSocketLogThread.class.getSimpleName());

	private final long socketPort;
	private volatile boolean running = true;
	private volatile ServerSocket serverSocket;
	private volatile Socket socket;

	public PrivateSocketLogThread(long _socketPort) {
		socketPort = _socketPort;
	}

	@Override
	public void run() {
		try (ServerSocket server = new ServerSocket((int) socketPort)) {
			serverSocket = server;
			logger.info("Socket log listening on port " + socketPort);
			while (running) {
				try (Socket accepted = server.accept()) {
					socket = accepted;
					logger.info("Socket log connected from " + accepted.getRemoteSocketAddress());
					readRecords(accepted);
				} catch (IOException e) {
					if (running) {
						logger.error("Socket log connection error " + e.getMessage(), e);
					}
				}
			}
		} catch (IOException e) {
			logger.error("Cannot listen on socket log port " + socketPort + " " + e.getMessage(), e);
		}
		logger.info("Socket log thread done.");
	}

	private void readRecords(Socket accepted) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(accepted.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			try {
				// The same keys as LogTool.insertLogMessage writes for the agent's own messages
				JSONObject record = new JSONObject(line);
				LogTool.processMessage(record.optString("Message", null), record.optString("Node", null),
						Level.valueOf(record.getString("Level")), record.getLong("Timestampmillis"), record);
			} catch (JSONException | IllegalArgumentException e) {
				logger.warn("Skipping log record " + SharedFunctions.limitString(line, 128) + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Closes the listening socket and the open connection, so run ends.
	 */
	public void stop() {
		running = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			logger.error("Cannot close socket log port " + e.getMessage(), e);
		}
	}
}

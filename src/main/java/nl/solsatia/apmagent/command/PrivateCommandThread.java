/*
 * Polls a manager server for commands and reports their results. init stores the configuration and
 * must precede run. run waits for PrivateAdminPortThread to connect, then each period it posts the
 * oldest batch of command results, dispatches returned LOGS_START or LOGS_STOP commands to LogTool
 * and sends queued logs. On any IO, JSON or server error, the batch goes back to the front of the
 * deque, and login followed by agentInitRequest refreshes the session, agent id, period and
 * timeouts. Other threads add results through commandResult under commandLock.
 */
package nl.solsatia.apmagent.command;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import nl.solsatia.apmagent.APMInstrumentationAgent;
import nl.solsatia.apmagent.adminport.PrivateAdminPortThread;
import nl.solsatia.apmagent.json.JSONArray;
import nl.solsatia.apmagent.json.JSONException;
import nl.solsatia.apmagent.json.JSONObject;
import nl.solsatia.apmagent.logtool.LogOptions;
import nl.solsatia.apmagent.logtool.LogTool;
import nl.solsatia.apmagent.shared.APMAgentException;
import nl.solsatia.apmagent.shared.CommandStatus;
import nl.solsatia.apmagent.shared.CommandType;
import nl.solsatia.apmagent.shared.Level;
import nl.solsatia.apmagent.shared.Logger;
import nl.solsatia.apmagent.shared.SharedFunctions;
import nl.solsatia.org.apache.http.client.HttpClient;
import nl.solsatia.org.apache.http.client.config.RequestConfig;
import nl.solsatia.org.apache.http.client.methods.HttpPost;

public class PrivateCommandThread implements Runnable{

	private final static Logger logger = new Logger(PrivateCommandThread.class.getSimpleName());
	
	/**
	 * A private class gives the monitor its own type; the object serves only as the lock for
	 * commandResultsDeque.
	 */
	private static final class Lock { }
	private final static Object commandLock = new Lock();
	
	private static String managerURL;
	private static String companyName;
	private static String appName;
	private static String environment;
	
	/**
	 * Written by agentInitRequest and login, read by request builders and getters on other
	 * threads.
	 */
	private static volatile String agentId;
	private static volatile boolean running = false;
	private static volatile boolean initialized = false;
	
	/**
	 * Both paths are appended to managerURL.
	 */
	private static String agentInitURL = "/rest/agentinit";

	private static String agentGetCommandsURL = "/rest/agentgetcommands";
	
	/**
	 * Batches of command results. commandResult appends to the last batch and the poller takes the
	 * first. It is touched only under commandLock.
	 */
	private static Deque<List<CommandResult>> commandResultsDeque = new LinkedList<List<CommandResult>>();
	
	/**
	 * Set by the constructor; commandResult and sendFinalCommandResults do nothing while it is
	 * null, so an instance must exist first.
	 */
	private static PrivateCommandThread instance;
	
	/**
	 * Starts from init and is replaced by CommandPeriod on each successful agent init.
	 */
	private static volatile int commandPeriod;
	
	private static volatile String sessionId = null;
	private static String user;
	private static String password;
	private static boolean compress;
	
	public PrivateCommandThread() {
		instance = this;
	}
	
	public static String getAgentId() {
		return agentId;
	}

	public static String getManagerURL() {
		return managerURL;
	}

	public static boolean isRunning() {
		return running;
	}

	public static String getSessionId() {
		return sessionId;
	}

	private static JSONObject getAgentInitRequest() throws JSONException {
		JSONObject request = new JSONObject();
		request.put("Timestamp", SharedFunctions.getTimestamp());
		request.put("AppName", appName);
		request.put("Company", companyName);
		request.put("Environment", environment);
		return request;
	}
	
	/**
	 * Results is added only for a non-empty batch, so an idle poll carries just Timestamp and
	 * AgentId.
	 */
	private static JSONObject getAgentGetCommandsRequest(List<CommandResult> commandResultList) throws JSONException {
		JSONObject request = new JSONObject();
		request.put("Timestamp", SharedFunctions.getTimestamp());
		request.put("AgentId", agentId);
		
		JSONArray currentCommandResults = getCommandResultsJson(commandResultList);
		if (currentCommandResults != null && currentCommandResults.length() > 0) {
			request.put("Results", currentCommandResults);
		}
		
		return request;
	}
	
	/**
	 * Takes the oldest batch and, if that empties the deque, adds a fresh list so that new results
	 * go into a new batch. For example, [A] returns A and leaves [[]]; an empty deque returns null
	 * and also leaves [[]].
	 */
	private static List<CommandResult> getCommandResults() {
		List<CommandResult> commandResultList = null;
		
		synchronized (commandLock) {
			commandResultList = commandResultsDeque.pollFirst();
			if (commandResultsDeque.isEmpty()) {
				List<CommandResult> commandResults = new ArrayList<CommandResult>();
				commandResultsDeque.addLast(commandResults);
			}
		}
		
		return commandResultList;
	}

	/**
	 * Returns null for a null or empty list. date and status are required; id, type and message
	 * are written only when non-null, and Timestamp is epoch milliseconds.
	 */
	private static JSONArray getCommandResultsJson(List<CommandResult> commandResultList) throws JSONException {
		if (commandResultList == null || commandResultList.size() == 0) {
			return null;
		}

		JSONArray resultJSON = new JSONArray();
		int i = 0;
		for (CommandResult commandResult : commandResultList) {
			JSONObject json = new JSONObject();
			if (commandResult.id != null) {
				json.put("CommandId", commandResult.id);
			}
			if (commandResult.type != null) {
				json.put("CommandType", commandResult.type);
			}
			json.put("Timestamp", commandResult.date.getTime());
			json.put("Status", commandResult.status.name());
			if (commandResult.message != null) {
				json.put("Message", commandResult.message);
			}
			resultJSON.put(i++, json);
		}
		return resultJSON;
	}

	public static void init(int _commandPeriod, String _managerURL, String _user, String _password, 
		String _companyName, String _appName, String _environment, boolean _compress) {
		PrivateCommandThread.commandPeriod = _commandPeriod;
		PrivateCommandThread.managerURL = _managerURL;
		PrivateCommandThread.user = _user;
		PrivateCommandThread.password = _password;
		PrivateCommandThread.companyName = _companyName;
		PrivateCommandThread.appName = _appName;
		PrivateCommandThread.environment = _environment;
		PrivateCommandThread.compress = _compress;
		// Set last, after the other fields; being volatile, a thread that sees it true also sees
		// those writes.
		initialized = true;
	}

	@Override
	public void run() {
		if (!initialized) {
			logger.error("Initialize command thread before starting");
			return;
		}
		
		logger.info("Start command thread");
		running = true;
		// Blocks, checking once a second, until the admin port subscriber is registered.
		waitForAdminPortThread();
		
		RequestConfig requestConfig = APMInstrumentationAgent.getRequestConfig();
		HttpClient client = APMInstrumentationAgent.getHttpClient(requestConfig);

		String commandsResponseString;
		JSONObject commandsResponse;
		List<CommandResult> commandResults = null;
		
		while (running) {
			long startTime = System.currentTimeMillis();
			// Cleared so that a failure before getCommandResults returns does not requeue the
			// previous pass's batch.
			commandResults = null;
			try {
				commandResults = getCommandResults();
				HttpPost commandsPost = SharedFunctions.getHttpPost(requestConfig, 
					managerURL + agentGetCommandsURL, getAgentGetCommandsRequest(commandResults).toString(), compress);
				commandsPost.addHeader("Cookie", "MXID_ENABLED=true; originURI=; XASSESSIONID=" + sessionId);
				commandsResponseString = SharedFunctions.doRequest(client, commandsPost);
				commandsResponse = new JSONObject(commandsResponseString);
				// An errorMessage in the body is handled like a transport failure; errorCode
				// defaults to "" when absent.
				if (commandsResponse.has("errorMessage")) {
					throw new APMAgentException(
						(commandsResponse.has("errorCode") ? commandsResponse.getString("errorCode") : ""), 
						commandsResponse.getString("errorMessage"));
				}

				if (commandsResponse.has("Commands")) {
					processCommands(commandsResponse.getJSONArray("Commands"), false);
				}
				LogTool.sendLogList(client, compress);
			} catch (IOException | JSONException | APMAgentException e) {
				logger.logLow(Level.ERROR, "Error in command loop " + e.getMessage(), e);
				// Putting the batch back at the front makes it the next one sent; results added
				// meanwhile stay in a later batch.
				if (commandResults != null) {
					synchronized (commandLock) {
						commandResultsDeque.addFirst(commandResults);
					}
				}
				
				// Agent init runs only when login produced a session id, and it may change
				// commandPeriod for the next pass.
				boolean loginResult = login(client);
				
				if (loginResult) {
					agentInitRequest(client);
				}
			}
			long deltaTime = System.currentTimeMillis() - startTime;
			// With commandPeriod 5000 and a pass of 1200 ms, the thread sleeps 3800 ms; a pass of
			// 6000 ms gives -1000, so the next pass starts at once.
			long sleepTime = commandPeriod - deltaTime;
			try {
				logger.logLow(Level.TRACE, "Command thread duration " + deltaTime + "ms and pause " + sleepTime + " ms.", null);
				if (sleepTime > 0 && sleepTime <= commandPeriod) {
					Thread.sleep(sleepTime);
				}
			} catch (InterruptedException e) {
				logger.error("Command loop, sleep interrupted", e);
			}
		}
		logger.info("Stop command thread");
	}
	
	/**
	 * The response must contain AgentId, SessionId, CommandPeriod, ConnectTimeout and
	 * SocketTimeout; a missing key throws JSONException and returns false, possibly after earlier
	 * fields were already updated. InitialCommands are processed with isInitial true, which is
	 * passed on to LogTool.setOptions.
	 */
	public static boolean agentInitRequest(HttpClient client) {
		try {
			RequestConfig requestConfig = APMInstrumentationAgent.getRequestConfig();
			HttpPost initPost = SharedFunctions.getHttpPost(requestConfig, 
							managerURL + agentInitURL, getAgentInitRequest().toString(), compress);
			initPost.addHeader("Cookie", "MXID_ENABLED=true; originURI=; XASSESSIONID=" + sessionId);
			String initResponseString = SharedFunctions.doRequest(client, initPost);
			JSONObject initResponse = new JSONObject(initResponseString);
			agentId = initResponse.getString("AgentId");
			sessionId = initResponse.getString("SessionId");
			commandPeriod = initResponse.getInt("CommandPeriod");
			// The session id is a credential and is not written to the log
			logger.logLow(Level.INFO, "Agent Id " + agentId + ", session id received", null);

			int connectTimeout = initResponse.getInt("ConnectTimeout");
			int socketTimeout = initResponse.getInt("SocketTimeout");
			APMInstrumentationAgent.setOptions(connectTimeout, socketTimeout);
			
			if (initResponse.has("InitialCommands")) {
				processCommands(initResponse.getJSONArray("InitialCommands"), true);
			}

			return true;
		} catch (IOException | JSONException e) {
			logger.error("Init error " + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Interrupts are logged and swallowed, so waiting continues until the admin port connects.
	 */
	private static void waitForAdminPortThread() {
		while (!PrivateAdminPortThread.isConnected()) {
			logger.logLow(Level.DEBUG, "Sleeping to let admin port thread set up connection", null);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.error("Sleep interrupted", e);
			}
		}
	}

	/**
	 * Commands run in array order, and each needs CommandType and CommandID. LOGS_START validates
	 * its options, then updates a running LogTool or starts one. An unknown type is logged without
	 * a result. A JSON error skips the remaining commands and propagates.
	 */
	private static void processCommands(JSONArray commands, boolean isInitial) throws JSONException {
		for (int i = 0; i < commands.length(); i++) {
			JSONObject command = commands.getJSONObject(i);
			String commandType = command.getString("CommandType");
			Long commandId = command.getLong("CommandID");
			if (commandType.equals(CommandType.LOGS_START.name())) {
				LogOptions logOptions = new LogOptions();
				logOptions.fromJson(command);
				logOptions.validate();
				if (LogTool.isRunning()) {
					LogTool.setOptions(logOptions, isInitial);
				} else {
					LogTool.start(logOptions);
				}
				commandResult(commandId, null, CommandStatus.FINISHED, null);
			} else if (commandType.equals(CommandType.LOGS_STOP.name())) {
				LogTool.stop();
				commandResult(commandId, null, CommandStatus.FINISHED, null);
			} else {
				logger.error("Unknown command " + commandType);
			}
		}
	}

	/**
	 * Appends to the newest batch, creating one when the deque is empty. When id is null, the log
	 * line shows the type's name instead.
	 */
	public static void commandResult(Long id, CommandType type, CommandStatus status, String message) {
		logger.logLow(Level.DEBUG, "Adding command result " + (id == null ? type.name() : id) 
						+ " " + status.name() 
						+ (message == null ? "." : " " + message), null);
		if (instance == null) {
			logger.error("Cannot add command result if there is no instance of the command thread");
			return;
		}
		
		synchronized(commandLock) {
			List<CommandResult> commandResults = commandResultsDeque.peekLast();
			if (commandResults == null) {
				commandResults = new ArrayList<CommandResult>();
				commandResultsDeque.addLast(commandResults);
			}
			commandResults.add(new CommandResult(id, type, new Date(), status, message));
		}
	}
	
	/**
	 * Sends one last batch using getRequestConfigLong(4), then the pending logs. Exceptions go to
	 * the caller, and the taken batch is not requeued.
	 */
	public static void sendFinalCommandResults() throws 
		UnsupportedEncodingException, IOException, JSONException, InterruptedException, 
		KeyManagementException, NoSuchAlgorithmException, KeyStoreException, APMAgentException {
		if (instance == null) {
			logger.error("Cannot add command result if there is no instance of the command thread");
			return;
		}

		RequestConfig requestConfig = APMInstrumentationAgent.getRequestConfigLong(4);
		List<CommandResult> commandResults = getCommandResults();
		HttpPost commandsPost = SharedFunctions.getHttpPost(requestConfig, 
			managerURL + agentGetCommandsURL, getAgentGetCommandsRequest(commandResults).toString(), compress);
		commandsPost.addHeader("Cookie", "MXID_ENABLED=true; originURI=; XASSESSIONID=" + sessionId);
		HttpClient client = APMInstrumentationAgent.getHttpClient(requestConfig);
		SharedFunctions.doRequest(client, commandsPost);
		LogTool.sendLogList(client, compress);
	}
	
	/**
	 * Because running is volatile, the loop sees the change at its next check, after finishing the
	 * current pass and pause.
	 */
	public static void stop() {
		running = false;
	}
	
	// Built as JSON objects so that quotes or backslashes in the credentials are escaped
	private static String getLoginRequest(String user, String password) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("username", user);
		params.put("password", password);
		params.put("locale", "");
		JSONObject request = new JSONObject();
		request.put("action", "login");
		request.put("params", params);
		return request.toString();
	}
	
	/**
	 * Posts the login to managerURL + "/xas/" and stores whatever session id doXasRequest returns,
	 * including null, which makes this return false.
	 */
	public static boolean login(HttpClient client) {
		try {
			RequestConfig requestConfig = APMInstrumentationAgent.getRequestConfig();
			
			HttpPost loginPost = SharedFunctions.getHttpPost(requestConfig,
							managerURL + "/xas/", getLoginRequest(user, password), compress);
			loginPost.addHeader("Connection", "keep-alive");
			sessionId = SharedFunctions.doXasRequest(client, loginPost);
			// The session id is a credential and is not written to the log
			logger.logLow(Level.INFO, "Login session id " + (sessionId == null ? "null" : "received"), null);
			if (sessionId == null) {
				return false;
			}
			return true;
		} catch (InterruptedException | IOException | JSONException e) {
			logger.error("Login error " + e.getMessage(), e);
			return false;
		}
	}
}

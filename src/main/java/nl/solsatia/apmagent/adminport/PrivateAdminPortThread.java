/*
 * Registers a TCP JSON log subscriber with the application's admin port, so that log lines are
 * pushed to the agent's own socket. run calls createLogSubscriber repeatedly until the admin port
 * answers with result 0. Each attempt posts a create_log_subscriber request, built from
 * basic_Request, with the admin password Base64-encoded in an authentication header; a failed
 * attempt waits one second first. All settings are static and set by the constructor, so it must
 * run before run. The volatile connected flag lets other threads poll isConnected.
 */
package nl.solsatia.apmagent.adminport;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import nl.solsatia.apmagent.APMInstrumentationAgent;
import nl.solsatia.apmagent.json.JSONException;
import nl.solsatia.apmagent.json.JSONObject;
import nl.solsatia.apmagent.shared.Logger;
import nl.solsatia.apmagent.shared.SharedFunctions;
import nl.solsatia.org.apache.commons.codec.binary.Base64;
import nl.solsatia.org.apache.http.client.HttpClient;
import nl.solsatia.org.apache.http.client.config.RequestConfig;
import nl.solsatia.org.apache.http.client.methods.HttpPost;

public final class PrivateAdminPortThread implements Runnable {

	private final static Logger logger = new Logger(PrivateAdminPortThread.class.getSimpleName());
	
	private static String m2ee_AdminPassword;
	
	/**
	 * Sent as the autosubscribe parameter of the subscriber request.
	 */
	private static String autoSubscribe = "TRACE";

	private static String agentHost;
	private static long socketPort;
	private static String mendixHost;
	private static long adminPort;
	
	/**
	 * Random once per class load, so every retry in this JVM registers under the same name.
	 */
	private static final String socketLogSubscriberName = "APMAgent.TCPJSONLog." + UUID.randomUUID().toString();
	
	/**
	 * Written by the thread running run and read by other threads through isConnected; nothing
	 * here sets it back to false.
	 */
	private static volatile boolean connected = false;
	
	/**
	 * Assigns static fields, so a later instance overwrites the settings used by an earlier one.
	 */
	public PrivateAdminPortThread(String _agentHost, long _socketPort, String _mendixHost, long _adminPort, String _m2eeAdminPassword) {
		agentHost = _agentHost;
		socketPort = _socketPort;
		mendixHost = _mendixHost;
		adminPort = _adminPort;
		m2ee_AdminPassword = _m2eeAdminPassword;
	}
	
	public static boolean isConnected() {
		return connected;
	}
	
	private static String appUrlAdmin(String mendixHost, long adminPort) {
		return "http://" + mendixHost + ":" + adminPort;
	}

	/**
	 * Produces
	 * {"action":"create_log_subscriber","params":{"name":…,"type":"tcpjson","autosubscribe":…,"host":…,"port":…}}
	 * by filling the params object of basic_Request in place.
	 */
	private static JSONObject create_log_subscriber_Request(String name, String autoSubscribe, String host, long port)
			throws JSONException {
		JSONObject request = basic_Request("create_log_subscriber");
		JSONObject params = request.getJSONObject("params");
		params.put("name", name);
		params.put("type", "tcpjson");
		params.put("autosubscribe", autoSubscribe);
		params.put("host", host);
		params.put("port", port);
		return request;
	}
	
	@Override
	public void run() {
		logger.info("Admin port request to receive logging");
		try {
			// Retries without limit; the one-second sleep inside each failed attempt keeps this
			// from spinning, and only the listed exceptions end the loop early.
			while (!connected) {
				connected = createLogSubscriber();
			}
			logger.info("Admin port connected.");
		} catch (InterruptedException | JSONException | KeyManagementException | 
				NoSuchAlgorithmException | KeyStoreException e) {
			logger.error("Error connecting to admin port " + e.getMessage(), e);
		}
		logger.info("Admin port thread done.");
	}
	
	/**
	 * Returns true only on a parsed response with result 0. A non-zero or missing result, or an
	 * IOException, logs the reason, sleeps one second and returns false. A malformed response body
	 * or a TLS setup failure propagates and ends run.
	 */
	private boolean createLogSubscriber() throws JSONException, InterruptedException,
					KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		try {
			RequestConfig requestConfig = APMInstrumentationAgent.getRequestConfig();
			HttpClient client = APMInstrumentationAgent.getHttpClient(requestConfig);
			HttpPost post = SharedFunctions.getHttpPost(requestConfig, appUrlAdmin(mendixHost, adminPort), 
			create_log_subscriber_Request(socketLogSubscriberName, autoSubscribe, agentHost, socketPort).toString(), 
				false);
			// The header value is the password's bytes in the platform default charset,
			// Base64-encoded.
			post.addHeader("X-M2EE-Authentication", new String(Base64.encodeBase64(m2ee_AdminPassword.getBytes())));
			String requestResponse = SharedFunctions.doRequest(client, post);
			JSONObject response = new JSONObject(requestResponse);
			if (response.has("result") && 0 == response.getInt("result")) {
				return true;
			}
			sleep(1000, "Sleeping to let Mendix get up and running: " + response.optString("message"));
			return false;
		} catch (IOException e) {
			sleep(1000, "Sleeping to let Mendix get up and running: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * An interruption is logged and rethrown, which ends the retry loop in run.
	 */
	private void sleep(int milliseconds, String logMessage) throws InterruptedException {
		logger.info(logMessage);
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			logger.error("Sleep '" + logMessage + "' interrupted", e);
			throw e;
		}
	}

	/**
	 * Returns {"action": action, "params": {}}. Callers fill the nested params object in place.
	 */
	private static  JSONObject basic_Request(String action) throws JSONException {
		JSONObject request = new JSONObject();
		JSONObject params = new JSONObject();
		request.put("action", action);
		request.put("params", params);
		return request;
	}
}

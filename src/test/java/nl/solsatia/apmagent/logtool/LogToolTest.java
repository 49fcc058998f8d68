/*
 * Covers LogOptions parsing and bounds, how LogTool reacts to late records, the results it leaves
 * when it stops itself, and the order in which a failed log list is resent. One agent is started
 * against the manager stub for the whole class. Each test drives LogTool and PrivateCommandThread
 * by hand, and message feeds a Core INFO record with a chosen lag in ms.
 */
package nl.solsatia.apmagent.logtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import nl.solsatia.apmagent.APMInstrumentationAgent;
import nl.solsatia.apmagent.AgentFixture;
import nl.solsatia.apmagent.command.PrivateCommandThread;
import nl.solsatia.apmagent.json.JSONObject;
import nl.solsatia.apmagent.shared.APMAgentException;
import nl.solsatia.apmagent.shared.Level;
import nl.solsatia.org.apache.http.client.HttpClient;

/**
 * The agent runs against the manager with no runtime, so nothing polls and each test sends on its
 * own.
 */
public class LogToolTest {

	private static AgentFixture fixture;

	@BeforeClass
	public static void startAgent() throws Exception {
		fixture = new AgentFixture();
		fixture.startAgent();
		// Waiting for init ensures the agent has logged in and holds an agent id before any test
		// sends.
		fixture.managerOut.waitFor("init agent-1");
	}

	@Test
	public void logOptionsReadPresentKeysAndValidateBounds() {
		LogOptions options = new LogOptions();
		// Set before fromJson and absent afterwards, so Nodes replaces the map rather than adding
		// to it.
		options.filteredNodes.put("Old", Level.DEBUG);
		options.fromJson(new JSONObject("{\"DefaultLevel\":\"ERROR\",\"MaxLagDuration\":5000,\"StopOnMaxLag\":true,"
				+ "\"Nodes\":[{\"Node\":\"Core\",\"Level\":\"TRACE\"}]}"));
		assertEquals(Level.ERROR, options.defaultLevel);
		// FallBackLevel is not in the JSON, so it keeps INFO.
		assertEquals(Level.INFO, options.fallBackLevel);
		assertEquals(5000, options.maxLagDuration);
		assertTrue(options.stopOnMaxLag);
		assertEquals("{Core=TRACE}", options.filteredNodes.toString());

		options.defaultLevel = null;
		options.fixedDuration = -5;
		options.maxLagDuration = 10;
		// validate turns a null default level into NONE, raises a negative fixedDuration to 0 and
		// raises a maxLagDuration below 1000 to 1000 (10 becomes 1000).
		options.validate();
		assertEquals(Level.NONE, options.defaultLevel);
		assertEquals(0, options.fixedDuration);
		assertEquals(1000, options.maxLagDuration);
		try {
			options.fromJson(new JSONObject("{\"DefaultLevel\":\"LOUD\"}"));
			fail("An unknown level is taken");
		} catch (IllegalArgumentException e) {
			// refused, as it should be
		}
	}

	@Test
	public void lagFallsBackOncePerPauseAndResumesWhenCaughtUp() {
		LogOptions options = options("{\"FallBackLevel\":\"WARNING\",\"Nodes\":[{\"Node\":\"Core\",\"Level\":\"TRACE\"},"
				+ "{\"Node\":\"Web\",\"Level\":\"ERROR\"}]}");
		LogTool.start(options);
		// A 5 s lag falls back: Core at TRACE, more verbose than WARNING, is raised to WARNING,
		// while Web at ERROR, already stricter, stays.
		message("late", 5000);
		assertEquals(Level.WARNING, options.filteredNodes.get("Core"));
		assertEquals(Level.ERROR, options.filteredNodes.get("Web"));

		options.filteredNodes.put("Core", Level.TRACE);
		// Still within the same late spell, so Core, reset to TRACE, is not lowered again.
		message("still late", 5000);
		assertEquals(Level.TRACE, options.filteredNodes.get("Core"));
		// A record with no lag ends the spell, so the next late record falls back once more.
		message("caught up", 0);
		message("late again", 5000);
		assertEquals(Level.WARNING, options.filteredNodes.get("Core"));
		assertTrue(LogTool.isRunning());
		LogTool.stop();
	}

	@Test
	public void stopOnMaxLagAndFixedDurationStopLoggingWithAResult() throws Exception {
		// With StopOnMaxLag, the first late record stops LogTool outright.
		LogTool.start(options("{\"StopOnMaxLag\":true}"));
		message("late", 5000);
		assertFalse(LogTool.isRunning());
		LogTool.start(options("{\"FixedDuration\":1}"));
		// The 10 ms sleep passes the 1 ms FixedDuration, so the next record stops logging and is
		// itself not sent.
		Thread.sleep(10);
		message("after the duration", 0);
		assertFalse(LogTool.isRunning());

		// Both stops left LOGS_STOP results with no command id, sent now because nothing polls in
		// this class.
		PrivateCommandThread.sendFinalCommandResults();
		String text = fixture.managerOut.waitFor("result agent-1 null LOGS_STOP FINISHED Stop on max processing delay");
		assertTrue(text.contains("result agent-1 null LOGS_STOP FINISHED Logging stopped at fixedDuration of 1 (ms)."));
		assertFalse(text.contains("after the duration"));
	}

	@Test
	public void failedLogListIsSentBeforeNewerOnes() throws Exception {
		LogTool.start(options("{\"Nodes\":[{\"Node\":\"Core\",\"Level\":\"INFO\"}]}"));
		message("first batch", 0);
		String managerURL = "http://127.0.0.1:" + fixture.managerPort;
		HttpClient client = APMInstrumentationAgent.getHttpClient(APMInstrumentationAgent.getRequestConfig());
		// A fresh free port with nothing listening on it, so the next send fails.
		PrivateCommandThread.init(1000, "http://127.0.0.1:" + AgentFixture.freePort(), "admin", AgentFixture.MANAGER_PASSWORD, null, null, null, false);
		try {
			LogTool.sendLogList(client, false);
			fail("Sent to a closed port");
		} catch (APMAgentException e) {
			// failed, as it should
		}
		// The failed first batch is still held, and this second batch lands behind it.
		message("second batch", 0);
		PrivateCommandThread.init(1000, managerURL, "admin", AgentFixture.MANAGER_PASSWORD, null, null, null, false);
		LogTool.sendLogList(client, false);
		// Two sends, because the result shows the batches in separate loglist requests: a loglist
		// line lies between them, first before second.
		LogTool.sendLogList(client, false);
		LogTool.stop();

		String text = fixture.managerOut.waitFor("message Core INFO second batch");
		int first = text.indexOf("message Core INFO first batch");
		assertTrue(first > 0);
		assertTrue(text.substring(first, text.indexOf("message Core INFO second batch")).contains("loglist"));
	}

	private static LogOptions options(String json) {
		LogOptions options = new LogOptions();
		options.fromJson(new JSONObject(json));
		options.validate();
		return options;
	}

	private static void message(String message, long lag) {
		// The timestamp is now minus lag ms, which is how the tests make a record look late.
		LogTool.processMessage(message, "Core", Level.INFO, System.currentTimeMillis() - lag, new JSONObject()
				.put("Message", message).put("Node", "Core").put("Level", "INFO"));
	}
}

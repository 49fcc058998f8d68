/*
 * After the first poll, the manager stub drops every session. A runtime record and a 5 s late
 * record that trips StopOnMaxLag are then queued in the agent. The agent must see the no-session
 * answer, log in again, init as agent-2, and only then deliver the stop result and the queued
 * record.
 */
package nl.solsatia.apmagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nl.solsatia.apmagent.json.JSONObject;
import nl.solsatia.apmagent.logtool.LogTool;
import nl.solsatia.apmagent.shared.Level;

public class LostSessionTest {

	@Test
	public void lostSessionLogsInAgainAndSendsWhatWasQueuedMeanwhile() throws Exception {
		AgentFixture fixture = new AgentFixture();
		fixture.manager.queue("{\"CommandType\":\"LOGS_START\",\"StopOnMaxLag\":true}");
		fixture.startAgent();
		fixture.startRuntime();
		fixture.managerOut.waitFor("result agent-1 1 null FINISHED null");

		// In the pause after that poll: the manager forgets, and a record and a result are queued
		Thread.sleep(300);
		fixture.manager.forgetSessions();
		fixture.mendix.log("Core", "INFO", "while away");
		Thread.sleep(200);
		// A timestamp 5 s old exceeds the lag limit, and with StopOnMaxLag this stops logging and
		// queues a LOGS_STOP result.
		LogTool.processMessage("late", "Core", Level.INFO, System.currentTimeMillis() - 5000, new JSONObject());

		String text = fixture.managerOut.waitFor("result agent-2 null LOGS_STOP FINISHED Stop on max processing delay");
		text = fixture.managerOut.waitFor("message Core INFO while away");
		assertTrue(text.contains("no session for /rest/agentgetcommands"));
		// Two "login admin" lines split the text into three parts: the first login and the one
		// after the sessions were dropped.
		assertEquals(3, text.split("login admin").length);
		assertTrue(text.indexOf("init agent-2") < text.indexOf("message Core INFO while away"));
	}
}

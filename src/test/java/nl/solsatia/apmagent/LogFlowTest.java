/*
 * Sends log records two ways: raw JSON lines written straight to the agent log port, and lines
 * MendixStub sends once the agent has subscribed it. It checks node filtering from LOGS_START, the
 * skipping of a line that does not parse, and that LOGS_STOP ends forwarding. It also checks that
 * APMInstrumentationAgent.stop closes the log port.
 */
package nl.solsatia.apmagent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LogFlowTest {

	@Test
	public void logsStartKeepsRecordsAtNodeLevelsUntilLogsStop() throws Exception {
		AgentFixture fixture = new AgentFixture();
		// Core is set to WARNING, so its INFO record is dropped and its ERROR record kept. Web has
		// no entry, so it takes DefaultLevel INFO and is reported as a new node.
		fixture.manager.queue("{\"CommandType\":\"LOGS_START\",\"DefaultLevel\":\"INFO\",\"Nodes\":[{\"Node\":\"Core\",\"Level\":\"WARNING\"}]}");
		// The log port may open only after main returns, so connect retries for up to 5 s.
		fixture.startAgent();

		// Before the runtime connects: a line that does not parse is skipped and the next record arrives
		try (Socket socket = connect(fixture.logPort, 5000)) {
			OutputStream out = socket.getOutputStream();
			out.write(("not json\n{\"Node\":\"Direct\",\"Level\":\"ERROR\",\"Message\":\"direct\",\"Timestampmillis\":"
					+ System.currentTimeMillis() + "}\n").getBytes(StandardCharsets.UTF_8));
		}
		fixture.startRuntime();
		fixture.managerOut.waitFor("result agent-1 1 null FINISHED null");
		fixture.mendix.log("Core", "INFO", "core info");
		fixture.mendix.log("Core", "ERROR", "core error");
		fixture.mendix.log("Web", "INFO", "web info");
		String text = fixture.managerOut.waitFor("message Web INFO web info");
		assertTrue(text.contains("message Core ERROR core error"));
		assertFalse(text.contains("core info"));
		assertTrue(text.contains("node Web INFO"));
		// The skip warning is itself sent on as a log record, under the agent's own node name.
		assertTrue(text.contains("message APMAgent.PrivateSocketLogThread WARNING Skipping log record not json"));
		assertTrue(text.contains("message Direct ERROR direct"));

		fixture.manager.queue("{\"CommandType\":\"LOGS_STOP\"}");
		// LOGS_STOP is the second command queued, so its result carries CommandID 2.
		fixture.managerOut.waitFor("result agent-1 2 null FINISHED null");
		fixture.mendix.log("Core", "ERROR", "after stop");
		// An absence can only be shown by waiting: 2.5 s leaves room for more than one poll and
		// send.
		Thread.sleep(2500);
		assertFalse(fixture.managerOut.text().contains("after stop"));

		APMInstrumentationAgent.stop();
		try {
			// A refused connection shows that stop closed the listening socket and did not just
			// stop reading.
			new Socket("127.0.0.1", fixture.logPort).close();
			fail("The log port still accepts after stop");
		} catch (ConnectException e) {
			// refused, as it should be
		}
	}

	private static Socket connect(int port, long millis) throws Exception {
		// Sleeps 100 ms between failed tries and rethrows the last IOException once the deadline
		// has passed.
		for (long end = System.currentTimeMillis() + millis;; Thread.sleep(100)) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}
}

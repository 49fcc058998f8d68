/*
 * With managercompress=true, a 400-character message logged through MendixStub must reach the
 * manager stub in a gzip-encoded loglist request.
 */
package nl.solsatia.apmagent;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompressTest {

	@Test
	public void largeLogListArrivesGzipped() throws Exception {
		AgentFixture fixture = new AgentFixture();
		fixture.manager.queue("{\"CommandType\":\"LOGS_START\"}");
		fixture.startAgent("managercompress=true");
		fixture.startRuntime();
		fixture.managerOut.waitFor("result agent-1 1 null FINISHED null");
		String large = new String(new char[400]).replace('\0', 'x');
		fixture.mendix.log("Core", "INFO", large);

		String text = fixture.managerOut.waitFor("message Core INFO " + large);
		String before = text.substring(0, text.indexOf("message Core INFO " + large));
		// The last loglist line printed before the message is the request that carried it, and
		// only that line is checked for the gzip mark.
		assertTrue(before.substring(before.lastIndexOf("loglist")).startsWith("loglist agent-1 gzip"));
	}
}

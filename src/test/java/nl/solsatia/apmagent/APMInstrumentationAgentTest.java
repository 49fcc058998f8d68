package nl.solsatia.apmagent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

import nl.solsatia.apmagent.AgentFixture.Output;
import stubs.MendixStub;

public class APMInstrumentationAgentTest {

	@Test
	public void startupTakesArgumentsOverEnvironmentAndReachesManagerAndRuntime() throws Exception {
		StringBuffer printed = new StringBuffer();
		java.util.logging.Logger.getLogger("").addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				printed.append(record.getMessage()).append('\n');
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		AgentFixture fixture = new AgentFixture();
		fixture.manager.queue("{\"CommandType\":\"LOGS_STOP\"}");
		Output wrongOut = new Output();
		MendixStub wrong = new MendixStub(fixture.adminPort, "otherpassword", wrongOut);

		// APMAGENT_COMPANY and APMAGENT_APP are set by the build; an empty value is passed over
		fixture.startAgent("company=Acme", "environment=", "sysoutlevel=INFO");
		fixture.managerOut.waitFor("init agent-1 Company=Acme App=EnvApp Environment=null");

		// A wrong admin password is retried until the runtime takes the right one
		wrongOut.waitFor("Wrong admin password");
		Thread.sleep(2500);
		assertTrue(wrongOut.text().split("Wrong admin password").length > 2);
		wrong.stop();
		fixture.startRuntime();
		String managerText = fixture.managerOut.waitFor("result agent-1 1 null FINISHED null");

		assertTrue(printed.toString().contains("Manager password is set"));
		for (String text : new String[] { printed.toString(), managerText }) {
			assertFalse(text.contains("managersecret"));
			assertFalse(text.contains("adminsecret"));
		}
	}
}

/*
 * Starts the agent with command-line arguments on top of the build's environment variables, then
 * checks what reaches the manager stub and the JDK log. The Company argument wins over the
 * environment, while App still comes from it, and an empty environment argument shows as null. A
 * plain HttpServer holds the admin port and answers result 1 until it is stopped, which must make
 * the agent ask again. MendixStub then takes the port, and the logs show that neither password
 * ever leaks.
 */
package nl.solsatia.apmagent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class APMInstrumentationAgentTest {

	@Test
	public void startupTakesArgumentsOverEnvironmentAndReachesManagerAndRuntime() throws Exception {
		// A StringBuffer, because the handler is fed from agent threads while the test thread
		// reads it.
		StringBuffer printed = new StringBuffer();
		// Hooked on the root JDK logger, so every record the agent logs through java.util.logging
		// is captured as its bare message.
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
		// Queued before startAgent, so it gets CommandID 1 and goes out in the first init answer's
		// InitialCommands; its FINISHED result only comes once a runtime answers.
		fixture.manager.queue("{\"CommandType\":\"LOGS_STOP\"}");
		// A runtime still starting answers a result other than 0 and no message
		AtomicInteger tries = new AtomicInteger();
		HttpServer starting = HttpServer.create(new InetSocketAddress("127.0.0.1", fixture.adminPort), 0);
		starting.createContext("/", exchange -> {
			tries.incrementAndGet();
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("{\"result\":1}".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		starting.start();

		// APMAGENT_COMPANY and APMAGENT_APP are set by the build; an empty value is passed over
		fixture.startAgent("company=Acme", "environment=", "sysoutlevel=INFO");
		fixture.managerOut.waitFor("init agent-1 Company=Acme App=EnvApp Environment=null");

		// and is asked again until it is up
		Thread.sleep(3500);
		// In 3.5 s more than one request must have hit the port, so the agent retried rather than
		// giving up.
		assertTrue(tries.get() > 1);
		// stop(0) frees the port at once so MendixStub can bind it.
		starting.stop(0);
		fixture.startRuntime();
		String managerText = fixture.managerOut.waitFor("result agent-1 1 null FINISHED null");

		assertTrue(printed.toString().contains("Manager password is set"));
		for (String text : new String[] { printed.toString(), managerText }) {
			assertFalse(text.contains(AgentFixture.MANAGER_PASSWORD));
			assertFalse(text.contains("adminsecret"));
		}
	}
}

/*
 * Sets up one test world: a ManagerStub on an HttpServer at an OS-chosen local port, and two more
 * free ports for the runtime admin port and the agent log port. startAgent runs the agent's main
 * with arguments that point at all three. startRuntime later opens MendixStub on the admin port.
 * Tests call them in that order and read what the manager stub printed through Output.waitFor.
 */
package nl.solsatia.apmagent;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import stubs.ManagerStub;
import stubs.MendixStub;

/**
 * The manager and runtime stand-ins on free ports, and the agent started against both, as the
 * tests use them.
 */
public final class AgentFixture {

	public static final String MANAGER_PASSWORD = "manager=secret";

	public final Output managerOut = new Output();
	public final ManagerStub manager = new ManagerStub("admin", MANAGER_PASSWORD, managerOut);
	public final int managerPort;
	/**
	 * freePort closes its probe socket before returning, so the number is only chosen here;
	 * MendixStub or the agent binds it later.
	 */
	public final int adminPort = freePort();
	public final int logPort = freePort();
	public MendixStub mendix;

	public AgentFixture() throws IOException {
		// Port 0 lets the OS choose; the port actually bound is read back after start.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", manager);
		server.start();
		managerPort = server.getAddress().getPort();
	}

	public void startAgent(String... args) {
		// These fixed arguments come first and the test's own are appended after them.
		List<String> all = new ArrayList<>(Arrays.asList("managerurl=http://127.0.0.1:" + managerPort,
				"manageruser=admin", "managerpassword=" + MANAGER_PASSWORD, "mendixadminport=" + adminPort,
				"m2eeadminpass=adminsecret", "agentlogport=" + logPort));
		all.addAll(Arrays.asList(args));
		// main must return while the agent keeps working on its own threads, since the tests go on
		// to start the runtime and wait for manager output.
		APMInstrumentationAgent.main(all.toArray(new String[0]));
	}

	public void startRuntime() throws IOException {
		// The runtime stub gets its own Output that no test reads.
		mendix = new MendixStub(adminPort, "adminsecret", new Output());
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * What a stand-in prints, read back by the test.
	 */
	public static final class Output extends PrintStream {

		public Output() {
			// Autoflush is on, so each println is in the byte buffer at once for text to see.
			super(new ByteArrayOutputStream(), true);
		}

		public String text() {
			// out is the ByteArrayOutputStream passed to super, turned into a string with the
			// platform charset.
			return out.toString();
		}

		public String waitFor(String line) throws InterruptedException {
			// Polls every 100 ms for up to 20 s. It fails with the whole text so far, and returns
			// the whole text rather than the matched line, so callers can check order and absence.
			for (long end = System.currentTimeMillis() + 20000; !text().contains(line);) {
				if (System.currentTimeMillis() > end) {
					fail("No '" + line + "' in:\n" + text());
				}
				Thread.sleep(100);
			}
			return text();
		}
	}
}

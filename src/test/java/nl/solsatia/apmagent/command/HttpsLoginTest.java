package nl.solsatia.apmagent.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import nl.solsatia.apmagent.AgentFixture.Output;
import nl.solsatia.apmagent.shared.SharedFunctions;
import stubs.ManagerStub;

public class HttpsLoginTest {

	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void selfSignedManagerIsReachedOnlyWhenBothChecksAreOff() throws Exception {
		// A self-signed certificate for another host name than the one the agent calls
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "manager", "-dname", "CN=manager.invalid", "-validity", "2", "-keystore", "manager.p12");
		HttpsServer server = startManager("manager.p12");
		// Only the client with both flags true logs in; the first flag alone still fails against
		// this certificate.
		assertFalse(PrivateCommandThread.login(SharedFunctions.getHttpClientBuilder(false, false, 2000).build()));
		assertFalse(PrivateCommandThread.login(SharedFunctions.getHttpClientBuilder(true, false, 2000).build()));
		assertTrue(PrivateCommandThread.login(SharedFunctions.getHttpClientBuilder(true, true, 2000).build()));
		server.stop(0);
	}

	@Test
	public void managerSignedByAnUnknownAuthorityIsRefusedWithBothChecksOff() throws Exception {
		// The bc:c extension marks this certificate as a certificate authority, so it can sign the
		// manager's request below.
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "ca", "-dname", "CN=ca.invalid", "-ext", "bc:c", "-validity", "2", "-keystore", "ca.p12");
		keytool("-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.cer");
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "manager", "-dname", "CN=manager.invalid", "-validity", "2", "-keystore", "chain.p12");
		keytool("-certreq", "-alias", "manager", "-keystore", "chain.p12", "-file", "manager.csr");
		keytool("-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "manager.csr", "-outfile", "manager.cer", "-validity", "2");
		// The CA is imported first so that keytool can build the chain when the signed reply is
		// imported over the manager key; -noprompt answers keytool's trust question.
		keytool("-importcert", "-noprompt", "-alias", "ca", "-keystore", "chain.p12", "-file", "ca.cer");
		keytool("-importcert", "-alias", "manager", "-keystore", "chain.p12", "-file", "manager.cer");
		HttpsServer server = startManager("chain.p12");
		// Unlike the self-signed case, a chain from an authority the client does not know is
		// refused even with both flags true.
		assertFalse(PrivateCommandThread.login(SharedFunctions.getHttpClientBuilder(true, true, 2000).build()));
		server.stop(0);
	}

	private void keytool(String... args) throws Exception {
		// Uses the keytool of the JDK running the test, not one found on the PATH.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool"));
		command.addAll(Arrays.asList(args));
		// Every store gets the same type and password, which startManager reuses both to load the
		// store and to unlock its key.
		command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", "storepass"));
		// inheritIO puts keytool's own output in the test log; any exit code other than 0 fails
		// the test.
		assertEquals(0, new ProcessBuilder(command).directory(dir.getRoot()).inheritIO().start().waitFor());
	}

	/**
	 * The manager stand-in over HTTPS with the key in the given store, and the agent pointed at it.
	 */
	private HttpsServer startManager(String keyStore) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir.getRoot(), keyStore))) {
			store.load(in, "storepass".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "storepass".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and random mean the JDK defaults; the server only presents its own
		// key.
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new ManagerStub("admin", "managersecret", new Output()));
		server.start();
		// Called statically, so it sets where the agent's login goes for whatever runs next.
		PrivateCommandThread.init(1000, "https://localhost:" + server.getAddress().getPort(), "admin", "managersecret", null, null, null, false);
		return server;
	}
}

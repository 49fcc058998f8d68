package nl.solsatia.apmagent.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import nl.solsatia.apmagent.AgentFixture.Output;
import nl.solsatia.apmagent.shared.SharedFunctions;
import stubs.ManagerStub;

public class HttpsLoginTest {

	@Test
	public void selfSignedManagerIsReachedOnlyWhenBothChecksAreOff() throws Exception {
		// A self-signed certificate for another host name than the one the agent calls
		File keyStore = new File(Files.createTempDirectory("manager").toFile(), "manager.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-alias", "manager", "-dname", "CN=manager.invalid", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "storepass").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, "storepass".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "storepass".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new ManagerStub("admin", "managersecret", new Output()));
		server.start();

		PrivateCommandThread.init(1000, "https://localhost:" + server.getAddress().getPort(), "admin", "managersecret", null, null, null, false);
		assertFalse(PrivateCommandThread.login(SharedFunctions.getHttpClientBuilder(false, false, 2000).build()));
		assertFalse(PrivateCommandThread.login(SharedFunctions.getHttpClientBuilder(true, false, 2000).build()));
		assertTrue(PrivateCommandThread.login(SharedFunctions.getHttpClientBuilder(true, true, 2000).build()));
		server.stop(0);
	}
}

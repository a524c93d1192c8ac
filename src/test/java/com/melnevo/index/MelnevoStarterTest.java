package com.melnevo.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.ServiceTestServer;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.user.UserUtils;

import com.melnevo.index.configuration.AnalysisTestUtils;

/**
 * Starts the server as the README says, in a process of its own. Without a licence the start stops at the creation
 * of the default user; behind that check (an admin user stored the way a licensed start leaves it) it serves.
 */
public class MelnevoStarterTest {

	/** The working directory of the started server. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The name of the default Java analysis profile. */
	private static final String JAVA_PROFILE = "Java (default)";

	/** The licence stays in force: an unlicensed start stops at the default user. */
	@Test
	public void startWithoutLicenceStopsAtDefaultUser() throws Exception {
		File config = writeConfig(freePort());
		Process process = startServer(config);
		String output = readAll(process);
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		assertEquals(output, 1, process.exitValue());
		assertTrue(output, output.contains("User limit exceeded"));
	}

	/** Behind the licence check: start, system info, login, logout and shutdown. */
	@Test
	public void startServeAndShutDown() throws Exception {
		int port = freePort();
		File config = writeConfig(port);

		// the first start applies the global schema and stops at the default user
		Process first = startServer(config);
		readAll(first);
		first.waitFor(120, TimeUnit.SECONDS);
		storeAdminUser(config);

		Process process = startServer(config);
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
				StandardCharsets.UTF_8));
		StringBuilder log = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null && !line.contains("Melnevo started successfully")) {
			log.append(line).append('\n');
		}
		assertTrue(log.toString(), line != null);

		String base = "http://localhost:" + port + "/";
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		assertEquals(401, call(base + "system-info", "GET", null));
		assertTrue(read(base + "login.html").contains("ts.login.MelnevoLoginService.start("));
		assertEquals(200, call(base + "login/", "POST", "{\"username\": \"admin\", \"password\": \"wrong\"}"));
		assertEquals(401, call(base + "system-info", "GET", null));
		login(base);
		assertEquals(200, call(base + "system-info", "GET", null));
		// the UI: a perspective page with its context for the logged-in user
		assertTrue(read(base + "dashboard.html").contains("ts.dashboard.MelnevoDashboardPerspective.start({"));

		// a project on a folder of Java code is analysed by the workers; its findings and metrics answer
		File code = new File(folder.getRoot(), "code");
		AnalysisTestUtils.writeFile(code, "src/A.java", AnalysisTestUtils.DEAD_STORE_CLASS);
		assertEquals(200, call(base + "create-project", "PUT", AnalysisTestUtils.projectJson(code, JAVA_PROFILE)));
		String findings = "";
		int metricsStatus = 0;
		for (int i = 0; i < 240 && (!findings.contains("never read") || metricsStatus != 200); i++) {
			Thread.sleep(500);
			findings = ServiceTestServer.request("GET", base + "p/p/findings/src/A.java", null, null).body;
			metricsStatus = call(base + "p/p/metrics/src/A.java", "GET", null);
		}
		assertTrue(findings, findings.contains("The value assigned to variable 'y' is never read"));
		assertEquals(200, metricsStatus);

		assertTrue(call(base + "logout", "GET", null) < 400);
		assertEquals(401, call(base + "system-info", "GET", null));

		login(base);
		assertEquals(200, call(base + "shutdown", "GET", null));
		while (reader.readLine() != null) {
			// drain the log until the process ends
		}
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}

	/**
	 * Stores the default admin user, its group and roles as {@link UserUtils} does, without the user limit, and the
	 * default Java analysis profile, which a licensed start creates.
	 */
	private static void storeAdminUser(File config) throws Exception {
		ServerConfiguration configuration = ServerConfiguration.loadFromPropertiesFile(config);
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		PermissionIndex.initializePermissionCache(messageBroker);
		IStorageSystemProvider provider = configuration.getDatabaseConfiguration().getDatabaseType()
				.createStorageSystemProvider(configuration.getDatabaseConfiguration(), new LocalLockProvider(),
						messageBroker);
		try {
			SchemaAwareStorageSystem global = new SchemaAwareStorageSystem(provider.openStorageSystem("__global__"));
			ServiceTestServer.storeAdministrator(global, new HashedStoredPasswordAuthenticator()
					.generateNewAuthenticator(UserUtils.DEFAULT_ADMIN_USER_PASSWORD));
			AnalysisTestUtils.registerAnalyses();
			global.openIndex("analysis-profiles", AnalysisProfileIndex.class, null).setValue(JAVA_PROFILE,
					AnalysisTestUtils.createJavaProfile(JAVA_PROFILE));
		} finally {
			provider.close();
		}
	}

	/** Writes a configuration with the port and a LevelDB storage in the temporary folder. */
	private File writeConfig(int port) throws IOException {
		File config = folder.newFile("melnevo.properties");
		Files.write(config.toPath(), ("server.port=" + port + "\nengine.workers=1\ndatabase.type=LEVELDB\n"
				+ "database.directory=" + new File(folder.getRoot(), "storage").getAbsolutePath() + "\n")
						.getBytes(StandardCharsets.UTF_8));
		return config;
	}

	/** Starts the server with the configuration, as the README does. */
	private Process startServer(File config) throws IOException {
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new ProcessBuilder(java, "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens",
				"java.base/java.io=ALL-UNNAMED", "-cp", classPath, MelnevoStarter.class.getName(), "-c",
				config.getAbsolutePath()).directory(folder.getRoot()).redirectErrorStream(true).start();
	}

	/** Reads the whole output of the process. */
	private static String readAll(Process process) throws IOException {
		return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Logs in as the default admin; the session cookie is kept by the cookie handler. */
	private static void login(String base) throws Exception {
		assertEquals(200, call(base + "login/", "POST", "{\"username\": \"admin\", \"password\": \"admin\"}"));
	}

	/** Calls the URL as a client of the JSON API, with the body if given, and returns the status code. */
	private static int call(String url, String method, String body) throws Exception {
		return ServiceTestServer.request(method, url, null, body).status;
	}

	/** Returns the page at the URL. */
	private static String read(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Returns a free port of this machine. */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}

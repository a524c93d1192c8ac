package com.melnevo.service.admin.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.ServiceTestServer;

import com.melnevo.index.LocalHttpServer;
import com.melnevo.service.MelnevoServiceTestServer;
import com.sun.net.httpserver.HttpExchange;

/**
 * A backup downloaded from one server through {@code melnevo-backup.zip} is
 * imported into a new server through {@code import-backup}, as the servers join
 * them: the project and the global data come over (unpacked in the default
 * working directory).
 */
public class BackupServicesTest {

	/** The folder read by the connector of the project. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The objects stored by the S3 stand-in of the test, by path. */
	private final Map<String, byte[]> s3Objects = new HashMap<>();

	/** The paths of the multipart uploads that the S3 stand-in completed. */
	private final Set<String> s3Completed = new HashSet<>();

	/** An S3 stand-in: one-part multipart uploads (parts are numbered from 1, as S3 requires) and reads. */
	@Rule
	public LocalHttpServer s3 = new LocalHttpServer("/", this::answerS3);

	/** Answers a request to the S3 stand-in. */
	private void answerS3(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		byte[] content = exchange.getRequestBody().readAllBytes();
		if (query.contains("uploads")) {
			LocalHttpServer.send(exchange, 200, "<InitiateMultipartUploadResult><UploadId>u</UploadId>"
					+ "</InitiateMultipartUploadResult>");
		} else if (query.contains("partNumber=")) {
			if (!query.contains("partNumber=1") || path.startsWith("/unwritable/")) {
				LocalHttpServer.send(exchange, 400, "<Error><Code>InvalidArgument</Code></Error>");
				return;
			}
			s3Objects.put(path, content);
			try {
				exchange.getResponseHeaders().add("ETag",
						"\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content)) + "\"");
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
			LocalHttpServer.send(exchange, 200, "");
		} else if (query.contains("uploadId")) {
			if (exchange.getRequestMethod().equals("POST")) {
				s3Completed.add(path);
			}
			LocalHttpServer.send(exchange, 200, "<CompleteMultipartUploadResult><ETag>\"x-1\"</ETag>"
					+ "</CompleteMultipartUploadResult>");
		} else {
			exchange.getResponseHeaders().add("ETag", "\"x-1\"");
			LocalHttpServer.send(exchange, 200, s3Objects.get(path));
		}
	}

	/** Returns the body of a GET of the path as the administrator. */
	private static byte[] download(MelnevoServiceTestServer server, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** The backup of the project and the global data is restored on another server. */
	@Test
	public void testBackupDownloadAndImport() throws Exception {
		MelnevoServiceTestServer source = MelnevoServiceTestServer.createProject(folder.getRoot());
		assertEquals(200, source.call("PUT", "dashboards/admin/Backed", "admin:admin",
				"{\"name\": \"Backed\", \"owner\": \"admin\", \"descriptorJSON\": \"{}\"}").status);
		byte[] backup = download(source, "melnevo-backup.zip?include-global=true&include-project=p");
		source.stop();

		LocalLockProvider lockProvider = new LocalLockProvider();
		MelnevoServiceTestServer target = new MelnevoServiceTestServer(new PartitionedStorageSystemProvider(
				new InMemoryStorageSystem(lockProvider)), lockProvider, new LocalMessageBroker());
		try {
			assertEquals(400, target.call("GET", "dashboards/admin/Backed", "admin:admin", null).status);
			target.upload("POST", "import-backup", "admin:admin", "backup", "melnevo-backup.zip", backup);
			assertTrue(target.call("GET", "projects", "admin:admin", null).body.contains("\"p\""));
			assertEquals(200, target.call("GET", "dashboards/admin/Backed", "admin:admin", null).status);
		} finally {
			target.stop();
		}
	}

	/**
	 * A backup stored in S3 is imported from there into a new server; a backup stored at a local path without
	 * ".zip" answers the path of the file it wrote.
	 */
	@Test
	public void testBackupToS3AndToLocalPath() throws Exception {
		MelnevoServiceTestServer source = MelnevoServiceTestServer.createProject(folder.newFolder());
		String s3Path = s3.url("/backups/b.zip").replace("http://", "s3%2Bhttp://ak:sk@");
		assertEquals(200, source.call("POST", "melnevo-backup.zip?include-project=p&backup-path=" + s3Path,
				"admin:admin", null).status);
		File local = new File(folder.getRoot(), "local-backup");
		ServiceTestServer.Response stored = source.call("POST",
				"melnevo-backup.zip?include-project=p&backup-path=" + local.getAbsolutePath(), "admin:admin", null);
		assertTrue(stored.body, stored.body.contains(local.getAbsolutePath() + ".zip"));
		assertTrue(new File(local.getAbsolutePath() + ".zip").isFile());
		source.stop();

		LocalLockProvider lockProvider = new LocalLockProvider();
		MelnevoServiceTestServer target = new MelnevoServiceTestServer(new PartitionedStorageSystemProvider(
				new InMemoryStorageSystem(lockProvider)), lockProvider, new LocalMessageBroker());
		try {
			target.call("PUT", "options/server?name=ts.working.directory", "admin:admin",
					"{\"workingDirectory\": \"" + folder.newFolder().getAbsolutePath().replace("\\", "/") + "\"}");
			target.call("POST", "import-backup?backup-path=" + s3Path, "admin:admin", null);
			assertTrue(target.call("GET", "projects", "admin:admin", null).body.contains("\"p\""));
		} finally {
			target.stop();
		}
	}

	/** A backup to S3 whose part is refused fails, and its upload is not completed as if it were whole. */
	@Test
	public void testBackupToS3WithRefusedPart() throws Exception {
		MelnevoServiceTestServer source = MelnevoServiceTestServer.createProject(folder.newFolder());
		try {
			String s3Path = s3.url("/unwritable/b.zip").replace("http://", "s3%2Bhttp://ak:sk@");
			assertEquals(500, source.call("POST", "melnevo-backup.zip?include-project=p&backup-path=" + s3Path,
					"admin:admin", null).status);
			assertFalse(s3Completed.contains("/unwritable/b.zip"));
		} finally {
			source.stop();
		}
	}
}

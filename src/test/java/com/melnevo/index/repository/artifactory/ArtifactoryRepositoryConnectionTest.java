package com.melnevo.index.repository.artifactory;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Tests that {@link ArtifactoryRepositoryConnection} reads the ZIP archives found on an Artifactory server (a local
 * HTTP server answering the search and download requests) as revisions of the branches in their paths.
 */
public class ArtifactoryRepositoryConnectionTest {

	/**
	 * Two builds of master and one of a feature branch: the revisions and branches come from the archive paths, the
	 * changes and contents from the archives.
	 */
	@Test
	public void testArchivesBecomeRevisions() throws Exception {
		Map<String, byte[]> archives = new HashMap<>();
		archives.put("/repo/builds/master/20200101-100000/code.zip", zip("A.java", "a1", "B.java", "b1"));
		archives.put("/repo/builds/master/20200102-100000/code.zip", zip("A.java", "a2", "B.java", "b1"));
		archives.put("/repo/builds/feature/20200103-100000/code.zip", zip("A.java", "a1"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body;
			if (exchange.getRequestURI().getPath().equals("/api/search/aql")) {
				StringBuilder results = new StringBuilder();
				for (String archive : archives.keySet()) {
					String[] parts = archive.split("/");
					results.append(results.length() == 0 ? "" : ",").append("{\"repo\":\"repo\",\"path\":\"builds/")
							.append(parts[3]).append("/").append(parts[4])
							.append("\",\"name\":\"code.zip\",\"created\":\"2020-02-01T00:00:00.000Z\"}");
				}
				body = ("{\"results\":[" + results + "]}").getBytes(StandardCharsets.UTF_8);
			} else {
				body = archives.get(exchange.getRequestURI().getPath());
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			ArtifactoryRepositoryInfo info = new ArtifactoryRepositoryInfo();
			info.repositoryName = "repo";
			info.branchExtractionPattern = "builds/([^/]+)/";
			info.timestampExtractionPattern = "builds/[^/]+/([^/]+)/";
			info.timestampInterpretation = "date:yyyyMMdd-HHmmss";
			info.archiveIndex = new ArtifactoryArchiveIndex(new InMemoryStore());
			info.completeInfo(new ExternalCredentials("artifactory",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/", "user", "secret", null), null, null);
			IncludeExcludeAntPatternSupport codePatterns = new IncludeExcludeAntPatternSupport();
			codePatterns.addIncludePattern("**.java");
			IncludeExcludeRegexSupport branchPatterns = new IncludeExcludeRegexSupport();
			branchPatterns.addIncludePattern(".*");
			ArtifactoryRepositoryConnection connection = new ArtifactoryRepositoryConnection("artifactory", "master",
					codePatterns, "", "", true, branchPatterns, info);

			CommitTree tree = new CommitTreeIndex(new InMemoryStore()).loadTree();
			connection.expandCommitTree(tree, new SimpleLogger());
			Set<String> nodes = new HashSet<>();
			for (CommitTreeNode node : tree.getAllNodes()) {
				nodes.add(node.getRevision().getBranchName() + ":" + node.getRevision().getRevision() + "<"
						+ node.getParentRevisions().size());
			}
			assertEquals(Set.of("master:20200101-100000<0", "master:20200102-100000<1", "feature:20200103-100000<0"),
					nodes);

			CommitTreeRevision second = new CommitTreeRevision("20200102-100000", "master");
			RepositoryChangeSet change = connection.getChangeSet(second,
					List.of(new CommitTreeRevision("20200101-100000", "master")));
			assertEquals(Set.of("A.java"), change.getChangePaths());
			assertEquals(ERepositoryChangeType.EDIT, change.getChangeInfo("A.java").getChangeType());
			assertEquals(Set.of("A.java", "B.java"), connection.crawl(second));
			assertEquals("a2", new String(connection.getContent(Collections.singletonList("A.java"), second).get(0),
					StandardCharsets.UTF_8));
			connection.close();
		} finally {
			server.stop(0);
		}
	}

	/** Returns a ZIP archive of the given paths and contents (alternating). */
	private static byte[] zip(String... pathsAndContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < pathsAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(pathsAndContents[i]));
				zip.write(pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}

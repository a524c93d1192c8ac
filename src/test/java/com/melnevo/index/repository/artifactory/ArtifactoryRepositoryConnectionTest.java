package com.melnevo.index.repository.artifactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.melnevo.index.LocalHttpServer;
import com.melnevo.index.repository.ConnectorProjectTestUtils;
import com.melnevo.index.repository.artifactory.ETimestampInterpretationFactory.ITimestampInterpretation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Tests that the ZIP archives found on an Artifactory server (a local HTTP server answering the repository, search
 * and download requests) become revisions of the branches in their paths: two builds of master and one of a feature
 * branch.
 */
public class ArtifactoryRepositoryConnectionTest {

	/** The archives served, by request path. */
	private final Map<String, byte[]> archives = new HashMap<>();

	/** The local Artifactory server, answering the archives, and the search with their paths. */
	@Rule
	public final LocalHttpServer server = new LocalHttpServer("/", exchange -> {
		byte[] body = archives.getOrDefault(exchange.getRequestURI().getPath(), "{}".getBytes(StandardCharsets.UTF_8));
		if (exchange.getRequestURI().getPath().equals("/api/search/aql")) {
			StringBuilder results = new StringBuilder();
			for (String archive : archives.keySet()) {
				String[] parts = archive.split("/");
				results.append(results.length() == 0 ? "" : ",").append("{\"repo\":\"repo\",\"path\":\"builds/")
						.append(parts[3]).append("/").append(parts[4])
						.append("\",\"name\":\"code.zip\",\"created\":\"2020-02-01T00:00:00.000Z\"}");
			}
			body = ("{\"results\":[" + results + "]}").getBytes(StandardCharsets.UTF_8);
		}
		LocalHttpServer.send(exchange, 200, body);
	});

	/** Holds the git repository of the timestamps. */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/** Puts the archives. */
	@Before
	public void setUp() throws Exception {
		archives.put("/repo/builds/master/20200101-100000/code.zip", zip("A.java", "a1", "B.java", "b1"));
		archives.put("/repo/builds/master/20200102-100000/code.zip", zip("A.java", "a2", "B.java", "b1"));
		archives.put("/repo/builds/feature/20200103-100000/code.zip", zip("A.java", "a1"));
	}

	/** The revisions and branches come from the archive paths, the changes and contents from the archives. */
	@Test
	public void testArchivesBecomeRevisions() throws Exception {
		ArtifactoryRepositoryInfo info = new ArtifactoryRepositoryInfo();
		info.repositoryName = "repo";
		info.branchExtractionPattern = "builds/([^/]+)/";
		info.timestampExtractionPattern = "builds/[^/]+/([^/]+)/";
		info.timestampInterpretation = "date:yyyyMMdd-HHmmss";
		info.archiveIndex = new ArtifactoryArchiveIndex(new InMemoryStore());
		info.completeInfo(new ExternalCredentials("artifactory", getServerUrl(), "user", "secret", null), null, null);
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
	}

	/**
	 * A project with an Artifactory connector (behind the licence check, which registers the connector) validates
	 * against the server, and its change retriever trigger reads the revisions with the account's credentials.
	 */
	@Test
	public void testChangeRetrieverOfCreatedProject() throws Exception {
		IStorageSystemProvider storage = ConnectorProjectTestUtils.createStorage();
		IndexUtils.getGlobalPartition(storage).openGlobalIndex(ExternalCredentialsIndex.class, null)
				.setExternalCredentials(new ExternalCredentials("artifactory", getServerUrl(), "user", "secret", null));
		ConnectorProjectTestUtils.createProject(storage, ArtifactoryRepositoryConnectorDescriptor.class,
				"{\"name\": \"Artifactory project\", \"id\": "
				+ "\"artifactory\", \"connectors\": [{\"type\": \"Artifactory\", \"options\": {\"Account\": "
				+ "\"artifactory\", \"Repository\": \"repo\", \"Included file names\": \"**.java\", "
				+ "\"Repository identifier\": \"archives\", \"Start revision\": \"\", "
				+ "\"Branch Extraction Pattern\": \"builds/([^/]+)/\", "
				+ "\"Timestamp Extraction Pattern\": \"builds/[^/]+/([^/]+)/\"}}]}", true);

		Set<String> nodes = ConnectorProjectTestUtils.retrieveChanges(storage, "artifactory",
				ArtifactoryChangeRetriever.class, "archives");
		// branch analysis is off by default, so the feature build is left out
		assertEquals(Set.of("master:20200101-100000", "master:20200102-100000"), nodes);
	}

	/** A "git:" interpretation reads a commit hash as the commit's time; a revision that names no commit is a repository error. */
	@Test
	public void testGitTimestampInterpretation() throws Exception {
		File directory = folder.newFolder("repo");
		Git git = Git.init().setDirectory(directory).call();
		RevCommit commit = ConnectorProjectTestUtils.commit(git, "A.java", "a1", "first");
		git.close();
		ITimestampInterpretation interpretation = ETimestampInterpretationFactory.createFromDescriptor("git:repo",
				id -> new ExternalCredentials(id, directory.toURI().toString(), null, null));
		assertEquals(commit.getCommitTime() * 1000L, interpretation.interpretTimestamp(commit.name()));
		assertThrows(RepositoryException.class, () -> interpretation.interpretTimestamp("unknown"));
		interpretation.close();
	}

	/** Returns the URL of the local server. */
	private String getServerUrl() {
		return server.url("/");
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

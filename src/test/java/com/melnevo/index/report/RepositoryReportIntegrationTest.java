package com.melnevo.index.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.index.repository.ConnectorProjectTestUtils;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.service.MelnevoServiceTestServer;

/**
 * The reports committed to a Git repository and mapped by the connector's report mapping are parsed and reach the
 * project, as the workers analyse it: the issues of a CSV and the findings of a PC-lint report.
 */
public class RepositoryReportIntegrationTest {

	/** Holds the repository and the working directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The commit naming issue 101 answers that issue of the committed CSV, and the finding of the committed report
	 * stays on its line when a later commit changes the file but not the report.
	 */
	@Test
	public void testCommittedReportsReachTheProject() throws Exception {
		File repositoryDirectory = new File(folder.newFolder("repositories"), "project");
		RevCommit fix;
		try (Git git = Git.init().setDirectory(repositoryDirectory).call()) {
			AnalysisTestUtils.writeFile(repositoryDirectory, "issues.csv",
					"id,subject,assignee,author,description,created,updated,status,closed,url\n"
							+ "101,Greeting is wrong,carl,dora,Fix it,1600000000000,,open,false,http://issues/101\n");
			AnalysisTestUtils.writeFile(repositoryDirectory, "pclint.xml", "<doc><message><file>A.java</file>"
					+ "<line>2</line><code>534</code><desc>Ignoring return value</desc></message></doc>");
			ConnectorProjectTestUtils.commit(git, "A.java", "class A {\n\tvoid f() {}\n}\n", "initial");
			fix = ConnectorProjectTestUtils.commit(git, "A.java", "// A\nclass A {\n\tvoid f() {}\n}\n", "fix 101");
		}
		MelnevoServiceTestServer server = startProject(repositoryDirectory, "**.java",
				"**/issues.csv -> ISSUE_CSV, **/pclint.xml -> PCLINT");
		try {
			String issues = "";
			String findings = "";
			for (int i = 0; i < 240 && !(issues.contains("\"id\":\"101\"")
					&& findings.contains("\"rawStartLine\":3,\"rawEndLine\":3,\"location\":\"A.java\"")); i++) {
				Thread.sleep(500);
				issues = server.call("GET", "p/git/issue-by-repository-commit/master:" + fix.getCommitTime() * 1000L,
						"admin:admin", null).body;
				findings = server.call("GET", "p/git/findings/A.java", "admin:admin", null).body;
			}
			assertTrue(issues, issues.contains("\"id\":\"101\"") && issues.contains("Greeting is wrong"));
			assertTrue(findings, findings.contains("\"message\":\"Ignoring return value\""));
			assertTrue(findings, findings.contains("\"rawStartLine\":3,\"rawEndLine\":3,\"location\":\"A.java\""));
		} finally {
			server.stop();
		}
	}

	/**
	 * A commit deleting a mapped report and a binary file, which are stored in the report and binary indexes only,
	 * leaves no failed job: the deltas of the other indexes don't name them.
	 */
	@Test
	public void testDeletedReportAndBinaryFile() throws Exception {
		File repositoryDirectory = new File(folder.newFolder("repositories"), "project");
		try (Git git = Git.init().setDirectory(repositoryDirectory).call()) {
			AnalysisTestUtils.writeFile(repositoryDirectory, "pclint.xml", "<doc><message><file>A.java</file>"
					+ "<line>2</line><code>534</code><desc>Ignoring return value</desc></message></doc>");
			AnalysisTestUtils.writeFile(repositoryDirectory, "data.bin", "binary");
			ConnectorProjectTestUtils.commit(git, "A.java", "class A {\n\tvoid f() {}\n}\n", "initial");
			git.rm().addFilepattern("pclint.xml").addFilepattern("data.bin").call();
			ConnectorProjectTestUtils.commit(git, "A.java", "// A\nclass A {\n\tvoid f() {}\n}\n", "delete");
		}
		MelnevoServiceTestServer server = startProject(repositoryDirectory, "**.java, **.bin", "**/pclint.xml -> PCLINT");
		try {
			String log = "";
			for (int i = 0; i < 240 && StringUtils.countMatches(log, " git CodeChangeIndexSynchronizer ") < 2; i++) {
				Thread.sleep(500);
				log = server.call("GET", "worker-log?project=git", "admin:admin", null).body;
			}
			assertTrue(log, StringUtils.countMatches(log, " git CodeChangeIndexSynchronizer ") >= 2);
			assertFalse(log, log.contains("Job failed"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Starts a test server with a Git project on the repository, with the given included file names and report
	 * mapping, and its workers.
	 */
	private MelnevoServiceTestServer startProject(File repositoryDirectory, String includedFileNames,
			String reportMapping) throws Exception {
		LocalLockProvider lockProvider = new LocalLockProvider();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		MelnevoServiceTestServer server = new MelnevoServiceTestServer(
				new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider)), lockProvider,
				messageBroker);
		AnalysisTestUtils.registerAnalyses();
		ConnectorProjectTestUtils.storeAccountAndWorkingDirectory(server.storage, "local",
				repositoryDirectory.getParentFile().getPath(), folder.newFolder("work").getPath());
		ConnectorProjectTestUtils.createProject(server.storage, GitRepositoryConnectorDescriptor.class,
				"{\"name\": \"Git project\", \"id\": \"git\", \"connectors\": [{\"type\": \"Git\", \"options\": "
						+ "{\"Account\": \"local\", \"Path suffix\": \"project\", \"Included file names\": \""
						+ includedFileNames + "\", \"Analysis report mapping\": \"" + reportMapping + "\"}}]}",
				true);
		AnalysisTestUtils.startWorkers(server.storage, lockProvider, messageBroker);
		return server;
	}
}

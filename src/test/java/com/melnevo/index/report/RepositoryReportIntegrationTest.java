package com.melnevo.index.report;

import static org.junit.Assert.assertTrue;

import java.io.File;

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
		LocalLockProvider lockProvider = new LocalLockProvider();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		MelnevoServiceTestServer server = new MelnevoServiceTestServer(
				new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider)), lockProvider,
				messageBroker);
		try {
			AnalysisTestUtils.registerAnalyses();
			ConnectorProjectTestUtils.storeAccountAndWorkingDirectory(server.storage, "local",
					repositoryDirectory.getParentFile().getPath(), folder.newFolder("work").getPath());
			ConnectorProjectTestUtils.createProject(server.storage, GitRepositoryConnectorDescriptor.class,
					"{\"name\": \"Git project\", \"id\": \"git\", \"connectors\": [{\"type\": \"Git\", \"options\": "
							+ "{\"Account\": \"local\", \"Path suffix\": \"project\", \"Included file names\": "
							+ "\"**.java\", \"Analysis report mapping\": "
							+ "\"**/issues.csv -> ISSUE_CSV, **/pclint.xml -> PCLINT\"}}]}",
					true);
			AnalysisTestUtils.startWorkers(server.storage, lockProvider, messageBroker);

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
}

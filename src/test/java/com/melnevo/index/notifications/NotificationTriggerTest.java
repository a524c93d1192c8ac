package com.melnevo.index.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.service.ServiceTestServer;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.SimpleLogger;

import com.melnevo.core.mail.LocalSmtpServer;
import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.index.notifications.findings.FindingsNotificationRulesIndex;
import com.melnevo.index.notifications.project.ProjectNotificationRulesIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.service.MelnevoServiceTestServer;

import jakarta.mail.internet.MimeMessage;

/**
 * Tests the notifications that {@link NotificationTrigger} sends for an analysed commit, run as a worker runs it,
 * to an SMTP server on 127.0.0.1: rules are stored through the users' notification rule services.
 */
public class NotificationTriggerTest {

	/** The folder of the analysed project. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The server with the analysed project "p". */
	private static MelnevoServiceTestServer server;

	/** The SMTP server. */
	private static LocalSmtpServer smtp;

	/** The analysed commit. */
	private static CommitDescriptor commit;

	/**
	 * Analyses a Java file with a dead store in project "p", starts an SMTP server on 127.0.0.1 and stores it as
	 * the mail server, and stores the user bob (mail address bob@localhost, access key bobkey).
	 */
	@BeforeClass
	public static void analyseProject() throws Exception {
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/A.java", AnalysisTestUtils.DEAD_STORE_CLASS);
		server = MelnevoServiceTestServer.analyseProject(folder.getRoot());
		FindingChurnListIndex churnIndex = new SchemaAwareStorageSystem(server.storage.openStorageSystem("p"))
				.openIndex(FindingChurnListIndex.INDEX_NAME, FindingChurnListIndex.class, null);
		List<FindingChurnList> churns = churnIndex.getEntries(0, Long.MAX_VALUE);
		for (int i = 0; i < 240 && churns.isEmpty(); i++) {
			Thread.sleep(500);
			churns = churnIndex.getEntries(0, Long.MAX_VALUE);
		}
		commit = churns.get(0).getCommit();

		SchemaAwareStorageSystem global = IndexUtils.getGlobalPartition(server.storage);
		smtp = new LocalSmtpServer(global);
		global.openIndex(UserIndex.INDEX_NAME, ServiceTestServer.StoredUserIndex.class, null).setValue("bob", new User(
				"bob", "Bob", "B", "bob@localhost", new HashedStoredPasswordAuthenticator().generateNewAuthenticator("x")));
		global.openGlobalIndex(AccessKeyIndex.class, null).setValue("bob", "bobkey");
	}

	/** Stops the servers. */
	@AfterClass
	public static void stop() throws Exception {
		smtp.stop();
		server.stop();
	}

	/** Removes bob's rules and the mails of the previous test. */
	@Before
	public void clear() throws Exception {
		SchemaAwareStorageSystem global = IndexUtils.getGlobalPartition(server.storage);
		global.openGlobalIndex(ProjectNotificationRulesIndex.class, null).removeValue("bob");
		global.openGlobalIndex(FindingsNotificationRulesIndex.class, null).removeValue("bob");
		smtp.purge();
	}

	/** Runs the notification trigger on the analysed commit, as a worker does, and returns the mails received. */
	private static MimeMessage[] runTrigger() throws Exception {
		NotificationTrigger trigger = new NotificationTrigger();
		trigger.init(new JobDescriptor("p", NotificationTrigger.class, commit), server.storage, new SimpleLogger(), null,
				null, null, null, null);
		trigger.execute();
		return smtp.getReceivedMessages();
	}

	/** Stores bob's project notification rules through the service. */
	private static void putProjectRules(String constantRules, String configurationRules) throws Exception {
		assertEquals(200, server.call("PUT", "project-notification-rules", "bob:bobkey", "{\"rulesWithConstantThreshold\": ["
				+ constantRules + "], \"rulesWithThresholdFromConfiguration\": [" + configurationRules + "]}").status);
	}

	/** Returns a rule in JSON with a constant threshold whose recipient is bob. */
	private static String rule(String name, String project, String metric, double threshold) {
		return "{\"ruleName\": \"" + name + "\", \"projectNames\": [\"" + project + "\"], \"metricDisplayName\": \""
				+ metric + "\", \"type\": \"VALUE\", \"thresholdValue\": " + threshold
				+ ", \"recipientUsers\": [\"bob\"], \"recipientGroups\": []}";
	}

	/** Returns a rule in JSON on the red line coverage threshold of group G of a configuration, to bob. */
	private static String configurationRule(String name, String configuration) {
		return "{\"ruleName\": \"" + name + "\", \"projectNames\": [\"p\"], \"metricDisplayName\": \"Line Coverage\", "
				+ "\"type\": \"RED\", \"thresholdConfigurationName\": \"" + configuration + "\", \"groupName\": \"G\", "
				+ "\"recipientUsers\": [\"bob\"], \"recipientGroups\": []}";
	}

	/**
	 * A commit that adds a finding to a project in live analysis mails the owner of a findings rule on the
	 * project (not a rule on another project): the scheduler runs the notification trigger after the commit.
	 */
	@Test
	public void testNewFindingOfLiveCommitMailsRuleOwner() throws Exception {
		File projectFolder = folder.newFolder("n");
		AnalysisTestUtils.writeFile(projectFolder, "src/B.java", "public class B {\n}\n");
		String project = AnalysisTestUtils.projectJson(projectFolder, "Java").replace("\"id\": \"p\"", "\"id\": \"n\"")
				.replace("\"Included file names\"", "\"Polling interval\": \"1\", \"Included file names\"");
		assertEquals(200, server.call("PUT", "create-project", "admin:admin", project).status);
		assertEquals(200, server.call("PUT", "findings-notification-rules", "bob:bobkey", "{\"rules\": ["
				+ "{\"ruleName\": \"other\", \"projectNames\": [\"q\"], \"triggers\": [\"ADDED_FINDINGS\"]}, "
				+ "{\"ruleName\": \"new\", \"projectNames\": [\"n\"], \"triggers\": [\"ADDED_FINDINGS\"]}]}").status);
		AnalysisProgressIndex progress = new SchemaAwareStorageSystem(server.storage.openStorageSystem("n"))
				.openIndex("analysis-progress", AnalysisProgressIndex.class, null);
		for (int i = 0; i < 240 && progress.getAnalysisState() != EAnalysisState.LIVE_ANALYSIS; i++) {
			Thread.sleep(500);
		}

		AnalysisTestUtils.writeFile(projectFolder, "src/A.java", AnalysisTestUtils.DEAD_STORE_CLASS);
		for (int i = 0; i < 240 && smtp.getReceivedMessages().length == 0; i++) {
			Thread.sleep(500);
		}
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("bob@localhost", mails[0].getAllRecipients()[0].toString());
		assertTrue(mails[0].getContent().toString().contains("The value assigned to variable 'y' is never read"));
	}

	/**
	 * A line coverage of the project below a rule's threshold mails the rule's recipient; rules of another
	 * project, kept thresholds, unknown metrics and missing threshold configurations send nothing, and don't keep
	 * the violated rule among them from mailing.
	 */
	@Test
	public void testOnlyViolatedRulesOfTheProjectMail() throws Exception {
		putProjectRules(rule("other project", "q", "Line Coverage", 50) + ", " + rule("kept", "p", "Line Coverage", 0)
				+ ", " + rule("unknown metric", "p", "No Such Metric", 1) + ", " + rule("fires", "p", "Line Coverage", 50),
				configurationRule("no configuration", "none"));
		MimeMessage[] mails = runTrigger();
		assertEquals(1, mails.length);
		assertEquals("bob@localhost", mails[0].getAllRecipients()[0].toString());
		assertTrue(mails[0].getSubject(), mails[0].getSubject().contains("Line Coverage"));
		assertTrue(mails[0].getContent().toString().contains("fires"));
	}

	/** A rule on a threshold configuration mails when the value passes the configured red threshold. */
	@Test
	public void testConfiguredThresholdViolation() throws Exception {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration("coverage", null);
		MetricThresholdGroup group = new MetricThresholdGroup("G");
		MetricThreshold threshold = new MetricThreshold("Line Coverage");
		threshold.setThresholdYellow(80.0);
		threshold.setThresholdRed(60.0);
		group.getMetricThresholdList().add(threshold);
		configuration.getMetricThresholdGroups().add(group);
		IndexUtils.getGlobalPartition(server.storage).openGlobalIndex(MetricThresholdConfigurationIndex.class, null)
				.setValue("coverage", configuration);
		putProjectRules("", configurationRule("configured", "coverage"));
		MimeMessage[] mails = runTrigger();
		assertEquals(1, mails.length);
		assertTrue(mails[0].getContent().toString(), mails[0].getContent().toString().contains("threshold 60.0"));
	}

	/** The mail server settings' test mail reaches the current user. */
	@Test
	public void testMailSettingsTestMail() throws Exception {
		SchemaAwareStorageSystem global = IndexUtils.getGlobalPartition(server.storage);
		User admin = global.openGlobalIndex(UserIndex.class, null).getValue("admin");
		admin.setEmailAdress("admin@localhost");
		global.openIndex(UserIndex.INDEX_NAME, ServiceTestServer.StoredUserIndex.class, null).setValue("admin", admin);
		assertEquals(200, server.call("GET", "test-mail-settings", "admin:admin", null).status);
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("admin@localhost", mails[0].getAllRecipients()[0].toString());
	}
}

package com.melnevo.service.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.service.ServiceTestServer;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

import com.melnevo.core.mail.LocalSmtpServer;
import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.index.task.TaskNotificationOption;
import com.melnevo.index.task.TaskNotificationOption.ETaskNotificationEvent;
import com.melnevo.service.MelnevoServiceTestServer;

import jakarta.mail.internet.MimeMessage;

/**
 * Tests the {@code tasks} service of a project: tasks are stored and listed, and the assignee is mailed about the
 * changes the administrator makes, as far as the assignee's task notification option allows.
 */
public class TaskServiceTest {

	/** The folder of the project. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The server with the project "p". */
	private static MelnevoServiceTestServer server;

	/** The SMTP server. */
	private static LocalSmtpServer smtp;

	/** Creates the project, the SMTP server and the user bob (mail address bob@localhost). */
	@BeforeClass
	public static void createProject() throws Exception {
		server = MelnevoServiceTestServer.createProject(folder.getRoot());
		SchemaAwareStorageSystem global = IndexUtils.getGlobalPartition(server.storage);
		smtp = new LocalSmtpServer(global);
		global.openIndex(UserIndex.INDEX_NAME, ServiceTestServer.StoredUserIndex.class, null).setValue("bob", new User(
				"bob", "Bob", "B", "bob@localhost", new HashedStoredPasswordAuthenticator().generateNewAuthenticator("x")));
	}

	/** Stops the servers. */
	@AfterClass
	public static void stop() throws Exception {
		smtp.stop();
		server.stop();
	}

	/** Forgets the mails of the previous test. */
	@Before
	public void purge() throws Exception {
		smtp.purge();
	}

	/** Stores the task with the given id, status and comment authors in JSON, assigned to bob. */
	private static int putTask(String id, String status, String comments) throws Exception {
		return server.call("PUT", "p/p/tasks/" + id, "admin:admin", "{\"subject\": \"Fix A\", \"author\": \"admin\", "
				+ "\"assignee\": \"bob\", \"status\": \"" + status + "\", \"comments\": [" + comments + "]}").status;
	}

	/** A task created for bob is listed under its status and mails bob of the assignment; ids are numbers. */
	@Test
	public void testNewTaskIsListedAndMailsAssignee() throws Exception {
		assertEquals(200, putTask("1", "OPEN", ""));
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("bob@localhost", mails[0].getAllRecipients()[0].toString());
		assertTrue(mails[0].getSubject(), mails[0].getSubject().contains("assigned to bob"));
		assertTrue(server.call("GET", "p/p/tasks?status=OPEN", "admin:admin", null).body.contains("Fix A"));
		assertEquals("[]", server.call("GET", "p/p/tasks?status=RESOLVED", "admin:admin", null).body.trim());
		assertEquals(400, putTask("one", "OPEN", ""));
	}

	/** A changed status and a new comment mail bob, unless his option leaves out the event. */
	@Test
	public void testChangesMailAsTheAssigneesOptionSays() throws Exception {
		assertEquals(200, putTask("2", "OPEN", ""));
		TaskNotificationOption option = new TaskNotificationOption();
		option.taskNotificationEvents = EnumSet.of(ETaskNotificationEvent.COMMENTED);
		UserOptionRegistry.getInstance().putOption("bob", "tasks.mail.notifications", null, option,
				IndexUtils.getGlobalPartition(server.storage).openGlobalIndex(UserOptionIndex.class, null));
		smtp.purge();
		assertEquals(200, putTask("2", "RESOLVED", ""));
		assertEquals(0, smtp.getReceivedMessages().length);
		assertEquals(200, putTask("2", "RESOLVED", "{\"author\": \"admin\", \"date\": 1, \"text\": \"Done?\"}"));
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertTrue(mails[0].getSubject(), mails[0].getSubject().contains("commented by admin"));
	}

	/** A subject that reads like markup is mailed as text. */
	@Test
	public void testSubjectIsMailedAsText() throws Exception {
		assertEquals(200, server.call("PUT", "p/p/tasks/4", "admin:admin", "{\"subject\": \"Use List<String>\", "
				+ "\"author\": \"admin\", \"assignee\": \"bob\", \"status\": \"OPEN\"}").status);
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		String content = mails[0].getContent().toString();
		assertTrue(content, content.contains("Task #4 (Use List&lt;String&gt;)"));
	}

	/** A task with an unknown status is refused, and the task summary keeps answering. */
	@Test
	public void testUnknownStatusIsRefused() throws Exception {
		assertEquals(400, putTask("3", "BOGUS", ""));
		assertEquals(200, server.call("GET", "p/p/task-summary", "admin:admin", null).status);
	}
}

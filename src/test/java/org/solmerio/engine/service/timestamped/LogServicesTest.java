package org.solmerio.engine.service.timestamped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.service.ServiceTestServer.StoredUserIndex;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.RoleChange;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ShortServiceLog;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.AnalysedProjectRule;

/**
 * The logs of an analysed project through the log services as the server joins
 * them: the critical event of its creation, a failed service call and the jobs of
 * the workers are listed to the administrator, a user without roles may not
 * see them.
 */
public class LogServicesTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			AnalysisTestUtils.DEAD_STORE_CLASS);

	/** The creation of the project stands in the critical event log, a failed call in the service log. */
	@Test
	public void testServiceAndCriticalEventLogs() throws Exception {
		String events = project.getServer().call("GET", "critical-event-log/10/newest", "admin:admin", null).body;
		assertTrue(events, events.contains("Project creation event"));
		assertEquals(400, project.getServer().call("GET", "p/p/metrics/src/B.java", "admin:admin", null).status);
		String services = project.getServer().call("GET", "service-short-log/5/newest", "admin:admin", null).body;
		assertTrue(services, services.contains("metrics/src/B.java"));
		assertEquals(401, project.getServer().call("GET", "critical-event-log/10/newest", "alice:key", null).status);
	}

	/** The jobs that analysed the project stand once in the worker log of the project and in its download. */
	@Test
	public void testWorkerLogs() throws Exception {
		String jobs = project.getServer().call("GET", "worker-short-log/100/newest?project=p", "admin:admin",
				null).body;
		assertTrue(jobs, jobs.contains("FileSystemChangeRetriever"));
		String download = project.getServer().call("GET", "worker-log", "admin:admin", null).body;
		assertTrue(download, download.contains(" p FileSystemChangeRetriever"));
		// the jobs of the project stand in its log only, not also in that of the maintenance jobs
		String maintenance = project.getServer().call("GET", "worker-log?project=Maintenance%20Jobs", "admin:admin",
				null).body;
		assertFalse(maintenance, maintenance.contains(" p "));
		assertEquals(401, project.getServer().call("GET", "worker-short-log/100/newest?project=p", "alice:key",
				null).status);
	}

	/** A user who may view the system status reads the service log, but only an administrator may delete it. */
	@Test
	public void testDeleteNeedsAdministrativeAccess() throws Exception {
		SchemaAwareStorageSystem global = IndexUtils.getGlobalStorageSystemFromProvider(project.getServer().storage);
		StoredUserIndex users = global.openIndex(UserIndex.INDEX_NAME, StoredUserIndex.class, null);
		User viewer = new User("viewer", "V", "V", "", null);
		users.setValue("viewer", viewer);
		global.openGlobalIndex(AccessKeyIndex.class, null).setValue("viewer", "status");
		ServicePermissions admin = new ServicePermissions(users.getValue("admin"), null,
				global.openGlobalIndex(UserGroupIndex.class, null), global.openGlobalIndex(ProjectIndex.class, null),
				global.openGlobalIndex(PermissionIndex.class, null));
		admin.setGlobalRole(new GlobalRole("Status Viewer", "", EGlobalPermission.VIEW_SYSTEM_STATUS), null);
		admin.changeGlobalRoles(new RoleChange(viewer, "Status Viewer"));
		assertEquals(200, project.getServer().call("GET", "service-short-log/5/newest", "viewer:status", null).status);
		assertEquals(401, project.getServer().call("DELETE", "service-short-log/p", "viewer:status", null).status);
	}

	/** A critical event that the short log lists from the project's own log is found there in detail. */
	@Test
	public void testProjectCriticalEventDetails() throws Exception {
		LogServiceUtils.getProjectCriticalEventLogIndex(project.getServer().storage, "p").insertLog(
				new ShortCriticalEventLog(new ShortServiceLog(42, "p/p/x", EHttpMethod.PUT, "admin", "", 1, 0), "Event"),
				new DetailedServiceLog(42, Collections.emptyList()));
		String events = project.getServer().call("GET", "critical-event-log/10/newest?project=p", "admin:admin", null).body;
		assertTrue(events, events.contains("\"timestamp\":42"));
		assertEquals(200, project.getServer().call("GET", "detailed-critical-event-log/42?project=p", "admin:admin",
				null).status);
	}
}

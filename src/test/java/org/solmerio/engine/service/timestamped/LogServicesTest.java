package org.solmerio.engine.service.timestamped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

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
}

package org.solmerio.engine.service.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.service.AnalysedProjectRule;

/**
 * The post-commit hook of a repository schedules the change retriever of the
 * projects on that repository, as the server joins it: for a user with an
 * access key who may run the hook of those projects.
 */
public class CommitHookServiceTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.created();

	/** Calls the hook anonymously for the repository with the user's access key; returns the status. */
	private static int callHook(String repository, String user, String accessKey) throws Exception {
		return project.getServer().call("GET", "post-commit-hook?repository=" + URLEncoder.encode(repository,
				StandardCharsets.UTF_8)
				+ "&user=" + user + "&access-token=" + accessKey, null, null).status;
	}

	/**
	 * The hook for a prefix of the project's repository schedules its change
	 * retriever once; a wrong access key or a user without permission schedules
	 * nothing.
	 */
	@Test
	public void testCommitHookSchedulesRepositoryTrigger() throws Exception {
		WorkerIndex workerIndex = IndexUtils.openGlobalIndex(project.getServer().storage, WorkerIndex.class);
		String repository = project.getFolder().getAbsolutePath().replace("\\", "/");
		assertEquals(401, callHook(repository, "admin", "wrong"));
		assertEquals(401, callHook(repository, "alice", "key"));
		assertTrue(workerIndex.getExternalSchedulingAccess().extractExternallyStartedTriggers().isEmpty());

		assertEquals(200, callHook(repository.substring(0, repository.length() - 2), "admin", "admin"));
		PairList<String, String> scheduled = workerIndex.getExternalSchedulingAccess().extractExternallyStartedTriggers();
		assertEquals(1, scheduled.size());
		assertEquals("p", scheduled.getFirst(0));
	}
}

package com.melnevo.index.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ExternalTestExecutionConstants;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Integrates external uploads (test executions) of a project through the {@link IntegrateImportedAnalysisResultsTrigger}
 * into the external analysis results, as the upload services' sessions hand them over.
 */
public class ExternalUploadIntegrationTest {

	/** The project. */
	private static final String PROJECT = "p";

	/** The uniform path of the uploaded test execution. */
	public static final String TEST_PATH = "-test-executions-/tests/CalcTest/adds";

	/** The storage. */
	private IStorageSystemProvider storage;

	/** The project's storage system. */
	private SchemaAwareStorageSystem projectStorageSystem;

	/** Creates the storage with a project holding the indexes of external uploads. */
	@Before
	public void setUp() throws Exception {
		storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		new IndexSchema().save(storage.openStorageSystem(PROJECT));
		addExternalUploadIndexes(storage, PROJECT);
		projectStorageSystem = IndexUtils.openProjectStorageSystem(storage, PROJECT);
	}

	/** Adds the index of the external analysis results to the project's schema and sets "master" as default branch. */
	public static void addExternalUploadIndexes(IStorageSystemProvider storage, String project) throws Exception {
		IndexSchema schema = IndexSchema.load(storage.openStorageSystem(project));
		schema.addEntry(ExternalAnalysisResultIndex.INDEX_NAME, ExternalAnalysisResultIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP);
		schema.save(storage.openStorageSystem(project));
		IndexUtils.openProjectStorageSystem(storage, project).openProjectIndex(CommitDescriptorIndex.class, null)
				.setDefaultBranchName("master");
	}

	/** Uploads the test execution in a session on the given commit of master and integrates it. */
	public static void uploadAndIntegrate(IStorageSystemProvider storage, String project, long timestamp,
			ETestExecutionResult result) throws Exception {
		uploadAndIntegrate(storage, project, timestamp, new ExternalAnalysisImportInfos(
				new ExternalAnalysisImportInfoTestExecution(TEST_PATH, new TestExecution(TEST_PATH, 12, result))));
	}

	/** Uploads the infos in a session on the given commit of master and integrates them. */
	private static void uploadAndIntegrate(IStorageSystemProvider storage, String project, long timestamp,
			ExternalAnalysisImportInfos infos) throws Exception {
		ExternalAnalysisImportSessionIndex sessionIndex = IndexUtils.openProjectStorageSystem(storage, project)
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		CommitDescriptor artificialCommit = new CommitDescriptor(
				ExternalUploadUtils.DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS, timestamp);
		ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(artificialCommit, "bob",
				"upload", "unit-tests", false);
		sessionIndex.insertImportInfos(session.getSessionId(), infos);
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		IntegrateImportedAnalysisResultsTrigger trigger = new IntegrateImportedAnalysisResultsTrigger();
		trigger.init(new JobDescriptor(project, IntegrateImportedAnalysisResultsTrigger.class,
				new CommitDescriptor("master", timestamp)), storage, new SimpleLogger(), null, null, null, null, null);
		trigger.execute();
	}

	/** Returns the result of the uploaded test at the given commit of the uploads (on master). */
	public static ETestExecutionResult readResult(SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccess) throws Exception {
		return readResult(projectStorageSystem, historyAccess, TEST_PATH);
	}

	/** Returns the result of the test execution of the path at the given commit of the uploads (on master). */
	private static ETestExecutionResult readResult(SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccess, String path) throws Exception {
		ExternalAnalysisResultIndex index = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class,
				historyAccess);
		List<ExternalAnalysisResults> results = index.getAnalysisResults("unit-tests",
				Collections.singletonList(path));
		List<ExternalAnalysisResultTestExecution> executions = results.get(0)
				.getByType(ExternalAnalysisResultTestExecution.class);
		assertEquals(1, executions.size());
		return executions.get(0).getData().getResult();
	}

	/** Returns the commits of the uploads as "timestamp<-parents", in the order of their timestamps. */
	public static String listUploadCommits(SchemaAwareStorageSystem projectStorageSystem) throws Exception {
		return CollectionUtils.map(
				HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(new CompressingStore(
						projectStorageSystem.openStore(ExternalAnalysisResultIndex.INDEX_NAME))),
				commit -> commit.getTimestamp() + "<-" + commit.getParentCommits()).toString();
	}

	/** Returns the result of the uploaded test at the head of the uploads on master. */
	private ETestExecutionResult readResultAtHead() throws Exception {
		return readResult(projectStorageSystem,
				HistoryAccessOption.readHead(ExternalUploadUtils.DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS));
	}

	/** An upload ends up as a commit of the external uploads' branch holding the uploaded result. */
	@Test
	public void testUploadIsIntegrated() throws Exception {
		uploadAndIntegrate(storage, PROJECT, 1000, ETestExecutionResult.PASSED);

		assertEquals(ETestExecutionResult.PASSED, readResultAtHead());
		ExternalAnalysisCommitInfo commitInfo = projectStorageSystem.openProjectIndex(
				ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readHead(ExternalUploadUtils.DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS))
				.getCommitInfo();
		assertEquals(1000, commitInfo.getTimestamp());
		assertEquals("bob", commitInfo.getUsername());
		assertTrue(commitInfo.getFileDelta().getAddedOrChangedKeysAsStrings().contains(TEST_PATH));
		assertTrue(projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null)
				.getAllSessionIds().isEmpty());
		PairList<String, String> startedTriggers = IndexUtils.getGlobalPartition(storage)
				.openGlobalIndex(WorkerIndex.class, null).getExternalSchedulingAccess()
				.extractExternallyStartedTriggers();
		assertEquals("[(p,ExternalAnalysisResultsChangeRetriever)]", startedTriggers.toString());
	}

	/** A session refused for an invalid partition name leaves the commit free for a later upload. */
	@Test
	public void testRefusedSessionDoesNotBlockCommit() throws Exception {
		try {
			projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null)
					.createSessionInfoForCommit(new CommitDescriptor(
							ExternalUploadUtils.DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS, 1000), "bob", "upload", "", false);
			fail("An empty partition name must be refused.");
		} catch (StorageException e) {
			// expected
		}
		uploadAndIntegrate(storage, PROJECT, 1000, ETestExecutionResult.PASSED);

		assertEquals(ETestExecutionResult.PASSED, readResultAtHead());
	}

	/**
	 * An upload for an earlier commit than the last one is inserted before it: the later upload is replayed on top
	 * and stays the head, and each commit follows the one before.
	 */
	@Test
	public void testEarlierUploadIsInsertedBeforeLaterOne() throws Exception {
		uploadAndIntegrate(storage, PROJECT, 2000, ETestExecutionResult.FAILURE);
		uploadAndIntegrate(storage, PROJECT, 1000, ETestExecutionResult.PASSED);

		assertEquals(ETestExecutionResult.FAILURE, readResultAtHead());
		assertEquals("[1000<-[], 2000<-[" + ExternalUploadUtils.DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS + ":1000]]",
				listUploadCommits(projectStorageSystem));
	}

	/** An uploaded report is parsed with the parser of its format, and its results are integrated. */
	@Test
	public void testUploadedReportIsParsed() throws Exception {
		uploadAndIntegrate(storage, PROJECT, 1000, new ExternalAnalysisImportInfos(new ExternalAnalysisImportInfoReport(
				Collections.singletonList("<testsuite name=\"com.a.CalcTest\"><testcase name=\"adds\" classname="
						+ "\"com.a.CalcTest\"><failure message=\"expected 2\"/></testcase></testsuite>"),
				"unit", "junit")));

		String path = UniformPathUtils
				.cleanPath(ExternalTestExecutionConstants.TEST_EXECUTIONS_PATH_PREFIX + "unit/com/a/CalcTest/adds");
		ExternalAnalysisResultIndex index = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readHead(ExternalUploadUtils.DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS));
		assertEquals(Collections.singletonList(path), index.getAllElementPaths("unit-tests"));
		assertEquals(ETestExecutionResult.FAILURE, readResult(projectStorageSystem,
				HistoryAccessOption.readHead(ExternalUploadUtils.DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS), path));
	}

	/** When the late upload schedule runs, committed sessions are handed to the integration; open ones wait. */
	@Test
	public void testLateUploadsAreScheduled() throws Exception {
		IndexUtils.openProjectIndex(storage).setValue(PROJECT, new ProjectInfo(PROJECT, null));
		ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(
				new CommitDescriptor(ExternalUploadUtils.DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS, 1000), "bob", "late",
				"unit-tests", false);
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);
		sessionIndex.createSessionInfoForCommit(
				new CommitDescriptor(ExternalUploadUtils.DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS, 2000), "bob", "open",
				"unit-tests", false);

		DelayedExternalUploadIntegrationTrigger trigger = new DelayedExternalUploadIntegrationTrigger();
		trigger.init(new JobDescriptor(PROJECT, DelayedExternalUploadIntegrationTrigger.class,
				new CommitDescriptor("master", 3000)), storage, new SimpleLogger(), null, null, null, null, null);
		trigger.execute();

		List<JobDescriptor> jobs = new ArrayList<>();
		IndexUtils.getGlobalPartition(storage).openGlobalIndex(WorkerIndex.class, null).getExternalSchedulingAccess()
				.consumeExternalJobs(jobs::add);
		assertEquals(1, jobs.size());
		assertEquals(IntegrateImportedAnalysisResultsTrigger.class.getName(), jobs.get(0).getTriggerName());
		assertEquals(new CommitDescriptor("master", 1000), jobs.get(0).getSchedulingCommit());
	}
}
